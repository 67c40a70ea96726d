/*
 * Static helpers that read, decode, rotate, crop and save camera and gallery bitmaps. Decoding
 * goes through BitmapFactory, reshaping through Bitmap.createBitmap with a Matrix, and saving
 * compresses to JPEG at ConstValue.BITMAP_COMPRESS_QUALITY. setTakePicktrueOrientation sends
 * landscape captures through rotaingImageView using the camera's sensor orientation.
 * rotaingImageViewWithSize and setTakePicktrueOrientation recycle their input whenever they return
 * a different bitmap, so callers must switch to the returned one.
 */
package com.example.pdfmaker.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.Size;

import com.example.pdfmaker.vo.ConstValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /**
     * Reads only the image header, so no pixel memory is allocated; returns {width, height}, and
     * the array stays {0, 0} if an exception is thrown.
     */
    public static int[] getBitmapSize(String path) {
        int[] wh = new int[2];
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int outWidth = options.outWidth;
            int outHeight = options.outHeight;

            wh[0] = outWidth;
            wh[1] = outHeight;

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return wh;
    }

    /**
     * get the local bitmap file
     *
     * @return bitmap
     */
    public static Bitmap getLocalBitmap(String url) {
        // Decodes the whole file at full resolution; returns null when the file cannot be opened
        // or read, and decodeStream itself yields null for data it cannot decode.
        Bitmap bitmap = null;
        try (FileInputStream fis = new FileInputStream(url)) {
            bitmap = BitmapFactory.decodeStream(fis);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * normal / front
     *
     * @param angle
     * @param bitmap
     * @return Bitmap
     */
    public static Bitmap rotaingImageView(int distance, int angle, Bitmap bitmap, int dividend, int divisor) {
        // Does not recycle the input. The crop width is derived from the height, not the width:
        // height 1200 with divisor 3 and dividend 4 gives 1200*3/4 = 900 columns from the left
        // edge, full height, before the matrix is applied. Returns null on OutOfMemoryError.
        Bitmap returnBm = null;

        // rotate
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        // reverse
        if (distance == 1) {
            matrix.postScale(-1, 1); // 镜像水平翻转
        }

        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            returnBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getHeight() * divisor / dividend, bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return returnBm;
    }

    public static Bitmap rotaingImageViewWithSize(int angle, Bitmap bitmap, Size size) {
        Bitmap returnBm = null;

        // rotate
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        try {
            // Portrait input skips rotation entirely and is only cropped from the top-left corner
            // to size.
            if (bitmap.getHeight() > bitmap.getWidth()) {
                Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, size.getWidth(), size.getHeight());
                // createBitmap can hand back the same instance when nothing changes, so the source
                // is recycled only when a new bitmap was made.
                if (resizedBitmap != bitmap) {
                    bitmap.recycle();
                }
                return resizedBitmap;
            }
            // Landscape input is rotated by angle first, then the rotated copy is cropped to size;
            // each intermediate that is not the result is recycled.
            returnBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            Bitmap resizedBitmap = Bitmap.createBitmap(returnBm, 0, 0, size.getWidth(), size.getHeight());
            if (resizedBitmap != returnBm) {
                returnBm.recycle();
            }
            if (returnBm != bitmap) {
                bitmap.recycle();
            }
            return resizedBitmap;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when an error was caught; the input bitmap is returned as is.
        return bitmap;
    }

    /**
     * Writes JPEG, creating missing parent directories, and returns the result of compress; any
     * exception, including a path without a parent where getParentFile is null, yields false. The
     * stream is closed in finally whatever happens.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        boolean isOk = false;
        FileOutputStream fos = null;

        try {
            File file = new File(path);
            File parentFile = file.getParentFile();
            if (!parentFile.exists())
                parentFile.mkdirs();

            fos = new FileOutputStream(file);
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, ConstValue.BITMAP_COMPRESS_QUALITY, fos);
            fos.flush();
            isOk = compressed;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return isOk;
    }

    /**
     * The input is recycled unless it is itself returned, so callers must not use it afterwards. May return null on
     * OutOfMemoryError.
     */
    public static Bitmap setTakePicktrueOrientation(int index, Bitmap b, int dividend, int divisor) {
        // Portrait input is cropped, not rotated: full width, and width*divisor/dividend rows from
        // the top, e.g. 1080 wide with divisor 4 and dividend 3 gives 1440 rows. Landscape input
        // is rotated by the sensor orientation reported for camera index.
        Bitmap rotaBitmap = null;
        if (b.getWidth() < b.getHeight()) {
            try {
                rotaBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getWidth() * divisor / dividend, null, false);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        } else {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(index, info);

            rotaBitmap = rotaingImageView(index, info.orientation, b, dividend, divisor);
        }
        if (rotaBitmap != b) {
            b.recycle();
        }
        return rotaBitmap;
    }
}
