package com.example.pdfmaker.view.camera2;

import android.hardware.camera2.CameraCharacteristics;

public class CameraUtil {

    /**
     * JPEG_ORIENTATION for a capture: the sensor's mounting angle plus the device's rotation
     * (minus it for a front camera), in 0, 90, 180 or 270. deviceOrientation is the
     * OrientationEventListener value, any angle, rounded to the nearest quarter turn (360 and the
     * listener's -1 for unknown both count as 0).
     * Example: back sensor at 90 with the device upright gives 90.
     */
    public static int getJpgRotation(CameraCharacteristics characteristics, int deviceOrientation) {
        int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

        deviceOrientation = ((deviceOrientation + 45) / 90 * 90) % 360;
        if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
            deviceOrientation = -deviceOrientation;
        }
        return (sensorOrientation + deviceOrientation + 360) % 360;
    }
}
