package com.example.pdfmaker.activity;

import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.vo.PdfFile;

class MulEditPageActivity$2 implements BaseDialogView.IOnClickedCallback {
    final MulEditPageActivity activity;
    final PdfFile pdfFile;

    /**
     * On confirm, the title shows the PdfFile's fileName; cancel leaves the title as it was.
     */
    public void onOk() {
        this.activity.txv_common_title.setText(this.pdfFile.fileName);
    }

    public void onCancel() {
    }

    MulEditPageActivity$2(MulEditPageActivity mulEditPageActivity, PdfFile pdfFile) {
        this.activity = mulEditPageActivity;
        this.pdfFile = pdfFile;
    }
}
