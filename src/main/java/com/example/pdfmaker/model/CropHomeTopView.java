package com.example.pdfmaker.model;

/**
 * EventBus message for the home screen's top crop view (FragmentHome subscribes to it).
 */
public class CropHomeTopView {
}
