/*
 * Paints a scrim drawable over the four system-window inset bands on top of a RelativeLayout's
 * children. The drawable comes from index 0 of the ScrimInsetsFrameLayout styleable and the insets
 * from fitSystemWindows. draw() fills the top, bottom, left and right bands after the children are
 * drawn. Drawing stays disabled until insets arrive, and the drawable's callback is attached only
 * while the view is in a window.
 */
package com.mivorio.dev661033.app945972;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    public interface InsetsCallback
    {
    }
    /**
     * Stays null until fitSystemWindows runs, and draw paints no scrim before then.
     */
    private Rect insets;
    private Drawable scrimDrawable;
    /**
     * Reused for each band on every draw, so no Rect is allocated per frame.
     */
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }
    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr)
    {
        TypedArray attributes = context.obtainStyledAttributes(
                attrs, AppStyleables.Styleables.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (attributes==null)
        {
            return;
        }
        this.scrimDrawable = attributes.getDrawable(0);
        attributes.recycle();
        // Self-drawing is off until fitSystemWindows, which turns it on when a drawable exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (this.insets!=null && this.scrimDrawable!=null)
        {
            int saveCount = canvas.save();
            // Offsetting by the scroll position keeps the bands fixed to the view's visible edges.
            canvas.translate(getScrollX(), getScrollY());

            this.scrimBounds.set(0, 0, width, this.insets.top);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);

            this.scrimBounds.set(
                    0,
                    height-this.insets.bottom,
                    width,
                    height);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);

            // The side bands span only between the top and bottom bands, so corners are not
            // painted twice. Example: width 1080, height 1920 and insets top 63, bottom 126, left
            // 0, right 0 give bands (0,0,1080,63) and (0,1794,1080,1920), and both side bands are
            // empty.
            this.scrimBounds.set(
                    0,
                    this.insets.top,
                    this.insets.left,
                    height-this.insets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);

            this.scrimBounds.set(
                    width-this.insets.right,
                    this.insets.top,
                    width,
                    height-this.insets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets)
    {
        // The bands are drawn from this copy, so later changes to the argument's Rect do not move
        // them.
        this.insets = new Rect(insets);
        setWillNotDraw(this.scrimDrawable==null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets as consumed, and super is not called, so no padding is
        // applied for them.
        return true;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (this.scrimDrawable!=null)
        {
            // Lets the drawable invalidate this view. The callback is cleared on detach so the
            // drawable no longer refers to a detached view.
            this.scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (this.scrimDrawable!=null)
        {
            this.scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback callback)
    {
        this.insetsCallback = callback;
    }
}
