// Stand-in for the translation server (nothing here translates): it answers the text marked with the target language.
package host;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Answers {"q","source","target","format"} with {"translatedText":"[target] q"}. start() listens on a free port and
 * points the setting pdfmaker.translate.url at it.
 */
public class TranslateServer {
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/translate", ex -> {
                JsonObject request = new Gson().fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
                JsonObject answer = new JsonObject();
                answer.addProperty("translatedText", "[" + request.get("target").getAsString() + "] " + request.get("q").getAsString());
                byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(body);
                }
            });
            server.start();
        }
        System.setProperty("pdfmaker.translate.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/translate");
    }
}
