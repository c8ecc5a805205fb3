/*
 * Paints a scrim drawable over the window-inset bands at the edges of a FrameLayout, on top of its
 * children. fitSystemWindows stores the insets and turns drawing on, draw then paints four strips
 * sized from them, and the attach and detach hooks link the drawable's invalidation callback to
 * this view only while it is in a window.
 */
package com.ixlerel.dev14624.app1071807;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that optionally draws scrim in the inset areas.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    /**
     * Copy of the last insets from fitSystemWindows; it stays null until then, which keeps draw
     * from painting anything.
     */
    private Rect insets;
    /**
     * Reused for every strip, so drawing allocates nothing.
     */
    private Rect scrimBounds = new Rect();
    private Drawable scrim;
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    /**
     * Takes the scrim from the first attribute of the ScrimInsetsFrameLayout styleable and
     * recycles the TypedArray; drawing stays off until insets arrive.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);
        if (a == null)
            return;
        scrim = a.getDrawable(0);
        a.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The scrim is painted after super.draw so that it covers the children.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // Translating by the scroll offset keeps the strips on the visible edges while the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());
            // Top and bottom strips span the full width, and the side strips fill only the height
            // between them, so corners are painted once. For a 1080 by 1920 view with insets top
            // 63 and bottom 126, the top strip is 0,0,1080,63 and the bottom one 0,1794,1080,1920.
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The rect is copied, so later changes to the caller's rect do not move the strips;
        // returning true marks the insets as consumed.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // With this view as its callback, an animated or state-changing scrim can request redraws;
        // the callback is cleared on detach so the drawable stops pointing at the view.
        if (scrim != null)
            scrim.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null)
            scrim.setCallback(null);
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback {
    }

}
