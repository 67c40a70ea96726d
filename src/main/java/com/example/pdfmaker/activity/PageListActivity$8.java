package com.example.pdfmaker.activity;

import com.example.pdfmaker.view.PopupPageListMore;
import com.example.pdfmaker.vo.ImageFile;

import java.util.ArrayList;
import java.util.Iterator;

class PageListActivity$8 implements PopupPageListMore.IOnPopupPageListMoreCallback {
    final /* synthetic */ PageListActivity this$0;

    PageListActivity$8(PageListActivity pageListActivity) {
        this.this$0 = pageListActivity;
    }

    /**
     * A smaller menu offering only rename, select and sort. Any other type does nothing.
     */
    public void onClicked(PopupPageListMore.MENU_TYPE type) {
        if (type == PopupPageListMore.MENU_TYPE.MENU_TYPE_RENAME) {
            this.this$0.folderView.setText(this.this$0.pdfFile.fileName);
        } else if (type == PopupPageListMore.MENU_TYPE.MENU_TYPE_SELECT) {
            this.this$0.showCheckStatus();
            this.this$0.galleryAdapter.notifyDataSetChanged();
        } else if (type == PopupPageListMore.MENU_TYPE.MENU_TYPE_SORT) {
            // Add-mark placeholder entries are filtered out, so the sort screen gets only real
            // pages.
            ArrayList<ImageFile> mImageFile = new ArrayList();
            Iterator it = PageListActivity.imageFileList.iterator();
            while (it.hasNext()) {
                ImageFile mFile = (ImageFile) it.next();
                if (!mFile.isAddMark()) {
                    mImageFile.add(mFile);
                }
            }
            CreateOrderActivity.navThis(this.this$0.mCtx, this.this$0.pdfFile, mImageFile);
        }
    }
}
