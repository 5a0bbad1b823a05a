package com.draravel.deviantart.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;

import com.draravel.deviantart.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchImageViewTest extends AppTest {

	/** A rect no bigger than the view is centred; a bigger one is moved to leave no gap at an edge. */
	@Test
	public void adjustRectLeavesNoGap() {
		TouchImageView view = new TouchImageView(RuntimeEnvironment.getApplication());
		view.layout(0, 0, 400, 300);
		assertEquals(new Rect(50, 100, 350, 200), adjusted(view, new Rect(10, 10, 310, 110)));
		assertEquals(new Rect(0, -50, 800, 550), adjusted(view, new Rect(20, -50, 820, 550)));
		assertEquals(new Rect(-400, 0, 400, 600), adjusted(view, new Rect(-500, 100, 300, 700)));
	}

	static Rect adjusted(TouchImageView view, Rect rect) {
		view.adjustRect(rect);
		return rect;
	}

	/** A new image is fitted whole and centred, and a small one is not enlarged. */
	@Test
	public void imageIsFittedNotEnlarged() {
		Application app = RuntimeEnvironment.getApplication();
		TouchImageView view = new TouchImageView(app);
		view.layout(0, 0, 400, 300);
		view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888)));
		assertEquals(new Rect(0, 50, 400, 250), view.getDrawable().getBounds());
		view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
		assertEquals(new Rect(150, 125, 250, 175), view.getDrawable().getBounds());
		// a drawable of no bitmap is fitted by its own size, not its still empty bounds
		ShapeDrawable shape = new ShapeDrawable();
		shape.setIntrinsicWidth(200);
		shape.setIntrinsicHeight(100);
		view.setImageDrawable(shape);
		assertEquals(new Rect(100, 100, 300, 200), view.getDrawable().getBounds());
	}
}
