package com.example.pdfmaker.service.createpdf.interfaces;

/**
 * Progress of CreatePdf. onPDFCreationStarted runs before the work starts; onPDFCreated runs on
 * the main thread with the written file's path (null when nothing was written).
 */
public interface OnPDFCreatedInterface {
    void onPDFCreationStarted();

    void onPDFCreated(boolean success, String path);
}
