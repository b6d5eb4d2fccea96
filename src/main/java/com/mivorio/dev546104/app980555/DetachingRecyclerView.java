/*
 * A RecyclerView that gives up its adapter each time it is detached from its window, so a detached
 * list keeps no adapter. The constructors only pass their arguments on to RecyclerView.
 */
package com.mivorio.dev546104.app980555;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	// ============================================================================================
	// Constructors

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// ============================================================================================
	// Overrides

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// The true argument removes and recycles the views already shown, instead of keeping them
		// for a next adapter. The superclass detach runs first, with the adapter still set.
		swapAdapter(null, true);
	}
}
