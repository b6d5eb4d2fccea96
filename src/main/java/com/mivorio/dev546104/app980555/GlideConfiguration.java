/*
 * A Glide module that makes image decoding prefer the ARGB_8888 format, and adds no components of
 * its own.
 */
package com.mivorio.dev546104.app980555;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	// Decode images in full ARGB_8888 quality
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Left empty, so Glide keeps only its own components.
	 */
	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
