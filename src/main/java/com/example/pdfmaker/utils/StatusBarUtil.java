package com.example.pdfmaker.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar colouring.
 */
public class StatusBarUtil {

    /**
     * Colours the status bar with color darkened by a black layer of the given alpha (0 to 255):
     * 0 keeps the colour, 255 gives black.
     */
    public static void setColor(Activity activity, int color, int alpha) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(calculateStatusColor(color, alpha));
    }

    private static int calculateStatusColor(int color, int alpha) {
        if (alpha == 0) {
            return color;
        }
        float a = 1 - alpha / 255f;
        int red = (int) (Color.red(color) * a + 0.5f);
        int green = (int) (Color.green(color) * a + 0.5f);
        int blue = (int) (Color.blue(color) * a + 0.5f);
        return Color.argb(255, red, green, blue);
    }
}
