/*
 * Shows the back camera's Camera2 preview in a TextureView and takes JPEG stills from it.
 * initCamera2 adds the view to a layout. When its surface becomes available, the class picks the
 * back camera and a preview size, sets the view transform and opens the device. The device
 * callback then calls startPreview, which builds one JPEG ImageReader and one capture session
 * holding the preview surface and the reader. setFocus, resetFocus, setFlashMode and capture all
 * edit or read the same mPreviewRequestBuilder and restart the repeating request through
 * repeatPreview. An orientation listener keeps the device angle that capture turns into the JPEG
 * orientation, and initCamera2 must run before any other public call.
 */
package com.example.pdfmaker.view.camera2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.elvishew.xlog.XLog;
import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.Logger;
import com.example.pdfmaker.utils.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One instance owns a single camera device, a single capture session and a single preview request
 * builder at a time. Every public method works on these shared fields rather than on arguments.
 */
public class Camera2Preview {
    final String TAG = "Camera2Preview";
    /**
     * A static table that pairs the keys 0 to 3 with 90, 0, 270 and 180. It is filled once, in the
     * static block below.
     */
    private static final SparseIntArray ORIENTATION = new SparseIntArray();

    /**
     * setupCamera sets this to the first id whose LENS_FACING is BACK. While it is null,
     * openCamera shows an error toast and returns.
     */
    String mCameraBackId;

    Context mCtx;
    IOnCaptureCallback mOnCaptureCallback;

    CameraManager mCameraManager;
    CameraDevice mCameraDevice;
    ImageReader mImageReader;
    Size mPreviewSize;
    /**
     * setupCamera computes this from the view size and the texture view's aspect ratio, and
     * getRealSize returns it.
     */
    Size mRealSize;
    CameraCharacteristics mCameraCharacteristicsBack;

    CaptureRequest.Builder mPreviewRequestBuilder;
    CaptureRequest mPreviewRequest;

    CameraCaptureSession mCaptureSession;
    Surface mPreviewSurface;
    AutoTextureView mTextureView;

    /**
     * setFlashMode stores "on", "off" or "auto" here and capture compares against them. Until
     * setFlashMode stores one of them, capture takes its flash-off branch.
     */
    String mszFlashMode = "";

    static{
        ORIENTATION.append(0, 90);
        ORIENTATION.append(1, 0);
        ORIENTATION.append(2, 270);
        ORIENTATION.append(3, 180);
    }

    MyOrientationListener mOrientationListener;

    /**
     * The device orientation rounded to a multiple of 90 by MyOrientationListener, so its range is
     * 0 to 360. capture hands it to CameraUtil.getJpgRotation.
     */
    int mRotation = 0;
    /**
     * The JPEG orientation used by the latest capture call. getRotation reports it, and it stays 0
     * until the first capture.
     */
    int nSetRotation = 0;
    /**
     * Set true once the surface callback has run setupCamera. resetCamera does nothing before
     * that.
     */
    boolean mIsInited = false;
    Handler mHandler = new Handler(Looper.getMainLooper());

    FileOutputStream fileOutputStream = null;
    File file = null;

    /**
     * The context must be an Activity, because configureTransform casts it to read the display
     * rotation.
     */
    public Camera2Preview(Context ctx){
        this.mCtx = ctx;
    }

    /**
     * lhs goes first only when it is strictly wider and strictly taller than rhs. Every other
     * pair, equal sizes included, returns 1.
     */
    class CompareSizesByArea implements Comparator<Size> {

        @Override
        public int compare(Size lhs, Size rhs) {
            if (lhs.getWidth() > rhs.getWidth() && lhs.getHeight() > rhs.getHeight()) return -1;
            return 1;
        }
    }

    private class MyOrientationListener extends OrientationEventListener{
        MyOrientationListener(Context context, int rate) {
            super(context, rate);
        }

        /**
         * Worked numbers: 300 becomes 345/90 = 3, giving 270; 330 becomes 375/90 = 4, giving 360.
         * OrientationEventListener's unknown value of -1 becomes 44/90 = 0.
         */
        @Override
        public void onOrientationChanged(int orientation) {
            // round to the nearest multiple of 90 degrees
            mRotation = ((orientation + 45) / 90 * 90);
        }
    }


    /**
     * Builds the matrix that maps the camera buffer onto a view of the given size, based on the
     * current display rotation. It does nothing while the view or mPreviewSize is missing, for
     * instance when no back camera was found.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        if(mTextureView == null || mPreviewSize == null) return;
        Activity activity = (Activity)mCtx;
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth,   viewHeight);
        // The buffer rect swaps the preview dimensions because the buffer is laid out against the
        // display's natural orientation.
        RectF bufrect = new RectF(0, 0, mPreviewSize.getHeight(), mPreviewSize.getWidth());

        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        // Surface.ROTATION_90 and ROTATION_270 are 1 and 3. The buffer rect is centred on the
        // view, mapped onto it, scaled up to cover it, then rotated by 90*(rotation-2): -90 for 1
        // and +90 for 3. Example: a 1920x1080 view and a 1280x720 preview give scale =
        // max(1080/720, 1920/1280) = 1.5.
        if(1 == rotation || 3 == rotation){
            bufrect.offset(centerX - bufrect.centerX(), centerY - bufrect.centerY());
            matrix.setRectToRect(viewRect, bufrect, Matrix.ScaleToFit.FILL);
            float scale = (float)Math.max(
                    (float)viewHeight / mPreviewSize.getHeight(),
                    (float)viewWidth / mPreviewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (2 == rotation) {
            matrix.postRotate(180, centerX, centerY);
        }

        mTextureView.setTransform(matrix);
    }

    /**
     * Builds a second kind of preview session with its own local request builder, so changes made
     * through mPreviewRequestBuilder never reach it. mImageReader must already exist, because its
     * surface is one of the session outputs.
     */
    private void createPreviewPipeline(CameraDevice device) {
        try {
            final CaptureRequest.Builder captureRequestBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            final Surface surface = new Surface(mTextureView.getSurfaceTexture());
            captureRequestBuilder.addTarget(surface);
            device.createCaptureSession(Arrays.asList(surface, mImageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    try {
                        mCaptureSession = session;
                        // The second set overwrites the first, so the request goes out with
                        // CONTROL_AE_MODE_ON_AUTO_FLASH. Any exception in onConfigured is
                        // swallowed.
                        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE);
                        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                        CaptureRequest cr = captureRequestBuilder.build();
                        session.setRepeatingRequest(cr, null, null);
                    } catch (final Exception e) {
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Toast toast = Toast.makeText(mCtx, R.string.tip22, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the sizes in array order and stops at the first one narrower than targetHeight. There
     * it keeps either that size or the size just before it, whichever width is nearer
     * targetHeight, with ties going to the narrower one. Example: targetHeight 1080 and widths
     * 1920, 1280, 960 give t1 = 200 and t2 = -120, so 960 is returned. If no size is narrower it
     * returns sizes[0], and an empty array throws.
     */
    private Size getBestSize(int targetWidth, int targetHeight,Size[] sizes){
        Size bestSize = null;
        for (Size size: sizes){
            if(size.getWidth() < targetHeight){
                if(bestSize == null) {
                    bestSize = size;
                }
                else
                {
                    int t1 = bestSize.getWidth() - targetHeight;//bestSize t offset
                    int t2 = size.getWidth() - targetHeight; //size t offset
                    if(t1 >= Math.abs(t2))
                    {
                        bestSize = size;
                    }
                }
                return bestSize;
            }
            bestSize = size;
        }
        return sizes[0];
    }


    /**
     * Picks the preview stream size for the texture view. The first pass keeps non-square sizes
     * within 0.30 of the view's long/short ratio and takes the height nearest the view height. The
     * second pass drops the ratio test. A null array returns null.
     */
    private Size getOptimalPreviewSize(Size[] choices, int width, int height) {
        XLog.d(choices);
        logToTxt("capture output size.");
        final double ASPECT_TOLERANCE = 0.30;
        double targetRatio = (double) Math.max(width, height) / Math.min(width, height);

        if (choices == null) {
            return null;
        }
        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        for (Size sz : choices) {
            logToTxt(String.format("size:%d", sz.getWidth()) + "x" + String.format("%d", sz.getHeight()));

            // The view size is compared crosswise because sensor sizes are reported landscape.
            // Example: for a 1080x1920 view, 1280x720 is skipped since 1280 < 1920 and 720 < 1080.
            // 1920x1080 and 2560x1440 both pass, and 2560x1440 wins because |1440-1920| = 480 is
            // less than 840.
            if(sz.getWidth() < height && sz.getHeight() < width) continue;
            if(sz.getHeight() == sz.getWidth()) continue;

            double ratio = (double) sz.getWidth() / sz.getHeight();
            // The tolerance applies to the long side over the short side. With a 1920x1080 view the target is 1.78:
            // 1440x1080 (1.33) is rejected and 1280x720 (1.78) is kept. Among the kept sizes, the
            // height closest to the view height wins.
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(sz.getHeight() - height) < minDiff) {
                optimalSize = sz;
                minDiff = Math.abs(sz.getHeight() - height);
            }
        }

        // This fallback runs when no size met the ratio. It returns null only if every choice is
        // square.
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Size sz : choices) {
                if(sz.getHeight() == sz.getWidth()) continue;
                if (Math.abs(sz.getHeight() - height) < minDiff) {
                    optimalSize = sz;
                    minDiff = Math.abs(sz.getHeight() - height);
                }
            }
        }

        return optimalSize;
    }


    /**
     * Keeps sizes strictly larger than the view on both sides, matched crosswise in portrait, and
     * returns the one with the smallest area. Otherwise it returns choices[0]. Example: for a
     * 1080x1920 view, 2560x1440 qualifies but 1920x1080 does not, because the test is strict.
     */
    private Size getOptimalSize(Size[] choices, int width, int height) {
        List<Size> ret = new ArrayList<>();
        for (Size sz : choices) {
            if(width > height){
                if(sz.getWidth()>width && sz.getHeight()>height){
                    ret.add(sz);
                }
            }else{
                if(sz.getWidth()>height && sz.getHeight()>width){
                    ret.add(sz);
                }
            }

        }
        if(ret.size()>0){
            return Collections.min(ret,new Comparator<Size>() {
                @Override
                public int compare(Size o1, Size o2) {
                    return Long.signum(o1.getWidth()*o1.getHeight()-o2.getWidth()*o2.getHeight());
                }
            });
        }else{
            return choices[0];
        }
    }

    /**
     * Returns nMode if the back camera lists it as an available AF mode. Otherwise it logs and
     * falls back to the first listed mode. mCameraCharacteristicsBack must already be set by
     * setupCamera.
     */
    private int getValidAFMode(int nMode){
        int [] afModes = mCameraCharacteristicsBack.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        for (int i=0;i<afModes.length;i++){
            if(afModes[i] == nMode) return nMode;
        }

        Logger.i(TAG, "not support af mode:" + nMode + " use mode:" + afModes[0]);
        return afModes[0];
    }

    // check camera support flash;
    private boolean isFlashSupport(){
        // A missing FLASH_INFO_AVAILABLE entry counts as no flash. setFlashMode depends on this
        // result.
        Boolean nFlashSupport = mCameraCharacteristicsBack.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        if(nFlashSupport != null && nFlashSupport.booleanValue()){
            return true;
        }

        return false;
    }

    /**
     * bAf chooses between the camera's maximum AF region count and its maximum AE region count. A
     * count above zero means metering regions can be set.
     */
    private boolean isMeteringSupport(boolean bAf){
        int nCount = 0;
        if(bAf){
            nCount = mCameraCharacteristicsBack.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF).intValue();
        }else{
            nCount = mCameraCharacteristicsBack.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE).intValue();
        }
        if(nCount > 0){
            return true;
        }
        return false;
    }

    private void logToTxt(String szData){
    }

    /**
     * Requires that setupCamera found a back camera and that CAMERA permission is granted. If
     * permission is missing, it shows the R.string.tip22 toast and returns. The result arrives
     * asynchronously in CameraDeviceStateCallback, and a null handler means the calling thread's
     * looper delivers it.
     */
    @SuppressLint("MissingPermission")
    private void openCamera(){
        if(mCameraBackId == null) {
            Utility.toastMakeError(mCtx, "no camera...");
            return;
        }
        try {
            if (ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Utility.toastMakeError(mCtx, mCtx.getResources().getString(R.string.tip22));
                return;
            }

            // The listener is re-enabled here because closeCamera disables it, so a resetCamera
            // after closeCamera resumes orientation tracking.
            if (mOrientationListener != null && mOrientationListener.canDetectOrientation()) {
                mOrientationListener.enable();
            }
            mCameraManager.openCamera(mCameraBackId, new CameraDeviceStateCallback(), null);
        } catch (CameraAccessException e) {
            logToTxt("open camera CameraAccessException:" + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            logToTxt("open camera exception:" + e.getMessage());
        }
    }

    /**
     * onOpened stores the device and starts the preview at once. Both disconnect and error close
     * the device and clear mCameraDevice, but leave mCaptureSession set.
     */
    class CameraDeviceStateCallback extends CameraDevice.StateCallback{

        @Override
        public void onOpened( CameraDevice camera) {
            logToTxt("onOpened...");
            mCameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            logToTxt("camera disconnected...");
            cameraDevice.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int i) {
            logToTxt("camera onError...code:" + i);
            cameraDevice.close();
            mCameraDevice = null;
        }
    }

    /**
     * An empty callback, passed with the repeating preview and the one-shot focus requests.
     */
    CameraCaptureSession.CaptureCallback mPreviewCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        }
    };

    /**
     * Rebuilds the request from the builder every time, so edits made by setFocus, resetFocus or
     * setFlashMode reach the preview through this call; their one-shot triggers go out in a single
     * capture first. It needs an open session; a null
     * session ends in the generic catch.
     */
    private void repeatPreview(){
        logToTxt("repeatPreview...");
        if(mPreviewRequestBuilder != null) {
            mPreviewRequest = mPreviewRequestBuilder.build();
        }

        if(mPreviewRequest != null){
            try {
                mCaptureSession.setRepeatingRequest(mPreviewRequest, mPreviewCaptureCallback, null);
            } catch (CameraAccessException e) {
                logToTxt("repeatPreview exception:" + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                logToTxt("repeatPreview exception:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Disables any earlier listener before replacing it, so that two listeners never write
     * mRotation. It is enabled only when the sensor can detect orientation.
     */
    private void setOrientationListener() {
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
        mOrientationListener = new MyOrientationListener(mCtx, SensorManager.SENSOR_DELAY_UI);
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        } else {
            mOrientationListener.disable();
        }
    }

    /**
     * Scans camera ids and stops at the first back-facing one. It records that id and its
     * characteristics, picks mPreviewSize, sizes the texture view and derives mRealSize. If no id
     * is back-facing, every field stays as it was.
     */
    private void setupCamera(int width, int height) {
        try {
            logToTxt("setup camera....");

            String[] ids =  mCameraManager.getCameraIdList();
            logToTxt("camera id list...");
            for (String id:ids){
                logToTxt("cameraId:" + id);
            }

            for (String cameraId:ids){
                CameraCharacteristics cc = mCameraManager.getCameraCharacteristics(cameraId);
                int facting = cc.get(CameraCharacteristics.LENS_FACING);
                if (facting == CameraCharacteristics.LENS_FACING_BACK) {
                    mCameraBackId = cameraId;
                    mCameraCharacteristicsBack = cc;

                    StreamConfigurationMap map = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    mPreviewSize = getOptimalPreviewSize(map.getOutputSizes(SurfaceTexture.class), width, height);
                    // In portrait the preview dimensions are swapped before setAspectRatio,
                    // because the stream size is landscape.
                    if (mCtx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        mTextureView.setAspectRatio(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                    } else {
                        mTextureView.setAspectRatio(mPreviewSize.getHeight(), mPreviewSize.getWidth());
                    }

                    Size size = mTextureView.getAspectRatio();
                    float ImageWidth = 1.0f;
                    float ImageHeight = 1.0f;
                    // Both branches take the smaller of the two axis ratios and apply it to both
                    // axes, so mRealSize keeps the view's shape. Example: a 1080x1920 view with an
                    // aspect size of 720x1280 goes to the else branch with min(1.5, 1.5), giving
                    // 1620x2880. An aspect size of 1440x2560 gives 1.333 and 1440x2560.
                    if (width <= size.getWidth()) {
                        ImageWidth = 1.0f * size.getWidth() / width * 1.0f;
                        ImageHeight = 1.0f * size.getHeight() / height * 1.0f;
                        ImageWidth = Math.min(ImageWidth, ImageHeight);
                        ImageHeight = ImageWidth;
                    }else {
                        ImageWidth = 1.0f * width / size.getWidth() * 1.0f;
                        ImageHeight = 1.0f * height / size.getHeight() * 1.0f;
                        ImageWidth = Math.min(ImageWidth, ImageHeight);
                        ImageHeight = ImageWidth;
                    }
                    int realWidth = (int) (width * ImageWidth);
                    int realHeight = (int) (height * ImageHeight);
                    mRealSize = new Size(realWidth, realHeight);

                    String szFormat = String.format("controlSize:w=%d,h=%d", width, height);
                    Logger.d(TAG, szFormat);
                    String szFormat2 = String.format("previewsize:w=%d,h=%d realSize:w=%d,h=%d", size.getWidth(), size.getHeight(), mRealSize.getWidth(), mRealSize.getHeight());
                    Logger.d(TAG, szFormat2);

                    logToTxt(szFormat);
                    logToTxt(szFormat2);

                    return;
                }
            }
        } catch (CameraAccessException e) {
            logToTxt("setup camera CameraAccessException:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Creates a new single-image JPEG reader at the preview size and forwards each image to the
     * callback that capture stored. With maxImages 1, the consumer has to close each acquired
     * Image before another one can be delivered.
     */
    private void setupImageReader(){
        logToTxt("setupImageReader...");
        mImageReader = ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(), ImageFormat.JPEG,1);
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                Logger.i(TAG, "Image Available!");
                if(mOnCaptureCallback != null){
                    mOnCaptureCallback.onCapture(imageReader);
                }
            }
        }, null);
    }

    /**
     * The reader is set up first because its surface is one of the session outputs. If the texture
     * has no SurfaceTexture yet, the method returns before any session exists.
     */
    private void startPreview(){
        logToTxt("startPreview...");
        setupImageReader();

        SurfaceTexture texture = mTextureView.getSurfaceTexture();
        if (texture == null)
            return;

        // Makes the camera produce buffers at mPreviewSize instead of the view's pixel size.
        texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        mPreviewSurface = new Surface(texture);

        try {
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Only the preview surface is a target of the repeating request. The reader receives
            // frames only from capture.
            mPreviewRequestBuilder.addTarget(mPreviewSurface);
            mCameraDevice.createCaptureSession(Arrays.asList(mPreviewSurface, mImageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    mCaptureSession = cameraCaptureSession;
                    repeatPreview();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                    logToTxt("startPreview onConfigureFailed..");
                }
            }, null);
        } catch (CameraAccessException e) {
            logToTxt("startPreview CameraAccessException:" + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            logToTxt("startPreview exception:" + e.getMessage());
        }
    }

    /**
     * The implementer receives the reader itself and is responsible for acquiring and closing the
     * Image.
     */
    public interface IOnCaptureCallback{
        public void onCapture(ImageReader imageReader);
    }

    /**
     * Needs an open device, a configured session and the builder made by startPreview. Each call
     * replaces the stored callback. The still request copies the preview's AE mode, then adjusts
     * the flash from mszFlashMode: "on" uses FLASH_MODE_TORCH, which Camera2 applies only when the
     * AE mode is ON or OFF, as setFlashMode leaves it for "on".
     */
    public void capture(IOnCaptureCallback onCaptureCallback){
        logToTxt("capture...");
        mOnCaptureCallback = onCaptureCallback;
        try {
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            builder.set(CaptureRequest.CONTROL_AE_MODE, mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AE_MODE));
            if("on".equals(mszFlashMode)){
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            }
            else if("auto".equals(mszFlashMode)){
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
            }
            else{
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }

            // CameraUtil.getJpgRotation combines the back camera characteristics with the latest
            // rounded device angle. The result is stored so that getRotation reports it
            // afterwards.
            nSetRotation = CameraUtil.getJpgRotation(mCameraCharacteristicsBack, mRotation);
            Logger.d(TAG, "orientation:" + nSetRotation);
            builder.set(CaptureRequest.JPEG_ORIENTATION, nSetRotation);
            builder.addTarget(mImageReader.getSurface());
            // The repeating preview stops here and resumes only from onCaptureCompleted or
            // onCaptureFailed below. If anything after this throws, the preview stays stopped.
            mCaptureSession.stopRepeating();
            CameraCaptureSession.CaptureCallback callback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    repeatPreview();
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    repeatPreview();
                }
            };
            mCaptureSession.capture(builder.build(), callback, null);
        } catch ( Exception e) {
            e.printStackTrace();
            logToTxt("capture exception:" + e.getMessage());
        }
    }

    /**
     * Returns without changes when the builder is null or the camera has no flash, and then
     * mszFlashMode keeps its previous value. "on" and "off" write the same request values, so the
     * two differ only when capture reads mszFlashMode. Any other string is stored but changes only
     * CONTROL_MODE, and a null string throws at the switch after it has been stored.
     */
    public void setFlashMode(CaptureRequest.Builder builder, String szFlashMode){
        if(builder == null) return;
        if(!isFlashSupport()){
            Logger.w(TAG, " not support flash");
            return;
        }

        this.mszFlashMode = szFlashMode;
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        switch (szFlashMode){
            case "on":
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            break;
            case "off":
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            break;

            case "auto":
               builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
               builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
            break;
        }
    }

    /**
     * The rect has to be in the coordinates MeteringRectangle expects, and a rect touching the
     * left or top edge (left or top at 0 or below) is ignored. 1000 is the maximum metering
     * weight. The AF mode changes to AUTO so that the START trigger runs a single focus scan on
     * the region.
     */
    public void setFocus(Rect rect){
        if(rect.left <=0 || rect.top<=0) return;
        if(mPreviewRequestBuilder == null) return;
        MeteringRectangle[] rectangles = {new MeteringRectangle(rect, 1000)};
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, rectangles);
        // Both triggers go out in one single request; the repeating preview then carries them as
        // idle.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        try {
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reset to IDLE before repeating, so that the trigger is not resent with every preview
        // frame.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        repeatPreview();
    }

    /**
     * Sends a single AF cancel, then returns the preview to continuous-picture AF with AE mode ON.
     * That replaces any auto-flash AE that setFlashMode wrote, although mszFlashMode still drives
     * capture. The AF regions set by setFocus stay in the builder.
     */
    public void resetFocus(){
        if(mPreviewRequestBuilder == null) return;
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        try {
            mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        repeatPreview();
    }

    /**
     * Reopens the device with the camera id and preview size chosen earlier, without running
     * setupCamera again. startPreview then builds a new reader and session.
     */
    public void resetCamera(){
        if(!mIsInited) return;
        openCamera();
    }

    /**
     * Releases the session, then the device, then the reader. Each field is nulled so that the
     * later calls see them as closed. mPreviewRequestBuilder is kept, so setFocus after this
     * reaches a null session, whose exception is caught.
     */
    public void closeCamera(){
        if (null != mOrientationListener) {
            mOrientationListener.disable();
        }
        if (null != mCaptureSession) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (null != mCameraDevice) {
            try{
               mCameraDevice.close();
               mCameraDevice = null;
            }
            catch (Exception e) {

            }
        }
        if (null != mImageReader) {
            mImageReader.close();
            mImageReader = null;
        }
        if (null != fileOutputStream) {
            try {
                logToTxt("****************end camera****************");
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fileOutputStream = null;
        }
    }

    /**
     * Adds a new AutoTextureView that fills the layout, since -1 means MATCH_PARENT. All camera
     * setup waits for the surface callback, and setupCamera there reads mCameraManager, which is
     * assigned further down.
     */
    public void initCamera2(FrameLayout layout){
        mTextureView = new AutoTextureView(mCtx);
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The order matters. configureTransform needs mPreviewSize from setupCamera, and
                // openCamera needs mCameraBackId.
                setupCamera(width,height);
                configureTransform(width, height);
                openCamera();
                mIsInited = true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                // Only the transform is recomputed. The preview size and session chosen earlier
                // stay the same.
                configureTransform(width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets TextureView release the SurfaceTexture.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });


        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(-1,-1);
        layout.addView(mTextureView,lp);

        mCameraManager = (CameraManager) mCtx.getSystemService(Context.CAMERA_SERVICE);
        setOrientationListener();
    }

    /**
     * Returns the builder that repeatPreview rebuilds from. It is null until startPreview runs,
     * and it is the builder callers hand to setFlashMode.
     */
    public CaptureRequest.Builder getPreviewRequestBuilder(){
        return mPreviewRequestBuilder;
    }
    public int getRotation(){
        Logger.d(TAG, "method getRotation:" + nSetRotation);
        return nSetRotation;
    }

    /**
     * Returns null until setupCamera finds a back camera.
     */
    public Size getRealSize() {
        return mRealSize;
    }
}
