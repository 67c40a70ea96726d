package com.example.pdfmaker.model;

/**
 * EventBus message. Posted when an interstitial ad has been closed.
 */
public class InterstitialAdClosedMsg {
}
