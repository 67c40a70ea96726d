/*
 * Exports a block of recognized text through a three-row popup: as a Word .doc, as a .txt, or
 * straight to the clipboard. Both file routes write into the temp folder, naming the file with the
 * app name plus the current date string. They then pass the file to showShare, which wraps it in a
 * FileProvider content URI and opens the system share sheet. Each row dismisses the popup before
 * its work, and that work runs on the main thread.
 */
package com.example.pdfmaker.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import com.example.pdfmaker.R;
import com.example.pdfmaker.thirdpackage.share2.Share2;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.Utility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.usermodel.Range;

public class PopupOcrExportMenu extends BasePopupView {

    public PopupOcrExportMenu(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        View root = LayoutInflater.from(mCtx).inflate(R.layout.popup_ocr_export_menu, null);
        return root;
    }


    /**
     * Writes content with FileWriter and shares only after the write and close have finished. On
     * IOException the stack trace is printed and nothing is shared.
     */
    private void createTxtFileAndShare(String content) {
        String destFile = PathUtils.getFileTmpPath() + File.separator + mCtx.getResources().getString(R.string.app_name) + Utility.getStrDateByCurrentDate() + ".txt";
        File fileTxt = new File(destFile);

        FileWriter writer = null;
        try {
            writer = new FileWriter(fileTxt);
            writer.write(content);
            writer.close();
            showShare(destFile);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // This close matters when write throws before the close in the try block is reached.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Loads the bundled asset template.doc and inserts content at the start of its range, so any
     * template text follows it. It then writes the result to the temp file and shares it.
     */
    private void createWordFileAndShare(String content) {
        String destFile = PathUtils.getFileTmpPath() + File.separator + mCtx.getResources().getString(R.string.app_name) + Utility.getStrDateByCurrentDate() + ".doc";
        File fileWord = new File(destFile);

        ByteArrayInputStream bais = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
        //HWPF读取Word07之前版本，XWPF读取Word07及其以后版本
        AssetManager am = mCtx.getAssets();
        HWPFDocument document = null;
        try {
            // The asset stream is closed as soon as HWPFDocument has read it.
            try (InputStream is = am.open("template.doc")) {
                document = new HWPFDocument(is);
            }
            Range r1 = document.getRange();
            r1.insertBefore(content);
            try (FileOutputStream fos = new FileOutputStream(fileWord)) {
                document.write(fos);
            }
            // Sharing runs only after the output stream has closed, so the whole document has been
            // written. On IOException the trace is printed and nothing is shared.
            showShare(destFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 分享
    private void showShare(String shareFile) {
        // The authority is the package name plus ".provider". It must match a declared
        // FileProvider whose paths cover the temp folder, or getUriForFile throws
        // IllegalArgumentException.
        Uri fileUri = FileProvider.getUriForFile(mCtx, mCtx.getPackageName() + ".provider", new File(shareFile));
        // mCtx must be an Activity for this cast.
        Share2.Builder builder = new Share2.Builder((Activity) mCtx)
                .setTitle("")
                .setContentType("*/*")
                .setShareFileUri(fileUri);

        Share2 share2 = builder.build();
        share2.shareBySystem();
    }


    public void showDialogView(View lnkView, String content, String fileName) {
        super.showDialogView(lnkView);

        LinearLayout ll_export_as_word = mView.findViewById(R.id.ll_export_as_word);
        LinearLayout ll_export_as_txt = mView.findViewById(R.id.ll_export_as_txt);
        LinearLayout ll_copy = mView.findViewById(R.id.ll_copy);

        // 1 导出word
        ll_export_as_word.setOnClickListener(p -> {
           dismiss();
            createWordFileAndShare(content);
        });

        // 2 导出txt
        ll_export_as_txt.setOnClickListener(p -> {
            dismiss();
            createTxtFileAndShare(content);
        });

        // 3 复制
        ll_copy.setOnClickListener(p -> {
            dismiss();
            // This row writes no file: the text goes to the clipboard and a success toast follows.
            Utility.copyTextToClipboard(mCtx, content);
            Utility.toastMakeSuccess(mCtx, mCtx.getResources().getString(R.string.copy_success));
        });
    }

}
