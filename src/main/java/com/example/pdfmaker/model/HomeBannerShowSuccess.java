package com.example.pdfmaker.model;

/**
 * EventBus message. Posted by the home screen when a banner has loaded while it is showing.
 */
public class HomeBannerShowSuccess {
}
