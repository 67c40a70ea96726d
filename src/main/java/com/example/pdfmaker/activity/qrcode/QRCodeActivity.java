package com.example.pdfmaker.activity.qrcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvishew.xlog.XLog;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.BaseActivity;
import com.example.pdfmaker.activity.ImportActivity;
import com.example.pdfmaker.callback.IOnRequestPermissionCallback;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.ThreadPoolUtils;
import com.example.pdfmaker.view.camera2.Camera2Preview;
import com.google.zxing.Result;
import com.zxing.view.ViewfinderView;

import java.nio.ByteBuffer;

import org.xutils.view.annotation.ViewInject;

/**
 * Scans QR codes and barcodes with the camera. While the screen is in front it takes a frame from
 * the Camera2 preview about once a second (Camera2Preview.capture, a JPEG at preview size) and
 * decodes it with syncDecodeQRCode; the first hit goes to onDecodeSuccess, which opens
 * QRResultStringActivity. The gallery entry opens ImportActivity in "qrcode" mode, which decodes
 * one picked image the same way.
 */
public class QRCodeActivity extends BaseActivity {

    /**
     * Pause between two frames.
     */
    private static final long SCAN_INTERVAL = 1000L;

    /**
     * A capture that has not answered by then counts as lost (for example when the camera was not
     * open yet), and the next frame is taken.
     */
    private static final long CAPTURE_TIMEOUT = 3000L;

    @ViewInject(R.id.preAllView)
    FrameLayout preAllView;

    @ViewInject(R.id.viewfinder_view)
    ViewfinderView viewfinder_view;

    @ViewInject(R.id.img_back)
    ImageView img_back;

    @ViewInject(R.id.ll_gallery)
    LinearLayout ll_gallery;

    Camera2Preview mCamera2Preview;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * True from a capture request until its frame has been decoded.
     */
    private boolean mIsScanning = false;
    private long mScanStartTime = 0;
    private boolean mIsScanLoopOn = false;

    /**
     * The camera screens start this for request code 278 and move back to their previous tab on
     * RESULT_OK. The context must be an Activity.
     */
    public static void navThis(Context ctx) {
        Intent intent = new Intent(ctx, QRCodeActivity.class);
        ((Activity) ctx).startActivityForResult(intent, ConstValue.RQ_QRCODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        // Whichever way this screen closes, the camera screen goes back to its previous tab.
        setResult(Activity.RESULT_OK);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        img_back.setOnClickListener(v -> finish());

        ll_gallery.setOnClickListener(v -> onRequestPermissionStore(new IOnRequestPermissionCallback() {
            @Override
            public void onPermissionSuccess() {
                ImportActivity.navThis(mCtx, "qrcode", null, null);
            }
        }));

        mCamera2Preview = new Camera2Preview(mCtx);
        mCamera2Preview.initCamera2(preAllView);
    }

    @Override
    public void onResume() {
        super.onResume();
        mCamera2Preview.resetCamera();
        viewfinder_view.drawViewfinder();
        startScanLoop();
    }

    @Override
    public void onPause() {
        stopScanLoop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        stopScanLoop();
        mCamera2Preview.closeCamera();
        super.onDestroy();
    }

    private void startScanLoop() {
        mIsScanLoopOn = true;
        mIsScanning = false;
        mHandler.removeCallbacks(mScanRunnable);
        mHandler.postDelayed(mScanRunnable, SCAN_INTERVAL);
    }

    private void stopScanLoop() {
        mIsScanLoopOn = false;
        mHandler.removeCallbacks(mScanRunnable);
    }

    private final Runnable mScanRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mIsScanLoopOn || isDestroy) return;
            long now = System.currentTimeMillis();
            if (mIsScanning && now - mScanStartTime > CAPTURE_TIMEOUT) {
                mIsScanning = false;
            }
            if (!mIsScanning) {
                mIsScanning = true;
                mScanStartTime = now;
                mCamera2Preview.capture(new Camera2Preview.IOnCaptureCallback() {
                    @Override
                    public void onCapture(ImageReader imageReader) {
                        decodeFrame(getByteFromReader(imageReader));
                    }
                });
            }
            mHandler.postDelayed(this, SCAN_INTERVAL);
        }
    };

    /**
     * A JPEG reader has one plane; its bytes are copied out and the image is closed so the reader
     * can deliver the next one. Returns null when no image is there.
     */
    private byte[] getByteFromReader(ImageReader reader) {
        Image image = null;
        try {
            image = reader.acquireLatestImage();
            if (image == null) return null;
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (image != null) {
                image.close();
            }
        }
    }

    /**
     * Decodes on the thread pool the frame turned upright by the capture rotation, as the phone
     * shows it; a hit is handed to onDecodeSuccess on the main thread; a miss just
     * frees the loop for the next frame.
     */
    private void decodeFrame(final byte[] data) {
        if (data == null) {
            mIsScanning = false;
            return;
        }
        final int rotation = mCamera2Preview.getRotation();
        ThreadPoolUtils.THREADPOOL.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Result result = null;
                try {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap != null) {
                        if (rotation != 0) {
                            Bitmap rotated = BitmapUtils.rotateBitmap(rotation, bitmap);
                            if (rotated != null) bitmap = rotated;
                        }
                        result = syncDecodeQRCode(bitmap);
                    }
                } catch (OutOfMemoryError error) {
                    error.printStackTrace();
                }
                final Result finalResult = result;
                final Bitmap finalBitmap = bitmap;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (finalResult != null && mIsScanLoopOn && !isDestroy) {
                            XLog.i("QRCodeActivity decoded " + finalResult.getBarcodeFormat());
                            stopScanLoop();
                            onDecodeSuccess(finalResult, finalBitmap);
                        }
                        mIsScanning = false;
                    }
                });
            }
        });
    }
}
