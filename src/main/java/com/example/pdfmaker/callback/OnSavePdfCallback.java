/*
 * Result callback for saving a PDF: path and Uri on success, nothing on failure.
 */
package com.example.pdfmaker.callback;

import android.net.Uri;

public interface OnSavePdfCallback {
    void saveSuccess(String path, Uri uri);

    void saveFail();

}
