package com.example.pdfmaker.view.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Transparent overlay above the camera preview. A touch draws a focus square at the touch point,
 * and the same square, turned into camera coordinates (-1000..1000), becomes the focus and
 * metering area before autoFocus is called.
 */
public class OverCameraView extends View {

    private static final int FOCUS_SIZE_DP = 72;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect mTouchFocusRect;
    private boolean mIsFocusing = false;

    public OverCameraView(Context context) {
        this(context, null);
    }

    public OverCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * Draws the square at (x, y) in this view's coordinates and starts an auto focus on that area.
     * Camera errors are caught; the callers' time-out then clears the square.
     */
    public void setTouchFoucusRect(Camera camera, Camera.AutoFocusCallback autoFocusCallback, float x, float y) {
        mTouchFocusRect = getTouchRect(x, y);
        mIsFocusing = true;
        invalidate();

        if (camera == null) return;
        try {
            camera.cancelAutoFocus();
            Camera.Parameters params = camera.getParameters();
            List<Camera.Area> areas = new ArrayList<>();
            areas.add(new Camera.Area(toCameraArea(mTouchFocusRect), 1000));
            if (params.getMaxNumFocusAreas() > 0) {
                params.setFocusAreas(areas);
            }
            if (params.getMaxNumMeteringAreas() > 0) {
                params.setMeteringAreas(areas);
            }
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            camera.setParameters(params);
            camera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setFocusing(boolean isFocusing) {
        mIsFocusing = isFocusing;
        invalidate();
    }

    public void disDrawTouchFocusRect() {
        mTouchFocusRect = null;
        invalidate();
    }

    /**
     * The focus square centred on the touch and pushed inside the view.
     */
    private Rect getTouchRect(float x, float y) {
        int size = (int) (FOCUS_SIZE_DP * getResources().getDisplayMetrics().density);
        int w = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int h = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        int left = clamp((int) (x - size / 2f), 0, Math.max(0, w - size));
        int top = clamp((int) (y - size / 2f), 0, Math.max(0, h - size));
        return new Rect(left, top, left + size, top + size);
    }

    /**
     * Camera areas run from -1000 to 1000 over the sensor, which is turned by the display
     * orientation against the view. The matrix maps camera to view, and its inverse maps back.
     */
    private Rect toCameraArea(Rect viewRect) {
        int w = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int h = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        Matrix cameraToView = new Matrix();
        cameraToView.postRotate(CameraPreview.getDisplayOrientation(getContext()));
        cameraToView.postScale(w / 2000f, h / 2000f);
        cameraToView.postTranslate(w / 2f, h / 2f);
        Matrix viewToCamera = new Matrix();
        cameraToView.invert(viewToCamera);

        RectF r = new RectF(viewRect);
        viewToCamera.mapRect(r);
        return new Rect(clamp(Math.round(r.left), -1000, 1000), clamp(Math.round(r.top), -1000, 1000),
                clamp(Math.round(r.right), -1000, 1000), clamp(Math.round(r.bottom), -1000, 1000));
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mTouchFocusRect == null) return;
        // White while focusing, green once the focus has been reported.
        mPaint.setColor(mIsFocusing ? Color.WHITE : Color.parseColor("#3DC77A"));
        canvas.drawRect(mTouchFocusRect, mPaint);
    }
}
