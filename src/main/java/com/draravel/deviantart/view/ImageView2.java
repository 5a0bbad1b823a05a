/*
 * An ImageView that skips its normal drawing when the drawable is a BitmapDrawable whose bitmap is
 * missing or recycled; any other drawable, or none, is drawn as usual.
 */
package com.draravel.deviantart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageView2 extends ImageView {

	public ImageView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ImageView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageView2(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable d = getDrawable();

		if (d instanceof BitmapDrawable) {
			BitmapDrawable bd = (BitmapDrawable) d;
			// A recycled bitmap makes the canvas throw, so that frame is left blank instead.
			if (bd.getBitmap() != null && !bd.getBitmap().isRecycled())
				super.onDraw(canvas);
		} else {
			super.onDraw(canvas);
		}

	}

}
