package com.selrarix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The overlay over the camera preview that marks the points CaptureRenderer's engine tracks (x, y pairs). The one
 * shown is gView, which the renderer hands each frame's points.
 */
public class CaptureUIView extends View {
    public static CaptureUIView gView;
    public float[] points;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CaptureUIView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
        gView = this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (points == null) return;
        for (int i = 0; i + 1 < points.length; i += 2) {
            canvas.drawCircle(points[i], points[i + 1], 8f, paint);
        }
    }
}
