package com.mivorio.dev473781.app884054;

/**
 * Resource ids that the app's reusable views read through one name.
 */
public final class LibraryResources {

	private LibraryResources() {
	}

	public static final class Styleable {

		/** adjust, heightRatio, parentId, widthRatio, in the order AspectRatioImageView reads them. */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private Styleable() {
		}
	}
}
