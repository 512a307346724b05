/*
 * Replacement for PhotoView's scale listener (the library is not served here).
 */
package com.github.chrisbanes.photoview;

public interface OnScaleChangedListener {

    /** Called on each pinch step that changes the scale, with that step's factor and focus. */
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
