/*
 * Shows one bitmap that the user can zoom with two fingers and drag with one. The bitmap is set
 * directly or delivered as a Picasso load target. onTouchEvent only updates state (touchMode,
 * scale, drag deltas, pinch midpoint and ratio) and calls invalidate. onDraw then rebuilds the
 * matrix from that state through drawFit, drawZoom or drawDrag. drawFit sets minScale and the base
 * offsets that the other two build on, and scale stays between minScale and four times minScale.
 */
package com.privilia.android.chinadriving;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ZoomImageView extends View implements Target {   
	   
    private Bitmap bitmap;   
    /**
     * The top-left offset of the scaled image in view pixels. Each draw method writes back the
     * offset it used.
     */
    private float transX;   
    private float transY;   
    private float scale;   
    /**
     * The scale at which the whole image fits the view, set by drawFit.
     */
    private float minScale;
    private Matrix matrix;   
    /**
     * -1 means there is no previous single-finger position, so the first move only records one and
     * moves by zero.
     */
    private float lastX = -1f;   
    private float lastY = -1f;   
  
    private int touchMode = 1;       // fit view,initial value
    private final int FIT = 1;   
    private final int ZOOM_IN = 2;
    private final int ZOOM_OUT = 3;   
    private final int DRAG = 4;
    
    private float deltaX;   // delta X for dragging
    private float deltaY;   // delta Y for dragging
    private int viewWidth;   
    private int viewHeight;   
    /**
     * The image size as last drawn. Drag limits and the centering check in drawZoom both use it.
     */
    private float imageWidth;   
    private float imageHeight;   
  
    private double lastDistance; // distance between two fingers when zooming   
    private float midX;                         
    private float midY;   

    /**
     * The ratio of the new to the old finger distance for one zoom step. For example, fingers
     * moving from 100 to 110 px apart give 1.1.
     */
    private float pinchRatio;
      
    public ZoomImageView(Context context, AttributeSet attrs) {   
        super(context, attrs);   
        this.matrix = new Matrix();   
    }   
  
    private void updateMidpoint(MotionEvent event) { 
    	float x1,x2,y1,y2;
        x1 = event.getX(0);
        y1 = event.getY(0);
        x2 = event.getX(1);
        y2 = event.getY(1);
        midX = (x1 + x2)/2;   
        midY = (y1 + y2)/2;   
    }   
  
    private double spacing(MotionEvent event) {   
    	float dx,dy;
        // Uses pointers 0 and 1, so callers must make sure two pointers are down.
        dx = Math.abs(event.getX(0) - event.getX(1));   
        dy = Math.abs(event.getY(0) - event.getY(1));   
        return Math.sqrt(dx * dx + dy * dy);   
    }   

	// record the view size whenever the layout changes
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The size is updated only when the layout changed, and the draw methods need it before
		// the first draw.
		if (changed) {
			viewWidth = this.getWidth();
			viewHeight = this.getHeight();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until a bitmap arrives.
		if (bitmap == null)
			return;
		switch (touchMode) {
		case FIT:
			drawFit(canvas);
			break;

		case ZOOM_IN:
		case ZOOM_OUT:
			drawZoom(canvas);
			break;

		case DRAG:
			drawDrag(canvas);
			break;

		default:
			canvas.drawBitmap(bitmap, matrix, null);
			break;
		}

	}

	private void drawFit(Canvas canvas) {
		if (bitmap != null) {
			matrix.reset();
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			// A bitmap that fits is centered at its own size. For example, 200x100 in a 400x300
			// view is moved by (100, 100) at scale 1.
			if (bitmapWidth <= viewWidth && bitmapHeight <= viewHeight) {// not oversize
				float translateX = (viewWidth - bitmap.getWidth()) / 2f;
				float translateY = (viewHeight - bitmap.getHeight()) / 2f;
				matrix.postTranslate(translateX, translateY);
				transX = translateX;
				transY = translateY;
				minScale = 1f;
				scale = 1f;
				this.imageWidth = bitmapWidth;
				this.imageHeight = bitmapHeight;
			}
			// bitmap width overflow: the width needs the smaller scale to fit
			else if (bitmapWidth * 1.0f / viewWidth > bitmapHeight * 1.0f / viewHeight) {
				// For example, 800x400 in a 400x300 view: 2.0 > 1.33, so the ratio is 0.5 and the
				// 400x200 image is moved down by 50.
				float ratio = viewWidth / (bitmapWidth * 1.0f);

				matrix.postScale(ratio, ratio);
				float translateY = (viewHeight - (bitmapHeight * ratio)) / 2f;
				matrix.postTranslate(0, translateY);
				transY = translateY;
				minScale = ratio;
				scale = ratio;
				this.imageWidth = ratio * bitmapWidth;
				this.imageHeight = ratio * bitmapHeight;
			} else {// height overflow
				// For example, 300x600 in a 400x300 view: the ratio is 0.5 and the 150x300 image
				// is moved right by 125.
				float ratio = viewHeight / (bitmapHeight * 1.0f);

				matrix.postScale(ratio, ratio);
				float translateX = (viewWidth - (bitmapWidth * ratio)) / 2f;
				matrix.postTranslate(translateX, 0);
				transX = translateX;
				minScale = ratio;
				scale = ratio;
				this.imageWidth = minScale * bitmapWidth;
				this.imageHeight = minScale * bitmapHeight;
			}

			canvas.drawBitmap(bitmap, matrix, null);
		}
	}

	private void drawDrag(Canvas canvas) {
		matrix.reset();
		// The deltas were already limited in onTouchEvent, so this move never opens a gap at an
		// edge.
		float toX = transX + deltaX;
		float toY = transY + deltaY;
		matrix.postScale(scale, scale); 
		matrix.postTranslate(toX, toY);
		transX = toX;
		transY = toY;
		// the move is applied once; a redraw without a new move keeps the image where it is
		deltaX = 0;
		deltaY = 0;
		canvas.drawBitmap(bitmap, matrix, null);
	}

	private void drawZoom(Canvas canvas) {
		matrix.reset();
		matrix.postScale(scale, scale);
		// pinch ratio = distance_to_use / distance_old
		float toImageWidth = bitmap.getWidth() * scale;
		float toImageHeight = bitmap.getHeight() * scale;

		float toX = 0;
		// The check uses imageWidth from before this step. An image narrower than the view stays
		// centered.
		if (imageWidth < viewWidth)
			toX = (viewWidth - toImageWidth) / 2f;
		else {
			// Scales about the pinch midpoint so it stays in place. For example, transX -100, midX
			// 200 and ratio 1.1 give -110 - 20 = -130.
			toX = transX * pinchRatio + midX * (1 - pinchRatio);
			// Clamped so that no gap opens at the left edge (toX > 0) or the right edge.
			if (toX > 0)
				toX = 0;
			else if (viewWidth - toX > toImageWidth)
				toX = viewWidth - toImageWidth;
		}
		float toY = 0f;
		if (imageHeight < viewHeight)
			toY = (viewHeight - toImageHeight) / 2f;
		else {
			toY = transY * pinchRatio + midY * (1 - pinchRatio);

			if (toY > 0)
				toY = 0;
			else if (viewHeight - toY > toImageHeight)
				toY = viewHeight - toImageHeight;
		}
		matrix.postTranslate(toX, toY);
		transX = toX;
		transY = toY;
		// Stored for the next step's centering check and for the drag limits.
		imageWidth = toImageWidth;
		imageHeight = toImageHeight;
		canvas.drawBitmap(bitmap, matrix, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// At fit scale the parent may take over the gestures; once zoomed in, the view keeps them.
		if (minScale == scale) {
			getParent().requestDisallowInterceptTouchEvent(false);
		} else {
			getParent().requestDisallowInterceptTouchEvent(true);
		}

		float x = 0;
		float y = 0;
		double distance;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			// start of multi-touch
			if (event.getPointerCount() != 2)
				break;
			// Stores the starting finger distance so that the first two-finger move has a ratio.
			lastDistance = spacing(event);

			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 1) {
				// single finger move
				x = event.getX();
				y = event.getY();
				if (lastX == -1f && lastY == -1f) {
					lastX = x;
					lastY = y;
				}
				touchMode = DRAG;
				deltaX = x - lastX;
				deltaY = y - lastY;
				// A step that would open a gap at an edge is dropped on that axis only. For
				// example, with transX at 0, any move to the right is dropped.
				if (transX + deltaX > 0
						|| viewWidth - (transX + deltaX) > imageWidth)
					deltaX = 0;
				if (transY + deltaY > 0
						|| viewHeight - (transY + deltaY) > imageHeight)
					deltaY = 0;
				invalidate();
				lastX = x;
				lastY = y;

			} else if (event.getPointerCount() == 2) {
				// two fingers move
				updateMidpoint(event);

				distance = spacing(event);
				// The direction comes from comparing with the last distance; an equal distance
				// counts as zooming out.
				if (distance > lastDistance)
					touchMode = ZOOM_IN;
				else
					touchMode = ZOOM_OUT;
				// Steps past a limit are skipped, so spreading the fingers at 4x does nothing. The
				// clamp below stops a single step from overshooting.
				if ((touchMode == ZOOM_IN && scale < minScale * 4)
						|| (touchMode == ZOOM_OUT && scale > minScale)) {
					pinchRatio = (float) (distance / lastDistance);
					scale *= pinchRatio;
					if (scale > 4 * minScale) // maximum to 4x
						scale = minScale * 4;
					else if (scale < minScale) // can't zoom out
						scale = minScale;
					invalidate();
					// Updated only when a step is taken, so at a limit the old distance stays.
					lastDistance = distance; // update last distance
				}

			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (event.getPointerCount() != 2)
				break;
			// Resets the drag origin when a second finger lifts, so the remaining finger does not
			// jump from the old position.
			lastX = -1f;
			lastY = -1f;
			break;
		case MotionEvent.ACTION_UP:
			lastX = -1f;
			lastY = -1f;
			break;

		}
		// Always consumes the event so that the view receives the rest of the gesture.
		return true;
	}
	
	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
	}

	@Override
	public void onBitmapFailed(Exception e, Drawable errorDrawable) {
		Log.e("ChinaDriving", "bitmap failed---", e);
	}

	@Override
	public void onBitmapLoaded(Bitmap loadedBitmap, Picasso.LoadedFrom from) {
		setImageBitmap(loadedBitmap);
	}

	@Override
	public boolean equals(Object o) {

		// Two objects compare equal when the other object's hash matches this bitmap's hash.
		return (bitmap != null && o != null && bitmap.hashCode() == o.hashCode());
	}

	@Override
	public int hashCode() {
		// The hash follows the bitmap, and is -1 while no bitmap is set.
		return bitmap == null ? -1 : bitmap.hashCode();
	}
	
	public void setImageBitmap(Bitmap bitmap) {   
        // The redraw uses the current touchMode, so a fitted view runs drawFit on the new bitmap.
        this.bitmap = bitmap;   
        this.invalidate();
    }

}
