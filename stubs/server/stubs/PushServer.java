/*
 * Stand-in for the push service's server, which can't be had here. It answers the REST calls the
 * SDK makes, over HTTPS on 127.0.0.1:443 (stubs/hosts points the server's host name here, and
 * stubs/server/stub.p12 is its self-signed key and the clients' trust store). It knows one app key
 * and secret, keeps the devices and the reads and clicks of campaign messages in memory, and serves
 * the images in stubs/server/img under /img/ for the messages' image links. Every answer is
 * {"code", "message", "content"}; content is left out where the request did not go through.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushServer {

    /** One device as the server holds it. */
    public static class Device {
        public final String idx;
        public final String appKey;
        public volatile String token;
        public volatile String identity = "";
        public volatile boolean push = true;
        public final Set<String> tags = ConcurrentHashMap.newKeySet();

        Device(String idx, String appKey, String token) {
            this.idx = idx;
            this.appKey = appKey;
            this.token = token;
        }
    }

    private static final char[] PASSWORD = "stubpass".toCharArray();

    private final String appKey;
    private final String secret;
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final AtomicInteger lastIdx = new AtomicInteger();
    /** "c_idx/m_idx" of each campaign message read, and of each clicked, in order. */
    public final List<String> reads = new CopyOnWriteArrayList<>();
    public final List<String> clicks = new CopyOnWriteArrayList<>();
    private HttpsServer server;

    public PushServer(String appKey, String secret) {
        this.appKey = appKey;
        this.secret = secret;
    }

    public PushServer start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/stub.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/rest/v3/", this::handle);
        server.createContext("/img/", this::image);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public Map<String, Device> devices() {
        return devices;
    }

    public Device deviceWithToken(String token) {
        for (Device device : devices.values()) {
            if (device.token.equals(token)) {
                return device;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath();
            answer = answer(path.substring(path.lastIndexOf('/') + 1), form(exchange.getRequestBody()));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void image(HttpExchange exchange) throws IOException {
        SiteServer.serve(exchange, new File("stubs/server/img", new File(exchange.getRequestURI().getPath()).getName()));
    }

    private JSONObject answer(String call, Map<String, String> form) throws JSONException {
        if (!appKey.equals(form.get("app_key")) || !secret.equals(form.get("secret_key"))) {
            return result("401", "Unknown app key or secret.", null);
        }
        switch (call) {
            case "setDevice.jsp": {
                Device known = deviceWithToken(form.get("device_token"));
                if (known != null) {
                    return result("504", "Token already registered.", new JSONObject().put("idx", known.idx));
                }
                String idx = String.valueOf(lastIdx.incrementAndGet());
                devices.put(idx, new Device(idx, appKey, form.get("device_token")));
                return result("200", "OK", new JSONObject().put("idx", idx));
            }
            case "setInstallApp.jsp":
                return result("200", "OK", new JSONObject());
            case "setCampaignMessageRead.jsp":
                reads.add(form.get("c_idx") + "/" + form.get("m_idx"));
                return result("200", "OK", new JSONObject());
            case "checkCampaignMessage.jsp":
                clicks.add(form.get("c_idx") + "/" + form.get("m_idx"));
                return result("200", "OK", new JSONObject());
            default:
                break;
        }

        // every other call names the device by the idx in its token info ("idx|time")
        String tokenInfo = form.getOrDefault("token_info", "");
        Device device = devices.get(tokenInfo.split("\\|")[0]);
        if (device == null) {
            return result("404", "Unknown device.", null);
        }
        switch (call) {
            case "chgDeviceToken.jsp":
                device.token = form.get("device_token");
                return result("200", "OK", new JSONObject().put("idx", device.idx));
            case "beConnected.jsp":
                return result("200", "OK", new JSONObject());
            case "setIdentity.jsp":
                device.identity = form.get("identity");
                return result("200", "OK", new JSONObject().put("identity", device.identity));
            case "setTag.jsp":
                device.tags.add(form.get("tag"));
                return result("200", "OK", new JSONObject().put("tags", new JSONArray(device.tags)));
            case "removeTag.jsp":
                device.tags.remove(form.get("tag"));
                return result("200", "OK", new JSONObject().put("tags", new JSONArray(device.tags)));
            case "getTagList.jsp":
                return result("200", "OK", new JSONObject().put("tags", new JSONArray(device.tags)));
            case "setBePush.jsp":
                device.push = "Y".equals(form.get("push"));
                return result("200", "OK", new JSONObject().put("push", device.push));
            case "getDeviceInfo.jsp":
                return result("200", "OK", new JSONObject().put("idx", device.idx).put("token", device.token)
                        .put("identity", device.identity).put("push", device.push)
                        .put("tags", new JSONArray(device.tags)));
            default:
                return result("400", "Unknown call.", null);
        }
    }

    private static JSONObject result(String code, String message, JSONObject content) throws JSONException {
        JSONObject result = new JSONObject().put("code", code).put("message", message);
        return content == null ? result : result.put("content", content);
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
