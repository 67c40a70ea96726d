/*
 * Shows a web page inside the app: type 1 is the terms of use, type 2 is the privacy policy, and
 * any other type uses the title and URL from the intent extras. One navThis overload sets "type"
 * and the other sets "title" and "url". onBaseCreate reads the type with a default of 0, so the
 * title/url launch reaches the generic branch. initControl chooses the title and URL, hands the
 * URL to an external viewer when no WebView was injected, and opens a progress dialog that the
 * chrome client closes once loading passes 90.
 */
package com.example.pdfmaker.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.utils.FirebaseUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_web)
public class WebActivity extends BaseFragmentActivity {
    @ViewInject(R.id.web)
    WebView web;

    /**
     * Page selector: 1 terms, 2 privacy, and 0 when the title/url overload was used.
     */
    int nType;

    public static void navThis(Context ctx,int nType) {
        Intent intent = new Intent(ctx, WebActivity.class);
        intent.putExtra("type", nType);
        ctx.startActivity(intent);
    }

    public static void navThis(Context ctx, String title, String url) {
        Intent intent = new Intent(ctx, WebActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        ctx.startActivity(intent);
    }

    @Override
    public void onBaseCreate() {
        // A missing "type" extra gives 0, which selects the generic title/url branch.
        nType = mIntent.getIntExtra("type",0);
    }

    @Override
    public void initControl() {
        String szhttpUrl = "";
        if (nType == 1){
            FirebaseUtils.logEvent("TERMSOFUSE_DISPLAY");
            setStatusTitle(R.string.terms_of_use);
            szhttpUrl = "http://legal-pages.example/TermsOfUse.html";
        }else if (nType ==2){
            FirebaseUtils.logEvent("PRIVACYPOLICY_DISPLAY");
            setStatusTitle(R.string.privacy_policy);
            szhttpUrl = "http://legal-pages.example/PrivacyPolicy.html";
        }else {
            setStatusTitle(mIntent.getStringExtra("title"));
            // In the generic branch the title and URL come straight from the extras and may be
            // null if the caller did not set them.
            szhttpUrl = mIntent.getStringExtra("url");
        }
        // Without a WebView, open the page in an external browser instead
        if (web == null){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(szhttpUrl));
            startActivity(intent);
            finish();
            return;
        }
        // JavaScript is enabled for every page this screen loads.
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Closes the dialog once progress exceeds 90, so the page is treated as ready
                // before it reaches 100; the call can run on several progress updates.
                if (newProgress > 90) {
                    mProgressDlg.closeProgressDlg();
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // Returning true tells the WebView the navigation was handled, so links tapped inside
            // the page are not loaded in this view.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }
        });

        mProgressDlg.showDialog();
        // Types 1 and 2 load the same fixed URLs chosen above; other types load szhttpUrl.
        if (nType == 1){
            web.loadUrl("http://legal-pages.example/TermsOfUse.html");
        }else if (nType ==2){
            web.loadUrl("http://legal-pages.example/PrivacyPolicy.html");
        }else {
            web.loadUrl(szhttpUrl);
        }
    }

    @Override
    public void initData() {

    }
}
