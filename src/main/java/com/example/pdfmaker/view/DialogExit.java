/*
 * Shows an exit popup over a transparent background and fills it with the cached exit native ad
 * from GoogleAdsUtils when one exists. Each ad display raises a stored impression count and sends
 * it to Firebase as a user property. Tapping the backdrop only closes the popup. Tapping exit
 * closes it and finishes the hosting Activity, so the context passed in must be an Activity.
 */
package com.example.pdfmaker.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvishew.xlog.XLog;
import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.R;
import com.example.pdfmaker.nativetemplates.TemplateView;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GoogleAdsUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.analytics.FirebaseAnalytics;

public class DialogExit extends BasePopupView {
    public DialogExit(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_view_exit,null);
    }

    @Override
    protected void onDialogDismiss() {
        super.onDialogDismiss();
        FirebaseUtils.logEvent("ADS_MED_EXITNATIVE_CLOSE");
        XLog.e("退出弹窗关闭");
    }

    @Override
    public void showDialogView(View viewReleativeTo) {
        super.showDialogView(viewReleativeTo,"#00000000",true);
        if (mView == null)
            return;

        // The ad is bound only when one is cached; otherwise the template stays as inflated, and
        // no display event or count is recorded.
        if(GoogleAdsUtils.getInstance().hasExitUnifiedNatived()){
            NativeAd unifiedNativeAd = GoogleAdsUtils.getInstance().getExitUnifiedNatived();
            TemplateView templateView = mView.findViewById(R.id.my_template);
            MediaView mediaView = templateView.findViewById(R.id.media_view);
            mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
            templateView.setNativeAd(unifiedNativeAd);

            FirebaseUtils.logEvent(mCtx,"ADS_NEW_EXIT_NATIVE_DISPLAY");
            int num =  SpUtils.setNativeExitImpressionTimesAdded();
            // The count is sent as a string property, so a count of 3 becomes "3".
            FirebaseAnalytics.getInstance(mCtx).setUserProperty("Ad_Native_Exit_View",""+num);
            XLog.e("UserProperty Ad_Native_Exit_View: " + num);
        }

        mView.findViewById(R.id.view_alpha).setOnClickListener(v -> {
            dismiss();
        });

        TextView tv_exit = mView.findViewById(R.id.tv_exit);
        tv_exit.setOnClickListener(v -> {
            dismiss();
            ((Activity)mCtx).finish();

            // One second after the Activity is finished, the application-wide background flag is
            // set to false.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PdfApplication.sharedInstance().isAppEnterBackground = false;
                }
            },1000);
        });
    }
}
