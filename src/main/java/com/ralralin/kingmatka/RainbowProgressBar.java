/*
 * Draws a rounded track across the whole view and a rounded fill over the left share set by the
 * progress, with a gradient of six colours spread across the view's width.
 */
package com.ralralin.kingmatka;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal progress bar over 0 to 100 whose fill is a colour gradient.
 */
public class RainbowProgressBar extends View {
    private static final int[] COLORS = {0xFFE53935, 0xFFFFB300, 0xFFFDD835, 0xFF43A047, 0xFF1E88E5, 0xFF8E24AA};
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int progress;

    public RainbowProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x33FFFFFF);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Values are clamped, so 150 becomes 100 and -5 becomes 0, and the view then redraws.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gradient is rebuilt on each size change because it spans the current width.
        fillPaint.setShader(new LinearGradient(0, 0, w, 0, COLORS, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the height as the corner radius gives round ends.
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, radius, radius, trackPaint);
        // Example: a width of 200 and a progress of 40 put the fill's right edge at 80.
        rect.right = getWidth() * progress / 100f;
        canvas.drawRoundRect(rect, radius, radius, fillPaint);
    }
}
