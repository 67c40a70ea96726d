package com.example.pdfmaker.vo;

import java.io.Serializable;

/**
 * Settings of the anti-theft text laid over exported images: the text, its colour as "#rrggbb",
 * its size and its transparency, as chosen in DialogAddImageAntiTheft.
 */
public class ImageAntiTheftConfigModel implements Serializable {
    public String content;
    public String hexColor;
    public int fontSize;
    public int transparency;
}
