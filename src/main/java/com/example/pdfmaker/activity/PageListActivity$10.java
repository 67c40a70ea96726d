/*
 * Deletes the selected pages after the user confirms the delete dialog. onOk removes every item in
 * the shared PageListActivity.imageFileList whose isChecked equals 2 from both the database and
 * the list, then refreshes the gallery and greys out the delete icon. If no real page is left, it
 * also deletes the owning PDF record and goes back to the main screen. onCancel does nothing.
 */
package com.example.pdfmaker.activity;

import com.example.pdfmaker.R;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.vo.ImageFile;

import java.util.ArrayList;
import java.util.Iterator;

class PageListActivity$10 implements BaseDialogView.IOnClickedCallback {
    final /* synthetic */ PageListActivity this$0;

    PageListActivity$10(PageListActivity pageListActivity) {
        this.this$0 = pageListActivity;
    }

    public void onCancel() {
    }

    public void onOk() {
        // Matches are gathered first and removed after the loop, because calling remove on
        // imageFileList while iterating it would throw ConcurrentModificationException.
        ArrayList<ImageFile> delrImageFileList = new ArrayList();
        Iterator it = PageListActivity.imageFileList.iterator();
        while (it.hasNext()) {
            ImageFile mImageFile = (ImageFile) it.next();
            if (mImageFile.isChecked == 2) {
                delrImageFileList.add(mImageFile);
                DBService.getInstance().deleteImageFile(mImageFile.id);
            }
        }
        this.this$0.img_delete.setImageResource(R.mipmap.ic_delete_gray);
        PageListActivity.imageFileList.removeAll(delrImageFileList);
        this.this$0.galleryAdapter.notifyDataSetChanged();
        boolean isDelAllPdf = PageListActivity.imageFileList.size() == 0;
        // A list holding only one item whose isAddMark is true still counts as having no pages
        // left, so the whole PDF is deleted.
        if (PageListActivity.imageFileList.size() == 1) {
            isDelAllPdf = ((ImageFile) PageListActivity.imageFileList.get(0)).isAddMark();
        }
        if (isDelAllPdf) {
            FirebaseUtils.logEvent("DELETE_ALL_IMAGE");
            DBService.getInstance().deletePdfFile(this.this$0.pdfFile.id);
            NewTabMainActivity.navThis(this.this$0.mCtx);
        }
    }
}
