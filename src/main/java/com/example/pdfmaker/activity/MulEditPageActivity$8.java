/*
 * Handles a dialog's confirm by clearing isDoodle on the activity's current image before calling
 * initCropClicked; cancel does nothing.
 */
package com.example.pdfmaker.activity;

import com.example.pdfmaker.view.BaseDialogView;

class MulEditPageActivity$8 implements BaseDialogView.IOnClickedCallback {
    final MulEditPageActivity activity;

    public void onOk() {
        this.activity.mCurrentImageFile.isDoodle = false;
        this.activity.initCropClicked();
    }

    public void onCancel() {
    }

    MulEditPageActivity$8(MulEditPageActivity mulEditPageActivity) {
        this.activity = mulEditPageActivity;
    }
}
