/*
 * Shows a fuller "more" menu for one PDF, with its file name as the title and eight actions, and
 * reports the chosen action as a MENU_ITEM through IOnMenuClickedCallback. The base popup is shown
 * with a fully transparent backdrop before any view lookup. If no view results, nothing is wired
 * or logged. Seven rows log an event, dismiss and call back at once, while the rename icon opens
 * the rename window and calls back only on onOk.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.service.FileService;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.vo.PdfFile;

public class PopupPageListMoreNew extends BasePopupView {
    public PopupPageListMoreNew(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.popup_page_list_more_new, null);
    }


    public void showDialogView(View lnkView, PdfFile pdfFile, IOnMenuClickedCallback callback) {
        // "#00000000" is fully transparent, so the screen behind is not dimmed.
        super.showDialogView(lnkView, "#00000000", false);

        if (mView == null) {
            return;
        }

        FirebaseUtils.logEvent("MENU_PAGELISTMORE_DISPLAY");

        // 标题
        TextView tv_title = mView.findViewById(R.id.tv_title);
        // The title is set once from the record as it is when the popup opens.
        tv_title.setText(pdfFile.fileName);

        // 1 重命名
        ImageView img_rename = mView.findViewById(R.id.img_rename);
        img_rename.setOnClickListener(p -> {
            FirebaseUtils.logEvent("MENU_PAGELISTMORE_RENAME_TAP");
            dismiss();
            FileService fileService = new FileService();
            // Rename is carried out by FileService. onCancel is empty, so MENU_ITEM_RENAME reaches
            // the callback only after the window reports onOk.
            fileService.showRenameWindow(mCtx, pdfFile, null, new BaseDialogView.IOnClickedCallback() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onOk() {
                    callback.onCallback(MENU_ITEM.MENU_ITEM_RENAME);
                }
            });
        });

        // 2 添加水印
        LinearLayout ll_watermark = mView.findViewById(R.id.ll_watermark);
        ll_watermark.setOnClickListener(p -> {
            FirebaseUtils.logEvent("MENU_PAGELISTMORE_WATERMARK_TAP");
            dismiss();
            // dismiss runs before the callback, so anything the caller opens in response appears
            // with this popup already closed. The remaining rows follow the same pattern.
            callback.onCallback(MENU_ITEM.MENU_ITEM_WATERMARK);
        });

        // 3 压缩大小
        LinearLayout ll_compress_size = mView.findViewById(R.id.ll_compress_size);
        ll_compress_size.setOnClickListener(p -> {
            FirebaseUtils.logEvent("MENU_PAGELISTMORE_COMPRESS_TAP");
            dismiss();
            callback.onCallback(MENU_ITEM.MENU_ITEM_COMPRESS);
        });

        // 4 输出设置
        LinearLayout ll_pdf_set = mView.findViewById(R.id.ll_pdf_set);
        ll_pdf_set.setOnClickListener(p -> {
            FirebaseUtils.logEvent("MENU_PAGELISTMORE_PDFSET_TAP");
            dismiss();
            callback.onCallback(MENU_ITEM.MENU_ITEM_PDF_SET);
        });

        // 5 多选
        LinearLayout ll_select = mView.findViewById(R.id.ll_select);
        ll_select.setOnClickListener(p -> {
            FirebaseUtils.logEvent("MENU_PAGELISTMORE_SELECT_TAP");
            dismiss();
            callback.onCallback(MENU_ITEM.MENU_ITEM_SELECT);
        });

        // 6 排序
        LinearLayout ll_sort = mView.findViewById(R.id.ll_sort);
        ll_sort.setOnClickListener(p -> {
            FirebaseUtils.logEvent("MENU_PAGELISTMORE_SORT_TAP");
            dismiss();
            callback.onCallback(MENU_ITEM.MENU_ITEM_SORT);
        });

        // 7 保存到图片
        LinearLayout ll_save_gallery = mView.findViewById(R.id.ll_save_gallery);
        ll_save_gallery.setOnClickListener(p -> {
            FirebaseUtils.logEvent("MENU_PAGELISTMORE_SAVE2GALLERY_TAP");
            dismiss();
            callback.onCallback(MENU_ITEM.MENU_ITEM_SAVE_TO_GALLERY);
        });

        // 8 发送到我自己
        LinearLayout ll_email_to_self = mView.findViewById(R.id.ll_email_to_self);
        ll_email_to_self.setOnClickListener(p -> {
            FirebaseUtils.logEvent("MENU_PAGELISTMORE_EMAIL2MYSELF_TAP");
            dismiss();
            callback.onCallback(MENU_ITEM.MENU_ITEM_EMAIL_TO_SELF);
        });

    }

    /**
     * One value per row, in menu order. A new row needs a new value here and handling in each
     * IOnMenuClickedCallback implementation.
     */
    public enum MENU_ITEM {
        MENU_ITEM_RENAME,
        MENU_ITEM_WATERMARK,
        MENU_ITEM_COMPRESS,
        MENU_ITEM_PDF_SET,
        MENU_ITEM_SELECT,
        MENU_ITEM_SORT,
        MENU_ITEM_SAVE_TO_GALLERY,
        MENU_ITEM_EMAIL_TO_SELF
    }

    /**
     * Receives the chosen item after the popup has been dismissed; rename arrives only after the
     * user confirms it.
     */
    public interface IOnMenuClickedCallback {
        public void onCallback(MENU_ITEM type);
    }
}
