package com.example.pdfmaker.view.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.List;

/**
 * Shows the preview of an already opened android.hardware.Camera (camera id 0, the one the camera
 * screens open). The preview starts once the surface has a size, with a preview size close to the
 * view's shape and the largest picture size of the same shape. When the surface goes away the
 * preview stops and the camera is released, so the screen can open it again on resume.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    public interface IOnCameraPreviewCallback {
        void onSurfaceCreated();
    }

    private static final int CAMERA_ID = 0;

    private Camera mCamera;
    private IOnCameraPreviewCallback mOnCameraPreviewCallback;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        getHolder().addCallback(this);
    }

    public void setOnCameraPreviewCallback(IOnCameraPreviewCallback callback) {
        mOnCameraPreviewCallback = callback;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera == null) return;
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.setDisplayOrientation(getDisplayOrientation(getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mOnCameraPreviewCallback != null) {
            mOnCameraPreviewCallback.onSurfaceCreated();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera == null || holder.getSurface() == null) return;
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            // the preview was not running yet
        }
        try {
            configure(width, height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera == null) return;
        try {
            mCamera.stopPreview();
            mCamera.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mCamera = null;
    }

    /**
     * Picks the sizes and the focus mode. Camera sizes are landscape, so in portrait the view's
     * height is compared with the size's width.
     */
    private void configure(int viewWidth, int viewHeight) {
        Camera.Parameters params = mCamera.getParameters();
        int orientation = getDisplayOrientation(getContext());
        boolean bSwap = orientation == 90 || orientation == 270;
        int longSide = bSwap ? viewHeight : viewWidth;
        int shortSide = bSwap ? viewWidth : viewHeight;

        Camera.Size previewSize = getClosestSize(params.getSupportedPreviewSizes(), longSide, shortSide);
        if (previewSize != null) {
            params.setPreviewSize(previewSize.width, previewSize.height);
            Camera.Size pictureSize = getLargestSizeWithRatio(params.getSupportedPictureSizes(),
                    (float) previewSize.width / previewSize.height);
            if (pictureSize != null) {
                params.setPictureSize(pictureSize.width, pictureSize.height);
            }
        }

        // Touch focus calls autoFocus, which needs the auto focus mode.
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        mCamera.setParameters(params);
    }

    /**
     * The size whose shape is closest to the view's; among equal shapes, the one whose width is
     * closest to the view's long side.
     */
    private static Camera.Size getClosestSize(List<Camera.Size> sizes, int longSide, int shortSide) {
        if (sizes == null || sizes.isEmpty()) return null;
        if (longSide <= 0 || shortSide <= 0) return sizes.get(0);
        float targetRatio = (float) longSide / shortSide;
        Camera.Size best = null;
        float bestRatioDiff = Float.MAX_VALUE;
        int bestWidthDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            float ratioDiff = Math.abs((float) size.width / size.height - targetRatio);
            int widthDiff = Math.abs(size.width - longSide);
            if (ratioDiff < bestRatioDiff - 0.01f
                    || (Math.abs(ratioDiff - bestRatioDiff) <= 0.01f && widthDiff < bestWidthDiff)) {
                best = size;
                bestRatioDiff = ratioDiff;
                bestWidthDiff = widthDiff;
            }
        }
        return best;
    }

    private static Camera.Size getLargestSizeWithRatio(List<Camera.Size> sizes, float ratio) {
        if (sizes == null || sizes.isEmpty()) return null;
        Camera.Size best = null;
        float bestRatioDiff = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            float ratioDiff = Math.abs((float) size.width / size.height - ratio);
            if (best == null || ratioDiff < bestRatioDiff - 0.01f
                    || (Math.abs(ratioDiff - bestRatioDiff) <= 0.01f
                    && (long) size.width * size.height > (long) best.width * best.height)) {
                best = size;
                bestRatioDiff = ratioDiff;
            }
        }
        return best;
    }

    /**
     * Degrees the preview must be turned to look upright on the current display, for camera id 0.
     * A back camera mounted at 90 on a portrait display gives 90.
     */
    static int getDisplayOrientation(Context context) {
        int degrees = 0;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            switch (wm.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    degrees = 0;
                    break;
            }
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(CAMERA_ID, info);
        } catch (Exception e) {
            // no camera information: assume the usual back camera mounting
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            info.orientation = 90;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            int result = (info.orientation + degrees) % 360;
            return (360 - result) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}
