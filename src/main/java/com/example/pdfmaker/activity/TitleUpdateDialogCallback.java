/*
 * On OK, copies pdfFile's fileName into the title view, reading it at click time rather than when
 * the callback was built. Cancel leaves the title unchanged.
 */
package com.example.pdfmaker.activity;

import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.vo.PdfFile;

class TitleUpdateDialogCallback implements BaseDialogView.IOnClickedCallback {
    final MulPageListEditActivity activity;
    final PdfFile pdfFile;

    TitleUpdateDialogCallback(MulPageListEditActivity activity, PdfFile pdfFile) {
        this.activity = activity;
        this.pdfFile = pdfFile;
    }

    @Override
    public void onOk() {
        activity.txv_common_title.setText(pdfFile.fileName);
    }

    @Override
    public void onCancel() {

    }
}
