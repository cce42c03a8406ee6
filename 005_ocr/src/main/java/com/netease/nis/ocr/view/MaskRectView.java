/*
 * Fills the whole view with a chosen colour, then cuts a transparent rounded window (corner radius
 * 18) at maskBounds, so content behind the view shows through only there.
 */
package com.netease.nis.ocr.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class MaskRectView extends View {
    public final Paint maskPaint;
    /**
     * Starts empty, so nothing is cut out until it is set; only setColor calls invalidate, so
     * callers that change the bounds must redraw themselves.
     */
    public final RectF maskBounds = new RectF();
    /**
     * Color.parseColor reads this on every draw, so an unparsable string throws during onDraw.
     */
    public String color = "#000000"; // 默认颜色

    public MaskRectView(Context context) {
        this(context, null);
    }

    public MaskRectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaskRectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        maskPaint.setStyle(Paint.Style.FILL);
    }

    // 颜色设置方法
    public void  setColor(String colorRGB) {
        this.color = colorRGB;
        invalidate();
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        // The offscreen layer keeps CLEAR confined to this view's fill instead of erasing the
        // canvas beneath it.
        int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);

        canvas.drawColor(Color.parseColor(color));

        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        canvas.drawRoundRect(maskBounds, 18f, 18f, maskPaint);

        // Resets the paint so later draws with it composite normally.
        maskPaint.setXfermode(null);

        canvas.restoreToCount(saved);
    }
}
