/*
 * Shows a markup popup for one page image and sends each of its six rows to an editor screen.
 * getView supplies the inflated layout to the base popup, and showDialogView runs the base show
 * first so that mView exists before the rows get their click handlers. Each handler logs an
 * analytics event and dismisses the popup. It then opens either the doodle screen through
 * navDoodleActivity, with type 1 or 2, or the image edit screen with a mode from 1 to 4.
 */
package com.example.pdfmaker.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.hzw.doodle.DoodleParams;

import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.edit.DoodleActivity;
import com.example.pdfmaker.activity.edit.EditImageActivity;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.vo.ImageFile;

public class PopupMarkupMenu extends BasePopupView {

    public PopupMarkupMenu(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        View root = LayoutInflater.from(mCtx).inflate(R.layout.popup_markup_menu, null);
        return root;
    }

    /**
     * Builds doodle settings for the chosen image: a white paint with unit size 2, and output into
     * the doodle root folder, which is flagged as a directory. mCtx must be an Activity for the
     * cast, because the screen is started for a result under ConstValue.RQ_DOODLE and that result
     * comes back to the Activity.
     */
    private void navDoodleActivity(ImageFile imageFile, int mDoodleType) {
        DoodleParams params = new DoodleParams();
        params.mImagePath = imageFile.imagePath;
        params.mSavePath = PathUtils.getImageDoodleRootPath();
        params.mPaintColor = Color.WHITE;
        params.mSavePathIsDir = true;
        params.mPaintUnitSize = 2f;
        params.mDoodleType = mDoodleType;

        DoodleActivity.startActivityForResult((Activity) mCtx, params, imageFile, ConstValue.RQ_DOODLE);
    }

    public void showDialogView(View lnkView, ImageFile imageFile) {
        super.showDialogView(lnkView);
        // If the base show produced no view, no handlers are attached and the menu cannot be
        // tapped.
        if (this.mView == null) {
            return;
        }

        // 1  涂抹
        LinearLayout ll_smudge = mView.findViewById(R.id.ll_smudge);
        ll_smudge.setOnClickListener(p -> {
            FirebaseUtils.logEvent("MENU_MARKUP_SMUDGE_TAP");
            // The popup is closed before the editor opens, and every row follows this same order:
            // log, dismiss, navigate.
            dismiss();
            navDoodleActivity(imageFile, 1);
        });

        // 2 注释
        LinearLayout ll_annotation = mView.findViewById(R.id.ll_annotation);
        ll_annotation.setOnClickListener(p -> {
            FirebaseUtils.logEvent("MENU_MARKUP_ANNOTATE_TAP");
            dismiss();
            navDoodleActivity(imageFile, 2);
        });

        // 3 添加文字
        LinearLayout ll_add_text = mView.findViewById(R.id.ll_add_text);
        ll_add_text.setOnClickListener(p -> {
            FirebaseUtils.logEvent("MENU_MARKUP_WORD_TAP");
            dismiss();
            // The last argument, 1 to 4 across these four rows, is the only value that tells the
            // image edit screen which row was tapped.
            EditImageActivity.navThis(mCtx, imageFile, 1);
        });

        // 4 符号
        LinearLayout ll_check = mView.findViewById(R.id.ll_check);
        ll_check.setOnClickListener(p -> {
            FirebaseUtils.logEvent("MENU_MARKUP_SYMBOL_TAP");
            dismiss();
            EditImageActivity.navThis(mCtx, imageFile, 2);
        });

        // 5 添加相册图片
        LinearLayout ll_import_gallery = mView.findViewById(R.id.ll_import_gallery);
        ll_import_gallery.setOnClickListener(p -> {
            FirebaseUtils.logEvent("MENU_MARKUP_IMAGE_TAP");
            dismiss();
            EditImageActivity.navThis(mCtx, imageFile, 3);
        });

        // 6 添加日期
        LinearLayout ll_add_date = mView.findViewById(R.id.ll_add_date);
        ll_add_date.setOnClickListener(p -> {
            FirebaseUtils.logEvent("MENU_MARKUP_DATE_TAP");
            dismiss();
            EditImageActivity.navThis(mCtx, imageFile, 4);
        });
    }

}
