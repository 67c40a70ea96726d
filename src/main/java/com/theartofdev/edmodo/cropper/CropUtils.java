/*
 * Makes a Rect from corner pairs: first point's x and y, second point's x, third point's y, each
 * rounded.
 */
package com.theartofdev.edmodo.cropper;

import android.graphics.Rect;

/**
 * Utility class
 */
public class CropUtils {

    public static Rect pointToRect(float result_corners[])
    {
        Rect rect = new Rect();
        rect.left = Math.round( result_corners[0] );
        rect.top = Math.round( result_corners[1] );
        rect.right = Math.round( result_corners[2] );
        rect.bottom = Math.round( result_corners[5] );
        return rect;
    }
}
