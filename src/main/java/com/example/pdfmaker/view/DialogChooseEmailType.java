/*
 * Shows a chooser of email attachment formats and reports the pick through the callback instead of
 * sending mail itself. showDialogView wires four rows, and each one dismisses the dialog and calls
 * cb.onOk with a string made of a kind, '&' and the PDF path. The change-email link closes this
 * dialog and hands the same callback to ViewUtils.showEmailToSelf. showEmail builds a multi-send
 * email intent for the PDF.
 */
package com.example.pdfmaker.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ImageFile;

import java.io.File;
import java.util.ArrayList;

public class DialogChooseEmailType extends BaseDialogView {
    BroadcastReceiver mBroadcastRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    public DialogChooseEmailType(Context ctx) {
        super(ctx);
    }

    /**
     * Addresses the intent to szEmail and uses the PDF's name, taken from Utility.getLastFileName
     * with false, as the subject. The file is exposed through the "<package>.provider"
     * FileProvider authority, and the grant flags let the receiving app open that content URI.
     */
    private void showEmail(String szEmail, String szPdfPath, ArrayList<ImageFile> al) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_EMAIL,  new String[]{szEmail});
        intent.putExtra(Intent.EXTRA_SUBJECT, Utility.getLastFileName(szPdfPath,false));
        intent.putExtra(Intent.EXTRA_TEXT, "");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        final Uri uri = FileProvider.getUriForFile(mCtx, mCtx.getPackageName() + ".provider", new File(szPdfPath));
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(uri);
        intent.putExtra(Intent.EXTRA_STREAM, uris);
        // The message/rfc822 type narrows the offered handlers to apps that declare email
        // messages.
        intent.setType("message/rfc822");
        mCtx.startActivity(intent);
    }


    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_choose_email_type, null);
    }

    public void showDialogView(String szPdfPath, String szEmailAddress,
                               ArrayList<ImageFile> al, IOnClickedWithParamCallback cb) {
        super.showDialogView();
        // With no view there is nothing to look up, so no listeners are set.
        if(mView == null) return;
        setWidthP80();

        TextView tv_change_email = mView.findViewById(R.id.tv_change_email);
        // Passes an empty address and the same cb so that the email-entry flow reports back to the
        // original caller.
        tv_change_email.setOnClickListener(vv -> {
            dismiss();
            ViewUtils.showEmailToSelf(mCtx, "", null, cb);
        });

        LinearLayout ll_pdf = mView.findViewById(R.id.ll_pdf);
        ll_pdf.setOnClickListener(vv -> {
            dismiss();
            // For example, the kind "pdf" and the path "/docs/a.pdf" give "pdf&/docs/a.pdf". The
            // image, longImage and toWord rows differ only in the kind.
            cb.onOk("pdf&" + szPdfPath);
        });

        LinearLayout ll_image = mView.findViewById(R.id.ll_image);
        ll_image.setOnClickListener(vv -> {
            dismiss();
            cb.onOk("image&" + szPdfPath);
        });

        LinearLayout ll_long_image = mView.findViewById(R.id.ll_long_image);
        ll_long_image.setOnClickListener(vv -> {
            dismiss();
            cb.onOk("longImage&" + szPdfPath);
        });

        LinearLayout ll_to_word = mView.findViewById(R.id.ll_to_word);
        ll_to_word.setOnClickListener(vv -> {
            dismiss();
            cb.onOk("toWord&" + szPdfPath);
        });
    }
}
