// Stand-in for the app's own server (utils/HttpHelper: feedback and the other posts): a server on this machine that records what it gets.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Takes HttpHelper's posts (a multipart form with the part "params" and an optional part "file", or a urlencoded
 * "params=..."), keeps each in {@link #received} and answers {"code":1,"msg":"ok"} in the form BaseViewModel reads
 * (Base64 URL-safe, each byte XOR 0xd). start() listens on a free port and points the setting pdfmaker.server at it.
 */
public class AppServer {
    /** One post: the path after the server's address, the "params" text, the uploaded file's name and bytes. */
    public static class Post {
        public String path, params, fileName;
        public byte[] file;
    }

    public static final List<Post> received = Collections.synchronizedList(new ArrayList<>());
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", AppServer::handle);
            server.start();
        }
        System.setProperty("pdfmaker.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static void handle(HttpExchange ex) throws IOException {
        Post post = new Post();
        post.path = ex.getRequestURI().getPath().substring(1);
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/")) {
            readParts(body, type.substring(type.indexOf("boundary=") + 9), post);
        } else {
            String form = new String(body, StandardCharsets.UTF_8);
            post.params = form.startsWith("params=") ? URLDecoder.decode(form.substring(7), "UTF-8") : form;
        }
        received.add(post);
        System.out.println("   (app server: " + post.path + " params=" + post.params
                + (post.fileName != null ? " file=" + post.fileName + " (" + post.file.length + " bytes)" : "") + ")");
        byte[] answer = Base64.getUrlEncoder().withoutPadding()
                .encode("{\"code\":1,\"msg\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < answer.length; i++) answer[i] ^= 0xd;
        ex.sendResponseHeaders(200, answer.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(answer);
        }
    }

    // Each part: "--BOUNDARY\r\n", headers, "\r\n\r\n", content, "\r\n"; the form ends with "--BOUNDARY--".
    private static void readParts(byte[] body, String boundary, Post post) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            byte[] content = part.substring(split + 4, Math.max(split + 4, part.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("name=\"params\"")) {
                post.params = new String(content, StandardCharsets.UTF_8);
            } else if (head.contains("filename=\"")) {
                int at = head.indexOf("filename=\"") + 10;
                post.fileName = head.substring(at, head.indexOf('"', at));
                post.file = content;
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
