package com.example.pdfmaker.thirdpackage.share2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares text or files through the system share sheet. Built with Share2.Builder; file URIs must
 * come from the app's FileProvider, and the receiving app is granted read access to them.
 */
public class Share2 {
    private final Activity activity;
    private final String contentType;
    private final String title;
    private final Uri shareFileUri;
    private final ArrayList<Uri> shareFileUris;
    private final String textContent;
    private final int requestCode;

    private Share2(Builder builder) {
        this.activity = builder.activity;
        this.contentType = builder.contentType;
        this.title = builder.title;
        this.shareFileUri = builder.shareFileUri;
        this.shareFileUris = builder.shareFileUris;
        this.textContent = builder.textContent;
        this.requestCode = builder.requestCode;
    }

    /**
     * Opens the chooser: ACTION_SEND for text or one file, ACTION_SEND_MULTIPLE for a list of
     * files. With a request code set the chooser is started for a result, so the activity's
     * onActivityResult hears back under that code.
     */
    public void shareBySystem() {
        Intent shareIntent = createShareIntent();
        Intent chooser = Intent.createChooser(shareIntent, title);
        if (requestCode != -1) {
            activity.startActivityForResult(chooser, requestCode);
        } else {
            activity.startActivity(chooser);
        }
    }

    private Intent createShareIntent() {
        Intent intent;
        if (shareFileUris != null) {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareFileUris);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_SEND);
            if (shareFileUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, shareFileUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        if (textContent != null) {
            intent.putExtra(Intent.EXTRA_TEXT, textContent);
        }
        intent.setType(contentType);
        return intent;
    }

    public static class Builder {
        private final Activity activity;
        private String contentType = "*/*";
        private String title;
        private Uri shareFileUri;
        private ArrayList<Uri> shareFileUris;
        private String textContent;
        private int requestCode = -1;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * MIME type of what is shared, e.g. "*\/*", "image/*" or "text/plain".
         */
        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        /**
         * Title of the chooser.
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setShareFileUri(Uri shareFileUri) {
            this.shareFileUri = shareFileUri;
            return this;
        }

        public Builder setShareFileUris(List<Uri> shareFileUris) {
            this.shareFileUris = shareFileUris == null ? null : new ArrayList<>(shareFileUris);
            return this;
        }

        public Builder setTextContent(String textContent) {
            this.textContent = textContent;
            return this;
        }

        /**
         * Starts the chooser for a result under this request code.
         */
        public Builder setOnActivityResult(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public Share2 build() {
            return new Share2(this);
        }
    }
}
