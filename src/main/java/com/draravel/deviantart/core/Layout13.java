/*
 * Picks a grid column count from the screen width in dp: one column per 160dp, clamped to 2 to 3
 * in portrait and 4 to 6 in landscape. For example, 600dp in landscape gives 600 / 160 = 3, which
 * is raised to 4.
 */
package com.draravel.deviantart.core;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class Layout13 {

	public static int getDynamicColumnNumber(Configuration conf) {
		int width = conf.screenWidthDp;
		boolean horizontal = (conf.orientation == Configuration.ORIENTATION_LANDSCAPE);
		int guess = width / 160;

		int minColumnNumber = horizontal ? 4 : 2;
		int maxColumnNumber = horizontal ? 6 : 3;

		if (guess > maxColumnNumber)
			guess = maxColumnNumber;
		else if (guess < minColumnNumber)
			guess = minColumnNumber;

		return guess;
	}
}
