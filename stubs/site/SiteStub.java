/*
 * Stand-in for the site's API (https://site.example/api/...), which can't be had here: a small HTTP
 * server on the loopback address that issues play tokens for a small catalogue and serves a stream
 * only for a token it issued. route() sends this JVM's https://site.example/ requests to it.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

public final class SiteStub {

    /** Node id → title, then "label|sub" of each file in order. */
    private static final Map<Integer, String[]> CATALOGUE = Map.of(
            12, new String[] {"示例番剧", "第1话|简中", "第2话|繁中"},
            4521, new String[] {"Another Show", "EP01|", "EP02|ENG", "SP|"});

    private static boolean routed;
    private final Set<String> issued = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    private SiteStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/play-token", this::playToken);
        server.createContext("/api/stream", this::stream);
        server.start();
    }

    /** Starts the stand-in once and routes https://site.example/ and www.site.example to it; other hosts fail. */
    public static synchronized void route() throws IOException {
        if (routed) return;
        SiteStub s = new SiteStub();
        int port = s.server.getAddress().getPort();
        URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                if (!"site.example".equals(u.getHost()) && !"www.site.example".equals(u.getHost()))
                    throw new UnknownHostException(u.getHost());
                return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, u.getFile()).openConnection();
            }
        });
        routed = true;
    }

    private void playToken(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        int n, i;
        try { n = Integer.parseInt(q.get("n")); i = Integer.parseInt(q.get("i")); }
        catch (NumberFormatException e) { reply(ex, 404, "no such file"); return; }
        String[] node = CATALOGUE.get(n);
        if (node == null || i < 0 || i + 1 >= node.length) { reply(ex, 404, "no such file"); return; }
        byte[] b = new byte[16];
        random.nextBytes(b);
        String token = HexFormat.of().formatHex(b), file[] = node[i + 1].split("\\|", -1);
        issued.add(n + ":" + i + ":" + token);
        reply(ex, 200, new JSONObject(Map.of("token", token, "title", node[0], "label", file[0], "sub", file[1])).toString());
    }

    private void stream(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        if (issued.contains(q.get("n") + ":" + q.get("i") + ":" + q.get("token"))) reply(ex, 200, "stream " + q.get("n") + ":" + q.get("i"));
        else reply(ex, 403, "bad token");
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }
}
