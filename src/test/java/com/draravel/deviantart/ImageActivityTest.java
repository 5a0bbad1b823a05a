/*
 * Drives the full-screen image viewer with synthetic touch events and reads the drawable's bounds
 * after each gesture. The viewer is reached from the first item's details screen through its View
 * menu entry. All events share one clock held in the time field, and touch records the gesture's
 * down time on each ACTION_DOWN. The test then checks the fit, a double tap to 1:1 and back, a
 * two-finger pinch, and a one-finger pan.
 */
package com.draravel.deviantart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.draravel.deviantart.pro.R;
import com.draravel.deviantart.view.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest extends AppTest {

	/**
	 * Every event time is derived from this clock, which only moves forward.
	 */
	private long time = SystemClock.uptimeMillis();
	/**
	 * Down time of the current gesture; every event up to the next ACTION_DOWN reports it.
	 */
	private long down;

	/**
	 * View in the details menu shows the image fitted; a double tap toggles 1:1 and fit, a pinch
	 * zooms, and one finger pans only a zoomed image.
	 */
	@Test
	public void viewerFitsZoomsAndPans() throws Exception {
		DetailsActivity details = DetailsActivityTest.openDetails(0);
		shadowOf(details).clickMenuItem(R.id.menu_view);
		Intent intent = DetailsActivityTest.started(details, ImageActivity.class);
		ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
		final TouchImageView view = (TouchImageView) viewer.findViewById(R.id.imageView);
		waitUntil(() -> view.getDrawable() instanceof BitmapDrawable);
		// Golden Dragon is 1024x768; the view is 320x470, so the fit scale is 320 / 1024.
		assertEquals(new Rect(0, 115, 320, 355), view.getDrawable().getBounds());

		tap(view, 100, 100);
		tap(view, 100, 100);
		// At 1:1 the bounds are the full 1024 x 768, centred on the view's middle (160, 235)
		// rather than on the tapped point: 160 - 512 = -352 and 235 - 384 = -149.
		assertEquals(new Rect(-352, -149, 672, 619), view.getDrawable().getBounds());
		// A one-second gap keeps the next two taps from pairing with the previous ones.
		time += 1000;
		tap(view, 100, 100);
		tap(view, 100, 100);
		assertEquals(new Rect(0, 115, 320, 355), view.getDrawable().getBounds());

		// Fingers 100 px apart spread to 200 px: twice the fit scale, around the middle.
		time += 1000;
		float cx = 160, cy = 235;
		touch(view, MotionEvent.ACTION_DOWN, cx - 50, cy);
		// Encodes pointer index 1 into the action, so the pointer-down and pointer-up events refer
		// to the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(view, MotionEvent.ACTION_POINTER_DOWN | second, cx - 50, cy, cx + 50, cy);
		for (int d = 60; d <= 100; d += 10)
			touch(view, MotionEvent.ACTION_MOVE, cx - d, cy, cx + d, cy);
		touch(view, MotionEvent.ACTION_POINTER_UP | second, cx - 100, cy, cx + 100, cy);
		touch(view, MotionEvent.ACTION_UP, cx - 100, cy);
		// Twice the fit scale gives 640 x 480, centred on (160, 235): x from -160 to 480 and y
		// from -5 to 475.
		assertEquals(new Rect(-160, -5, 480, 475), view.getDrawable().getBounds());

		// One finger drags the zoomed image 30 px to the right.
		time += 1000;
		touch(view, MotionEvent.ACTION_DOWN, cx, cy);
		touch(view, MotionEvent.ACTION_MOVE, cx + 15, cy);
		touch(view, MotionEvent.ACTION_MOVE, cx + 30, cy);
		touch(view, MotionEvent.ACTION_UP, cx + 30, cy);
		// Two moves of 15 px shift both x edges by 30, while y is unchanged.
		assertEquals(new Rect(-130, -5, 510, 475), view.getDrawable().getBounds());
	}

	/** A tap 100 ms after the previous event: two of them make a double tap. */
	private void tap(View view, float x, float y) {
		// Together with the 10 ms added in touch, the second tap's down comes 110 ms after the
		// first tap's up, well inside the platform's double-tap timeout.
		time += 100;
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/** Sends one event with a pointer at each x, y pair, 10 ms after the previous one. */
	private void touch(View view, int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids follow argument order, so the pair given first is always pointer 0.
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		time += 10;
		if (action == MotionEvent.ACTION_DOWN)
			down = time;
		// The arguments after the coordinates set meta state, button state, precision 1 on both
		// axes, and zero device, edge flags, source and flags.
		MotionEvent event = MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		// Events come from a shared pool and are returned once dispatched.
		event.recycle();
	}
}
