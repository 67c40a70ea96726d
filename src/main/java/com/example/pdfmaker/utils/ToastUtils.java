/*
 * Shows short, centered toasts through the application context, from either a string resource id
 * or a literal string.
 */
package com.example.pdfmaker.utils;

import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.example.pdfmaker.PdfApplication;

public final class ToastUtils {
    /**
     * 显示 toast
     */
    public static void showToast(int messageId) {
        Toast toast = Toast.makeText(PdfApplication.getContext(), PdfApplication.getContext().getString(messageId), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showToast(String message) {
        // Null or empty text is ignored without a toast; the resource-id overload has no such
        // check.
        if (TextUtils.isEmpty(message)){
            return;
        }
        Toast toast = Toast.makeText(PdfApplication.getContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
