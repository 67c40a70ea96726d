package com.example.pdfmaker.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.example.pdfmaker.PdfApplication;

/**
 * Watches the accelerometer for the camera screens: once the phone has moved and then held still
 * for a moment, the CameraFocusListener is asked to focus. While focus is locked (a focus or a
 * capture is running) no request is made.
 */
public class SensorEvent implements SensorEventListener {

    public interface CameraFocusListener {
        void onFocus();
    }

    private static final int STATUS_NONE = 0;
    private static final int STATUS_STATIC = 1;
    private static final int STATUS_MOVE = 2;

    /**
     * A change above this on any axis (m/s²) between two readings counts as movement.
     */
    private static final float MOVE_THRESHOLD = 1.4f;

    /**
     * How long the phone must stay still after moving before focus is requested (ms).
     */
    private static final long DELAY_STATIC_TIME = 500;

    private static SensorEvent instance;

    private final SensorManager mSensorManager;
    private final Sensor mSensor;
    private CameraFocusListener mCameraFocusListener;

    private int mStatus = STATUS_NONE;
    private float mX, mY, mZ;
    private long mStaticStamp = 0;
    private boolean canFocus = false;
    private boolean isFocusLocked = false;

    private SensorEvent(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager == null ? null : mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public static synchronized SensorEvent getInstance() {
        if (instance == null) {
            instance = new SensorEvent(PdfApplication.getContext());
        }
        return instance;
    }

    public void setCameraFocusListener(CameraFocusListener listener) {
        mCameraFocusListener = listener;
    }

    /**
     * Starts listening; the first reading only sets the reference position.
     */
    public void onStart() {
        restFocus();
        canFocus = true;
        if (mSensorManager != null && mSensor != null) {
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void onStop() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this, mSensor);
        }
        canFocus = false;
    }

    /**
     * Forgets the last position, so the next reading starts a fresh watch.
     */
    public void restFocus() {
        mStatus = STATUS_NONE;
        mStaticStamp = 0;
        mX = mY = mZ = 0;
    }

    public void lockFocus() {
        isFocusLocked = true;
    }

    public void unlockFocus() {
        isFocusLocked = false;
    }

    public boolean isFocusLocked() {
        return isFocusLocked;
    }

    @Override
    public void onSensorChanged(android.hardware.SensorEvent event) {
        if (event.sensor == null || event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        if (isFocusLocked) {
            restFocus();
            return;
        }
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        long stamp = System.currentTimeMillis();

        if (mStatus != STATUS_NONE) {
            float px = Math.abs(mX - x);
            float py = Math.abs(mY - y);
            float pz = Math.abs(mZ - z);
            if (px > MOVE_THRESHOLD || py > MOVE_THRESHOLD || pz > MOVE_THRESHOLD) {
                mStatus = STATUS_MOVE;
            } else {
                if (mStatus == STATUS_MOVE) {
                    // Just came to rest: start timing the still period.
                    mStaticStamp = stamp;
                    mStatus = STATUS_STATIC;
                } else if (mStaticStamp != 0 && stamp - mStaticStamp > DELAY_STATIC_TIME) {
                    // Still long enough after a move: ask once, then wait for the next move.
                    mStaticStamp = 0;
                    if (canFocus && mCameraFocusListener != null) {
                        mCameraFocusListener.onFocus();
                    }
                }
            }
        } else {
            mStatus = STATUS_STATIC;
        }

        mX = x;
        mY = y;
        mZ = z;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
