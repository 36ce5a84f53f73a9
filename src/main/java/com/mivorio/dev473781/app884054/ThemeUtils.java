/*
 * Resolves theme attributes for callers holding a Context: the colour getters all read one
 * attribute through themeColor, which always recycles its TypedArray, while resolveResourceId asks
 * the theme directly and follows references to the final resource.
 */
package com.mivorio.dev473781.app884054;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.StyleRes;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from a context's theme. */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The colour the theme gives the attribute. */
	static int resolveColor(Context context, @AttrRes int attr) {
		// With no fallback given, an attribute the theme lacks yields 0, which is a fully
		// transparent colour.
		return themeColor(context, attr, 0);
	}

	/** The style or resource the theme gives the attribute, or 0 when it gives none. */
	static int resolveResourceId(Context context, @AttrRes int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context getThemedContext(Context context, @StyleRes int style) {
		// The wrapper's theme carries the given style, so passing it to the colour getters reads
		// that style's values instead of the base context's.
		return new ContextThemeWrapper(context, style);
	}

	/** The theme's primary text colour. */
	static int getPrimaryColor(Context themed) {
		return themeColor(themed, android.R.attr.textColorPrimary, 0);
	}

	/** The theme's secondary text colour, or fallback when the theme has none. */
	static int getSecondaryColor(Context themed, int fallback) {
		return themeColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	private static int themeColor(Context themed, @AttrRes int attr, int fallback) {
		TypedArray values = themed.obtainStyledAttributes(new int[] { attr });
		try {
			return values.getColor(0, fallback);
		} finally {
			values.recycle();
		}
	}
}
