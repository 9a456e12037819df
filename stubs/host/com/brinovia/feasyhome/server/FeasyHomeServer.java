/*
 * Stand-in for the app's server (the maker's HTTP service behind api/Api.java and
 * network.DeviceNetwork, not part of this project): a small HTTP server on the JDK's
 * com.sun.net.httpserver that answers the app's endpoints under <base> = http://127.0.0.1:<port>/home,
 * one handler per path, with answers computed from the request. Runs point the app at it through
 * the system property "feasyhome.server".
 *
 * The api/Api.java endpoints answer {code, msg, data} (code 1 = success) from the state kept here
 * (users, families, rooms, scenes, uploads). Login is by phone and SMS code: getCaptcha makes a
 * code per request and prints it (no SMS is sent); mobilelogin checks it and hands out a token,
 * which every other endpoint takes from the "token" header or form field. To add an endpoint,
 * register it in start() with api(path, handler) and write a handler that reads the request's
 * fields and returns answer(...).
 */
package com.brinovia.feasyhome.server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.alibaba.fastjson.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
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

    /** The avatar of a new user: a small SVG as a data URI (the app decodes what follows the comma). */
    private static final String DEFAULT_AVATAR = "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(
            ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"100\">"
                    + "<circle cx=\"50\" cy=\"50\" r=\"50\" fill=\"#2F6FDE\"/></svg>").getBytes(StandardCharsets.UTF_8));

    private HttpServer server;
    private String baseUrl;
    private final Random random = new Random();

    // The state, guarded by this server's lock (the JDK server runs one handler at a time, but
    // tests read it from their own thread).
    /** SMS codes waiting to be used, by mobile number. */
    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> usersByMobile = new HashMap<>();
    private final Map<String, JSONObject> usersByToken = new HashMap<>();
    private final List<JSONObject> families = new ArrayList<>();
    /** Family members: {family_id, user_id, auth_type "manage" or "member"}. */
    private final List<JSONObject> members = new ArrayList<>();
    private final List<JSONObject> rooms = new ArrayList<>();
    private final List<JSONObject> scenes = new ArrayList<>();
    private final List<JSONObject> feedback = new ArrayList<>();
    /** Uploaded files by path below the base URL, e.g. /uploads/1-a.png. */
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private int nextId = 1;

    /** Starts on the given port (0 = any free port) and returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        handle("/api/protocol/url", this::protocolUrl);
        handle("/agreement/", this::agreementPage);
        handle("/uploads/", this::uploaded);
        api("/api/user/getCaptcha", this::getCaptcha, false);
        api("/api/user/mobilelogin", this::mobileLogin, false);
        api("/api/user/modifyUserInfo", this::modifyUserInfo, true);
        api("/api/user/logout", this::logout, true);
        api("/api/user/deleteUser", this::deleteUser, true);
        api("/api/common/upload", this::upload, true);
        api("/api/feedback/add", this::addFeedback, true);
        api("/api/family/familyList", this::familyList, true);
        api("/api/family/createFamily", this::createFamily, true);
        api("/api/family/modifyFamilyName", this::modifyFamilyName, true);
        api("/api/family/deleteFamily", this::deleteFamily, true);
        api("/api/family/updateFamily", this::updateFamily, true);
        api("/api/family/memberList", this::memberList, true);
        api("/api/family/roomList", this::roomList, true);
        api("/api/family/createRoom", this::createRoom, true);
        api("/api/family/modifyRoomName", this::modifyRoomName, true);
        api("/api/family/deleteRoom", this::deleteRoom, true);
        api("/api/family/index", this::familyIndex, true);
        api("/api/scene/index", this::sceneIndex, true);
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

    /** The fields of an api request (query and form or multipart fields) and the user of its token. */
    public static class Request {
        final Map<String, String> fields;
        final JSONObject user;
        /** The multipart part "file": its file name and bytes; null for other requests. */
        String fileName;
        byte[] file;

        Request(Map<String, String> fields, JSONObject user) {
            this.fields = fields;
            this.user = user;
        }

        String get(String name) {
            return fields.getOrDefault(name, "");
        }

        int getInt(String name) {
            return toInt(fields.get(name));
        }
    }

    /** An api endpoint: answers a request with the {code, msg, data} envelope. */
    interface ApiHandler {
        JSONObject answer(Request request) throws IOException;
    }

    /** Registers an api endpoint; with needsUser, a request without a known token gets code 401. */
    private void api(String path, ApiHandler handler, boolean needsUser) {
        handle(path, exchange -> {
            Map<String, String> fields = query(exchange);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(exchange.getRequestBody());
            Request request;
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                request = new Request(fields, null);
                parseMultipart(body, contentType, request);
            } else {
                fields.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
                request = new Request(fields, null);
            }
            JSONObject json;
            synchronized (this) {
                String token = exchange.getRequestHeaders().getFirst("token");
                if (token == null) {
                    token = request.get("token");
                }
                Request withUser = new Request(request.fields, usersByToken.get(token));
                withUser.fileName = request.fileName;
                withUser.file = request.file;
                json = needsUser && withUser.user == null
                        ? answer(401, "Please login first", null)
                        : handler.answer(withUser);
            }
            sendJson(exchange, json);
        });
    }

    // ---- user -------------------------------------------------------------------------------

    /** The SMS code last made for a mobile number (what the user would read on the phone), or null. */
    public String getCaptcha(String mobile) {
        return captchas.get(mobile);
    }

    /** POST /api/user/getCaptcha {mobile}: makes a 4-digit code for the number and prints it. */
    private JSONObject getCaptcha(Request request) {
        String mobile = request.get("mobile");
        if (!mobile.matches("1\\d{10}")) {
            return answer(0, "Mobile is incorrect", null);
        }
        String code = String.format("%04d", random.nextInt(10000));
        captchas.put(mobile, code);
        System.out.println("server stand-in: SMS code for " + mobile + ": " + code);
        return answer(1, "Sent successfully", null);
    }

    /**
     * POST /api/user/mobilelogin {mobile, captcha}: checks the code (it is used up when right),
     * registers an unknown number and answers data.userinfo {id, username, nickname, mobile, avatar,
     * token} with a new token.
     */
    private JSONObject mobileLogin(Request request) {
        String mobile = request.get("mobile");
        String code = captchas.get(mobile);
        if (code == null || !code.equals(request.get("captcha"))) {
            return answer(0, "Captcha is incorrect", null);
        }
        captchas.remove(mobile);
        JSONObject user = usersByMobile.get(mobile);
        if (user == null) {
            user = new JSONObject(true);
            user.put("id", nextId++);
            user.put("username", mobile);
            user.put("nickname", mobile.substring(0, 3) + "****" + mobile.substring(7));
            user.put("mobile", mobile);
            user.put("avatar", DEFAULT_AVATAR);
            usersByMobile.put(mobile, user);
        }
        usersByToken.values().remove(user);
        String token = UUID.randomUUID().toString();
        user.put("token", token);
        usersByToken.put(token, user);
        JSONObject data = new JSONObject();
        data.put("userinfo", user);
        return answer(1, "Logged in successful", data);
    }

    /** POST /api/user/modifyUserInfo {type "nickname" + nickname | type "avatar" + avatar}. */
    private JSONObject modifyUserInfo(Request request) {
        String type = request.get("type");
        if (!(type.equals("nickname") || type.equals("avatar")) || request.get(type).isEmpty()) {
            return answer(0, "Invalid parameters", null);
        }
        request.user.put(type, request.get(type));
        return answer(1, "Modified successfully", null);
    }

    /** POST /api/user/logout: the token is no longer valid. */
    private JSONObject logout(Request request) {
        usersByToken.remove(request.user.getString("token"));
        return answer(1, "Logout successful", null);
    }

    /** POST /api/user/deleteUser: removes the user, its token and its memberships. */
    private JSONObject deleteUser(Request request) {
        usersByToken.remove(request.user.getString("token"));
        usersByMobile.remove(request.user.getString("mobile"));
        members.removeIf(m -> m.getIntValue("user_id") == request.user.getIntValue("id"));
        return answer(1, "Deleted successfully", null);
    }

    /** POST multipart /api/common/upload, part "file": stores it and answers data.url, relative to the base URL. */
    private JSONObject upload(Request request) {
        if (request.file == null) {
            return answer(0, "No file upload or server upload limit exceeded", null);
        }
        String path = "/uploads/" + nextId++ + "-" + request.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        uploads.put(path, request.file);
        JSONObject data = new JSONObject();
        data.put("url", path);
        return answer(1, "Upload successful", data);
    }

    /** GET /uploads/...: an uploaded file. */
    private void uploaded(HttpExchange exchange) throws IOException {
        byte[] file = uploads.get(exchange.getRequestURI().getPath().substring(BASE_PATH.length()));
        if (file == null) {
            send(exchange, 404, "text/plain; charset=utf-8", "not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(file);
        }
    }

    /** POST /api/feedback/add {title, content}. */
    private JSONObject addFeedback(Request request) {
        if (request.get("content").isEmpty()) {
            return answer(0, "Content can not be empty", null);
        }
        JSONObject entry = new JSONObject(true);
        entry.put("user_id", request.user.getIntValue("id"));
        entry.put("title", request.get("title"));
        entry.put("content", request.get("content"));
        feedback.add(entry);
        return answer(1, "Submitted successfully", null);
    }

    // ---- families and rooms -----------------------------------------------------------------

    /** The family of the id if the user is one of its members, else null. */
    private JSONObject familyOf(Request request, String field) {
        int id = request.getInt(field);
        for (JSONObject family : families) {
            if (family.getIntValue("id") == id && authOf(family, request.user) != null) {
                return family;
            }
        }
        return null;
    }

    /** The user's auth_type in the family ("manage" or "member"), or null when not a member. */
    private String authOf(JSONObject family, JSONObject user) {
        for (JSONObject member : members) {
            if (member.getIntValue("family_id") == family.getIntValue("id")
                    && member.getIntValue("user_id") == user.getIntValue("id")) {
                return member.getString("auth_type");
            }
        }
        return null;
    }

    private static JSONObject noFamily() {
        return answer(0, "Family does not exist", null);
    }

    /** POST /api/family/familyList: the user's families in the order they were made or joined. */
    private JSONObject familyList(Request request) {
        JSONArray data = new JSONArray();
        for (JSONObject member : members) {
            if (member.getIntValue("user_id") == request.user.getIntValue("id")) {
                families.stream().filter(f -> f.getIntValue("id") == member.getIntValue("family_id"))
                        .findFirst().ifPresent(data::add);
            }
        }
        return answer(1, "ok", data);
    }

    /**
     * POST /api/family/createFamily {familyName, networkData, networkId, familyStr}: the user
     * becomes its manager. A name the user already has, or a network already stored, is refused.
     */
    private JSONObject createFamily(Request request) {
        String name = request.get("familyName").trim();
        if (name.isEmpty() || request.get("networkId").isEmpty()) {
            return answer(0, "Invalid parameters", null);
        }
        for (JSONObject family : families) {
            if (family.getString("network_id").equals(request.get("networkId"))
                    || family.getString("family_name").equals(name) && authOf(family, request.user) != null) {
                return answer(0, "Family already exists", null);
            }
        }
        int userId = request.user.getIntValue("id");
        JSONObject family = new JSONObject(true);
        family.put("id", nextId++);
        family.put("user_id", userId);
        family.put("member_id", "");
        family.put("manage_id", String.valueOf(userId));
        family.put("family_name", name);
        family.put("family_str", request.get("familyStr"));
        family.put("network_data", request.get("networkData"));
        family.put("network_id", request.get("networkId"));
        families.add(family);
        JSONObject member = new JSONObject(true);
        member.put("family_id", family.getIntValue("id"));
        member.put("user_id", userId);
        member.put("auth_type", "manage");
        members.add(member);
        return answer(1, "Created successfully", family.getIntValue("id"));
    }

    /** POST /api/family/modifyFamilyName {family_id, family_name}. */
    private JSONObject modifyFamilyName(Request request) {
        JSONObject family = familyOf(request, "family_id");
        if (family == null) {
            return noFamily();
        }
        if (request.get("family_name").trim().isEmpty()) {
            return answer(0, "Family name can not be empty", null);
        }
        family.put("family_name", request.get("family_name").trim());
        return answer(1, "Modified successfully", null);
    }

    /** POST /api/family/deleteFamily {family_id}: only its creator may; its rooms, scenes and members go too. */
    private JSONObject deleteFamily(Request request) {
        JSONObject family = familyOf(request, "family_id");
        if (family == null) {
            return noFamily();
        }
        if (family.getIntValue("user_id") != request.user.getIntValue("id")) {
            return answer(0, "Only the creator can delete the family", null);
        }
        int id = family.getIntValue("id");
        families.remove(family);
        members.removeIf(m -> m.getIntValue("family_id") == id);
        rooms.removeIf(r -> r.getIntValue("family_id") == id);
        scenes.removeIf(s -> s.getIntValue("family_id") == id);
        return answer(1, "Deleted successfully", null);
    }

    /** POST /api/family/updateFamily {networkId, family_str, networkData}: stores the family's mesh network. */
    private JSONObject updateFamily(Request request) {
        for (JSONObject family : families) {
            if (family.getString("family_str").equals(request.get("family_str")) && authOf(family, request.user) != null) {
                family.put("network_id", request.get("networkId"));
                family.put("network_data", request.get("networkData"));
                return answer(1, "Synchronized successfully", null);
            }
        }
        return noFamily();
    }

    /** POST /api/family/memberList {family_id}: data[] {username, auth_type}. */
    private JSONObject memberList(Request request) {
        JSONObject family = familyOf(request, "family_id");
        if (family == null) {
            return noFamily();
        }
        JSONArray data = new JSONArray();
        for (JSONObject member : members) {
            if (member.getIntValue("family_id") == family.getIntValue("id")) {
                usersByMobile.values().stream().filter(u -> u.getIntValue("id") == member.getIntValue("user_id"))
                        .findFirst().ifPresent(u -> {
                            JSONObject entry = new JSONObject(true);
                            entry.put("username", u.getString("nickname"));
                            entry.put("auth_type", member.getString("auth_type"));
                            data.add(entry);
                        });
            }
        }
        return answer(1, "ok", data);
    }

    private JSONArray roomsOf(JSONObject family) {
        JSONArray list = new JSONArray();
        rooms.stream().filter(r -> r.getIntValue("family_id") == family.getIntValue("id")).forEach(list::add);
        return list;
    }

    /** The room of the id in the family of the request's family_id, or null. */
    private JSONObject roomOf(JSONObject family, int roomId) {
        for (JSONObject room : rooms) {
            if (room.getIntValue("id") == roomId && room.getIntValue("family_id") == family.getIntValue("id")) {
                return room;
            }
        }
        return null;
    }

    /** POST /api/family/roomList {family_id}: data[] {id, family_id, room_name, room_code}. */
    private JSONObject roomList(Request request) {
        JSONObject family = familyOf(request, "family_id");
        return family == null ? noFamily() : answer(1, "ok", roomsOf(family));
    }

    /** POST /api/family/createRoom {family_id, roomName}: room_code numbers the family's rooms from 1. */
    private JSONObject createRoom(Request request) {
        JSONObject family = familyOf(request, "family_id");
        if (family == null) {
            return noFamily();
        }
        String name = request.get("roomName").trim();
        if (name.isEmpty()) {
            return answer(0, "Room name can not be empty", null);
        }
        JSONArray existing = roomsOf(family);
        int code = 1;
        for (int i = 0; i < existing.size(); i++) {
            if (existing.getJSONObject(i).getString("room_name").equals(name)) {
                return answer(0, "Room already exists", null);
            }
            code = Math.max(code, existing.getJSONObject(i).getIntValue("room_code") + 1);
        }
        JSONObject room = new JSONObject(true);
        room.put("id", nextId++);
        room.put("family_id", family.getIntValue("id"));
        room.put("room_name", name);
        room.put("room_code", code);
        rooms.add(room);
        return answer(1, "Created successfully", room.getIntValue("id"));
    }

    /** POST /api/family/modifyRoomName {room_id, room_name}. */
    private JSONObject modifyRoomName(Request request) {
        for (JSONObject room : rooms) {
            if (room.getIntValue("id") == request.getInt("room_id")) {
                JSONObject family = families.stream().filter(f -> f.getIntValue("id") == room.getIntValue("family_id"))
                        .findFirst().orElse(null);
                if (family == null || authOf(family, request.user) == null) {
                    break;
                }
                if (request.get("room_name").trim().isEmpty()) {
                    return answer(0, "Room name can not be empty", null);
                }
                room.put("room_name", request.get("room_name").trim());
                return answer(1, "Modified successfully", null);
            }
        }
        return answer(0, "Room does not exist", null);
    }

    /** POST /api/family/deleteRoom {family_id, room_id}. */
    private JSONObject deleteRoom(Request request) {
        JSONObject family = familyOf(request, "family_id");
        if (family == null) {
            return noFamily();
        }
        JSONObject room = roomOf(family, request.getInt("room_id"));
        if (room == null) {
            return answer(0, "Room does not exist", null);
        }
        rooms.remove(room);
        return answer(1, "Deleted successfully", null);
    }

    /**
     * GET /api/family/index?family_id=[&room_id=]: without a room, data.roomList[]; with one, the
     * room's data.lightGroupList, curtainGroupList, panelList and voiceList (no devices are kept
     * yet, so they are empty).
     */
    private JSONObject familyIndex(Request request) {
        JSONObject family = familyOf(request, "family_id");
        if (family == null) {
            return noFamily();
        }
        JSONObject data = new JSONObject(true);
        if (request.get("room_id").isEmpty()) {
            data.put("roomList", roomsOf(family));
            return answer(1, "ok", data);
        }
        if (roomOf(family, request.getInt("room_id")) == null) {
            return answer(0, "Room does not exist", null);
        }
        data.put("lightGroupList", new JSONArray());
        data.put("curtainGroupList", new JSONArray());
        data.put("panelList", new JSONArray());
        data.put("voiceList", new JSONArray());
        return answer(1, "ok", data);
    }

    // ---- scenes -----------------------------------------------------------------------------

    /** POST /api/scene/index {family_id}: data.sceneList[] and data.nowScene (null or {scene_code}). */
    private JSONObject sceneIndex(Request request) {
        JSONObject family = familyOf(request, "family_id");
        if (family == null) {
            return noFamily();
        }
        JSONArray list = new JSONArray();
        scenes.stream().filter(s -> s.getIntValue("family_id") == family.getIntValue("id")).forEach(list::add);
        JSONObject data = new JSONObject(true);
        data.put("sceneList", list);
        data.put("nowScene", family.get("now_scene"));
        return answer(1, "ok", data);
    }

    // ---- the other pages --------------------------------------------------------------------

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

    private static Map<String, String> parseForm(String body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** Reads the parts of a multipart/form-data body: text fields into the request's fields, the part "file" as its file. */
    private static void parseMultipart(byte[] body, String contentType, Request request) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
        // ISO-8859-1 maps each byte to one char, so offsets in the text are offsets in the bytes.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf(boundary);
        while (start >= 0) {
            int headerStart = start + boundary.length() + 2;
            int headerEnd = text.indexOf("\r\n\r\n", headerStart);
            int next = text.indexOf("\r\n" + boundary, headerStart);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = text.substring(headerStart, headerEnd);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next);
            if (name.find()) {
                if (fileName.find()) {
                    request.fileName = fileName.group(1);
                    request.file = content;
                } else {
                    request.fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            start = next + 2;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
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
