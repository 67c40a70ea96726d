package com.example.pdfmaker.service.createpdf.interfaces;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Progress of PDFUtils.reorderPdfPages, which renders the pages of a PDF to bitmaps.
 */
public interface OnPdfReorderedInterface {
    void onPdfReorderStarted();

    void onPdfReorderCompleted(List<Bitmap> bitmaps);

    void onPdfReorderFailed();
}
