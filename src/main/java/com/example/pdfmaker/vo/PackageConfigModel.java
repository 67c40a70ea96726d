package com.example.pdfmaker.vo;

/**
 * Public string holder for the application id and ad unit ids. Each slot has default, high and top
 * variants. Every field starts null.
 */
public class PackageConfigModel {
    public String APPID;//application id
    public String BANNER_ADS_DEFAULT;//广告横幅
    public String BANNER_ADS_HIGH;//广告横幅
    public String BANNER_ADS_TOP;//广告横幅
    public String FULL_ADS_DEFAULT;//全屏广告
    public String FULL_ADS_HIGH;//全屏广告
    public String FULL_TOP_ADS;//全屏广告
    public String REWARD_DEFAULT_ADS;//奖励广告
    public String REWARD_HIGH_ADS;//奖励广告
    public String REWARD_TOP_ADS;//奖励广告
    public String OPEN_ADS_DEFAULT;//开屏广告
    public String OPEN_ADS_HIGH;//开屏广告
    public String OPEN_ADS_TOP;//开屏广告
    public String NATIVE_ADS_FOR_EXIT; //原生广告
    public String NATIVE_ADS_HIGH_FOR_EXIT;//原生广告
    public String NATIVE_ADS_TOP_FOR_EXIT;//原生广告
    public String FULL_ADS_DEFAULT_START; //全屏广告，启动页
    public String FULL_ADS_HIGH_START;//全屏广告，启动页
    public String FULL_TOP_ADS_START;//全屏广告，启动页
}
