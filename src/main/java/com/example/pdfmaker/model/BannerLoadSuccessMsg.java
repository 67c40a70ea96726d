package com.example.pdfmaker.model;

/**
 * EventBus message. Posted when a banner ad has loaded, so the screens showing banners refresh them.
 */
public class BannerLoadSuccessMsg {
}
