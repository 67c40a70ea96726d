package com.example.pdfmaker.model;

/**
 * EventBus message. Posted when a subscription purchase or restore has been confirmed.
 */
public class VipSuccessMsg {
}
