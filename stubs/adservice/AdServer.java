/*
 * Stand-in for the ad module's ad service (the host behind com.belnorex.yyad.AdManager.getDomain()).
 * It runs on the loopback (the JDK's built-in HTTP server) and serves the ads, the discover pages
 * the page ads and the article plates that the ad operator put in (putPositionAds, putPages, putPageAds,
 * putPlateArticles), in the
 * service's answer form {"code":0,"desc":"ok","data":...}. Anything not put in is answered empty.
 */
package adservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class AdServer {
    private static HttpServer server;
    private static String url;
    private static final Map<String, String> positionAds = new ConcurrentHashMap<>();
    private static final Map<String, String> pageAds = new ConcurrentHashMap<>();
    private static final Map<String, String> plateArticles = new ConcurrentHashMap<>();
    private static volatile String pages = "[]";

    private AdServer() {
    }

    /** Starts the server once (later calls return the same URL) and names it in jz.ad.url. */
    public static synchronized String start() {
        if (server == null) {
            try {
                HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                s.createContext("/", AdServer::handle);
                s.setExecutor(Executors.newCachedThreadPool());
                s.start();
                server = s;
                url = "http://127.0.0.1:" + s.getAddress().getPort();
            } catch (IOException e) {
                throw new IllegalStateException("ad service stand-in could not start", e);
            }
        }
        System.setProperty("jz.ad.url", url);
        return url;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        positionAds.clear();
        pageAds.clear();
        plateArticles.clear();
        pages = "[]";
    }

    /** The ads (a JSON array of ads) shown at an ad position. */
    public static void putPositionAds(String adPos, String adsJson) {
        positionAds.put(adPos, adsJson);
    }

    /** The discover pages: a JSON array of {pageId, title, subPages:[{pageId, title}]}. */
    public static void putPages(String pagesJson) {
        pages = pagesJson;
    }

    /** The ads (a JSON array of ads) of one discover page. */
    public static void putPageAds(String pageId, String adsJson) {
        pageAds.put(pageId, adsJson);
    }

    /** The articles of a plate: {pageNow, totalCount, totalPage, plate:{title, description, articles:[...]}}. */
    public static void putPlateArticles(String plateId, String pageJson) {
        plateArticles.put(plateId, pageJson);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        String path = exchange.getRequestURI().getPath();
        String data;
        if (path.endsWith("/api/ad/queryAdByPos")) {
            data = positionAds.getOrDefault(String.valueOf(params.get("adPos")), "[]");
        } else if (path.endsWith("/api/service/queryPages")) {
            data = pages;
        } else if (path.endsWith("/api/service/queryPageAds")) {
            data = pageAds.getOrDefault(String.valueOf(params.get("pageId")), "[]");
        } else if (path.endsWith("/api/article/queryPlateAllArticle")) {
            data = plateArticles.getOrDefault(String.valueOf(params.get("plateId")), "null");
        } else {
            data = null;
        }
        String answer = data == null ? "{\"code\":404,\"desc\":\"not served\"}" : "{\"code\":0,\"desc\":\"ok\",\"data\":" + data + "}";
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.put(key, value);
        }
        return params;
    }
}
