/*
 * A view that shows one drawable and lets a MultiTouchController change its zoom: touch events go
 * to the controller, which reads the current scale through getPositionAndScale and pushes new
 * scales into setPositionAndScale. The scale field and the drawable's bounds are the shared state.
 * configureBounds resizes the bounds around an anchor point to match the scale, and adjustRect
 * then centres or clamps them to the view. Scale stays null until the view has a size, and nothing
 * is drawn before then. A double tap switches between fit-to-view and the image's real size.
 */
package com.draravel.deviantart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.draravel.deviantart.view.MultiTouchController.MultiTouchObjectCanvas;
import com.draravel.deviantart.view.MultiTouchController.PointInfo;
import com.draravel.deviantart.view.MultiTouchController.PositionAndScale;

public class TouchImageView extends View implements MultiTouchObjectCanvas<Drawable> {

	/**
	 * The view owns this drawable; updateDrawable moves the view's callback from the old drawable
	 * to the new one.
	 */
	private Drawable mDrawable = null;
	/**
	 * The factor from image pixels to view pixels, boxed so that null can mean not yet computed,
	 * which onDraw and configureBounds check.
	 */
	private Float scale = null;

	/**
	 * Built with this view as its canvas, so the controller calls back into the
	 * MultiTouchObjectCanvas methods below.
	 */
	private MultiTouchController<Drawable> multiTouchController = new MultiTouchController<Drawable>(this);

	public TouchImageView(Context context) {
		super(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return multiTouchController.onTouchEvent(event);
	}

	@Override
	public Drawable getDraggableObjectAtPoint(PointInfo touchPoint) {
		// The whole view is one target, so any touch point selects the single drawable, which may
		// be null.
		return getDrawable();
	}

	@Override
	public void getPositionAndScale(Drawable img, PositionAndScale objPosAndScaleOut) {
		// Only the scale is replaced with this view's value; the offsets, per-axis scales and
		// angle are passed back unchanged from the out object.
		objPosAndScaleOut.set(objPosAndScaleOut.getXOff(), objPosAndScaleOut.getYOff(), true, scale, false,
				objPosAndScaleOut.getScaleX(), objPosAndScaleOut.getScaleY(), false, objPosAndScaleOut.getAngle());
	}

	@Override
	public void selectObject(Drawable obj, PointInfo touchPoint) {

	}

	@Override
	public boolean setPositionAndScale(Drawable img, PositionAndScale newObjPosAndScale, PointInfo touchPoint) {
		float newScale = newObjPosAndScale.getScale();
		if (newScale != scale) {
			scale = newScale;
			Rect rect = getDrawable().getBounds();
			// zoom around the touch point, given as a fraction of the current bounds
			float percentageX = (touchPoint.getX() - rect.left) / rect.width();
			float percentageY = (touchPoint.getY() - rect.top) / rect.height();
			configureBounds(percentageX, percentageY);
			invalidate();
		}

		return true;
	}

	public void setImageDrawable(Drawable drawable) {
		// Setting the same drawable again does nothing, so the current zoom is kept.
		if (mDrawable != drawable) {
			updateDrawable(drawable);

			// Before layout the size is 0 and no fit scale can be computed, so onSizeChanged
			// computes it later.
			if (getWidth() > 0 && getHeight() > 0) {
				// the view size was decided
				scale = getInitialScale();
				multiTouchController.reset(scale);
				configureBounds();
			}

			requestLayout();
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Drawable d = mDrawable;
		if (d != null && scale != null) {
			if (d instanceof BitmapDrawable) {
				BitmapDrawable bd = (BitmapDrawable) mDrawable;
				// A missing or recycled bitmap is skipped rather than drawn.
				if (bd.getBitmap() != null && !bd.getBitmap().isRecycled())
					d.draw(canvas);
			} else {
				d.draw(canvas);
			}
		}
	}

	private void updateDrawable(Drawable d) {
		if (mDrawable != null) {
			// Detaches the old drawable so it no longer invalidates or schedules on this view.
			mDrawable.setCallback(null);
			unscheduleDrawable(mDrawable);
		}

		mDrawable = d;

		if (d != null) {
			d.setCallback(this);
			if (d.isStateful()) {
				// A stateful drawable gets the view's current state at once so it draws to match
				// it.
				d.setState(getDrawableState());
			}
		}
	}

	/**
	 * Changes newRect in place. On each axis, a rect no larger than the view is centred, and a
	 * larger one is shifted without resizing so no gap shows at either edge. For example, with
	 * view width 100, a 60-wide rect becomes 20..80, and a rect 10..210 becomes 0..200.
	 */
	public void adjustRect(Rect newRect) {
		// The X-axis is treated specially: We do not allow the image to move to the side of
		// the canvas.
		if (newRect.width() <= getWidth()) {
			int x = Math.round(((float) getWidth() - newRect.width()) / 2);
			newRect.left = x;
			newRect.right = getWidth() - x;
		} else {
			if (newRect.left > 0) {
				newRect.right -= newRect.left;
				newRect.left = 0;
			}

			if (newRect.right < getWidth()) {
				newRect.left += getWidth() - newRect.right;
				newRect.right = getWidth();
			}
		}

		// The Y-axis is treated specially: We do not allow the image to move to the side of
		// the canvas.
		if (newRect.height() <= getHeight()) {
			int y = Math.round(((float) getHeight() - newRect.height()) / 2);
			newRect.top = y;
			newRect.bottom = getHeight() - y;
		} else {
			if (newRect.top > 0) {
				newRect.bottom -= newRect.top;
				newRect.top = 0;
			}

			if (newRect.bottom < getHeight()) {
				newRect.top += getHeight() - newRect.bottom;
				newRect.bottom = getHeight();
			}
		}
	}

	private void configureBounds() {
		configureBounds(0.5f, 0.5f);
	}

	/**
	 * Resizes the current bounds to scale times the image size, splitting the change between the
	 * two sides by the given fractions, then fits the result with adjustRect. For example, going
	 * from width 200 to a scaled width of 300 at 0.5 adds 50 on each side.
	 */
	private void configureBounds(float percentageX, float percentageY) {
		Drawable drawable = getDrawable();
		if (drawable != null && scale != null) {
			Rect bounds = drawable.getBounds();
			// This is the unscaled image size, not the current bounds.
			int imageWidth = getImageSize().x;
			int imageHeight = getImageSize().y;
			float scaleHeight = scale * imageHeight;
			float scaleWidth = scale * imageWidth;

			int width = bounds.width();
			int height = bounds.height();

			// When the image shrinks these offsets are negative and pull the edges inward.
			int leftOffset = Math.round((scaleWidth - width) * percentageX);
			int rightOffset = Math.round((scaleWidth - width) * (1 - percentageX));

			int topOffset = Math.round((scaleHeight - height) * percentageY);
			int bottomOffset = Math.round((scaleHeight - height) * (1 - percentageY));

			Rect newRect = new Rect(bounds.left - leftOffset, bounds.top - topOffset, bounds.right + rightOffset,
					bounds.bottom + bottomOffset);

			adjustRect(newRect);
			drawable.setBounds(newRect);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Any resize refits the image, dropping the zoom the user has set.
		scale = getInitialScale();
		configureBounds();
		invalidate();
	}

	/**
	 * Returns the largest scale at which both dimensions fit, capped at 1 so small images are
	 * never enlarged. For a 480x800 view and a 960x640 image, the ratios are 0.5 and 1.25, so the
	 * result is 0.5.
	 */
	private float getInitialScale() {
		int imageWidth = getImageSize().x;
		int imageHeight = getImageSize().y;

		int height = getHeight();
		int width = getWidth();

		float widthRatio = (float) width / imageWidth;
		float heightRatio = (float) height / imageHeight;
		float scale = Math.min(widthRatio, heightRatio);
		if (scale >= 1)
			scale = 1;
		return scale;
	}

	private Point getImageSize() {
		int imageWidth;
		int imageHeight;

		Drawable drawable = getDrawable();
		if (drawable == null) {
			imageWidth = 0;
			imageHeight = 0;
		} else if (drawable instanceof BitmapDrawable) {
			// A bitmap drawable is measured by its bitmap's pixel size.
			imageWidth = ((BitmapDrawable) drawable).getBitmap().getWidth();
			imageHeight = ((BitmapDrawable) drawable).getBitmap().getHeight();
		} else {
			// The intrinsic size, as the bounds are empty until fitted and then hold the scaled size.
			imageWidth = drawable.getIntrinsicWidth();
			imageHeight = drawable.getIntrinsicHeight();
		}
		return new Point(imageWidth, imageHeight);
	}

	private void zoomToFit() {
		scale = getInitialScale();
		configureBounds();
		invalidate();
	}

	private void zoomToReal() {
		scale = 1.0f;
		configureBounds();
		invalidate();
	}

	public void onDoubleTap() {
		// A scale within 0.001 of the fit scale counts as fitted, so a double tap zooms to real
		// size; any other scale goes back to fit.
		if (Math.abs(scale - getInitialScale()) < 0.001) {
			zoomToReal();
		} else
			zoomToFit();
	}

	public Drawable getDrawable() {
		return mDrawable;
	}

}
