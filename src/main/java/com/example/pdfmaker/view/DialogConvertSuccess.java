/*
 * Announces a finished conversion for the file at szFilePath and offers to open or share it.
 * szType is "ppt", "docx" or "xls", and it picks the analytics event names and the MIME type;
 * "ppt" and "docx" also set a logo. Open builds a view intent on a FileProvider content URI and
 * shows the system chooser. Share hands the file to Share2 through showShared.
 */
package com.example.pdfmaker.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.example.pdfmaker.R;
import com.example.pdfmaker.thirdpackage.share2.Share2;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.Utility;

import java.io.File;

public class DialogConvertSuccess extends BaseDialogView {
    public DialogConvertSuccess(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_convert_success, null);
    }

    public void showDialogView(String szFilePath, String szType) {
        super.showDialogView();
        if(mView == null) return;
        setWidthP80();
        ImageView img_close = mView.findViewById(R.id.img_close);
        img_close.setOnClickListener(v -> {
            dismiss();
        });

        ImageView img_logo = mView.findViewById(R.id.img_logo);
        // Only ppt and docx change the logo, so xls and any other value keep the image set in the
        // layout.
        if("ppt".equals(szType)) {
            FirebaseUtils.logEvent("POPUP_PPTCONVERT_DISPLAY");
            img_logo.setImageResource(R.mipmap.ic_convert_success_ppt);
        }
        else if("docx".equals(szType)) {
            FirebaseUtils.logEvent("POPUP_WORDCONVERT_DISPLAY");
            img_logo.setImageResource(R.mipmap.ic_convert_success_doc);
        }
        else if("xls".equals(szType)) {
            FirebaseUtils.logEvent("POPUP_EXCELCONVERT_DISPLAY");
        }

        TextView tv_file_name = mView.findViewById(R.id.tv_file_name);
        tv_file_name.setText(Utility.getLastFileName(szFilePath, true));

        TextView tv_open = mView.findViewById(R.id.tv_open);
        tv_open.setOnClickListener(vv -> {
            if("ppt".equals(szType)) {
                FirebaseUtils.logEvent("POPUP_PPTCONVERT_OPEN_TAP");
            }
            else if("docx".equals(szType)) {
                FirebaseUtils.logEvent("POPUP_WORDCONVERT_OPEN_TAP");
            }
            else if("xls".equals(szType)) {
                FirebaseUtils.logEvent("POPUP_EXCELCONVERT_OPEN_TAP");
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // setFlags replaces any existing flags. The grants let the chosen viewer read the
            // content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            final Uri uri = FileProvider.getUriForFile(mCtx, mCtx.getPackageName() + ".provider", new File(szFilePath));
            // For example, "xls" gives application/vnd.ms-excel and "ppt" gives
            // application/vnd.ms-powerpoint. Every other value, "docx" included, falls through to
            // application/vnd.ms-word. szType must be non-null here because equals is called on
            // it.
            String mimeType = "application/" + (szType.equals("xls") ? "vnd.ms-excel" : szType.equals("ppt") ? "vnd.ms-powerpoint" : "vnd.ms-word");
            intent.setDataAndType(uri, mimeType);
            // Wrapping the intent in createChooser, with a null title, makes the system show its
            // app picker.
            mCtx.startActivity(Intent.createChooser(intent, null));
        });

        TextView tv_share = mView.findViewById(R.id.tv_share);
        tv_share.setOnClickListener(vv -> {
            if("ppt".equals(szType)) {
                FirebaseUtils.logEvent("POPUP_PPTCONVERT_SHARE_TAP");
            }
            else if("docx".equals(szType)) {
                FirebaseUtils.logEvent("POPUP_WORDCONVERT_SHARE_TAP");
            }
            else if("xls".equals(szType)) {
                FirebaseUtils.logEvent("POPUP_EXCELCONVERT_SHARE_TAP");
            }
            showShared(szFilePath);
        });
    }

    public void showShared(String szFilePath) {
        final Uri uri = FileProvider.getUriForFile(mCtx, mCtx.getPackageName() + ".provider", new File(szFilePath));
        new Share2.Builder((Activity)mCtx)
                .setContentType("*/*")
                .setTitle(mCtx.getResources().getString(R.string.app_name))
                .setShareFileUri(uri)
                .setOnActivityResult(260)
                .build().shareBySystem();
    }
}
