// Stand-in for the outside library com.daoshun.lib, which no registry here serves.
// Written from the app's callers: only the members they use.
package com.daoshun.lib.util;

import android.content.Context;

public class DensityUtils {

	/** dp to pixels with the display's density, rounded. */
	public static int dp2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
}
