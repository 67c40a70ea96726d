package com.example.pdfmaker.model;

/**
 * EventBus message. Posted when the interstitial ad shown at start has been closed.
 */
public class StartInterstitialClosedMsg {
}
