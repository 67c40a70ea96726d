/*
 * Merges the selected PDF records into one new record, either keeping the originals or not, and
 * also offers cancel. showDialogView stores the list in mArrayPdfFiles, and both merge routines
 * later read it on a background thread through ProgressDlg. Each routine gathers every page image
 * of the sources in list order, sums their file sizes and saves a new PdfFile record. It then
 * either copies the images under new rows or re-points the existing image rows. The result goes to
 * onMainExecute on the main thread as an Object array holding the success flag, the new record and
 * the image list; onMainExecute shows a toast and opens the page list.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.blankj.utilcode.util.FileUtils;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PopupMergeMethodMenu extends BasePopupView {

    /**
     * Source records to merge, in the order their pages are joined. It is assigned in
     * showDialogView before any button can start a merge.
     */
    ArrayList<PdfFile> mArrayPdfFiles;

    public PopupMergeMethodMenu(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        View root = LayoutInflater.from(mCtx).inflate(R.layout.popup_merge_method_menu, null);
        return root;
    }

    public void showDialogView(View lnkView, ArrayList<PdfFile> arrayFiles) {
        FirebaseUtils.logEvent("MERGE_METHOD_POPUP");
        // The list is stored before the base show, so it is already in place when a merge handler
        // fires.
        mArrayPdfFiles = arrayFiles;
        super.showDialogView(lnkView);

        LinearLayout ll_merge_and_keep = mView.findViewById(R.id.ll_merge_and_keep);
        LinearLayout ll_merge_not_keep = mView.findViewById(R.id.ll_merge_not_keep);
        LinearLayout ll_cancel = mView.findViewById(R.id.ll_cancel);

        ll_merge_and_keep.setOnClickListener(p -> {
            FirebaseUtils.logEvent("MERGE_METHOD_KEEPOLDFILES");
            // The popup stays open while the work runs and is dismissed only in onMainExecute
            // after a successful merge.
            thread_createNewPdf();
        });

        ll_merge_not_keep.setOnClickListener(p -> {
            FirebaseUtils.logEvent("MERGE_METHOD_NOTKEEPOLDFILES");
            thread_notKeep();
        });

        ll_cancel.setOnClickListener(p -> {
            FirebaseUtils.logEvent("MERGE_METHOD_CANCEL");
            dismiss();
        });
    }

    private void thread_createNewPdf() {

        new ProgressDlg(mCtx).showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... arg) {
                ArrayList<ImageFile> arrayAllImageFiles = new ArrayList<>();
                long totalFileLength = 0;
                // 找出所有的ImageFiles
                for (PdfFile pdfFile : mArrayPdfFiles) {
                    // Images are appended source by source, so the first PDF's pages come first.
                    // For example, sources with 3 and 2 pages give 5 images, and pages 1 to 3 come
                    // from the first source.
                    List<ImageFile> arrayImageFiles = DBService.getInstance().getImageFileLists(pdfFile.id);
                    for (ImageFile imageFile : arrayImageFiles) {
                        long fileLength = FileUtils.getFileLength(imageFile.imagePath);
                        // Sizes of the image files on disk are summed and stored as the new
                        // record's length. For example, files of 100 and 250 bytes give 350.
                        totalFileLength += fileLength;
                    }
                    arrayAllImageFiles.addAll(arrayImageFiles);
                }

                // 創建pdf
                PdfFile pdfFile = new PdfFile();
                // The new record gets a GUID key, a default name, the current time and an empty
                // filePath.
                pdfFile.id = Utility.getGUID();
                pdfFile.fileName = PdfFile.getDefaultFileName();
                pdfFile.filePath = "";
                pdfFile.lastModified = new Date().getTime();
                pdfFile.length = totalFileLength;
                pdfFile.pageNum = arrayAllImageFiles.size();
                // With no source images the thumbnail stays unset and pageNum is 0.
                if (arrayAllImageFiles.size() > 0) {
                    pdfFile.thumbPath = arrayAllImageFiles.get(0).getViewImagePath();
                }

                // Images are copied and re-saved only when this save succeeds. Otherwise the array
                // returns false with the gathered images unchanged.
                boolean success = DBService.getInstance().saveOrUpdate(pdfFile);
                // imagefile 圖片複製然後新建資料
                if (success) {
                    for (ImageFile imageFile : arrayAllImageFiles) {
                        // The id is zeroed and pdfId is pointed at the new record. Filter, temp
                        // path and crop data are cleared, so the saved row describes only the
                        // copied plain image.
                        imageFile.id = 0;
                        imageFile.pdfId = pdfFile.id;
                        imageFile.filterType = -1;
                        imageFile.imageFilterPath = "";
                        imageFile.imageTmpPath = "";
                        imageFile.cropRealPoints = null;

                        // 复制图像
                        String destFile = FileUtils.getDirName(imageFile.imagePath) + File.separator + Utility.getStrDateByCurrentDate() + "." + FileUtils.getFileExtension(imageFile.imagePath);
                        // The copy goes into the source image's own folder, named from the current
                        // date string plus the original extension. The record then points at the
                        // copy, and the source file is left in place.
                        FileUtils.copy(imageFile.imagePath, destFile);
                        imageFile.imagePath = destFile;

                        DBService.getInstance().saveOrUpdate(imageFile);
                    }
                }

                // Packed as {success, pdfFile, images}; onMainExecute unpacks by these same
                // positions.
                return new Object[]{success, pdfFile, arrayAllImageFiles};
            }

            @Override
            public void onMainExecute(Object arg) {
                Object[] argObjs = (Object[]) arg;
                boolean success = Utility.getSafeBoolean(argObjs[0]);
                PdfFile pdfFile = (PdfFile) argObjs[1];
                ArrayList<ImageFile> arrayImageFiles = (ArrayList<ImageFile>) argObjs[2];

                // On success the popup closes and the page list opens in "pdfMerge" mode for the
                // new record. On failure only the fail text is shown and the popup stays open.
                if (Utility.getSafeBoolean(success)) {
                    Utility.toastMakeSuccess(mCtx, mCtx.getResources().getString(R.string.opera_success));
                    dismiss();
                    PageListActivity.navThis(mCtx, "pdfMerge", pdfFile, arrayImageFiles);
                } else {
                    Utility.toastMakeSuccess(mCtx, mCtx.getResources().getString(R.string.opera_fail));
                }

            }
        });
    }


    /**
     * Merge without keeping the originals. Each source PDF is deleted only after the new record is
     * saved. The same image records are then moved to the new PDF
     * and no files are copied.
     */
    private void thread_notKeep() {
        new ProgressDlg(mCtx).showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... arg) {
                ArrayList<ImageFile> arrayAllImageFiles = new ArrayList<>();
                long totalFileLength = 0;
                // 找出所有的ImageFiles
                for (PdfFile pdfFile : mArrayPdfFiles) {
                    List<ImageFile> arrayImageFiles = DBService.getInstance().getImageFileLists(pdfFile.id);
                    for (ImageFile imageFile : arrayImageFiles) {
                        long fileLength = FileUtils.getFileLength(imageFile.imagePath);
                        totalFileLength += fileLength;
                    }
                    arrayAllImageFiles.addAll(arrayImageFiles);
                }

                // 創建pdf
                PdfFile pdfFile = new PdfFile();
                pdfFile.id = Utility.getGUID();
                pdfFile.filePath = "";
                pdfFile.fileName = PdfFile.getDefaultFileName();
                pdfFile.lastModified = new Date().getTime();
                pdfFile.length = totalFileLength;
                pdfFile.pageNum = arrayAllImageFiles.size();
                if (arrayAllImageFiles.size() > 0) {
                    pdfFile.thumbPath = arrayAllImageFiles.get(0).getViewImagePath();
                }

                boolean success = DBService.getInstance().saveOrUpdate(pdfFile);

                // 将原有的imagefile关联到新的pdf
                if (success) {
                    for (PdfFile oldPdfFile : mArrayPdfFiles) {
                        // The image list re-saved below was read before this loop, so it still
                        // holds every page of every source.
                        DBService.getInstance().deletePdfFile(oldPdfFile.id);
                    }
                    for (ImageFile imageFile : arrayAllImageFiles) {
                        // Only pdfId changes. The id, path, filter and crop data are kept, unlike
                        // the keep-originals route, which clears them.
                        imageFile.pdfId = pdfFile.id;
                        DBService.getInstance().saveOrUpdate(imageFile);
                    }
                }

                return new Object[]{success, pdfFile, arrayAllImageFiles};
            }

            @Override
            public void onMainExecute(Object arg) {
                Object[] argObjs = (Object[]) arg;
                boolean success = Utility.getSafeBoolean(argObjs[0]);
                PdfFile pdfFile = (PdfFile) argObjs[1];
                ArrayList<ImageFile> arrayImageFiles = (ArrayList<ImageFile>) argObjs[2];

                // Same outcome handling as the keep-originals route: on success, toast, dismiss
                // and open the page list; on failure, only the fail text.
                if (Utility.getSafeBoolean(success)) {
                    Utility.toastMakeSuccess(mCtx, mCtx.getResources().getString(R.string.opera_success));

                    dismiss();
                    PageListActivity.navThis(mCtx, "pdfMerge", pdfFile, arrayImageFiles);
                } else {
                    Utility.toastMakeSuccess(mCtx, mCtx.getResources().getString(R.string.opera_fail));
                }

            }
        });
    }

}
