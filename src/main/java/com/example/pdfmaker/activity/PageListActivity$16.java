package com.example.pdfmaker.activity;

import com.example.pdfmaker.activity.tools.AntiWatermarkActivity;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.PopupPageListMoreNew;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfConfigModel;

import java.util.ArrayList;
import java.util.Iterator;

class PageListActivity$16 implements PopupPageListMoreNew.IOnMenuClickedCallback {
    final /* synthetic */ PageListActivity this$0;

    PageListActivity$16(PageListActivity pageListActivity) {
        this.this$0 = pageListActivity;
    }

    /**
     * Handles the more-menu items for the open PDF. Items not listed here do nothing.
     */
    public void onCallback(PopupPageListMoreNew.MENU_ITEM type) {
        switch (type) {
            case MENU_ITEM_RENAME:
                this.this$0.folderView.setText(this.this$0.pdfFile.fileName);
                return;
            case MENU_ITEM_SELECT:
                this.this$0.showCheckStatus();
                this.this$0.galleryAdapter.notifyDataSetChanged();
                return;
            case MENU_ITEM_SORT:
                // Add-mark placeholder entries are left out, so the sort screen sees only real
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
                return;
            case MENU_ITEM_WATERMARK:
                // Unlike sorting, this passes the full list, placeholder included.
                AntiWatermarkActivity.navThis(this.this$0.mCtx, "pageList", this.this$0.pdfFile, PageListActivity.imageFileList, false);
                return;
            case MENU_ITEM_COMPRESS:
                PdfConfigModel pdfConfig = this.this$0.pdfFile.readPdfConfig();
                ViewUtils.showPdfQuality(this.this$0.mCtx, pdfConfig, true, new PageListActivity$16$1(this));
                return;
            case MENU_ITEM_PDF_SET:
                this.this$0.pdfFile.pdfConfig = "";
                PdfSettingActivity.navThis(this.this$0.mCtx, this.this$0.pdfFile);
                return;
            case MENU_ITEM_SAVE_TO_GALLERY:
                // Reuses the save-to-gallery button's click handler, so both paths run the same
                // flow.
                this.this$0.ll_save_gallery.callOnClick();
                return;
            case MENU_ITEM_EMAIL_TO_SELF:
                String szEmail = SpUtils.getAppUserEMail();
                // With no saved user email the address must be typed in. Otherwise the user
                // chooses how to send using the saved one.
                if (Utility.isNullOrEmpty(szEmail)) {
                    ViewUtils.showEmailToSelf(this.this$0.mCtx, "", PageListActivity.imageFileList, new PageListActivity$16$3(this));
                    return;
                } else {
                    ViewUtils.showChooseEmailType(this.this$0.mCtx, szEmail, "", PageListActivity.imageFileList, new PageListActivity$16$2(this));
                    return;
                }
            default:
                return;
        }
    }
}
