/*
 * Shows a one-time hint about PDF settings, with a single button that closes it. Whatever closes
 * the dialog, the dismiss listener records through SpUtils that the settings screen has been
 * entered.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.SpUtils;

public class DialogPdfSetPrompt extends BaseDialogView {
    public DialogPdfSetPrompt(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_pdf_set_prompt, null);
    }

    @Override
    public void showDialogView() {
        super.showDialogView();
        if (mView == null) {
            return;
        }
        setWidthP(0.7f);
        ((TextView)mView.findViewById(R.id.tv_got_it)).setOnClickListener((view)->{
            dismiss();
        });
        // This replaces any dismiss listener already on the dialog, and it fires on every close
        // path, not only the got-it button, so the flag is saved either way.
        getDlg().setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                SpUtils.setIsNotFirstEnterPdfSetting();
                dialog.dismiss();
            }
        });

    }
}
