package com.example.pdfmaker.view.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round swatch filled with a colour wheel (red, yellow, green, cyan, blue, magenta, back to red
 * around the centre). ColorHelper shows it for the "pick your own colour" entry.
 */
public class SweepGradientView extends View {

    private static final int[] WHEEL_COLORS = new int[]{
            Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SweepGradientView(Context context) {
        this(context, null);
    }

    public SweepGradientView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SweepGradientView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mPaint.setShader(new SweepGradient(w / 2f, h / 2f, WHEEL_COLORS, null));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, Math.min(cx, cy), mPaint);
    }
}
