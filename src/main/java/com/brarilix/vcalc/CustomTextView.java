/*
 * Forwards each size change to at most one listener, after TextView has handled it;
 * setSizeListener replaces any earlier listener, and with none set (or null) a size change stays
 * inside TextView.
 */
package com.brarilix.vcalc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that reports its size changes, so its owner can fit the text to a new width.
 */
public class CustomTextView extends TextView
{
    private SizeListener             sizeListener;

    public CustomTextView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setSizeListener(final SizeListener sizeListener)
    {
        this.sizeListener = sizeListener;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeListener != null)
        {
            // Passes the new and old width and height, in pixels, unchanged.
            sizeListener.onSizeChanged(w, h, oldw, oldh);
        }
    }

    public interface SizeListener
    {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }
}
