package com.example.pdfmaker.model;

/**
 * EventBus message posted when a rewarded ad has earned its reward. from tells which place
 * showed the ad (2: the remove-watermark tip).
 */
public class RewardCloseMsg {
    private int from;

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }
}
