/*
 * Popup with rename, select and sort rows for one PDF, which reports the chosen action to the
 * caller as a MENU_TYPE. Select and sort call back right after dismissing. Rename first opens the
 * rename window and calls back only when that window reports onOk.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.example.pdfmaker.R;
import com.example.pdfmaker.service.FileService;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.vo.PdfFile;

public class PopupPageListMore extends BasePopupView {

    public PopupPageListMore(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.popup_pagelist_more, null);
    }

    public void showDialogView(View lnkView, PdfFile pdfFile, IOnPopupPageListMoreCallback eventCallback) {
        super.showDialogView(lnkView);

        if (this.mView == null) {
            return;
        }

        // Logged only after the view exists, so a show that produced no view is not counted.
        FirebaseUtils.logEvent("PAGELIST_POPUP_MORE_DISPLAY");

        // 1 rename
        mView.findViewById(R.id.ll_rename).setOnClickListener(p -> {
            FirebaseUtils.logEvent("PAGELIST_POPUP_MORE_RENAME_TAP");
            dismiss();
            FileService fileService = new FileService();
            // onCancel does nothing, so the caller hears about a rename only once the user
            // confirms it.
            fileService.showRenameWindow(mCtx, pdfFile, null, new BaseDialogView.IOnClickedCallback() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onOk() {
                    eventCallback.onClicked(MENU_TYPE.MENU_TYPE_RENAME);
                }
            });
        });

        // 2 select
        mView.findViewById(R.id.ll_select).setOnClickListener(p -> {
            FirebaseUtils.logEvent("PAGELIST_POPUP_MORE_SELECT_TAP");
            dismiss();
            eventCallback.onClicked(MENU_TYPE.MENU_TYPE_SELECT);
        });

        // 3 sort
        mView.findViewById(R.id.ll_sort).setOnClickListener(p -> {
            FirebaseUtils.logEvent("PAGELIST_POPUP_MORE_SORT_TAP");
            dismiss();
            eventCallback.onClicked(MENU_TYPE.MENU_TYPE_SORT);
        });
    }

    /**
     * Identifies the tapped row and is passed to IOnPopupPageListMoreCallback.onClicked.
     */
    public enum MENU_TYPE {
        MENU_TYPE_RENAME,
        MENU_TYPE_SELECT,
        MENU_TYPE_SORT
    }

    /**
     * Implemented by the caller and invoked after dismiss has run.
     */
    public interface IOnPopupPageListMoreCallback {
        public void onClicked(MENU_TYPE type);
    }
}
