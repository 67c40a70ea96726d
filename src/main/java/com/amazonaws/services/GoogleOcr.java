/*
 * Sends an image to a text-detection endpoint in the Google Cloud Vision request format and turns
 * the returned full-text annotation into plain text. detectText resizes the image with
 * scaleBitmapDown, encodes it as Base64 JPEG inside a JSON body and posts it synchronously. It
 * then hands the first response's annotation to getText, which rebuilds the text from its nested
 * pages, blocks, paragraphs, words and symbols. All work is done in static methods, and the shared
 * instance holds no state.
 */
package com.amazonaws.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.Utility;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.Locale;

import org.xutils.http.RequestParams;
import org.xutils.x;

public class GoogleOcr {
    static GoogleOcr _this;

    public interface IOnRequestCallback {
        void onFail();

        void onSuccess(String text);
    }

    /**
     * Walks the annotation depth first and concatenates symbol texts in their given order. Each
     * level is read with get and getAsJsonArray, so a page, block, paragraph or word without its
     * array stops the walk with an exception.
     */
    private static String getText(JsonObject annotation) {
        StringBuilder result = new StringBuilder();
        Iterator pages = annotation.get("pages").getAsJsonArray().iterator();

        while (pages.hasNext()) {
            JsonElement page = (JsonElement) pages.next();
            Iterator blocks = page.getAsJsonObject().get("blocks").getAsJsonArray().iterator();

            while (blocks.hasNext()) {
                JsonElement block = (JsonElement) blocks.next();
                StringBuilder blockText = new StringBuilder();
                Iterator paragraphs = block.getAsJsonObject().get("paragraphs").getAsJsonArray().iterator();

                while (paragraphs.hasNext()) {
                    JsonElement paragraph = (JsonElement) paragraphs.next();
                    StringBuilder paragraphText = new StringBuilder();
                    Iterator words = paragraph.getAsJsonObject().get("words").getAsJsonArray().iterator();

                    while (words.hasNext()) {
                        JsonElement word = (JsonElement) words.next();
                        StringBuilder wordText = new StringBuilder();
                        Iterator symbols = word.getAsJsonObject().get("symbols").getAsJsonArray().iterator();

                        while (symbols.hasNext()) {
                            JsonElement symbol = (JsonElement) symbols.next();
                            wordText.append(symbol.getAsJsonObject().get("text").getAsString());
                            // Only space-type breaks become a space; other breaks add nothing.
                            if (symbol.getAsJsonObject().has("property")) {
                                JsonObject property = symbol.getAsJsonObject().getAsJsonObject("property");
                                if (property.has("detectedBreak")) {
                                    JsonObject detectedBreak = property.getAsJsonObject("detectedBreak");
                                    if (detectedBreak.has("type")) {
                                        String breakType = detectedBreak.get("type").getAsString();
                                        // Both comparisons ignore case, so SPACE and
                                        // EOL_SURE_SPACE match as well.
                                        if ("space".equals(breakType.toLowerCase(Locale.ROOT)) || "eol_sure_space".equals(breakType.toLowerCase(Locale.ROOT))) {
                                            wordText.append(" ");
                                        }
                                    }
                                }
                            }
                        }

                        paragraphText.append(wordText.toString());
                    }

                    // Each paragraph ends with a newline here, and each block gets a second one
                    // below. For example, a block with paragraphs "Hi there" and "Bye" yields "Hi
                    // there\nBye\n\n", so blocks are separated by a blank line.
                    StringBuilder paragraphLine = new StringBuilder().append(paragraphText);
                    Object paragraphEnd = "\n";
                    blockText.append(paragraphLine.append((String) paragraphEnd).toString());
                }

                StringBuilder blockLine = new StringBuilder().append(blockText);
                Object blockEnd = "\n";
                result.append(blockLine.append((String) blockEnd).toString());
            }
        }
        return result.toString();
    }

    public static String detectText(String path) throws Throwable {
        // The longer side becomes 860 pixels before JPEG compression at quality 80, which bounds
        // the size of the Base64 body.
        Bitmap bitmap = scaleBitmapDown(BitmapFactory.decodeFile(path), 860);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        String encoded = Base64.encodeToString(stream.toByteArray(), 2);
        RequestParams params = new RequestParams();
        // Builds the request body by hand: one image entry holding the encoded JPEG and a single
        // TEXT_DETECTION feature limited to one result.
        params.setBodyContent(String.format("{\n  \"requests\":[\n    {\n      \"image\":{\n        \"content\":\"%s\"\n      },\n      \"features\":[\n        {\n          \"type\":\"TEXT_DETECTION\",\n          \"maxResults\":1\n        }\n      ]\n    }\n  ]\n}", encoded));
        params.setConnectTimeout(30000);
        params.setReadTimeout(30000);
        // The setting pdfmaker.ocr.url points this at another server answering the same form.
        params.setUri(System.getProperty("pdfmaker.ocr.url", "https://vision.googleapis.com/v1/images:annotate?key=YOUR_API_KEY"));
        String text = "";
        FirebaseUtils.logEvent("OCR_UPLOADDATA");
        // Blocks the calling thread until a reply comes or the 30-second connect or read timeout
        // passes, so this must run off any thread that cannot wait.
        String response = (String) x.http().postSync(params, String.class);
        // An empty reply, no responses, or a first response without fullTextAnnotation all leave
        // the result as the empty string.
        if (!Utility.isNullOrEmpty(response)) {
            FirebaseUtils.logEvent("OCR_DOWNLOADDATA_OK");
            JsonArray responses = (new Gson()).fromJson(response, JsonObject.class).getAsJsonArray("responses");
            if (responses != null && responses.size() > 0) {
                JsonObject fullTextAnnotation = responses.get(0).getAsJsonObject().getAsJsonObject("fullTextAnnotation");
                if (fullTextAnnotation != null) {
                    text = getText(fullTextAnnotation);
                }
            }
        }

        return text;
    }

    // Scales so that the longer side equals maxDimension, keeping the aspect ratio.
    private static Bitmap scaleBitmapDown(Bitmap bitmap, int maxDimension) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth;
        // Examples with maxDimension 860: 1720x1290 becomes 860x645, 600x1200 becomes 430x860, and
        // 500x500 becomes 860x860, so smaller images are enlarged too.
        if (height > width) {
            newWidth = (int) ((float) maxDimension * (float) width / (float) height);
        } else if (width > height) {
            newWidth = maxDimension;
            // From here on, maxDimension is reused as the target height.
            maxDimension = (int) ((float) maxDimension * (float) height / (float) width);
        } else {
            newWidth = maxDimension;
        }

        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, newWidth, maxDimension, false);
        return scaled;
    }

    /**
     * Creates the instance lazily on the first call.
     */
    public static GoogleOcr sharedInstance() {
        if (_this == null) {
            _this = new GoogleOcr();
        }

        return _this;
    }
}
