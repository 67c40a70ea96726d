/*
 * Callback receiving batch-processed ImageFile results, plus integer percent progress while
 * processing runs.
 */
package com.example.pdfmaker.callback;

import com.example.pdfmaker.vo.ImageFile;

import java.util.ArrayList;

public interface OnImageBatchProcessingCallback {
    void onBatchProcessingResult(ArrayList<ImageFile> dataList);

    void onProcessingProgress(int percent);

}
