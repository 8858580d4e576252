/*
 * Covers the system-window insets with a foreground drawable drawn above this relative layout's
 * children. fitSystemWindows saves a copy of the insets and turns on drawing only when the
 * insetForeground attribute supplied a scrim. draw then paints top, bottom, left and right bands
 * after the children. The drawable's callback points at this view only while it is attached.
 */
package com.dorvarel.radioscatolicas;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}, i.e. the
 * area below the status bar and above the navigation bar.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

    /**
     * Comes from insetForeground; when it is missing, draw paints no scrim.
     */
    private Drawable scrim;
    /**
     * Unset until fitSystemWindows runs; draw skips the scrim while it is null.
     */
    private Rect insets;
    private InsetsCallback insetsCallback;
    /**
     * Shared by all four bands and reused on each draw call.
     */
    private Rect scrimBounds = new Rect();

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Reads the same styleable as ScrimInsetsFrameLayout.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        // Starts with the view marked as drawing nothing; fitSystemWindows turns drawing on when
        // there is a scrim.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The scrim goes on after the children, so it covers them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int saveCount = canvas.save();
            // Shifting by the scroll offsets pins the bands to the visible edges.
            canvas.translate(getScrollX(), getScrollY());

            // Top fill
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom fill
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left fill
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right fill
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A private copy of the insets is stored.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Consumes the insets; super is not called, so padding stays as it was.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // The drawable can now invalidate this view.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            // Releases the drawable's reference to the view once it is detached.
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {
    }

}
