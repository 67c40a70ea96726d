/*
 * A full-width tip dialog shown while an app-open ad loads. It inflates its layout, shows through
 * the base class, and has no buttons or listeners.
 */
package com.example.pdfmaker.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.example.pdfmaker.R;

public class OpenAdLoadingTipDialog extends BaseDialogView {

    public OpenAdLoadingTipDialog(Activity activity) {
        super(activity);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_tip_openad_loading, null);
    }

    @Override
    public void showDialogView() {
        super.showDialogView();

        // The width is applied after the base show, using the factor 1, so the dialog spans the
        // full screen width.
        setWidthP(1f);
    }
}
