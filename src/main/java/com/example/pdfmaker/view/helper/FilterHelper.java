/*
 * Runs the capture engine's bitmap filter on the two bitmaps with the requested filter type. Type
 * 5 is swapped for type 6 when the stored low-memory setting is on or the device reports low
 * memory.
 */
package com.example.pdfmaker.view.helper;

import android.graphics.Bitmap;

import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.MemoryUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.selrarix.CaptureEngine;

public class FilterHelper {

    public static void filterImage(CaptureEngine captureEngine, Bitmap bitmap, Bitmap bitmapBlur, int type){
        // Filter 5 falls back to filter 6 in low-memory mode or when memory is low
        if(type == 5){
            if(SpUtils.isFilterMode_Low_Memory()){
                captureEngine.BitmapFilter(bitmap, bitmapBlur, 6);
            } else{
                if(!MemoryUtils.isLowMemory()){
                    captureEngine.BitmapFilter(bitmap, bitmapBlur, type);
                } else{
                    captureEngine.BitmapFilter(bitmap, bitmapBlur, 6);
                    // This event is logged only on the runtime low-memory path, not when the
                    // stored setting forces the fallback.
                    FirebaseUtils.logEvent("MEMORY_LOW_100");
                }
            }
        } else{
            // Every type other than 5 is passed through unchanged.
            captureEngine.BitmapFilter(bitmap, bitmapBlur, type);
        }
    }
}
