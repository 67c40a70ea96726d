package com.example.pdfmaker.vo;

/**
 * One scanned QR or bar code result: its text, the time it was read, the path of the captured
 * image, the code format, its metadata and the result type.
 */
public class HistoryModel {
    private String text;
    private String time;
    private String path;
    private String format;
    private String meta;
    private String type;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
