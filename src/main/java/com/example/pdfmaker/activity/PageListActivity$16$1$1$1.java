package com.example.pdfmaker.activity;

class PageListActivity$16$1$1$1 implements Runnable {
    final /* synthetic */ PageListActivity$16$1$1 this$3;
    final /* synthetic */ String val$szPdfPath;

    PageListActivity$16$1$1$1(PageListActivity$16$1$1 pdfCallback, String str) {
        this.this$3 = pdfCallback;
        this.val$szPdfPath = str;
    }

    /**
     * Runs on the main thread. The progress dialog closes before the share view for the finished
     * PDF opens.
     */
    public void run() {
        this.this$3.this$2.this$1.this$0.mProgressDlg.closeProgressDlg();
        this.this$3.this$2.this$1.this$0.showShared(this.val$szPdfPath);
    }
}
