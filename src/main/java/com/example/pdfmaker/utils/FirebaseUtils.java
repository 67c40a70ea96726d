/*
 * Sends Firebase Analytics events. The shorter overloads fill in the application context from
 * PdfApplication and a null bundle. Every overload ends in the four-argument logEvent, which drops
 * null or empty event names and replaces a null bundle with an empty one.
 */
package com.example.pdfmaker.utils;

import android.content.Context;
import android.os.Bundle;

import com.example.pdfmaker.PdfApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class FirebaseUtils {

  public static void logEvent(String eventName){
    logEvent(PdfApplication.getContext(), eventName, null);
  }

  public static void logEvent(String eventName, Bundle bundle){
    logEvent(PdfApplication.getContext(), eventName, bundle);
  }

  public static void logEvent(Context context, String eventName){
    logEvent(context, eventName, null);
  }

  /**
   * 发送firebase日志
   *
   * @param eventName
   *         字母、数字和下划线
   * @param bundle
   *         可以为上传键 值对
   */
  public static void logEvent(Context context, String eventName, Bundle bundle){
    if (Utility.isNullOrEmpty(eventName)) {
      return;
    }

    // getInstance returns the shared FirebaseAnalytics object for the app, so calling it per event
    // does not create a new client.
    FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle == null ? new Bundle() : bundle);

  }

  private static final String[] SPECIAL_EVENTS = new String[]{
      "VIP_ASKGOOGLESUBSCRIPTION",

      "VIP_GETPRODUCTLIST_0_3",
      "VIP_GETPRODUCTLIST_3_6",
      "VIP_GETPRODUCTLIST_6_10",
      "VIP_GETPRODUCTLIST_10MORE",

      "VIP_GETGOOGLERETURN_0_3",
      "VIP_GETGOOGLERETURN_3_6",
      "VIP_GETGOOGLERETURN_6_10",
      "VIP_GETGOOGLERETURN_10MORE",
  };

  private static ArrayList<String> eventArray = new ArrayList<>();

}
