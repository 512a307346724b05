/*
 * Replacement for PhotoView (the library is not served here): an ImageView whose picture, fitted
 * to the view, zooms on a pinch between 1 and its maximum scale and tells its listener.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Fits the picture centred in the view, then scales it about the last pinch focus, clamped between
 * 1 and the maximum scale, rebuilding the matrix on each zoom, new picture or size change. Unlike
 * PhotoView, this stub neither pans on a drag nor zooms on a double tap, and setMaximumScale takes
 * any value unchecked.
 */
public class PhotoView extends ImageView {

    private final ScaleGestureDetector detector;
    private OnScaleChangedListener listener;
    private float maximumScale = 3f;
    private float scale = 1f;
    private float focusX;
    private float focusY;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector gesture) {
                float target = Math.max(1f, Math.min(maximumScale, scale * gesture.getScaleFactor()));
                float factor = target / scale;
                if (factor != 1f) {
                    zoom(target, gesture.getFocusX(), gesture.getFocusY());
                    if (listener != null) {
                        listener.onScaleChange(factor, gesture.getFocusX(), gesture.getFocusY());
                    }
                }
                return true;
            }
        });
    }

    public void setOnScaleChangeListener(OnScaleChangedListener listener) {
        this.listener = listener;
    }

    public void setMaximumScale(float maximumScale) {
        this.maximumScale = maximumScale;
    }

    /** Zooms the picture to the given scale around the view's centre. */
    public void setScale(float scale) {
        zoom(scale, getWidth() / 2f, getHeight() / 2f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() > 1 && getParent() != null) {
            // A pinch belongs to the picture, not to the scrolling page around it.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        detector.onTouchEvent(event);
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (detector != null) {
            updateMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    private void zoom(float scale, float focusX, float focusY) {
        this.scale = scale;
        this.focusX = focusX;
        this.focusY = focusY;
        updateMatrix();
    }

    private void updateMatrix() {
        Matrix matrix = new Matrix();
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        matrix.postScale(scale, scale, focusX, focusY);
        setImageMatrix(matrix);
    }
}
