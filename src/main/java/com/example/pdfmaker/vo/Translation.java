package com.example.pdfmaker.vo;

/**
 * Answer of the translation service: the translated text.
 */
public class Translation {
    public String translatedText;
}
