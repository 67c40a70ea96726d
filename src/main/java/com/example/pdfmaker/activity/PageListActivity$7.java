package com.example.pdfmaker.activity;

import com.example.pdfmaker.view.BaseDialogView;

class PageListActivity$7 implements BaseDialogView.IOnClickedCallback {
    final /* synthetic */ PageListActivity this$0;

    PageListActivity$7(PageListActivity pageListActivity) {
        this.this$0 = pageListActivity;
    }

    public void onCancel() {
    }

    /**
     * On confirm, the title view is reloaded from pdfFile.fileName.
     */
    public void onOk() {
        this.this$0.folderView.setText(this.this$0.pdfFile.fileName);
    }
}
