/*
 * Callback pair reporting PDF creation progress, then a success flag with output path.
 */
package com.example.pdfmaker.callback;

public interface OnCreatePdfCallback {
    void onCreateSuccess(boolean isSuccess, String path);

    void onProgress(int progress);
}
