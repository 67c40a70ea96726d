/*
 * Event callbacks for crop, add, key-down and delete actions, plus onChanged carrying the affected
 * CropImageView.
 */
package com.example.pdfmaker.callback;

import com.theartofdev.edmodo.cropper.CropImageView;

public interface OnMultiImageCallback {
    /**
     * Event click crop images.
     *
     */
    void onClickCropImage();

    void onClickAddImage();

    void onKeyDown();

    void onDelete();

    void onChanged(CropImageView cropImageView);

}
