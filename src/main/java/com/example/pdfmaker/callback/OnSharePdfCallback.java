/*
 * Callback handing over the source ImageFile list together with the PdfFile to share.
 */
package com.example.pdfmaker.callback;

import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import java.util.List;

public interface OnSharePdfCallback {
    void onSharePdf(List<ImageFile> imageList, PdfFile pdfFile);
}
