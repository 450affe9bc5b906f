/*
 * Paints a scrim drawable over the inset strips of a RelativeLayout, on top of its children. It
 * reads its scrim from the ScrimInsetsFrameLayout styleable, sharing that XML attribute with the
 * other scrim layouts. fitSystemWindows stores the insets and turns drawing on, then draw paints
 * top, bottom, left and right strips; without insets or a scrim nothing is painted.
 */
package com.mivorio.dev391844.app598321;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

// ------------------------------------------------------------------------------
// A RelativeLayout that draws a scrim on top of the system window insets.
// ------------------------------------------------------------------------------
public class ScrimInsetsRelativeLayout extends RelativeLayout
{
    private Drawable scrim;
    private Rect insets;
    private InsetsCallback insetsCallback;
    private Rect scrimBounds = new Rect();

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    /**
     * Drawing stays off until fitSystemWindows supplies insets, so the view's own draw step can be
     * skipped while there is nothing to paint.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (typedArray == null)
        {
            return;
        }

        scrim = typedArray.getDrawable(0);
        typedArray.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas)
    {
        // super.draw runs first so the scrim sits above the children.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null)
        {
            int sc = canvas.save();
            // Shifting by the scroll offset keeps the strips fixed to the visible edges; the saved
            // canvas state is restored at the end.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // Side strips cover only the band between the top and bottom insets, so corners get
            // one coat. For width 1080, height 1920, top 63, bottom 126 and left 0, the left strip
            // is empty and the right one spans y 63 to 1794.
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets)
    {
        // The insets are copied so later changes to the caller's Rect do not reach draw.
        this.insets = new Rect(insets);
        // Drawing is enabled only when a scrim exists, and the redraw is posted for the next
        // animation frame.
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Returning true consumes the insets, so they are not dispatched to children.
        return true;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        if (scrim != null)
        {
            // Set as callback, this view redraws when the scrim animates or changes state;
            // clearing it on detach stops the drawable from referencing a detached view.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        if (scrim != null)
        {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback)
    {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
    }
}
