/*
 * Finds PDF files on external storage, records them through DBService, and shows the dialogs that
 * rename, delete, share, lock, unlock or open a stored PdfFile. scannerAllPdfs first drops records
 * whose file is gone. It then walks a fixed list of folders with getPdfFileList, which skips paths
 * already in the database and renders a first-page thumbnail with getThumbFromPdf. Each show
 * method keeps its Dialog in a field, so calling it while that dialog is showing dismisses it and
 * returns instead of opening a second one. Dialog actions change the PdfFile record, the file on
 * disk and, when an adapter is given, its list in place. Removing a password writes a copy beside
 * the original through iText and then points the record at that copy.
 */
package com.example.pdfmaker.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.CreateSuccessActivity;
import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.activity.ViewActivity;
import com.example.pdfmaker.adapter.DocAdapter;
import com.example.pdfmaker.adapter.PdfListAdapter;
import com.example.pdfmaker.common.BitmapUtils;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.service.createpdf.interfaces.OnPDFCreatedInterface;
import com.example.pdfmaker.service.createpdf.model.ImageToPDFOptions;
import com.example.pdfmaker.service.createpdf.util.CreatePdf;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.xutils.common.util.DensityUtil;

public class FileService {

    /**
     * Bottom action menu from showFilePopwindow; every menu action dismisses it before opening the
     * next dialog.
     */
    private Dialog window = null;

    /**
     * Delete confirmation dialog from showDelWindow.
     */
    private Dialog delWindow = null;

    /**
     * Dialog from showFilePathWindow that shows the record's file path.
     */
    private Dialog filePathWindow = null;

    /**
     * Rename dialog from showRenameWindow.
     */
    private Dialog renameWindow = null;

    /**
     * Set on the first text change in the rename field, so the new-name analytics event is logged
     * once. This class never clears it, so later rename dialogs from the same instance do not log
     * it again.
     */
    boolean mIsInputChangedRecord = false;

    /**
     * 扫描固定目录读取pdf文件
     */
    private void getPdfFileList(Context context, List<PdfFile> pdfFiles, File f) {
        // Walks f depth-first and appends one PdfFile to pdfFiles for each file ending in ".pdf",
        // in any letter case, whose absolute path has no database record yet. Subdirectories are
        // handled by recursion, and nothing is saved here; the caller saves the collected list.
        System.out.println("############## getPdfFileList:" + f.getAbsolutePath());
        PdfFile pdfFile = null;
        // listFiles returns null for a missing or unreadable folder or for a plain file, so such a
        // path adds nothing. Each call reads the directory again.
        if (f.listFiles() != null) {
            System.out.println("############## list:" + f.list().length);
            System.out.println("############## listFiles:" + f.listFiles().length);
            for (File file : f.listFiles()) {
                if (file.isFile()) {
                    // Skips names with no dot (index -1) and names ending in a dot. For "scan."
                    // the index is 4, which equals length - 1, so it is skipped. "Report.PDF"
                    // yields the extension "pdf".
                    int index = file.getName().lastIndexOf(".");
                    if (index <= -1 || index >= (file.getName().length() - 1)) {
                        continue;
                    }
                    String ext = file.getName().substring(index + 1, file.getName().length()).toLowerCase();
                    if ("pdf".equals(ext)) {
                        System.out.println("############# pdf:" + file.getAbsolutePath());
                        try {
                            // A file already recorded by absolute path is left alone, so
                            // rescanning adds no duplicates and keeps the stored password and
                            // thumbnail.
                            List<PdfFile> list = (List<PdfFile>) DBService.getInstance().getListByRef(
                                    PdfFile.class, "filePath", file.getAbsolutePath(), "id", true);
                            if (list != null && list.size() > 0) {
                                continue;
                            }
                            boolean isProtected = false;
                            int pageCount = 1;
                            PdfReader reader = null;
                            try {
                                // Opening without a password succeeds for unencrypted files and
                                // for files that only restrict permissions; isEncrypted still
                                // reports the latter as protected.
                                reader = new PdfReader(file.getAbsolutePath());
                                isProtected = reader.isEncrypted();
                                pageCount = reader.getNumberOfPages();
                            } catch (IOException e) {
                                // a file that cannot be opened without a password is treated as protected
                                isProtected = true;
                                // No page count can be read from a file that would not open.
                                pageCount = 0;
                            } finally {
                                if (reader != null) {
                                    reader.close();
                                }
                            }
                            // The record is built only after the reader is closed, so a failure in
                            // the thumbnail step or below never leaves the reader open.
                            pdfFile = new PdfFile();
                            if (!isProtected) {
                                // Thumbnails are rendered only for unprotected files, because
                                // PdfRenderer cannot open a password-protected document.
                                pdfFile.thumbPath = getThumbFromPdf(context, file.getAbsolutePath());
                            }
                            // Name without the extension. A dot is known to exist, because the
                            // extension check passed.
                            pdfFile.fileName = file.getName().substring(0, file.getName().lastIndexOf("."));
                            pdfFile.filePath = file.getAbsolutePath();
                            pdfFile.lastModified = file.lastModified();
                            pdfFile.length = file.length();
                            pdfFile.pageNum = pageCount;
                            // Protected files found on disk get the same fixed literal that the
                            // other methods use as the owner password, so the record counts as
                            // locked. The file's real user password is not known here.
                            pdfFile.password = isProtected ? "PDF Maker" : null;
                            pdfFiles.add(pdfFile);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Every non-file entry is descended into with the same accumulating list.
                    getPdfFileList(context, pdfFiles, file);
                }
            }
        }
    }

    /**
     * Renders page 0 into a bitmap, saves it as a JPEG in the app's external "cover" directory and
     * returns that path. It returns null when the document has no pages, the save fails or
     * anything throws.
     */
    private String getThumbFromPdf(Context context, String pdfPath) {
        String filePath = null;
        ParcelFileDescriptor fileDescriptor = null;
        PdfRenderer pdfRenderer = null;
        PdfRenderer.Page page = null;
        try {
            fileDescriptor = ParcelFileDescriptor.open(new File(pdfPath),
                    ParcelFileDescriptor.MODE_READ_ONLY);
            pdfRenderer = new PdfRenderer(fileDescriptor);
            if (pdfRenderer.getPageCount() > 0) {
                page = pdfRenderer.openPage(0);
                // Page size is given in points and used directly as pixels. An A4 page of 595 x
                // 842 points gives a 595 x 842 bitmap.
                Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // getExternalFilesDir returns null when external storage is unavailable. The
                // resulting exception is caught below and the method returns null.
                String coverDir = context.getExternalFilesDir("cover").getPath();
                File coverFile = new File(coverDir);
                if (!coverFile.exists()) {
                    coverFile.mkdirs();
                }
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
                // nanoTime is added to the second-resolution timestamp, so two thumbnails made in
                // the same second get different names.
                String target = coverFile.getAbsolutePath() + File.separator + "IMG_" + format.format(new Date()) + "_" + System.nanoTime() + ".jpg";
                boolean isSaveSuccess = BitmapUtils.saveBitmap(bitmap, target);
                // The path is returned only if the JPEG was written.
                if (isSaveSuccess) {
                    filePath = target;
                }
                if (bitmap != null) {
                    // The bitmap is freed right after saving; only the file path is kept.
                    bitmap.recycle();
                }
            } else {
                filePath = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Returning from the catch block still runs the finally block, so the page and
            // renderer are closed on failure too.
            return filePath;
        } finally {
            if (page != null) {
                try {
                    page.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Closing the renderer also closes the descriptor it was built on. The descriptor is
            // closed by itself only when the renderer was never created.
            if (pdfRenderer != null) {
                try {
                    pdfRenderer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return filePath;
    }

    /**
     * Opens the file with the default owner password and, if the given password is its user password,
     * writes an unencrypted copy next to it.
     */
    private boolean removePasswordUsingDefMasterPassword(String src, String masterPassword) {
        // Output goes beside the source with a suffix: "/docs/a.pdf" becomes
        // "/docs/a_unencrypted.pdf".
        String dest = src.substring(0, src.lastIndexOf(".")) + "_unencrypted.pdf";
        // Starts as success and is set false on a password mismatch or any exception.
        boolean bIsSucc = true;
        PdfReader reader = null;
        try {
            // Opens with the fixed owner password used for PDFs this app creates. For such a file,
            // computeUserPassword recovers the user password stored in it.
            reader = new PdfReader(src, "PDF Maker".getBytes());
            byte[] password = reader.computeUserPassword();
            // The copy is written only when the entered text equals the recovered user password,
            // byte for byte. For a file not made with this owner password, opening throws and the
            // method returns false.
            if (Arrays.equals(masterPassword.getBytes(), password)) {
                PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(dest));
                try {
                    // Closing the stamper writes the output and closes the FileOutputStream it was
                    // given.
                    stamper.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            } else {
                // Mismatch: nothing is written and the caller falls back to
                // removePasswordUsingInputMasterPassword.
                bIsSucc = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            bIsSucc = false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }

        return bIsSucc;
    }

    /**
     * Opens the file with the given password and writes an unencrypted copy next to it.
     */
    private boolean removePasswordUsingInputMasterPassword(String src, String masterPassword) {
        // Same destination naming as the default-password variant, so the caller can rebuild the
        // path either way.
        String dest = src.substring(0, src.lastIndexOf(".")) + "_unencrypted.pdf";
        boolean bIsSucc = true;
        PdfReader reader = null;
        try {
            // The entered text is tried as the file's password. A password the reader or stamper
            // will not accept throws an IOException, and the method returns false.
            reader = new PdfReader(src, masterPassword.getBytes());
            FileOutputStream outputStream = new FileOutputStream(dest);
            PdfStamper stamper;
            try {
                stamper = new PdfStamper(reader, outputStream);
            } catch (DocumentException | IOException e) {
                // The stream is not yet owned by a stamper, so it is closed here before the
                // exception is rethrown to the outer handlers.
                outputStream.close();
                throw e;
            }
            try {
                // Closing the stamper writes the copy to dest and closes outputStream.
                stamper.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } catch (DocumentException e) {
            e.printStackTrace();
            bIsSucc = false;
        } catch (IOException e) {
            e.printStackTrace();
            bIsSucc = false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }

        return bIsSucc;
    }

    /**
     * Rebuilds a record's PDF from its stored page images through CreatePdf. It stops with a tip6
     * toast if there are no pages or if any image file is missing. On success, the callback copies
     * the new file's size and time into the record and saves it.
     */
    private void resetPdf(final Context mContext, final PdfFile pdfFile) {
        List<ImageFile> imageFiles = (List<ImageFile>) DBService.getInstance().getListByRef(
                ImageFile.class, "pdfId", pdfFile.id, "id", false);
        if (imageFiles == null || imageFiles.size() <= 0) {
            Toast.makeText(mContext, R.string.tip6, Toast.LENGTH_SHORT).show();
            return;
        } else {
            // Every page image must still exist; a single missing file aborts the rebuild before
            // any output is started.
            for (int i = 0; i < imageFiles.size(); i++) {
                File file = new File(imageFiles.get(i).imagePath);
                if (!file.exists()) {
                    Toast.makeText(mContext, R.string.tip6, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        final ArrayList<String> selectedImageUris = new ArrayList<String>();
        for (int i = 0; i < imageFiles.size(); i++) {
            selectedImageUris.add(imageFiles.get(i).imagePath);
        }
        // The output directory is the app's external "pdf" folder; CreatePdf combines it with the
        // record's file name.
        String outFilePath = mContext.getExternalFilesDir("pdf").getPath() + File.separator;
        // build pdf options
        ImageToPDFOptions options = new ImageToPDFOptions();
        options.setBorderWidth(0);
        // The quality is passed as the string "30".
        options.setQualityString("30");
        options.setPageSize("A4");
        options.setPasswordProtected(false);
        options.setWatermarkAdded(false);
        options.setMargins(0, 0, 0, 0);
        options.setImagesUri(selectedImageUris);
        options.setPageSize("A4");
        options.setImageScaleType("maintain_aspect_ratio");

        options.setPageNumStyle(null);
        // Owner password is the same fixed literal that removePasswordUsingDefMasterPassword opens
        // files with.
        options.setMasterPwd("PDF Maker");
        options.setPageColor(Color.WHITE);
        options.setOutFileName(pdfFile.fileName);
        // A record with a password is rebuilt password-protected with that password as the user
        // password.
        if (!StringUtil.isEmpty(pdfFile.password)) {
            options.setPassword(pdfFile.password);
            options.setPasswordProtected(true);
        }
        CreatePdf createPdf = new CreatePdf(options, outFilePath, pdfFile, new OnPDFCreatedInterface() {
            @Override
            public void onPDFCreationStarted() {
            }

            @Override
            public void onPDFCreated(boolean success, String path) {
                // On failure the record is left unchanged and only a toast is shown.
                if (!success) {
                    Toast.makeText(mContext, R.string.tip10, Toast.LENGTH_SHORT).show();
                    return;
                }
                File file = new File(path);
                pdfFile.lastModified = file.lastModified();
                pdfFile.length = file.length();
                DBService.getInstance().saveOrUpdate(pdfFile);
            }
        });
        createPdf.execute();
    }

    /**
     * Opens the page editor for a record that has stored page images. A null record does nothing,
     * and a record without pages gets a tip6 toast. A locked record first goes through the
     * password dialog in mode 1, which opens the editor after a correct password.
     */
    public void editPdfFile(Context mContext, PdfFile pdfFile) {
        if (pdfFile == null) {
            return;
        }
        List<ImageFile> imageFiles = DBService.getInstance().getImageFileLists(pdfFile.id);
        if (imageFiles == null || imageFiles.size() <= 0) {
            Toast.makeText(mContext, R.string.tip6, Toast.LENGTH_SHORT).show();
        } else {
            if (Utility.isNullOrEmpty(pdfFile.password)) {
                PageListActivity.navThis(mContext, "", pdfFile, (ArrayList) imageFiles);
            } else {
                showPassword2Window(mContext, pdfFile, 1, null);
            }
        }
    }

    /**
     * Keeps the database in step with storage in two passes. First it deletes records whose file
     * no longer exists, keeping records with no path, which have pages but no PDF. Then it scans
     * the fixed folders and saves each newly found file. All disk and rendering work runs on the
     * calling thread.
     */
    public void scannerAllPdfs(Context context) {
        List<PdfFile> dbPdfFiles = DBService.getInstance().searchPdfFile(null);
        if (dbPdfFiles.size() > 0) {
            for (int i = 0; i < dbPdfFiles.size(); i++) {
                // Records without a file path are skipped, so documents that only have page images
                // survive the cleanup.
                if (Utility.isNullOrEmpty(dbPdfFiles.get(i).filePath)) {
                    continue;
                }
                File file = new File(dbPdfFiles.get(i).filePath);
                if (!file.exists()) {
                    //pdf 文件不存在的情况下，才去删除数据库
                    DBService.getInstance().deleteById(PdfFile.class, dbPdfFiles.get(i).id);
                }
            }
        }

        // The folders are relative to the external storage root. The last entry is a nested path
        // built with the platform separator.
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String[] folders = {"Documents", "Download", "PdfReader", "PDF Reader", "CamScanner",
                "PDFfiles", "TapScanner", "Telegram" + File.separator + "Telegram Documents"};
        File fattr = null;
        List<PdfFile> folderFilePdfs = new ArrayList<>();
        for (int i = 0; i < folders.length; i++) {
            String path = rootPath + File.separator + folders[i];
            try {
                // A missing folder is harmless, because getPdfFileList adds nothing when listFiles
                // returns null.
                fattr = new File(path);
                getPdfFileList(context, folderFilePdfs, fattr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only paths that had no record during the scan reach this list, so every save here
        // creates a new record.
        int count = folderFilePdfs.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                PdfFile pdfFile = folderFilePdfs.get(i);
                DBService.getInstance().saveOrUpdate(pdfFile);
            }
        }
    }

    /**
     * Sends the PDF to another app with a read grant through the app's FileProvider. The authority
     * is the package name plus ".provider", which must match the provider declared for this app.
     * Any failure, such as a path outside the provider's roots or no receiving app, shows a tip15
     * toast.
     */
    public void share(Context context, PdfFile pdfFile) {
        try {
            Uri imageUri = FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".provider",
                    new File(pdfFile.filePath));
            Intent share = new Intent(Intent.ACTION_SEND);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.putExtra(Intent.EXTRA_STREAM, imageUri);
            // The file name is offered as the subject for apps that use one, such as mail clients.
            share.putExtra(Intent.EXTRA_SUBJECT, pdfFile.fileName);
            share.setType("application/pdf");
            context.startActivity(share);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.tip15, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Confirms and then performs deletion of a record, its page images and its files. A record
     * without an id is deleted by file name through deleteEmptyPdf. Disk and list cleanup run only
     * if the database delete reports success; the dialog is dismissed either way.
     */
    public void showDelWindow(Context mContext, PdfFile pdfFile, RecyclerView.Adapter adapter) {
        if (delWindow != null && delWindow.isShowing()) {
            delWindow.dismiss();
            return;
        }
        LayoutInflater layoutInflater = ((Activity) mContext).getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.mk_pop_pdf_delete_dialog, null);
        TextView cancelView = view.findViewById(R.id.cancelView);
        TextView confirmView = view.findViewById(R.id.confirmView);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delWindow != null && delWindow.isShowing()) {
                    delWindow.dismiss();
                }
            }
        });
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean delRst = false;
                if (Utility.isNullOrEmpty(pdfFile.id)) {
                    delRst = DBService.getInstance().deleteEmptyPdf(pdfFile.fileName);
                } else {
                    delRst = DBService.getInstance().deleteById(PdfFile.class, pdfFile.id);
                }
                if (delRst) {
                    // Image paths are read before deleteByRef removes their rows; in the other
                    // order there would be no paths left to delete from disk.
                    List<ImageFile> imageFiles = DBService.getInstance().getImageFileLists(Utility.getSafeString(pdfFile.id));
                    DBService.getInstance().deleteByRef(ImageFile.class, "pdfId", pdfFile.id);
                    // The PDF file is deleted after its record, and a missing path is passed
                    // through getSafeString first.
                    com.blankj.utilcode.util.FileUtils.delete(Utility.getSafeString(pdfFile.filePath));
                    if (imageFiles != null) {
                        for (ImageFile imageFile : imageFiles) {
                            com.blankj.utilcode.util.FileUtils.delete(imageFile.imagePath);
                        }
                    }
                    // Only the two known adapter types have their backing list changed. Removal
                    // matches on the same PdfFile instance unless PdfFile defines equals.
                    if (adapter != null) {
                        if (adapter instanceof PdfListAdapter) {
                            List<PdfFile> pdfFiles = ((PdfListAdapter) adapter).pdfFileList;
                            pdfFiles.remove(pdfFile);
                        } else if (adapter instanceof DocAdapter) {
                            List<PdfFile> pdfFiles = ((DocAdapter) adapter).pdfFileList;
                            pdfFiles.remove(pdfFile);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    if (mContext instanceof NewTabMainActivity) {
                        ((NewTabMainActivity) mContext).refreshHomeFragment();
                    }
                    // From the viewer, the document being shown no longer exists, so the main
                    // screen is opened and the viewer finished.
                    if (mContext instanceof ViewActivity) {
                        Intent intent = new Intent(mContext, NewTabMainActivity.class);
                        mContext.startActivity(intent);
                        ((Activity) mContext).finish();
                    }
                }
                if (delWindow != null && delWindow.isShowing()) {
                    delWindow.dismiss();
                }
            }
        });

        delWindow = new Dialog(mContext, R.style.dialog);
        delWindow.setContentView(view);
        // Layout params are read after setContentView, because a view inflated with a null parent
        // has none until the dialog adds it. The cast relies on the dialog's content container
        // giving margin-capable params.
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // DIALOG_PASSWORD_WIDTH is in dp and converted to pixels; height -2 is WRAP_CONTENT.
        marginLayoutParams.width = DensityUtil.dip2px(DIALOG_PASSWORD_WIDTH);
        marginLayoutParams.height = -2;
        view.setLayoutParams(marginLayoutParams);
        delWindow.show();
    }

    /**
     * Shows the record's full file path in a one-button dialog that only dismisses itself.
     */
    public void showFilePathWindow(Context mContext, PdfFile pdfFile) {
        if (filePathWindow != null && filePathWindow.isShowing()) {
            filePathWindow.dismiss();
            return;
        }
        LayoutInflater layoutInflater = ((Activity) mContext).getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.mk_pop_pdf_dialog_info, null);
        TextView infoView = view.findViewById(R.id.infoView);
        TextView confirmView = view.findViewById(R.id.confirmView);
        infoView.setText("File:" + pdfFile.filePath);
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filePathWindow != null && filePathWindow.isShowing()) {
                    filePathWindow.dismiss();
                }
            }
        });

        filePathWindow = new Dialog(mContext, R.style.dialog);
        filePathWindow.setContentView(view);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        marginLayoutParams.width = DensityUtil.dip2px(DIALOG_PASSWORD_WIDTH);
        marginLayoutParams.height = -2;
        view.setLayoutParams(marginLayoutParams);
        filePathWindow.show();
    }

    /**
     * Shows a full-width menu at the bottom of the screen with actions for one record. Each action
     * dismisses the menu, then opens the matching dialog or action with the same record and
     * adapter.
     */
    public void showFilePopwindow(final Context mContext, final PdfFile pdfFile, final RecyclerView.Adapter adapter) {
        if (window != null && window.isShowing()) {
            window.dismiss();
            return;
        }
        LayoutInflater layoutInflater = ((Activity) mContext).getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.mk_pop_pdf_list_bottom_menu, null);
        RelativeLayout renameView = view.findViewById(R.id.renameView);
        RelativeLayout editView = view.findViewById(R.id.editView);
        RelativeLayout passwordView = view.findViewById(R.id.passwordView);
        RelativeLayout pathView = view.findViewById(R.id.pathView);
        RelativeLayout shareView = view.findViewById(R.id.shareView);
        RelativeLayout delView = view.findViewById(R.id.delView);
        ImageView passwordImageView = view.findViewById(R.id.passwordImageView);
        TextView passwordTextView = view.findViewById(R.id.passwordTextView);
        // Inside the viewer, the edit and share rows are hidden.
        if (mContext instanceof ViewActivity) {
            editView.setVisibility(View.GONE);
            shareView.setVisibility(View.GONE);
        }
        // The password row acts as "set password" when the record has none and as "remove
        // password" otherwise; the click handler below makes the same choice.
        if (StringUtil.isEmpty(pdfFile.password)) {
            passwordImageView.setImageResource(R.mipmap.mk_icon_pdf_list_password);
            passwordTextView.setText(R.string.pop_bottom_set_password);
        } else {
            passwordImageView.setImageResource(R.mipmap.mk_icon_pdf_list_password_d);
            passwordTextView.setText(R.string.pop_bottom_del_password);
        }
        renameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (window != null && window.isShowing()) {
                    window.dismiss();
                }
                showRenameWindow(mContext, pdfFile, adapter, null);
            }
        });
        editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (window != null && window.isShowing()) {
                    window.dismiss();
                }
                editPdfFile(mContext, pdfFile);
            }
        });
        passwordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (window != null && window.isShowing()) {
                    window.dismiss();
                }
                if (StringUtil.isEmpty(pdfFile.password)) {
                    showPasswordWindow(mContext, pdfFile);
                } else {
                    // Mode 2 is neither 0 nor 1, so after a correct password showPassword2Window
                    // takes its password-removal branch.
                    showPassword2Window(mContext, pdfFile, 2, null);
                }
            }
        });
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUtils.logEvent("HOME_FILESHARE_TAP");
                if (window != null && window.isShowing()) {
                    window.dismiss();
                }
                List<ImageFile> imageFiles = DBService.getInstance().getImageFileLists(pdfFile.id);
                // Only a PdfListAdapter receives the share request. With any other adapter the tap
                // does nothing when pages exist; without pages a tip6 toast is shown.
                if (imageFiles != null && imageFiles.size() > 0) {
                    if (adapter instanceof PdfListAdapter) {
                        ((PdfListAdapter) adapter).onShare(imageFiles, pdfFile);
                    }
                } else {
                    Toast.makeText(mContext, R.string.tip6, Toast.LENGTH_SHORT).show();
                }
            }
        });
        pathView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (window != null && window.isShowing()) {
                    window.dismiss();
                }
                showFilePathWindow(mContext, pdfFile);
            }
        });
        delView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (window != null && window.isShowing()) {
                    window.dismiss();
                }
                showDelWindow(mContext, pdfFile, adapter);
            }
        });
        window = new Dialog(mContext, R.style.dialog);
        window.setContentView(view);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // The menu spans the full screen width and is placed at the bottom with a slide animation.
        marginLayoutParams.width = DensityUtil.getScreenWidth();
        marginLayoutParams.bottomMargin = 0;
        view.setLayoutParams(marginLayoutParams);
        window.getWindow().setGravity(Gravity.BOTTOM);
        window.getWindow().setWindowAnimations(R.style.animationPopup);
        window.show();
    }

    /**
     * Width in dp used by every centered dialog here; it is converted with DensityUtil.dip2px.
     */
    final int DIALOG_PASSWORD_WIDTH = 300;
    /**
     * showPasswordWindow and showPassword2Window both store their dialog in this field, and the
     * cancel and confirm handlers of both dismiss through it.
     */
    private Dialog passwordWindow = null;
    private Dialog password2Window = null;

    /**
     * Checks the typed text against pdfFile.password, a plain string comparison with the record
     * rather than the file, and on a match acts by mode. Mode 0 opens the viewer. Mode 1 runs
     * callback, or opens the page editor when callback is null. Any other mode removes the
     * password. A wrong password shows tip18 and leaves the dialog open for another try.
     */
    public void showPassword2Window(Context mContext, PdfFile pdfFile, int mode, DocAdapter.IOnItemClickedCallback callback) {
        if (password2Window != null && password2Window.isShowing()) {
            password2Window.dismiss();
            return;
        }
        LayoutInflater layoutInflater = ((Activity) mContext).getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.mk_pop_pdf_dialog_password2, null);
        TextView cancelView = view.findViewById(R.id.cancelView);
        TextView confirmView = view.findViewById(R.id.confirmView);
        EditText passwordEditText = view.findViewById(R.id.passwordEditText);
        ImageView passwordVisibleView = view.findViewById(R.id.passwordVisibleView);
        passwordVisibleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // bIsShowPwd is a field shared with showPasswordWindow's eye toggle; each tap
                // flips it and swaps between masked and plain text.
                if (bIsShowPwd) {
                    passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordVisibleView.setImageResource(R.mipmap.ic_password_invisibile_eye);
                } else {
                    passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordVisibleView.setImageResource(R.mipmap.ic_password_visibile_eye);
                }
                // Changing the transformation moves the cursor, so it is put back at the end of
                // the text.
                passwordEditText.setSelection(passwordEditText.getText().toString().length());
                bIsShowPwd = !bIsShowPwd;
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passwordWindow != null && passwordWindow.isShowing()) {
                    Utility.hiddenInput(mContext, passwordEditText);
                    passwordWindow.dismiss();
                }
            }
        });
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordEditText.getText().toString();
                // A record with a null password never matches, because equals with null returns
                // false.
                if (!password.equals(pdfFile.password)) {
                    Toast.makeText(mContext, R.string.tip18, Toast.LENGTH_SHORT).show();
                } else {
                    if (passwordWindow != null && passwordWindow.isShowing()) {
                        passwordWindow.dismiss();
                    }
                    if (0 == mode) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, ViewActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("pdfFile", pdfFile);
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);
                        ((Activity) mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        // The success screen is closed so Back does not return to it after
                        // viewing.
                        if (mContext instanceof CreateSuccessActivity) {
                            ((CreateSuccessActivity) mContext).finish();
                        }
                    } else if (1 == mode) {
                        // A caller-supplied callback replaces the default navigation to the page
                        // list.
                        if (callback != null) {
                            callback.onItemClicked(pdfFile);
                            return;
                        }
                        List<ImageFile> imageFiles = DBService.getInstance().getImageFileLists(pdfFile.id);
                        PageListActivity.navThis(mContext, "", pdfFile, (ArrayList) imageFiles);
                    } else {
                        String filePath = pdfFile.filePath;
                        // The password is cleared in memory first; it is put back if removal from
                        // the file fails.
                        pdfFile.password = null;
                        if (Utility.isNullOrEmpty(filePath)) {
                            // a document of pages without a PDF file: its next PDF is made without a password
                            DBService.getInstance().saveOrUpdate(pdfFile);
                            return;
                        }
                        // Files made by this app carry the fixed owner password, so the cheaper
                        // match against the recovered user password is tried first. Otherwise the
                        // entered text is tried as the file's own password.
                        boolean bIsSucc = removePasswordUsingDefMasterPassword(filePath, password);
                        if (!bIsSucc) {
                            bIsSucc = removePasswordUsingInputMasterPassword(filePath, password);
                        }
                        // On success the original is deleted and the record now points at the
                        // suffixed copy. For example, "/docs/a.pdf" becomes
                        // "/docs/a_unencrypted.pdf", while fileName stays "a".
                        if (bIsSucc) {
                            File oldFile = new File(filePath);
                            if (oldFile.exists()) {
                                oldFile.delete();
                            }
                            String unencryptedPath = filePath.substring(0,
                                    filePath.lastIndexOf(".")) + "_unencrypted.pdf";
                            File unencryptedFile = new File(unencryptedPath);
                            pdfFile.lastModified = unencryptedFile.lastModified();
                            pdfFile.length = unencryptedFile.length();
                            pdfFile.filePath = unencryptedPath;
                            DBService.getInstance().saveOrUpdate(pdfFile);
                        } else {
                            // On failure the in-memory password is restored and nothing is saved,
                            // so the record stays locked.
                            pdfFile.password = password;
                            Toast.makeText(mContext, R.string.tip28, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        passwordWindow = new Dialog(mContext, R.style.dialog);
        passwordWindow.setContentView(view);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        marginLayoutParams.width = DensityUtil.dip2px(DIALOG_PASSWORD_WIDTH);
        marginLayoutParams.height = -2;
        view.setLayoutParams(marginLayoutParams);
        passwordWindow.show();
    }

    /**
     * Shared visibility state for the eye icon in both password dialogs; it is not reset when a
     * dialog opens.
     */
    boolean bIsShowPwd = false;

    /**
     * Sets a password on a record. It stores the entered text in the record and database and
     * broadcasts ACTION_UPDATE_PDF_PASSWORD carrying the record, so receivers can refresh. No file
     * is changed here, and the existing password is not checked.
     */
    public void showPasswordWindow(Context mContext, PdfFile pdfFile) {
        if (passwordWindow != null && passwordWindow.isShowing()) {
            passwordWindow.dismiss();
            return;
        }
        LayoutInflater layoutInflater = ((Activity) mContext).getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.mk_pop_pdf_dialog_password, null);
        TextView cancelView = view.findViewById(R.id.cancelView);
        TextView confirmView = view.findViewById(R.id.confirmView);
        EditText passwordEditText = view.findViewById(R.id.passwordEditText);
        ImageView passwordVisibleView = view.findViewById(R.id.passwordVisibleView);
        passwordVisibleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bIsShowPwd) {
                    passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordVisibleView.setImageResource(R.mipmap.ic_password_invisibile_eye);
                } else {
                    passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordVisibleView.setImageResource(R.mipmap.ic_password_visibile_eye);
                }
                passwordEditText.setSelection(passwordEditText.getText().toString().length());
                bIsShowPwd = !bIsShowPwd;
            }
        });
        // Limits the new password to 8 characters. When the text becomes longer, the character
        // before the cursor is deleted and a tip13 toast is shown.
        passwordEditText.addTextChangedListener(new TextWatcher() {

            private CharSequence temp;
            private int editStart;
            private int editEnd;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                temp = s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                editStart = passwordEditText.getSelectionStart();
                editEnd = passwordEditText.getSelectionEnd();
                if (temp.length() > 8) {
                    s.delete(editStart - 1, editEnd);
                    int tempSelection = editStart;
                    passwordEditText.setText(s);
                    passwordEditText.setSelection(tempSelection);
                    Toast.makeText(mContext, R.string.tip13, Toast.LENGTH_SHORT).show();
                }
            }

        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passwordWindow != null && passwordWindow.isShowing()) {
                    passwordWindow.dismiss();
                }
            }
        });
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any text is accepted, including an empty string. An empty password is stored as
                // it is, and every check in this class treats an empty password as no password.
                String password = passwordEditText.getText().toString();
                if (passwordWindow != null && passwordWindow.isShowing()) {
                    passwordWindow.dismiss();
                }
                pdfFile.password = password;
                DBService.getInstance().saveOrUpdate(pdfFile);
                Intent intent = new Intent();
                // Receivers registered for this action get the updated record in the "pdfFile"
                // extra.
                intent.setAction("ACTION_UPDATE_PDF_PASSWORD");
                intent.putExtra("pdfFile", pdfFile);
                mContext.sendBroadcast(intent);
            }
        });

        passwordWindow = new Dialog(mContext, R.style.dialog);
        passwordWindow.setContentView(view);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        marginLayoutParams.width = DensityUtil.dip2px(DIALOG_PASSWORD_WIDTH);
        marginLayoutParams.height = -2;
        view.setLayoutParams(marginLayoutParams);
        passwordWindow.show();

        // Focus and the soft keyboard are requested 300 ms later, after the dialog has been shown,
        // so the keyboard opens on the new field.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                passwordEditText.requestFocus();
                Utility.showInput(mContext, passwordEditText);
            }
        }, 300);
    }

    /**
     * Renames a record, and its file when one exists on disk, then reorders the given adapter's
     * list and calls onClickedCallback.onOk. An empty name, a name already in the database or an
     * existing target file keeps the dialog open with an error toast. A null record shows no_files
     * and opens nothing.
     */
    public void showRenameWindow(Context mContext, PdfFile pdfFile, final RecyclerView.Adapter adapter, final BaseDialogView.IOnClickedCallback onClickedCallback) {
        if (renameWindow != null && renameWindow.isShowing()) {
            renameWindow.dismiss();
            return;
        }
        if (pdfFile == null) {
            Utility.toastMakeError(mContext, mContext.getResources().getString(R.string.no_files));
            return;
        }
        FirebaseUtils.logEvent("POPUP_FILERENAME_DISPLAY");
        LayoutInflater layoutInflater = ((Activity) mContext).getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.mk_pop_pdf_dialog_rename, null);
        TextView cancelView = view.findViewById(R.id.cancelView);
        TextView confirmView = view.findViewById(R.id.confirmView);
        final EditText fileNameEditText = view.findViewById(R.id.fileNameEditText);
        ImageView fileNameDelView = view.findViewById(R.id.fileNameDelView);

        // The field starts with the current name, without the ".pdf" extension.
        fileNameEditText.setText(pdfFile.fileName);
        fileNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!mIsInputChangedRecord) {
                    FirebaseUtils.logEvent("POPUP_FILERENAME_NEWNAME_TAP");
                }
                mIsInputChangedRecord = true;
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        fileNameDelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUtils.logEvent("POPUP_FILERENAME_EXIT_TAP");
                // The clear button only empties the field; the empty name is rejected when
                // confirmed.
                fileNameEditText.setText(null);
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUtils.logEvent("POPUP_FILERENAME_CANCEL_TAP");
                if (renameWindow != null && renameWindow.isShowing()) {
                    renameWindow.dismiss();
                }
            }
        });
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUtils.logEvent("POPUP_FILERENAME_OK_TAP");
                String fileName = fileNameEditText.getText().toString();
                if (StringUtil.isEmpty(fileName)) {
                    Utility.toastMakeError(mContext, mContext.getResources().getString(R.string.tip7));
                } else {
                    // Names are checked against the database first, so two records cannot share a
                    // display name even when they are in different folders.
                    boolean bIsExist = DBService.getInstance().queryExistFileName(fileName, false);
                    if (bIsExist) {
                        Utility.toastMakeError(mContext, mContext.getResources().getString(R.string.file_name_exist));
                        return;
                    }
                    final String oldFileName = pdfFile.fileName;
                    // The new name is set before any disk work; each failure path below sets
                    // oldFileName back.
                    pdfFile.fileName = fileName;
                    File file = new File(Utility.getSafeString(pdfFile.filePath));
                    if (file.exists()) {
                        // The target stays in the same directory. Renaming "/docs/a.pdf" to "b"
                        // targets "/docs/b.pdf".
                        String targetPath = file.getParent() + File.separator + fileName + ".pdf";
                        File toFile = new File(targetPath);
                        //已存在，不允许rename
                        if (toFile.exists() && !targetPath.equals(pdfFile.filePath)) {
                            pdfFile.fileName = oldFileName;
                            Toast.makeText(mContext, R.string.tip16, Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            boolean rstRename = file.renameTo(toFile);
                            if (rstRename) {
                                // The name is read back from the renamed file: "b.pdf" gives "b".
                                // Size, time and path are refreshed from the file before saving.
                                pdfFile.fileName = toFile.getName().substring(0, toFile.getName().lastIndexOf("."));
                                pdfFile.lastModified = toFile.lastModified();
                                pdfFile.filePath = toFile.getAbsolutePath();
                                pdfFile.length = toFile.length();
                                DBService.getInstance().saveOrUpdate(pdfFile);
                            } else {
                                pdfFile.fileName = oldFileName;
                                Toast.makeText(mContext, R.string.opera_fail, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    } else {
                        // With no file on disk, the new name and current time are saved only for a
                        // record with an id; otherwise only the in-memory name changes.
                        if (!Utility.isNullOrEmpty(pdfFile.id)) {
                            pdfFile.fileName = fileName;
                            pdfFile.lastModified = new Date().getTime();
                            DBService.getInstance().saveOrUpdate(pdfFile);
                        }
                    }
                    if (adapter != null) {
                        // PdfListAdapter moves the renamed record to the top of its list.
                        if (adapter instanceof PdfListAdapter) {
                            List<PdfFile> pdfFileList = ((PdfListAdapter) adapter).getPdfFileList();
                            pdfFileList.remove(pdfFile);
                            pdfFileList.add(0, pdfFile);
                        } else if (adapter instanceof DocAdapter) {
                            // DocAdapter puts the record before the first entry whose type is not
                            // "folder". For example, [folderA, folderB, doc1] becomes [folderA,
                            // folderB, renamed, doc1]. If every entry is a folder or the list is
                            // empty, the record is appended.
                            List<PdfFile> pdfFileList = ((DocAdapter) adapter).getPdfFileList();
                            pdfFileList.remove(pdfFile);
                            boolean added = false;
                            for (int i = 0; i < pdfFileList.size(); i++) {
                                if ("folder".equals(pdfFileList.get(i).type)) {
                                    continue;
                                }
                                pdfFileList.add(i, pdfFile);
                                added = true;
                                break;
                            }
                            if (!added) {
                                pdfFileList.add(pdfFile);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }

                    if (renameWindow != null && renameWindow.isShowing()) {
                        renameWindow.dismiss();
                    }
                    // The caller is notified only after a rename that passed every check.
                    if (onClickedCallback != null) {
                        onClickedCallback.onOk();
                    }
                }

            }
        });

        renameWindow = new Dialog(mContext, R.style.dialog);
        renameWindow.setContentView(view);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        marginLayoutParams.width = DensityUtil.dip2px(DIALOG_PASSWORD_WIDTH);
        marginLayoutParams.height = -2;
        view.setLayoutParams(marginLayoutParams);
        renameWindow.show();
    }
}
