package com.example.pdfmaker.activity;

import com.example.pdfmaker.view.BaseDialogView;

class PageListActivity$16$3 implements BaseDialogView.IOnClickedWithParamCallback {
    final /* synthetic */ PageListActivity$16 this$1;

    PageListActivity$16$3(PageListActivity$16 menuCallback) {
        this.this$1 = menuCallback;
    }

    /**
     * An email typed in when no address was saved goes to the same handler.
     */
    public void onOk(String email) {
        this.this$1.this$0.dialogEmailCallback(email);
    }
}
