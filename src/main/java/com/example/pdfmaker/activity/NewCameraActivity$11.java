/*
 * Handles a dialog's confirm, ignoring its text parameter: logs the camera exit event, then calls
 * clearCapture on the activity.
 */
package com.example.pdfmaker.activity;

import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.view.BaseDialogView;

class NewCameraActivity$11 implements BaseDialogView.IOnClickedWithParamCallback {
    final NewCameraActivity activity;

    public void onOk(String str) {
        FirebaseUtils.logEvent("CAMERA_EXIT2_TAP");
        this.activity.clearCapture();
    }

    NewCameraActivity$11(NewCameraActivity newCameraActivity) {
        this.activity = newCameraActivity;
    }
}
