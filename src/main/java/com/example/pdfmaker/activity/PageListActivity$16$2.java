package com.example.pdfmaker.activity;

import com.example.pdfmaker.view.BaseDialogView;

class PageListActivity$16$2 implements BaseDialogView.IOnClickedWithParamCallback {
    final /* synthetic */ PageListActivity$16 this$1;

    PageListActivity$16$2(PageListActivity$16 menuCallback) {
        this.this$1 = menuCallback;
    }

    /**
     * An email picked in the send-type dialog goes to the activity's email handler.
     */
    public void onOk(String email) {
        this.this$1.this$0.dialogEmailCallback(email);
    }
}
