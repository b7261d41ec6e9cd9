/*
 * Serves every SDK call from this JVM, over plain HTTP on the loopback address only. The handle
 * method reads a POST body and decrypts it with the key for the request's app key. That key exists
 * only after the client has called /secret, so every other path gets 400 until then. The request's
 * JSON goes to Services, and the reply wraps either its data or an ApiException's code and message
 * in a result object, encrypted with the same key.
 */
package stub.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the app's backend service, the one host cn.bmob.minisdk posts every call to.
 * A JDK HTTP server on 127.0.0.1 that keeps its tables in H2 (see Store) and answers the SDK's
 * paths (see Services), with the SDK's body encoding (cn.bmob.minisdk.util.SdkConfig): AES/CBC,
 * IV "2022010120220101", Base64; /secret keyed by the request's User-Agent, everything else by the
 * secret key handed out for the app key in the X-Cmob-Application-Id header.
 * GET /books/... and /pages/... serve the files of stubs/backend/books and stubs/backend/pages.
 *
 * Start by hand: java -cp target/classes:$(cat target/cp.txt) stub.backend.BackendServer [port]
 */
public class BackendServer {
    static final String IV = "20220101" + "20220101";
    private static final String APP_KEY_HEADER = "X-Cmob-Application-Id";
    private static BackendServer shared;

    final File dataDir;
    final String baseUrl;
    final Store store;
    final Services services;
    private final HttpServer http;
    private final Map<String, String> secretKeys = new HashMap<String, String>();
    private final SecureRandom random = new SecureRandom();

    public BackendServer(int port, File dataDir) throws Exception {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        store = new Store(new File(dataDir, "seed.json"), baseUrl);
        services = new Services(this);
        http.createContext("/", this::handle);
        http.start();
    }

    /**
     * Starts the one server of this JVM (on the port of the property cmob.api.url when it is set,
     * else on a free port) and returns its base URL.
     */
    public static synchronized String startOnce() throws Exception {
        if (shared == null) {
            String preset = System.getProperty("cmob.api.url");
            int port = preset == null ? 0 : URI.create(preset).getPort();
            Thread thread = Thread.currentThread();
            ClassLoader caller = thread.getContextClassLoader();
            thread.setContextClassLoader(BackendServer.class.getClassLoader());
            try {
                shared = new BackendServer(port, new File(System.getProperty("cmob.backend.dir", "stubs/backend")));
            } finally {
                thread.setContextClassLoader(caller);
            }
        }
        return shared.baseUrl;
    }

    /**
     * The payment of order outTradeNo arrived: order_query answers its real fee from now on, and the
     * agent who referred the buyer earns its share.
     */
    public static void markOrderPaid(String outTradeNo) {
        shared.services.orderPaid(outTradeNo);
    }

    /** The last SMS code sent to this phone number, or null. */
    public static String lastSmsCode(String mobilePhoneNumber) {
        return shared.services.lastSmsCode(mobilePhoneNumber);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer server = new BackendServer(port, new File(args.length > 1 ? args[1] : "stubs/backend"));
        System.out.println("Backend stand-in on " + server.baseUrl + " (start the app with -Dcmob.api.url=" + server.baseUrl + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod())) {
                serveFile(exchange, path);
                return;
            }
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            String key;
            JsonObject request;
            if (path.endsWith("/secret")) {
                key = userAgent;
                request = parse(decrypt(body, key, IV));
            } else {
                synchronized (secretKeys) {
                    key = secretKeys.get(exchange.getRequestHeaders().getFirst(APP_KEY_HEADER));
                }
                request = key == null ? null : parse(decrypt(body, key, IV));
            }
            if (request == null) {
                send(exchange, 400, "text/plain", "body does not decrypt".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject answer = new JsonObject();
            JsonObject result = new JsonObject();
            try {
                JsonElement data = path.endsWith("/secret") ? secret(request) : services.call(path, request);
                result.addProperty("code", 200);
                result.addProperty("message", "ok");
                answer.add("data", data);
            } catch (ApiException e) {
                result.addProperty("code", e.code);
                result.addProperty("message", e.getMessage());
            }
            answer.add("result", result);
            send(exchange, 200, "application/json; charset=utf-8",
                    encrypt(answer.toString(), key, IV).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonElement secret(JsonObject request) throws ApiException {
        String appKey = request.has("appKey") ? request.get("appKey").getAsString() : "";
        if (appKey.isEmpty()) {
            throw new ApiException(9001, "AppKey is Null");
        }
        JsonObject data = new JsonObject();
        synchronized (secretKeys) {
            String secretKey = secretKeys.get(appKey);
            if (secretKey == null) {
                // The secret key is random and held only in memory, so a new process hands out new
                // keys and clients keeping an old one get 400.
                secretKey = Long.toHexString(random.nextLong() | Long.MIN_VALUE);
                secretKeys.put(appKey, secretKey);
            }
            data.addProperty("secretKey", secretKey);
        }
        return data;
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        File file = new File(dataDir, path).getCanonicalFile();
        boolean inside = file.getPath().startsWith(new File(dataDir, "books").getCanonicalPath() + File.separator)
                || file.getPath().startsWith(new File(dataDir, "pages").getCanonicalPath() + File.separator);
        if (!inside || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".html") ? "text/html; charset=utf-8"
                : name.endsWith(".zip") ? "application/zip" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static JsonObject parse(String json) {
        try {
            return json == null ? null : JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** AES/CBC/PKCS5Padding; the key is its UTF-8 bytes, padded with '*' or cut to 16. */
    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        byte[] bytes = (key == null ? "" : key).getBytes(StandardCharsets.UTF_8);
        byte[] padded = Arrays.copyOf(bytes, 16);
        Arrays.fill(padded, Math.min(16, bytes.length), 16, (byte) '*');
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(padded, "AES"), new IvParameterSpec(iv.getBytes(StandardCharsets.US_ASCII)));
        return cipher;
    }

    static String encrypt(String text, String key, String iv) throws Exception {
        byte[] bytes = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(bytes);
    }

    static String decrypt(String text, String key, String iv) {
        try {
            byte[] bytes = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.getDecoder().decode(text.trim()));
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** An answer with a result code other than 200. */
    static class ApiException extends Exception {
        final int code;

        ApiException(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
