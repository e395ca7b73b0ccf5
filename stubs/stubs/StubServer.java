/*
 * Stand-in for TinyAnt's two servers, which can't be had here: the online lobby and the update
 * server, on one HTTPS port of this machine with a self-signed certificate (the runs trust it and
 * point the app at it with -Dtinyant.server=127.0.0.1:PORT). The lobby keeps players, gifts and
 * requests in memory from what the clients send; the update server describes and serves one APK
 * file, reading its version with aapt and hashing its bytes.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer implements AutoCloseable {
    final HttpsServer server;
    /** id -> {token, population, stock, capacity, strategy, scores} */
    final Map<String, JSONObject> players = new LinkedHashMap<>();
    final List<JSONObject> gifts = new ArrayList<>(), requests = new ArrayList<>();
    final Map<String, Long> operations = new LinkedHashMap<>();
    long seq;
    File apk;
    public int rangeRequests, manifestRequests;

    public StubServer(int port, File keystore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) { keys.load(in, password.toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/tinyant-online/v1/", this::lobby);
        server.createContext("/tinyant/android/", this::update);
        server.start();
    }

    /** The APK that the update server offers from now on. */
    public void release(File apk) { this.apk = apk; }

    @Override public void close() { server.stop(0); }

    static void send(HttpExchange x, int status, byte[] body, String type) throws java.io.IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }

    static void json(HttpExchange x, int status, JSONObject body) throws java.io.IOException {
        send(x, status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    static void error(HttpExchange x, int status, String message) throws java.io.IOException {
        send(x, status, ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    synchronized void lobby(HttpExchange x) throws java.io.IOException {
        try {
            JSONObject in = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = x.getRequestURI().getPath().substring("/tinyant-online/v1/".length());
            String id = in.optString("id"), token = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
            JSONObject me = players.get(id);
            if (path.equals("join")) {
                if (!id.matches("[a-z0-9_-]{3,24}")) { error(x, 400, "ID格式无效"); return; }
                if (me != null && !token.equals(me.getString("token"))) { error(x, 409, "这个ID已被其他蚁群使用"); return; }
                if (me == null) players.put(id, new JSONObject().put("token", token));
                json(x, 200, new JSONObject().put("protocol", 1));
                return;
            }
            if (me == null || !token.equals(me.getString("token"))) { error(x, 401, "请先加入大厅"); return; }
            JSONObject out = new JSONObject();
            switch (path) {
                case "leave": players.remove(id); break;
                case "poll":
                    for (String key : new String[]{"population", "stock", "capacity", "strategy", "scores"}) me.put(key, in.opt(key));
                    out = view(id);
                    break;
                case "give": {
                    String to = in.getString("to"), op = id + "/" + in.getString("op");
                    if (!players.containsKey(to)) { error(x, 404, "对方不在大厅"); return; }
                    Long known = operations.get(op);
                    if (known == null) {
                        known = ++seq; operations.put(op, known);
                        gifts.add(new JSONObject().put("seq", known).put("sender", id).put("recipient", to).put("kind", in.getString("kind"))
                                .put("amount", in.getInt("amount")).put("payload", in.getString("payload")).put("state", "pending"));
                        long answered = in.optLong("request");
                        if (answered > 0) requests.removeIf(r -> r.optLong("seq") == answered && r.optString("recipient").equals(id));
                    }
                    out.put("seq", known);
                    break; }
                case "received":
                    for (JSONObject gift : gifts) if (gift.getLong("seq") == in.getLong("seq") && gift.getString("recipient").equals(id)) gift.put("state", "received");
                    break;
                case "request": {
                    String to = in.getString("to"), op = id + "/" + in.getString("op");
                    if (!players.containsKey(to)) { error(x, 404, "对方不在大厅"); return; }
                    Long known = operations.get(op);
                    if (known == null) {
                        known = ++seq; operations.put(op, known);
                        requests.add(new JSONObject().put("seq", known).put("sender", id).put("recipient", to).put("amount", in.getInt("amount")));
                    }
                    out.put("seq", known);
                    break; }
                case "dismiss": {
                    long dismissed = in.getLong("seq");
                    requests.removeIf(r -> r.optLong("seq") == dismissed && r.optString("recipient").equals(id));
                    break; }
                default: error(x, 404, "未知请求"); return;
            }
            json(x, 200, out);
        } catch (Exception e) {
            error(x, 400, "请求无效：" + e.getMessage());
        }
    }

    JSONObject view(String id) throws Exception {
        JSONArray incoming = new JSONArray(), sent = new JSONArray(), asked = new JSONArray(), members = new JSONArray(), ranks = new JSONArray();
        for (JSONObject gift : gifts) {
            if (gift.getString("recipient").equals(id) && gift.getString("state").equals("pending")) incoming.put(gift);
            if (gift.getString("sender").equals(id)) sent.put(gift);
        }
        for (JSONObject request : requests) if (request.getString("recipient").equals(id)) asked.put(request);
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<String, JSONObject> player : players.entrySet()) {
            JSONObject p = player.getValue();
            members.put(new JSONObject().put("id", player.getKey()).put("population", p.optInt("population"))
                    .put("stock", p.optInt("stock")).put("capacity", p.optInt("capacity")).put("strategy", p.opt("strategy")));
            JSONArray scores = p.optJSONArray("scores");
            if (scores != null) for (int i = 0; i < scores.length(); i++) rows.add(new JSONObject(scores.getJSONObject(i).toString()).put("owner", player.getKey()));
        }
        rows.sort((a, b) -> Integer.compare(b.optInt("peak"), a.optInt("peak")));
        for (JSONObject row : rows) ranks.put(row);
        return new JSONObject().put("incoming", incoming).put("sent", sent).put("requests", asked).put("members", members).put("ranks", ranks);
    }

    synchronized void update(HttpExchange x) throws java.io.IOException {
        try {
            if (apk == null) { send(x, 404, new byte[0], "text/plain"); return; }
            byte[] data = Files.readAllBytes(apk.toPath());
            String hash = hex(MessageDigest.getInstance("SHA-256").digest(data));
            String path = x.getRequestURI().getPath();
            if (path.endsWith("/latest.json")) {
                manifestRequests++;
                String tag = "\"" + hash.substring(0, 16) + "\"";
                x.getResponseHeaders().set("ETag", tag);
                if (tag.equals(x.getRequestHeaders().getFirst("If-None-Match"))) { send(x, 304, new byte[0], "application/json"); return; }
                String[] version = badging(apk);
                String address = "https://" + x.getRequestHeaders().getFirst("Host") + "/tinyant/android/TinyAnt-" + version[1] + ".apk";
                json(x, 200, new JSONObject().put("versionCode", Integer.parseInt(version[0])).put("version", version[1])
                        .put("url", address).put("sha256", hash).put("size", data.length).put("notes", "测试用的新版本 " + version[1]));
                return;
            }
            String range = x.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
            if (m != null && m.matches() && Long.parseLong(m.group(1)) < data.length) {
                rangeRequests++;
                int from = Integer.parseInt(m.group(1));
                x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
                send(x, 206, java.util.Arrays.copyOfRange(data, from, data.length), "application/vnd.android.package-archive");
                return;
            }
            send(x, 200, data, "application/vnd.android.package-archive");
        } catch (Exception e) {
            send(x, 500, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    /** versionCode and versionName of an APK, as Debian's aapt reads them. */
    static String[] badging(File apk) throws Exception {
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(aapt.getInputStream(), StandardCharsets.UTF_8))) {
            Matcher m = Pattern.compile("versionCode='(\\d+)' versionName='([0-9.]+)'").matcher(out.readLine());
            if (!m.find()) throw new IllegalStateException("no version in " + apk);
            return new String[]{m.group(1), m.group(2)};
        } finally { aapt.waitFor(); }
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    /** Runs the stand-in alone: java stubs.StubServer PORT KEYSTORE PASSWORD [APK]. */
    public static void main(String[] args) throws Exception {
        StubServer stub = new StubServer(Integer.parseInt(args[0]), new File(args[1]), args[2]);
        if (args.length > 3) stub.release(new File(args[3]));
        System.out.println("TinyAnt stand-in servers on https://127.0.0.1:" + args[0]);
    }
}
