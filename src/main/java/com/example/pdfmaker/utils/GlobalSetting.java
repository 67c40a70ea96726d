/*
 * Holds process-wide mutable settings as plain static fields that any code can read or write.
 * Nothing here synchronises or persists them, so they go back to their initial values when the
 * process restarts.
 */
package com.example.pdfmaker.utils;

import com.example.pdfmaker.vo.ImageAntiTheftConfigModel;

public class GlobalSetting {

  public static boolean isFirstShowFullAds;

  public static int currentCount;

  public static boolean canTempRemoWatermark;
  public static boolean openNewerRetain = true;

  public static int appLaunch;

  public static String currentFromAction = "";

  //用于标识页面跳转属于哪个子入口
  public static String currentSubFromAction = "";

  /** 是否正在拍照*/
  public static boolean isCameraTap;

  /**
   * Starts at -1, unlike the other int fields, which start at 0.
   */
  public static int mCurrentEditDoublePageIndex = -1;

  public static int mCurrentEditDoublePageImageId;

  //是否为VIP用户
  public static boolean isVip;

  public static boolean isStartDownloading;

  //当前选中的是否是裁好边的图片
  public static boolean isAutoCrop;

  public static ImageAntiTheftConfigModel mImageAntiTheftConfigModel;

  public static boolean isFirstPagelistToHome_test;

}
