package com.example.pdfmaker.activity;

import com.example.pdfmaker.callback.OnCreatePdfCallback;
import com.example.pdfmaker.executor.DispatcherTask;

class PageListActivity$16$1$1 implements OnCreatePdfCallback {
    final /* synthetic */ PageListActivity$16$1 this$2;

    PageListActivity$16$1$1(PageListActivity$16$1 qualityCallback) {
        this.this$2 = qualityCallback;
    }

    public void onProgress(int i) {

    }

    /**
     * No thread is assumed for this callback, so closing the dialog and sharing are posted to the
     * main thread for the view changes.
     */
    public void onCreateSuccess(boolean z, final String str) {
        DispatcherTask.getInstance().executeOnMainThread(new PageListActivity$16$1$1$1(this, str));
    }
}
