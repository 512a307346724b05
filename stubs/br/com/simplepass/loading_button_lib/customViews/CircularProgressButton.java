/*
 * Replacement for the loading button library's CircularProgressButton (not served here): a
 * Button that shows a spinning arc while loading, then a fill colour with an icon when done, and
 * its first text and background again on revert.
 */
package br.com.simplepass.loading_button_lib.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Button;

public class CircularProgressButton extends Button {

    private static final int IDLE = 0;
    private static final int LOADING = 1;
    private static final int DONE = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int state = IDLE;
    private CharSequence idleText;
    private Drawable idleBackground;
    private Bitmap doneIcon;

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
    }

    /** Hides the text and spins a progress arc until done or reverted. */
    public void startAnimation() {
        // Unlike the library's button, which morphs into a circle, this stub keeps its size, hides
        // its text and draws an arc.
        if (state == IDLE) {
            idleText = getText();
            idleBackground = getBackground();
        }
        state = LOADING;
        setText(null);
        setEnabled(false);
        invalidate();
    }

    /** Fills the button with the colour and draws the icon in its centre. */
    public void doneLoadingAnimation(int fillColor, Bitmap icon) {
        state = DONE;
        doneIcon = icon;
        setBackgroundColor(fillColor);
        invalidate();
    }

    /** Back to the text and background the button had before startAnimation. */
    public void revertAnimation() {
        state = IDLE;
        doneIcon = null;
        setText(idleText);
        setBackground(idleBackground);
        setEnabled(true);
        invalidate();
    }

    /** Stops the spinner and lets go of the icon. */
    public void dispose() {
        if (state == LOADING) {
            state = IDLE;
        }
        doneIcon = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        if (state == LOADING) {
            float radius = Math.min(cx, cy) * 0.6f;
            float start = (SystemClock.uptimeMillis() % 1000) * 360f / 1000f;
            canvas.drawArc(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), start, 270f, false, paint);
            postInvalidateOnAnimation();
        } else if (state == DONE && doneIcon != null && !doneIcon.isRecycled()) {
            canvas.drawBitmap(doneIcon, cx - doneIcon.getWidth() / 2f, cy - doneIcon.getHeight() / 2f, null);
        }
    }
}
