/*
 * Debounces taps with one timestamp shared by both checks. Each call compares the time since the
 * last call of either method with its threshold, then stores the current time whether or not the
 * tap was rejected.
 */
package com.example.pdfmaker.utils;

/**
 * 防连击
 */
public class ClickUtils {

  private static long lastClick150msTime;

  /**
   * 是否快速点击
   * 判断短时间内是否快速点击
   * @return 是否快速点击
   */
  public synchronized static boolean isFastClick(){
    long nowTime = System.currentTimeMillis();
    // Because rejected taps also update the timestamp, taps arriving every 100 ms keep returning
    // true.
    if (nowTime - lastClick150msTime < 150){
      lastClick150msTime = nowTime;
      return true;
    }else {
      lastClick150msTime = nowTime;
      return false;
    }

  }

  /**
   * 是否快速点击
   * 判断短时间内是否快速点击
   * @return 是否快速点击
   */
  public synchronized static boolean isFastClick_500(){
    long nowTime = System.currentTimeMillis();
    if (nowTime - lastClick150msTime < 500){
      lastClick150msTime = nowTime;
      return true;
    }else {
      lastClick150msTime = nowTime;
      return false;
    }

  }

}
