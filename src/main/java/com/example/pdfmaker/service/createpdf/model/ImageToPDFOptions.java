/*
 * Mutable holder for one image-to-PDF job, read by CreatePdf for the image paths, page size, scale
 * type, page colour, password, margins, border and watermark flag. Setters do no checks. Defaults
 * are A4 and opaque white; everything else is null, zero or false until set.
 */
package com.example.pdfmaker.service.createpdf.model;

import java.util.ArrayList;

/**
 * Settings for CreatePdf. Sizes are in PDF points (1/72 inch); a width and height of 0 mean the
 * named page size is used.
 */
public class ImageToPDFOptions {
    /**
     * CreatePdf passes each entry to Image.getInstance or BitmapFactory.decodeFile as a file path,
     * writing one page per entry; an empty list makes it report failure.
     */
    private ArrayList<String> mImagesUri;
    /**
     * Resolved by CreatePdf.getPageSizeByName, and replaced by the PDF settings' pageSize when
     * that is set.
     */
    private String mPageSize = "A4";
    /**
     * Only CreatePdf.SCALE_MAINTAIN_ASPECT_RATIO keeps the image's proportions; null or any other
     * value stretches the image.
     */
    private String mImageScaleType;
    private String mPageNumStyle;
    /**
     * When empty, CreatePdf uses the user password as the owner password too.
     */
    private String mMasterPwd;
    /**
     * ARGB value; CreatePdf uses only red, green and blue, so 0xFFFFFFFF gives 255, 255, 255 and
     * alpha is ignored.
     */
    private int mPageColor = 0xFFFFFFFF;
    /**
     * Given without extension; CreatePdf appends ".pdf".
     */
    private String mOutFileName;
    private String mPassword;
    /**
     * Encryption happens only when this is true and the password is non-empty.
     */
    private boolean mPasswordProtected;
    /**
     * Both width and height must be above 0 to be used; if either is 0, the named page size
     * applies.
     */
    private int mWidth;
    private int mHeight;
    /**
     * In points; any value above 0 draws a box around each image.
     */
    private int mBorderWidth;
    private String mQualityString;
    /**
     * In points; when the PDF settings turn the margin on, CreatePdf raises each side to at least
     * 36.
     */
    private int mMarginTop;
    private int mMarginBottom;
    private int mMarginRight;
    private int mMarginLeft;
    /**
     * When true, CreatePdf draws the app name diagonally over each page.
     */
    private boolean mWatermarkAdded;

    public ArrayList<String> getImagesUri() {
        return mImagesUri;
    }

    public void setImagesUri(ArrayList<String> imagesUri) {
        mImagesUri = imagesUri;
    }

    public String getPageSize() {
        return mPageSize;
    }

    public void setPageSize(String pageSize) {
        mPageSize = pageSize;
    }

    public String getImageScaleType() {
        return mImageScaleType;
    }

    public void setImageScaleType(String imageScaleType) {
        mImageScaleType = imageScaleType;
    }

    public String getPageNumStyle() {
        return mPageNumStyle;
    }

    public void setPageNumStyle(String pageNumStyle) {
        mPageNumStyle = pageNumStyle;
    }

    public String getMasterPwd() {
        return mMasterPwd;
    }

    public void setMasterPwd(String masterPwd) {
        mMasterPwd = masterPwd;
    }

    public int getPageColor() {
        return mPageColor;
    }

    public void setPageColor(int pageColor) {
        mPageColor = pageColor;
    }

    public String getOutFileName() {
        return mOutFileName;
    }

    public void setOutFileName(String outFileName) {
        mOutFileName = outFileName;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public boolean isPasswordProtected() {
        return mPasswordProtected;
    }

    public void setPasswordProtected(boolean passwordProtected) {
        mPasswordProtected = passwordProtected;
    }

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getBorderWidth() {
        return mBorderWidth;
    }

    public void setBorderWidth(int borderWidth) {
        mBorderWidth = borderWidth;
    }

    public String getQualityString() {
        return mQualityString;
    }

    public void setQualityString(String qualityString) {
        mQualityString = qualityString;
    }

    /**
     * The parameter order is top, bottom, right, left, which differs from iText Document's left,
     * right, top, bottom.
     */
    public void setMargins(int top, int bottom, int right, int left) {
        mMarginTop = top;
        mMarginBottom = bottom;
        mMarginRight = right;
        mMarginLeft = left;
    }

    public int getMarginTop() {
        return mMarginTop;
    }

    public int getMarginBottom() {
        return mMarginBottom;
    }

    public int getMarginRight() {
        return mMarginRight;
    }

    public int getMarginLeft() {
        return mMarginLeft;
    }

    public boolean isWatermarkAdded() {
        return mWatermarkAdded;
    }

    public void setWatermarkAdded(boolean watermarkAdded) {
        mWatermarkAdded = watermarkAdded;
    }
}
