/*
 * Draws its drawable through one Matrix that every gesture edits. fit sets the matrix to the
 * fitted, centred state; the pinch and double-tap handlers scale it; the drag handler moves it.
 * apply then pulls the image back so that it covers the view, or centres on an axis where it is
 * smaller. fitScale, set by fit, is both the floor for zooming and the base of the 4x ceiling, and
 * fit runs again whenever the drawable or the view size changes.
 */
package com.ixlelio.mailboxuser.activity.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its image fitted to the view and centred, zooms with a pinch (up to
 * 4 times the fitted size), pans with a drag, and toggles between fitted and 2x on a double tap.
 */
public class ZoomImageView extends ImageView {
	private static final float MAX_ZOOM = 4f;
	/**
	 * The image matrix; a change reaches the screen only when fit or apply passes it to
	 * setImageMatrix.
	 */
	private Matrix matrix;
	/**
	 * The scale at which the whole drawable fits the view; it stays 1 until fit has run with both
	 * a drawable and a size.
	 */
	private float fitScale = 1f;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public ZoomImageView(Context context) {
		this(context, null);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		matrix = new Matrix();
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float scale = getScale();
						// Clamps the pinch so the result stays between fitScale and 4 × fitScale.
						// With fitScale 0.5 and a current scale of 1.8, the bounds are 0.28 and
						// 1.11, so a pinch factor of 1.3 becomes 1.11 and the scale stops at 2.
						float factor = Math.max(fitScale / scale, Math.min(
								fitScale * MAX_ZOOM / scale, detector.getScaleFactor()));
						matrix.postScale(factor, factor, detector.getFocusX(),
								detector.getFocusY());
						apply();
						return true;
					}
				});
		gestureDetector = new GestureDetector(context,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float dx, float dy) {
						// GestureDetector reports the distance as the previous position minus the
						// current one, so negating it moves the image with the finger.
						matrix.postTranslate(-dx, -dy);
						apply();
						return true;
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						// Not zoomed means at most 1% above fitScale, so the 2x step lands at
						// about twice the fitted size, within the 4x limit.
						if (isZoomed()) {
							fit();
						} else {
							matrix.postScale(2f, 2f, e.getX(), e.getY());
							apply();
						}
						return true;
					}
				});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// While zoomed or pinching, a drag pans the image instead of turning a parent pager.
		if (getParent() != null && (isZoomed() || event.getPointerCount() > 1)) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		// Always returns true, so the view keeps receiving the rest of every gesture after its
		// down event.
		return true;
	}

	/** Scales the image to fit the view and centres it. */
	private void fit() {
		Drawable d = getDrawable();
		// setImageDrawable may run from the super constructor, before the fields are set.
		if (matrix == null || d == null || getWidth() == 0 || getHeight() == 0
				|| d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		// With a 400 x 800 view and an 800 x 400 drawable, fitScale = min(0.5, 2) = 0.5; the image
		// becomes 400 x 200 and moves down by (800 - 200) / 2 = 300.
		float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
		fitScale = Math.min(getWidth() / dw, getHeight() / dh);
		matrix.setScale(fitScale, fitScale);
		matrix.postTranslate((getWidth() - dw * fitScale) / 2,
				(getHeight() - dh * fitScale) / 2);
		setImageMatrix(matrix);
	}

	/** Keeps the image on screen (centred on an axis where it is smaller than the view). */
	private void apply() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		// Maps the drawable's bounds through the matrix, giving where the image now lies on the
		// view.
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(r);
		matrix.postTranslate(offset(r.left, r.right, getWidth()),
				offset(r.top, r.bottom, getHeight()));
		setImageMatrix(matrix);
	}

	private static float offset(float start, float end, int size) {
		// An image no longer than the view is centred: start 10, end 210 and size 400 give (400 -
		// 210 - 10) / 2 = 90, which moves the image to span 100 to 300.
		if (end - start <= size) {
			return (size - end - start) / 2;
		}
		// A longer image must cover the view: a gap at the start (start > 0) shifts it back by
		// start, a gap at the end shifts it forward by size - end, and otherwise it stays where it
		// is.
		return start > 0 ? -start : (end < size ? size - end : 0);
	}

	private float getScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		// Only uniform scales are applied, so the X scale stands for both axes.
		return values[Matrix.MSCALE_X];
	}

	private boolean isZoomed() {
		// The 1% margin keeps a scale that rounding left just above fitScale from counting as
		// zoomed.
		return getScale() > fitScale * 1.01f;
	}
}
