/*
 * Shows a "more" popup for one or more selected PDF documents and wires each menu row to an action
 * on that selection. showDialogView stores the list in mArrayPdfFiles, which the pin, lock,
 * PDF-password and gallery handlers read, while the edit and tag handlers use the list captured as
 * a parameter. Every row dismisses the popup before acting. Pin and lock write their changes
 * through DBService and then send a command string to the caller's callback so it can refresh.
 * Rows that only suit a single document are hidden when more than one is selected.
 */
package com.example.pdfmaker.view;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.hzw.doodle.DoodleParams;

import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.MulPageListEditActivity;
import com.example.pdfmaker.activity.edit.DoodleActivity;
import com.example.pdfmaker.activity.tag.SetTagActivity;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.FileService;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.MediaStoreUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import java.io.File;
import java.util.ArrayList;

public class PopupDocSelectMenuMore extends BasePopupView{

    /**
     * The selection behind the current popup; it is assigned only after showDialogView has
     * rejected an empty list.
     */
    ArrayList<PdfFile> mArrayPdfFiles = null;

    public PopupDocSelectMenuMore(Context ctx) {
        super(ctx);
    }

    /**
     * Builds doodle parameters for one page image (white paint, unit size 2, output saved into the
     * doodle root directory) and starts DoodleActivity for a result with request code RQ_DOODLE;
     * mCtx must be an Activity or the cast throws ClassCastException.
     */
    private void navDoodleActivity(ImageFile imageFile, int doodleType) {
        DoodleParams params = new DoodleParams();
        params.mImagePath = imageFile.imagePath;
        params.mSavePath = PathUtils.getImageDoodleRootPath();
        params.mPaintColor = 0xffffffff;
        params.mSavePathIsDir = true;
        params.mPaintUnitSize = 2;
        params.mDoodleType = doodleType;
        DoodleActivity.startActivityForResult((Activity) mCtx, params, imageFile, ConstValue.RQ_DOODLE);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.popup_doc_select_menu_more, null);
    }

    public void showDialogView(View parentView, ArrayList<PdfFile> arrayPdfFiles, BaseDialogView.IOnClickedWithObjectParamCallback onClickedWithObjectParamCallback) {
        super.showDialogView(parentView, "#33000000", false);

        // Without an inflated view there are no rows to wire, so nothing else is set up.
        if (mView == null) {
            return;
        }

        // An empty selection shows an error toast and closes the popup at once, so no actions are
        // offered with nothing to act on.
        if (arrayPdfFiles.size() == 0) {
            Utility.toastMakeError(mCtx, mCtx.getResources().getString(R.string.no_selected_file));
            dismiss();
            return;
        }

        mArrayPdfFiles = arrayPdfFiles;

        // Editor
        LinearLayout ll_edit = mView.findViewById(R.id.ll_edit);
        ll_edit.setOnClickListener((View v) -> {
            dismiss();

            // Only the first selected document is opened, with its page images loaded from the
            // database by the document id.
            PdfFile pdfFile = arrayPdfFiles.get(0);

            ArrayList<ImageFile> arrayImageFiles = (ArrayList<ImageFile>) DBService.getInstance().getImageFileLists(pdfFile.id);

            MulPageListEditActivity.navThis(mCtx, "pageList", arrayPdfFiles.get(0), arrayImageFiles, true, 0);
        });

        // SetTag
        LinearLayout ll_tag = mView.findViewById(R.id.ll_tag);
        ll_tag.setOnClickListener(v -> {
            dismiss();

            // The tag analytics event is logged only for a single selection, but every selected
            // document goes to SetTagActivity. They are passed through its static field, which
            // must be set before navThis starts it.
            if (arrayPdfFiles.size() == 1) {
                FirebaseUtils.logEvent("DOCS_FILEMORE_TAG_TAP");
            }

            SetTagActivity.mArrayPdfFiles = arrayPdfFiles;
            SetTagActivity.navThis(mCtx, null);
        });

        // pin file
        LinearLayout ll_pin = mView.findViewById(R.id.ll_pin);
        ll_pin.setOnClickListener(v -> {

            dismiss();

            // A negative sort marks a pinned document. Unpinning sets sort to 1, and pinning sets
            // it to one less than getPdfFileMaxSort's result. The callback fires once per document
            // inside the loop, but this row is hidden for multi-selections, so it normally fires
            // once.
            for (PdfFile pdfFile : mArrayPdfFiles) {
                if (pdfFile.sort < 0) {
                    FirebaseUtils.logEvent("DOCS_FILEMORE_UNPIN_TAP");
                    pdfFile.sort = 1;
                } else {
                    FirebaseUtils.logEvent("DOCS_FILEMORE_PIN_TAP");
                    pdfFile.sort = DBService.getInstance().getPdfFileMaxSort() - 1;
                }

                DBService.getInstance().updatePdfIntgerField("sort", pdfFile.sort, pdfFile.id);

                if (onClickedWithObjectParamCallback != null) {
                    onClickedWithObjectParamCallback.onOk("action/pin");
                }
            }
        });

        TextView tv_pin = mView.findViewById(R.id.tv_pin);
        // The label switches to unpin if any selected document is pinned.
        for (PdfFile pdfFile : mArrayPdfFiles) {
            if (pdfFile.sort < 0) {
                tv_pin.setText(R.string.unpin);
            }
        }

        // Password
        LinearLayout ll_lock = mView.findViewById(R.id.ll_lock);
        ll_lock.setOnClickListener((View v) -> {
            dismiss();

            // Locking needs the file/folder lock feature turned on; otherwise only a tip is shown.
            // After the password dialog succeeds, each document's innerPwd flag is flipped on its
            // own, so in a mixed selection a locked and an unlocked file swap states rather than
            // both ending up locked.
            if (SpUtils.getUseFileFolderLock()) {
                ViewUtils.showEnterFileFolderPwd(mCtx, new BaseDialogView.IOnClickedWithParamCallback() {
                    @Override
                    public void onOk(String pwd) {
                        for (PdfFile pdfFile : mArrayPdfFiles) {
                            if ("true".equals(pdfFile.innerPwd)) {
                                pdfFile.innerPwd = "false";
                            } else {
                                pdfFile.innerPwd = "true";
                            }

                            pdfFile.checked = 1;
                            DBService.getInstance().updateField("innerPwd", pdfFile.innerPwd, pdfFile.id);
                        }

                        if (onClickedWithObjectParamCallback != null) {
                            onClickedWithObjectParamCallback.onOk("lock_refresh");
                        }
                    }
                });
            } else {
                ViewUtils.showFileFolderLockTip(mCtx);
            }
        });

        TextView tv_lock = mView.findViewById(R.id.tv_lock);
        // Unlike the pin label, this label looks only at the first document's flag.
        if (mArrayPdfFiles.size() > 0 && "true".equals(mArrayPdfFiles.get(0).innerPwd)) {
            tv_lock.setText(R.string.unlock);
        }

        // PDF password
        LinearLayout ll_pdf_password = mView.findViewById(R.id.ll_pdf_password);
        ll_pdf_password.setOnClickListener((View v) -> {
            dismiss();

            // Opens the PDF password dialog for the first document only; the row is hidden when
            // more than one document is selected.
            FileService fileService = new FileService();
            fileService.showPasswordWindow(
                    mCtx,
                    mArrayPdfFiles.get(0));

        });

        // Save gallery
        LinearLayout ll_save_gallery = mView.findViewById(R.id.ll_save_gallery);
        ll_save_gallery.setOnClickListener(v -> {
            dismiss();

            syncGallery();
        });

        // With several documents selected, edit, pin and PDF password are hidden, while tag, lock
        // and save-to-gallery stay available.
        if (mArrayPdfFiles.size() > 1) {
            ll_edit.setVisibility(View.GONE);
            ll_pin.setVisibility(View.GONE);
            ll_pdf_password.setVisibility(View.GONE);
        }
    }

    /**
     * Copies every page image of every selected document to the gallery via MediaStoreUtils inside
     * ProgressDlg's doInBackground. Then onMainExecute shows a success toast naming a folder under
     * the public DCIM directory. The background step returns null, so the toast does not depend on
     * any result.
     */
    private void syncGallery() {

        ProgressDlg progressDlg = new ProgressDlg(mCtx);
        progressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... params) {

                for (PdfFile pdfFile : mArrayPdfFiles) {

                    for (ImageFile imageFile : DBService.getInstance().getImageFileLists(pdfFile.id)) {
                        MediaStoreUtils.syncGalley(mCtx, imageFile.imagePath, true);
                    }
                }

                return null;
            }

            @Override
            public void onMainExecute(Object result) {
                String rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
                        + File.separator
                        + "AltaScanner";
                Utility.toastMakeSuccess(mCtx, mCtx.getResources().getString(R.string.gallery_success) + rootPath);
            }
        });
    }
}
