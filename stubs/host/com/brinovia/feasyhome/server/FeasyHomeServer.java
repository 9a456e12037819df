/*
 * Stand-in for the app's server (the maker's HTTP service behind api/Api.java and
 * network.DeviceNetwork, not part of this project): a small HTTP server on the JDK's
 * com.sun.net.httpserver that answers the app's endpoints under <base> = http://127.0.0.1:<port>/home,
 * one handler per path, with answers computed from the request. Runs point the app at it through
 * the system property "feasyhome.server".
 */
package com.brinovia.feasyhome.server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeasyHomeServer {

    /** The system property the app reads its server's base URL from. */
    public static final String PROPERTY = "feasyhome.server";

    /** Path of every endpoint below the host, as in the app's default base URL. */
    private static final String BASE_PATH = "/home";

    /** Agreement types the app asks for (AboutActivity): 1 user agreement, 2 privacy policy. */
    private static final Map<Integer, String> AGREEMENTS = Map.of(1, "User Agreement", 2, "Privacy Policy");
    private static final Map<Integer, String> AGREEMENTS_CN = Map.of(1, "用户协议", 2, "隐私政策");

    /** /agreement/<product>/<type>/<lang>.html */
    private static final Pattern AGREEMENT_PAGE = Pattern.compile("/agreement/([A-Za-z0-9_-]+)/(\\d+)/(en|cn)\\.html");

    private HttpServer server;
    private String baseUrl;

    /** Starts on the given port (0 = any free port) and returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        handle("/api/protocol/url", this::protocolUrl);
        handle("/agreement/", this::agreementPage);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    private void handle(String path, HttpHandler handler) {
        server.createContext(BASE_PATH + path, exchange -> {
            try {
                handler.handle(exchange);
            } finally {
                exchange.close();
            }
        });
    }

    /**
     * GET /api/protocol/url?product=&type=&lang= (network.DeviceNetwork): the URL of the page of
     * that agreement, {code:200, msg, data:{url}}; an unknown type or language gives code 400.
     */
    private void protocolUrl(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String product = query.getOrDefault("product", "");
        String lang = query.getOrDefault("lang", "");
        int type = toInt(query.get("type"));
        if (product.isEmpty() || !AGREEMENTS.containsKey(type) || !(lang.equals("en") || lang.equals("cn"))) {
            sendJson(exchange, answer(400, "unknown product, type or lang", null));
            return;
        }
        JSONObject data = new JSONObject();
        data.put("url", baseUrl + "/agreement/" + product + "/" + type + "/" + lang + ".html");
        sendJson(exchange, answer(200, "ok", data));
    }

    /** GET /agreement/<product>/<type>/<lang>.html: a small page naming the agreement. */
    private void agreementPage(HttpExchange exchange) throws IOException {
        Matcher m = AGREEMENT_PAGE.matcher(exchange.getRequestURI().getPath().substring(BASE_PATH.length()));
        int type = m.matches() ? toInt(m.group(2)) : 0;
        if (!AGREEMENTS.containsKey(type)) {
            send(exchange, 404, "text/plain; charset=utf-8", "not found");
            return;
        }
        boolean cn = m.group(3).equals("cn");
        String title = (cn ? AGREEMENTS_CN : AGREEMENTS).get(type);
        String product = m.group(1);
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + title + "</title></head>\n<body><h1>" + title + "</h1>\n<p>"
                + (cn ? "本页是 " + product + " 应用的" + title + "。" : "This page is the " + title + " of the "
                + product + " app.")
                + "</p></body></html>\n";
        send(exchange, 200, "text/html; charset=utf-8", html);
    }

    /** The {code, msg, data} envelope of every JSON answer. */
    private static JSONObject answer(int code, String msg, Object data) {
        JSONObject json = new JSONObject(true);
        json.put("code", code);
        json.put("msg", msg);
        json.put("data", data);
        return json;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static int toInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.toJSONString());
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Starts the server on the port given as the first argument (default: any free port) and prints its base URL. */
    public static void main(String[] args) throws IOException {
        FeasyHomeServer server = new FeasyHomeServer();
        System.out.println(server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }
}
