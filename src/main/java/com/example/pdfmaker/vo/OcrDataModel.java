package com.example.pdfmaker.vo;

/**
 * One entry of the server's OCR data list (download/downloadOcr): the language the data is for
 * and where to download it. JsonToEntity fills the public fields from the JSON keys of the same
 * name.
 */
public class OcrDataModel {
    public String languages;
    public String url;
}
