// Stand-in for the ZXing sample's ViewfinderView (not part of any served library): only the members this app calls.
package com.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay for barcode scanning: a centred square framing rectangle (5/8 of the shorter side)
 * with corner marks, and a translucent dark mask over everything outside it.
 */
public class ViewfinderView extends View {
    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_COLOR = 0xFFFFFFFF;
    private static final int CORNER_COLOR = 0xFF2C7CFF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect frame = new Rect();

    public ViewfinderView(Context context) {
        super(context);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Redraws the overlay. */
    public void drawViewfinder() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        int side = Math.min(width, height) * 5 / 8;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        frame.set(left, top, left + side, top + side);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        float density = getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, density));
        paint.setColor(FRAME_COLOR);
        canvas.drawRect(frame, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(CORNER_COLOR);
        int len = Math.round(16 * density);
        int thick = Math.round(4 * density);
        drawCorner(canvas, frame.left, frame.top, len, thick, 1, 1);
        drawCorner(canvas, frame.right, frame.top, len, thick, -1, 1);
        drawCorner(canvas, frame.left, frame.bottom, len, thick, 1, -1);
        drawCorner(canvas, frame.right, frame.bottom, len, thick, -1, -1);
    }

    /** An L-shaped mark at (x, y) whose arms run in the directions dx and dy. */
    private void drawCorner(Canvas canvas, int x, int y, int len, int thick, int dx, int dy) {
        canvas.drawRect(Math.min(x, x + dx * len), Math.min(y, y + dy * thick),
                Math.max(x, x + dx * len), Math.max(y, y + dy * thick), paint);
        canvas.drawRect(Math.min(x, x + dx * thick), Math.min(y, y + dy * len),
                Math.max(x, x + dx * thick), Math.max(y, y + dy * len), paint);
    }
}
