/*
 * Runs as an AsyncTask. onPreExecute reports the start. doInBackground merges the options with the
 * optional PDF settings into a page rectangle, margins and quality, opens an iText Document on a
 * file stream, and draws each image centred in the margin box with an optional border, watermark
 * and page number. onPostExecute removes the file on failure and reports the result. The output
 * path is fixed in the constructor, and the settings are read once per run on the worker thread.
 */
package com.example.pdfmaker.service.createpdf.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.R;
import com.example.pdfmaker.service.createpdf.interfaces.OnPDFCreatedInterface;
import com.example.pdfmaker.service.createpdf.model.ImageToPDFOptions;
import com.example.pdfmaker.vo.PdfConfigModel;
import com.example.pdfmaker.vo.PdfFile;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfGState;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Writes one PDF page per image with iText, off the main thread. The file is
 * parentPath/outFileName.pdf. Unless turned off, the document's own PDF settings (PdfFile's
 * PdfConfigModel, or the global one when pdfFile is null) add page size, direction, margin,
 * image quality and page numbers to the options.
 */
public class CreatePdf extends AsyncTask<Void, Void, Boolean> {
    /**
     * The image scale type that keeps the image's aspect ratio; any other type stretches the image
     * over the page.
     */
    public final static String SCALE_MAINTAIN_ASPECT_RATIO = "maintain_aspect_ratio";

    /**
     * Margin in points used when the PDF settings turn the margin on.
     */
    private final static int CONFIG_MARGIN = 36;

    private final ImageToPDFOptions mOptions;
    private final String mParentPath;
    private final PdfFile mPdfFile;
    private final OnPDFCreatedInterface mOnPDFCreatedInterface;
    private final boolean mUsePdfConfig;
    /**
     * Absolute output path; doInBackground writes it, and onPostExecute deletes or reports it.
     */
    private String mPath;

    public CreatePdf(ImageToPDFOptions options, String parentPath, PdfFile pdfFile, OnPDFCreatedInterface onPDFCreatedInterface) {
        this(options, parentPath, pdfFile, onPDFCreatedInterface, true);
    }

    /**
     * @param usePdfConfig false writes the PDF from the options alone, without the PDF settings.
     */
    public CreatePdf(ImageToPDFOptions options, String parentPath, PdfFile pdfFile, OnPDFCreatedInterface onPDFCreatedInterface, boolean usePdfConfig) {
        mOptions = options;
        mParentPath = parentPath;
        mPdfFile = pdfFile;
        mOnPDFCreatedInterface = onPDFCreatedInterface;
        mUsePdfConfig = usePdfConfig;
        // A parentPath of "/x/docs" and an outFileName of "scan" give "/x/docs/scan.pdf"; a null
        // name gives "null.pdf".
        mPath = new File(parentPath, options.getOutFileName() + ".pdf").getAbsolutePath();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mOnPDFCreatedInterface != null) {
            mOnPDFCreatedInterface.onPDFCreationStarted();
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        File outFile = new File(mPath);
        Document document = null;
        FileOutputStream fos = null;
        try {
            File parent = outFile.getParentFile();
            // The result of mkdirs is not checked; if the directory is still missing, the
            // FileOutputStream below throws and the run fails.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }

            PdfConfigModel config = mUsePdfConfig ? readPdfConfig() : null;
            Rectangle pageSize = getPageRectangle(config);
            int color = mOptions.getPageColor();
            pageSize.setBackgroundColor(new BaseColor(Color.red(color), Color.green(color), Color.blue(color)));

            int marginLeft = mOptions.getMarginLeft();
            int marginRight = mOptions.getMarginRight();
            int marginTop = mOptions.getMarginTop();
            int marginBottom = mOptions.getMarginBottom();
            // A margin setting of 1 raises each side to at least 36 pt and keeps larger values: a
            // left of 50 stays 50, a top of 0 becomes 36.
            if (config != null && config.margin == 1) {
                marginLeft = Math.max(marginLeft, CONFIG_MARGIN);
                marginRight = Math.max(marginRight, CONFIG_MARGIN);
                marginTop = Math.max(marginTop, CONFIG_MARGIN);
                marginBottom = Math.max(marginBottom, CONFIG_MARGIN);
            }

            document = new Document(pageSize, marginLeft, marginRight, marginTop, marginBottom);
            fos = new FileOutputStream(outFile);
            PdfWriter writer = PdfWriter.getInstance(document, fos);
            // iText requires encryption to be set before document.open().
            if (mOptions.isPasswordProtected() && !TextUtils.isEmpty(mOptions.getPassword())) {
                String masterPwd = TextUtils.isEmpty(mOptions.getMasterPwd()) ? mOptions.getPassword() : mOptions.getMasterPwd();
                // Readers may print and copy, using 128-bit standard encryption.
                writer.setEncryption(mOptions.getPassword().getBytes(), masterPwd.getBytes(),
                        PdfWriter.ALLOW_PRINTING | PdfWriter.ALLOW_COPY, PdfWriter.STANDARD_ENCRYPTION_128);
            }
            document.open();

            ArrayList<String> images = mOptions.getImagesUri();
            int quality = getImageQuality(config);
            // For A4 (595 x 842) with 36 on every side, the box is 523 x 770.
            float areaWidth = pageSize.getWidth() - marginLeft - marginRight;
            float areaHeight = pageSize.getHeight() - marginTop - marginBottom;
            for (int i = 0; i < images.size(); i++) {
                // open() starts the first page, so only the later images need newPage.
                if (i > 0) {
                    document.newPage();
                }
                Image image = loadImage(images.get(i), quality);
                if (SCALE_MAINTAIN_ASPECT_RATIO.equals(mOptions.getImageScaleType())) {
                    // Fits inside the box and keeps proportions: a 1000 x 500 image in 523 x 770
                    // becomes 523 x 261.5.
                    image.scaleToFit(areaWidth, areaHeight);
                } else {
                    image.scaleAbsolute(areaWidth, areaHeight);
                }
                if (mOptions.getBorderWidth() > 0) {
                    image.setBorder(Rectangle.BOX);
                    image.setBorderWidth(mOptions.getBorderWidth());
                }
                // Centres the image in the box; in the example, x = 36 + (523 - 523) / 2 = 36 and
                // y = 36 + (770 - 261.5) / 2 = 290.25.
                float x = marginLeft + (areaWidth - image.getScaledWidth()) / 2;
                float y = marginBottom + (areaHeight - image.getScaledHeight()) / 2;
                image.setAbsolutePosition(x, y);
                PdfContentByte canvas = writer.getDirectContent();
                canvas.addImage(image);
                if (mOptions.isWatermarkAdded()) {
                    addWatermark(canvas, pageSize);
                }
                if (config != null && config.number > 0) {
                    addPageNumber(canvas, pageSize, config.number, i + 1, marginLeft, marginRight, marginBottom);
                }
                // Images drawn on direct content do not mark the page as used; without this, iText
                // would ignore the next newPage, and images would pile onto one page.
                writer.setPageEmpty(false);
            }
            document.close();
            // Set to null so that the finally block does not close the document a second time.
            document = null;
            // An empty image list returns false, so onPostExecute deletes the file.
            return !images.isEmpty();
        } catch (Throwable e) {
            Log.e("CreatePdf", "create pdf failed", e);
            e.printStackTrace();
            return false;
        } finally {
            if (document != null && document.isOpen()) {
                try {
                    document.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // Closed here as well, for the case where the writer never took over the stream.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if (!success) {
            // A half-written file must not look like a finished PDF.
            new File(mPath).delete();
        }
        if (mOnPDFCreatedInterface != null) {
            mOnPDFCreatedInterface.onPDFCreated(success, mPath);
        }
    }

    private PdfConfigModel readPdfConfig() {
        try {
            if (mPdfFile != null) {
                // A null from the document's own settings is returned as it is, so the options
                // alone decide; only a thrown exception falls back to the global settings.
                return mPdfFile.readPdfConfig();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return PdfConfigModel.readPdfSettingConfig();
    }

    /**
     * A width and height in the options (pages sized to the images) win. Otherwise the named page
     * size of the PDF settings, or of the options, turned to landscape when direction is 1.
     */
    private Rectangle getPageRectangle(PdfConfigModel config) {
        // Positive sizes from the options are used as they are: the settings' page size is ignored
        // and the page is not turned.
        if (mOptions.getWidth() > 0 && mOptions.getHeight() > 0) {
            return new Rectangle(mOptions.getWidth(), mOptions.getHeight());
        }
        String name = mOptions.getPageSize();
        if (config != null && !TextUtils.isEmpty(config.pageSize)) {
            name = config.pageSize;
        }
        Rectangle named = getPageSizeByName(name);
        // Direction 1 swaps the sides, so A4 595 x 842 becomes 842 x 595.
        if (config != null && config.direction == 1) {
            return new Rectangle(named.getHeight(), named.getWidth());
        }
        // A new Rectangle is returned because the background colour is later set on the result,
        // and the PageSize constants are shared.
        return new Rectangle(named.getWidth(), named.getHeight());
    }

    /**
     * Accepts names such as "A4", "A5", "Letter", "Letter Size", "Legal" and "Business Card";
     * anything unknown is A4.
     */
    static Rectangle getPageSizeByName(String name) {
        if (TextUtils.isEmpty(name)) {
            return PageSize.A4;
        }
        // "Letter Size" becomes "LETTERSIZE" and then "LETTER"; "business_card" becomes
        // "BUSINESSCARD".
        String key = name.toUpperCase(Locale.ROOT).replace(" ", "").replace("_", "");
        if (key.endsWith("SIZE")) {
            key = key.substring(0, key.length() - 4);
        }
        if ("BUSINESSCARD".equals(key)) {
            // 3.5 x 2 inches
            return new Rectangle(252, 144);
        }
        try {
            // Looks up the PageSize field with this name; an unknown name throws, and A4 is used
            // instead.
            return PageSize.getRectangle(key);
        } catch (RuntimeException e) {
            return PageSize.A4;
        }
    }

    /**
     * PDF settings quality 0, 1, 2 stand for 100%, 70% and 50%; 100 keeps the image file as it is.
     */
    private int getImageQuality(PdfConfigModel config) {
        if (config == null) {
            // Without settings, the image files are embedded as they are.
            return 100;
        }
        switch (config.quality) {
            case 1:
                return 70;
            case 2:
                return 50;
            default:
                return 100;
        }
    }

    private Image loadImage(String path, int quality) throws Exception {
        if (quality >= 100) {
            return Image.getInstance(path);
        }
        // If Android cannot decode the file, iText reads it directly at full quality.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return Image.getInstance(path);
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Re-encoding as JPEG drops any transparency; recycle then frees the decoded pixels at
        // once.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        bitmap.recycle();
        return Image.getInstance(stream.toByteArray());
    }

    private void addWatermark(PdfContentByte canvas, Rectangle pageSize) {
        String text = PdfApplication.getContext().getString(R.string.app_name);
        // One tenth of the shorter side; A4 gives 59.5 pt.
        float fontSize = Math.min(pageSize.getWidth(), pageSize.getHeight()) / 10;
        // The save and restore keep the 30% opacity from applying to later drawing on the same
        // canvas, such as the page number.
        canvas.saveState();
        PdfGState state = new PdfGState();
        state.setFillOpacity(0.3f);
        canvas.setGState(state);
        // Drawn at the page centre and rotated 45 degrees.
        ColumnText.showTextAligned(canvas, Element.ALIGN_CENTER,
                new Phrase(text, new Font(Font.FontFamily.HELVETICA, fontSize, Font.BOLD, BaseColor.GRAY)),
                pageSize.getWidth() / 2, pageSize.getHeight() / 2, 45);
        canvas.restoreState();
    }

    /**
     * number 1, 2, 3 put the page number at the bottom left, centre or right.
     */
    private void addPageNumber(PdfContentByte canvas, Rectangle pageSize, int number, int page,
                               int marginLeft, int marginRight, int marginBottom) {
        int align;
        float x;
        // The number sits at least 20 pt in from the left or right edge, or the margin when that
        // is larger.
        float edge = 20;
        if (number == 1) {
            align = Element.ALIGN_LEFT;
            x = Math.max(marginLeft, edge);
        } else if (number == 3) {
            align = Element.ALIGN_RIGHT;
            x = pageSize.getWidth() - Math.max(marginRight, edge);
        } else {
            // Any value other than 1 or 3 centres the number.
            align = Element.ALIGN_CENTER;
            x = pageSize.getWidth() / 2;
        }
        // Half the bottom margin, but at least 10 pt; a margin of 36 gives 18.
        float y = Math.max(marginBottom / 2f, 10);
        ColumnText.showTextAligned(canvas, align,
                new Phrase(String.valueOf(page), new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL, BaseColor.BLACK)),
                x, y, 0);
    }
}
