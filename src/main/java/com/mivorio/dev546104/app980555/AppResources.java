package com.mivorio.dev546104.app980555;

/**
 * The app's resources as its views read them.
 */
public final class AppResources {
	/**
	 * Attribute arrays of the custom views, indexed in the order of res/values/attrs.xml.
	 */
	public static final class StyleableAttrs {
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
		public static final int[] TintableImageView = R.styleable.TintableImageView;
	}
}
