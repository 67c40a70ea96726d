package com.example.pdfmaker.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the screens of one capture flow (camera, crop, import, ...) so that the screen reached at
 * the end can close them all at once.
 */
public class LauncherUtil {
    private static final List<Activity> activityList = new ArrayList<>();

    public static void addAcvivity(Activity activity) {
        if (!activityList.contains(activity)) {
            activityList.add(activity);
        }
    }

    /**
     * Finishes every kept screen that is not already finishing, and forgets them all.
     */
    public static void finishAcvivity() {
        for (Activity activity : activityList) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activityList.clear();
    }

    /**
     * The versionCode of the installed package, or 0 when it cannot be read.
     */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
