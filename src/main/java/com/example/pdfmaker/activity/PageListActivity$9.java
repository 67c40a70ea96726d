package com.example.pdfmaker.activity;

import com.example.pdfmaker.callback.IOnRequestPermissionCallback;

class PageListActivity$9 implements IOnRequestPermissionCallback {
    final /* synthetic */ PageListActivity this$0;

    PageListActivity$9(PageListActivity pageListActivity) {
        this.this$0 = pageListActivity;
    }

    /**
     * Saving to the gallery starts only once the permission request has succeeded.
     */
    public void onPermissionSuccess() {
        this.this$0.saveToGallery();
    }
}
