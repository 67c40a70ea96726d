// Stand-in for Google Cloud Vision's images:annotate (TEXT_DETECTION): a server on this machine that runs Debian's tesseract.
package host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Answers {"requests":[{"image":{"content":BASE64},...}]} with {"responses":[{"fullTextAnnotation":{"text",
 * "pages":[{"blocks":[{"paragraphs":[{"words":[{"symbols":[{"text","property":{"detectedBreak":{"type"}}}]}]}]}]}]}}]},
 * one block and paragraph per tesseract block and paragraph; an image without words gets an empty response {}.
 * start() listens on a free port and points the setting pdfmaker.ocr.url at it.
 */
public class OcrServer {
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/v1/images:annotate", OcrServer::handle);
            server.start();
        }
        System.setProperty("pdfmaker.ocr.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/images:annotate");
    }

    private static void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JsonObject answer = new JsonObject();
        try {
            JsonObject request = new Gson().fromJson(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), JsonObject.class);
            JsonArray responses = new JsonArray();
            // Only image.content is read, unlike Vision: the request's features and imageContext
            // are ignored, so every image gets text detection. An image given by source URI
            // instead of content fails.
            for (JsonElement r : request.getAsJsonArray("requests")) {
                String content = r.getAsJsonObject().getAsJsonObject("image").get("content").getAsString();
                responses.add(annotate(Base64.getDecoder().decode(content)));
            }
            answer.add("responses", responses);
        } catch (Exception e) {
            code = 500;
            JsonObject error = new JsonObject();
            error.addProperty("message", String.valueOf(e));
            answer.add("error", error);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static JsonObject annotate(byte[] image) throws IOException, InterruptedException {
        File file = File.createTempFile("ocr", ".jpg");
        try {
            Files.write(file.toPath(), image);
            ProcessBuilder pb = new ProcessBuilder("tesseract", file.getPath(), "stdout", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD);
            // One thread: tesseract's OpenMP threads spin and crawl on a busy machine.
            pb.environment().put("OMP_THREAD_LIMIT", "1");
            Process p = pb.start();
            String tsv = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new IOException("tesseract failed");
            }
            return toResponse(tsv);
        } finally {
            file.delete();
        }
    }

    // Tesseract's TSV rows: level page block par line word left top width height conf text; level 5 is a word.
    private static JsonObject toResponse(String tsv) {
        JsonArray blocks = new JsonArray();
        JsonArray words = null;
        JsonObject lastSymbol = null;
        String lastBlock = null, lastPar = null, lastLine = null;
        StringBuilder text = new StringBuilder();
        for (String row : tsv.split("\n")) {
            String[] c = row.split("\t");
            if (c.length < 12 || !"5".equals(c[0]) || c[11].trim().isEmpty()) {
                continue;
            }
            boolean newBlock = !c[2].equals(lastBlock);
            boolean newPar = newBlock || !c[3].equals(lastPar);
            boolean newLine = newPar || !c[4].equals(lastLine);
            if (lastSymbol != null) {
                setBreak(lastSymbol, newPar ? "LINE_BREAK" : newLine ? "EOL_SURE_SPACE" : "SPACE");
                text.append(newLine ? "\n" : " ");
            }
            if (newBlock) {
                blocks.add(new JsonObject());
                blocks.get(blocks.size() - 1).getAsJsonObject().add("paragraphs", new JsonArray());
            }
            if (newPar) {
                JsonObject par = new JsonObject();
                words = new JsonArray();
                par.add("words", words);
                blocks.get(blocks.size() - 1).getAsJsonObject().getAsJsonArray("paragraphs").add(par);
            }
            JsonArray symbols = new JsonArray();
            String word = c[11].trim();
            for (int i = 0; i < word.length(); i = word.offsetByCodePoints(i, 1)) {
                lastSymbol = new JsonObject();
                lastSymbol.addProperty("text", new String(Character.toChars(word.codePointAt(i))));
                symbols.add(lastSymbol);
            }
            // Unlike Vision's text detection output, words and symbols here carry no boundingBox
            // or confidence, and the response has no textAnnotations list.
            JsonObject w = new JsonObject();
            w.add("symbols", symbols);
            words.add(w);
            text.append(word);
            lastBlock = c[2];
            lastPar = c[3];
            lastLine = c[4];
        }
        JsonObject response = new JsonObject();
        if (lastSymbol != null) {
            setBreak(lastSymbol, "LINE_BREAK");
            JsonObject page = new JsonObject();
            page.add("blocks", blocks);
            JsonArray pages = new JsonArray();
            pages.add(page);
            JsonObject annotation = new JsonObject();
            annotation.add("pages", pages);
            annotation.addProperty("text", text.append("\n").toString());
            response.add("fullTextAnnotation", annotation);
        }
        return response;
    }

    private static void setBreak(JsonObject symbol, String type) {
        JsonObject detectedBreak = new JsonObject();
        detectedBreak.addProperty("type", type);
        JsonObject property = new JsonObject();
        property.add("detectedBreak", detectedBreak);
        symbol.add("property", property);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
