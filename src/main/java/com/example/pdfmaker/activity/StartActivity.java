package com.example.pdfmaker.activity;

import android.app.Activity;
import android.os.Bundle;

import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.GoogleAdsUtils;
import com.example.pdfmaker.utils.SpUtils;

/**
 * Launcher: the intro on the first launch, the home screen on later ones.
 */
public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ads SDK starts with the app; VIP users get no ads, so no ad is requested for them.
        if (!GlobalSetting.isVip) {
            GoogleAdsUtils.getInstance().initAdmobSdk(this, SpUtils.getAppLaunchTime(), null);
        }
        // PdfApplication counts each launch before this runs, so the first launch reads 1.
        if (SpUtils.getAppLaunchTime() <= 1) {
            GuiderActivity.navThis(this);
        } else {
            NewTabMainActivity.navThis(this);
        }
        finish();
    }
}
