// Stand-in of the image service server, for the tests and the example. It stores each upload under
// its x-img-path header and serves stored files back; it does not resize, so a GET of
// "<stored name>_<anything>" answers the stored original. Each request's method, path and x-img-*
// headers are kept and printed.
package imagehost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.transsion.http2.security.HttpSigner;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class ImageService {
    public static final String UPLOAD = "/gateway/image-service/v1/upload";
    private final File dir;
    private final HttpServer server;
    private final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    public ImageService(File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Each request's "method", "path" and x-img-* headers, in the order received. */
    public List<Map<String, String>> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> seen = new TreeMap<>();
        seen.put("method", method);
        seen.put("path", path);
        exchange.getRequestHeaders().forEach((name, values) -> {
            if (name.toLowerCase().startsWith("x-img-")) {
                seen.put(name.toLowerCase(), values.get(0));
            }
        });
        requests.add(seen);
        System.out.println("ImageService received " + seen);
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        byte[] answer;
        if ("POST".equals(method) && UPLOAD.equals(path)) {
            String imgPath = seen.get("x-img-path");
            if (exchange.getRequestHeaders().getFirst(HttpSigner.SIGNATURE) == null) {
                status = 401;
                answer = result(401, "request is not signed", 401, "");
            } else if (imgPath == null || body.length == 0) {
                answer = result(400, body.length == 0 ? "empty body" : "no x-img-path", 400, "");
            } else {
                File file = new File(dir, imgPath);
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), body);
                answer = result(0, "success", 0, "https://image.imagehost.example" + imgPath);
            }
        } else {
            File file = "GET".equals(method) ? stored(path) : null;
            if (file == null) {
                status = 404;
                answer = "not found".getBytes(StandardCharsets.UTF_8);
            } else {
                answer = Files.readAllBytes(file.toPath());
            }
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** The stored file of this path, or of the longest "<stored name>" before a "_" in its name. */
    private File stored(String path) {
        int slash = path.lastIndexOf('/');
        for (int end = path.length(); end > slash; end = path.lastIndexOf('_', end - 1)) {
            File file = new File(dir, path.substring(0, end));
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    private static byte[] result(int code, String message, int uploadCode, String url) {
        try {
            JSONObject data = new JSONObject().put("uploadCode", uploadCode).put("url", url);
            JSONObject json = new JSONObject().put("code", code).put("message", message).put("data", data);
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
