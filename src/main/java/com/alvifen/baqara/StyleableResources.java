package com.alvifen.baqara;

/**
 * Hands the styleable attribute arrays to views that read them.
 */
final class StyleableResources {
	private StyleableResources() {
	}

	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
