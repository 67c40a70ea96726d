package com.example.pdfmaker.activity;

import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.JsonToEntity;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.vo.PdfConfigModel;

import java.util.ArrayList;

class PageListActivity$16$1 implements BaseDialogView.IOnClickedWithObjectParamCallback {
    final /* synthetic */ PageListActivity$16 this$1;

    PageListActivity$16$1(PageListActivity$16 menuCallback) {
        this.this$1 = menuCallback;
    }

    /**
     * Expects a list holding the action type string at index 0 and the chosen PdfConfigModel at
     * index 1. Any other object is ignored.
     */
    public void onOk(Object object) {
        if (object instanceof ArrayList) {
            ArrayList mArrayResult = (ArrayList) object;
            String szType = Utility.getSafeString(mArrayResult.get(0));
            PdfConfigModel mPdfConfig = (PdfConfigModel) mArrayResult.get(1);
            // The config is saved on this PDF's record and as the default setting before either
            // action runs.
            DBService.getInstance().updatePdfConfig(JsonToEntity.entityToJson(mPdfConfig), this.this$1.this$0.pdfFile.id);
            PdfConfigModel.savePdfSettingConfig(mPdfConfig);
            // Only the "share" action builds the PDF here. "save" just keeps the settings.
            if (!"save".equals(szType) && "share".equals(szType)) {
                this.this$1.this$0.mProgressDlg = new ProgressDlg(this.this$1.this$0.mCtx);
                this.this$1.this$0.mProgressDlg.showDialog();
                this.this$1.this$0.handleImageAndCreatePdf(true, true, new PageListActivity$16$1$1(this));
            }
        }
    }
}
