/*
 * Shows the per-folder "more" menu for one PdfFile, with rename, move, lock toggle, delete and an
 * optional upgrade entry. Each row dismisses the popup and then starts its action. Results return
 * through IOnPopFolderMoreMenuCallback: onRename and onDelete for those actions,
 * onOther("refresh") after a lock change. The innerPwd string "true" marks a locked folder, both
 * for the toggle and for the row's label.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.MoveCopyActivity;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.FileService;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.PdfFile;

import java.util.ArrayList;

public class PopupFolderMoreMenu extends BasePopupView {

    public PopupFolderMoreMenu(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.popup_folder_more_menu, null);
    }

    public void showAsDropDown(View parentView, PdfFile pdfFile, boolean isVisible, IOnPopFolderMoreMenuCallback callback) {
        // Drops down 106 dp left of the anchor with no vertical shift; mView is used right after,
        // so this relies on the base call having inflated it.
        setShowAsDropdown(parentView, -Utility.dip2px(mCtx, 106), 0);
        setAnimiation(R.style.animationFade);
        super.showDialogView(parentView, "#00000000", false);
        // rename
        LinearLayout ll_rename = mView.findViewById(R.id.ll_rename);
        ll_rename.setOnClickListener((View v) -> {
            dismiss();

            FirebaseUtils.logEvent("DOCS_FOLDERMORE_RENAME_TAP");

            FileService fileService = new FileService();
            // Only a confirmed rename reaches the caller. The callback is called here and in
            // delete without a null check, so callers must pass one.
            fileService.showRenameWindow(mCtx, pdfFile, null, new BaseDialogView.IOnClickedCallback() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onOk() {
                    callback.onRename(pdfFile);
                }
            });
        });

        // move
        LinearLayout ll_move = mView.findViewById(R.id.ll_move);
        ll_move.setOnClickListener((View v) -> {
            dismiss();

            FirebaseUtils.logEvent("DOCS_FOLDERMORE_MOVE_TAP");

            // The single folder is wrapped in a one-element list because MoveCopyActivity takes a
            // list.
            ArrayList<PdfFile> arrayPdfFiles = new ArrayList<>();
            arrayPdfFiles.add(pdfFile);
            MoveCopyActivity.navThis(mCtx, 2, arrayPdfFiles);
        });

        // password
        LinearLayout ll_lock = mView.findViewById(R.id.ll_lock);
        ll_lock.setOnClickListener((View v) -> {
            FirebaseUtils.logEvent("DOCS_FOLDERMORE_PASSWORD_TAP");

            dismiss();

            // Unlocking a locked folder always asks for the password, whether or not the lock
            // feature is on. Locking needs the feature enabled; otherwise it logs an event and
            // shows a tip. Any innerPwd other than "true" counts as unlocked.
            if ("true".equals(Utility.getSafeString(pdfFile.innerPwd))) {
                ViewUtils.showEnterFileFolderPwd(mCtx, new BaseDialogView.IOnClickedWithParamCallback() {
                    @Override
                    public void onOk(String pwd) {
                        // The flag is changed in memory and written to the database before the
                        // caller is told to refresh.
                        pdfFile.innerPwd = "false";
                        DBService.getInstance().updateField("innerPwd", pdfFile.innerPwd, pdfFile.id);

                        if (callback != null) {
                            callback.onOther("refresh");
                        }
                    }
                });
            } else {
                if (SpUtils.getUseFileFolderLock()) {
                    ViewUtils.showEnterFileFolderPwd(mCtx, new BaseDialogView.IOnClickedWithParamCallback() {
                        @Override
                        public void onOk(String pwd) {
                            pdfFile.innerPwd = "true";
                            DBService.getInstance().updateField("innerPwd", pdfFile.innerPwd, pdfFile.id);

                            if (callback != null) {
                                callback.onOther("refresh");
                            }
                        }
                    });
                } else {
                    FirebaseUtils.logEvent("FILEPASSWORD_NULL_POPUP");
                    ViewUtils.showFileFolderLockTip(mCtx);
                }
            }
        });
        // lock text
        TextView tv_lock = mView.findViewById(R.id.tv_lock);
        if ("true".equals(Utility.getSafeString(pdfFile.innerPwd))) {
            tv_lock.setText(R.string.unlock);
        }

        // delete
        LinearLayout ll_delete = mView.findViewById(R.id.ll_delete);
        ll_delete.setOnClickListener((View v) -> {
            FirebaseUtils.logEvent("DOCS_FOLDERMORE_DELETE_TAP");

            dismiss();

            // The database row is deleted only after the user confirms, and onDelete receives the
            // same PdfFile object.
            ViewUtils.showDeleteOnePage(mCtx, mCtx.getResources().getString(R.string.delete_the_folder), new BaseDialogView.IOnClickedCallback() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onOk() {
                    DBService.getInstance().deletePdfFile(pdfFile.id);

                    callback.onDelete(pdfFile);
                }
            });
        });

        LinearLayout ll_upgrade = mView.findViewById(R.id.ll_upgrade);
        ll_upgrade.setOnClickListener((View v) -> {
            dismiss();
            VipActivity.navThis(mCtx, "sub_folder_menu");
        });

        // isVisible decides whether the upgrade row shows, but the VIP check below hides it for
        // VIP users regardless.
        if (isVisible) {
            ll_upgrade.setVisibility(View.VISIBLE);
        } else {
            ll_upgrade.setVisibility(View.GONE);
        }

        if(GlobalSetting.isVip) {
            ll_upgrade.setVisibility(View.GONE);
        }
    }

    /**
     * Implemented by callers to react to the menu: onRename after a confirmed rename, onDelete
     * after the row is removed, and onOther with "refresh" after the lock flag changes.
     */
    public static interface IOnPopFolderMoreMenuCallback {
        public void onRename(PdfFile pdfFile);
        public void onDelete(PdfFile pdfFile);
        public void onOther(Object obj);
    }
}
