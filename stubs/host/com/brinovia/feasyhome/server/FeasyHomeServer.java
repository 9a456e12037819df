/*
 * Stand-in for the app's server (the maker's HTTP service behind api/Api.java and
 * network.DeviceNetwork, not part of this project): a small HTTP server on the JDK's
 * com.sun.net.httpserver that answers the app's endpoints under <base> = http://127.0.0.1:<port>/home,
 * one handler per path, with answers computed from the request. Runs point the app at it through
 * the system property "feasyhome.server".
 *
 * The api/Api.java endpoints answer {code, msg, data} (code 1 = success) from the state kept here
 * (users, families and their members and invitations, rooms, light and curtain groups with their
 * devices, panels with their buttons, voice boxes, scenes with their groups, uploads; plus the
 * pickers' dictionaries and the scene templates made at construction). A new group takes the
 * lowest group number (1-255) free in its family. Login is by phone and SMS code: getCaptcha makes a
 * code per request and prints it (no SMS is sent); mobilelogin checks it and hands out a token,
 * which every other endpoint takes from the "token" header or form field. To add an endpoint,
 * register it in start() with api(path, handler) and write a handler that reads the request's
 * fields and returns answer(...).
 */
package com.brinovia.feasyhome.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class FeasyHomeServer {

    /** The system property the app reads its server's base URL from. */
    public static final String PROPERTY = "feasyhome.server";

    /** Path of every endpoint below the host, as in the app's default base URL. */
    private static final String BASE_PATH = "/home";

    /** device_type of light groups and of curtain groups. */
    private static final String LIGHT = "01";
    private static final String CURTAIN = "05";

    /** Buttons of a panel (the app's panels, product 0x82 sub-type 01, have four). */
    private static final int PANEL_BUTTONS = 4;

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
    /** Light ("01") and curtain ("05") groups: {id, family_id, room_id, group_name, address "NN", address_number, device_type, location + light or curtain_code}. */
    private final List<JSONObject> groups = new ArrayList<>();
    /** Lights and curtains in their groups: {id, family_id, room_id, group_id, address, device_type "1" or "5", mac, device_id, device_ver, second_type, destination (decimal)}. */
    private final List<JSONObject> devices = new ArrayList<>();
    /** Panels: {id, family_id, room_id, device_type "02", device_name, mac, device_id, device_ver, second_type, destination, enable, percent}. */
    private final List<JSONObject> panels = new ArrayList<>();
    /** Bound panel buttons: {panel_id, btn_id, bind_id, bind_type}; a button without an entry is free. */
    private final List<JSONObject> buttons = new ArrayList<>();
    /** Voice boxes: {id, family_id, room_id, device_type "04", device_name, mac, device_id, device_ver, second_type, destination}. */
    private final List<JSONObject> voices = new ArrayList<>();
    /** Groups in scenes: {family_id, scene_code, group_id}. */
    private final List<JSONObject> sceneGroups = new ArrayList<>();
    /** Invitations of appShareQrcode: {share_id, family_id, auth_type, user_id}. */
    private final List<JSONObject> shares = new ArrayList<>();
    /** The pickers of a new group: locations (a voice box's table rows 0-31), lights and curtain types (its columns 0-15). */
    private final JSONArray locations = dictionary("客厅", "主卧", "次卧", "餐厅", "厨房", "书房", "阳台", "走廊", "卫生间", "玄关");
    private final JSONArray lightNames = dictionary("主灯", "筒灯", "射灯", "灯带", "吊灯", "壁灯", "台灯", "落地灯");
    private final JSONArray curtainTypes = dictionary("布帘", "纱帘", "卷帘", "百叶帘");
    /** The scene templates of sceneConfigList: {id, scene_name, scene_image}, their images kept with the uploads. */
    private final JSONArray sceneTemplates = new JSONArray();

    public FeasyHomeServer() {
        String[] names = {"回家", "离家", "会客", "就餐", "观影", "睡眠", "起床", "阅读"};
        int[] colours = {0xF5A623, 0x4A4A4A, 0x7ED321, 0xD0021B, 0x4A90E2, 0x2F3B73, 0xF8E71C, 0x8B572A};
        for (int i = 0; i < names.length; i++) {
            String path = "/uploads/scene/" + (i + 1) + ".png";
            uploads.put(path, png(colours[i]));
            JSONObject template = new JSONObject(true);
            template.put("id", i + 1);
            template.put("scene_name", names[i]);
            template.put("scene_image", path);
            sceneTemplates.add(template);
        }
    }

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
        api("/api/family/dissolveNetwork", this::dissolveNetwork, true);
        api("/api/family/appShareQrcode", this::shareQrcode, true);
        api("/api/family/joinFamily", this::joinFamily, true);
        api("/api/family/getLocationList", request -> answer(1, "ok", locations), true);
        api("/api/family/getLightList", request -> answer(1, "ok", lightNames), true);
        api("/api/curtain/curtainTypeList", request -> answer(1, "ok", curtainTypes), true);
        api("/api/family/enableGroupAddress", this::enableGroupAddress, true);
        api("/api/device/groupList", request -> groupList(request, LIGHT), true);
        api("/api/curtain/groupList", request -> groupList(request, CURTAIN), true);
        api("/api/device/createGroup", request -> createGroup(request, LIGHT), true);
        api("/api/curtain/createGroup", request -> createGroup(request, CURTAIN), true);
        api("/api/device/deleteGroup", request -> deleteGroup(request, LIGHT), true);
        api("/api/curtain/deleteGroup", request -> deleteGroup(request, CURTAIN), true);
        api("/api/device/createDevice", request -> createDevice(request, LIGHT), true);
        api("/api/curtain/createCurtain", request -> createDevice(request, CURTAIN), true);
        api("/api/device/list", request -> deviceList(request, LIGHT), true);
        api("/api/curtain/curtainList", request -> deviceList(request, CURTAIN), true);
        api("/api/device/delete", this::deleteDevice, true);
        api("/api/panel/createPanel", request -> createBox(request, panels), true);
        api("/api/panel/panelDetail", this::panelDetail, true);
        api("/api/panel/groupList", this::panelGroupList, true);
        api("/api/panel/updateLayout", this::updateLayout, true);
        api("/api/panel/setPanel", this::setPanel, true);
        api("/api/panel/deletePanel", request -> deleteBox(request, panels), true);
        api("/api/voice/createVoice", request -> createBox(request, voices), true);
        api("/api/voice/voiceDetail", this::voiceDetail, true);
        api("/api/voice/lightTableList", request -> voiceTable(request, LIGHT), true);
        api("/api/voice/curtainTableList", request -> voiceTable(request, CURTAIN), true);
        api("/api/voice/deleteVoice", request -> deleteBox(request, voices), true);
        api("/api/scene/sceneConfigList", request -> answer(1, "ok", sceneTemplates), true);
        api("/api/scene/addScene", this::addScene, true);
        api("/api/scene/nowScene", this::nowScene, true);
        api("/api/scene/deleteScene", this::deleteScene, true);
        api("/api/scene/sceneDetail", this::sceneDetail, true);
        api("/api/scene/groupList", this::sceneGroupList, true);
        api("/api/scene/joinSceneGroup", this::joinSceneGroup, true);
        api("/api/scene/deleteSceneGroup", this::deleteSceneGroup, true);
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

    /** POST /api/family/deleteFamily {family_id}: only its creator may; its rooms, scenes, members, devices and invitations go too. */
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
        shares.removeIf(s -> s.getIntValue("family_id") == id);
        removeDevices(id);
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

    /** The room of the id in the family, or null. */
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
        return noRoom();
    }

    /** POST /api/family/deleteRoom {family_id, room_id}: refused while groups, panels or voice boxes are in it. */
    private JSONObject deleteRoom(Request request) {
        JSONObject family = familyOf(request, "family_id");
        if (family == null) {
            return noFamily();
        }
        JSONObject room = roomOf(family, request.getInt("room_id"));
        if (room == null) {
            return noRoom();
        }
        if (!inRoom(groups, room).isEmpty() || !inRoom(panels, room).isEmpty() || !inRoom(voices, room).isEmpty()) {
            return answer(0, "Please remove the devices of the room first", null);
        }
        rooms.remove(room);
        return answer(1, "Deleted successfully", null);
    }

    /**
     * GET /api/family/index?family_id=[&room_id=]: without a room, data.roomList[]; with one, the
     * room's data.lightGroupList and curtainGroupList (groups with device_count), panelList and
     * voiceList.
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
        JSONObject room = roomOf(family, request.getInt("room_id"));
        if (room == null) {
            return noRoom();
        }
        data.put("lightGroupList", groupItems(room, LIGHT));
        data.put("curtainGroupList", groupItems(room, CURTAIN));
        data.put("panelList", inRoom(panels, room));
        data.put("voiceList", inRoom(voices, room));
        return answer(1, "ok", data);
    }

    // ---- scenes -----------------------------------------------------------------------------

    /**
     * POST /api/scene/index {family_id}: data.sceneList[] (each with its groupList and
     * curtainGroupList as sceneDetail gives them) and data.nowScene (null or {scene_code}).
     */
    private JSONObject sceneIndex(Request request) {
        JSONObject family = familyOf(request, "family_id");
        if (family == null) {
            return noFamily();
        }
        JSONArray list = new JSONArray();
        for (JSONObject scene : scenesOf(family)) {
            JSONObject item = new JSONObject(true);
            item.putAll(scene);
            item.put("groupList", sceneGroupItems(scene, LIGHT));
            item.put("curtainGroupList", sceneGroupItems(scene, CURTAIN));
            list.add(item);
        }
        JSONObject data = new JSONObject(true);
        data.put("sceneList", list);
        data.put("nowScene", family.get("now_scene"));
        return answer(1, "ok", data);
    }

    // ---- sharing and the network ------------------------------------------------------------

    private JSONObject familyById(int id) {
        return families.stream().filter(f -> f.getIntValue("id") == id).findFirst().orElse(null);
    }

    /**
     * POST /api/family/appShareQrcode {family_id, auth_type "member" | "manage"}: a new invitation,
     * data {share_id, family_id, family_name, auth_type, userInfo {nickname, avatar}} (what the QR
     * code carries). Only a manager may invite a manager.
     */
    private JSONObject shareQrcode(Request request) {
        JSONObject family = familyOf(request, "family_id");
        if (family == null) {
            return noFamily();
        }
        String authType = request.get("auth_type");
        if (!(authType.equals("member") || authType.equals("manage"))) {
            return answer(0, "Invalid parameters", null);
        }
        if (authType.equals("manage") && !"manage".equals(authOf(family, request.user))) {
            return answer(0, "Only a manager can invite a manager", null);
        }
        JSONObject share = new JSONObject(true);
        share.put("share_id", UUID.randomUUID().toString());
        share.put("family_id", family.getIntValue("id"));
        share.put("auth_type", authType);
        share.put("user_id", request.user.getIntValue("id"));
        shares.add(share);
        JSONObject userInfo = new JSONObject(true);
        userInfo.put("nickname", request.user.getString("nickname"));
        userInfo.put("avatar", request.user.getString("avatar"));
        JSONObject data = new JSONObject(true);
        data.put("share_id", share.getString("share_id"));
        data.put("family_id", family.getIntValue("id"));
        data.put("family_name", family.getString("family_name"));
        data.put("auth_type", authType);
        data.put("userInfo", userInfo);
        return answer(1, "ok", data);
    }

    /**
     * POST /api/family/joinFamily {share_id}: the user joins the family of the invitation with its
     * auth_type (and is added to the family's member_id or manage_id); data = the family's id.
     */
    private JSONObject joinFamily(Request request) {
        JSONObject share = shares.stream().filter(s -> s.getString("share_id").equals(request.get("share_id")))
                .findFirst().orElse(null);
        if (share == null) {
            return answer(0, "The invitation is not valid", null);
        }
        JSONObject family = familyById(share.getIntValue("family_id"));
        if (authOf(family, request.user) != null) {
            return answer(0, "You are already a member of this family", null);
        }
        int userId = request.user.getIntValue("id");
        JSONObject member = new JSONObject(true);
        member.put("family_id", family.getIntValue("id"));
        member.put("user_id", userId);
        member.put("auth_type", share.getString("auth_type"));
        members.add(member);
        String field = share.getString("auth_type").equals("manage") ? "manage_id" : "member_id";
        String ids = family.getString(field);
        family.put(field, ids.isEmpty() ? String.valueOf(userId) : ids + "," + userId);
        return answer(1, "Joined successfully", family.getIntValue("id"));
    }

    /**
     * POST /api/family/dissolveNetwork {family_id, password}: a manager resets the family's
     * network; its groups, lights, curtains, panels and voice boxes go, its rooms and scenes stay.
     */
    private JSONObject dissolveNetwork(Request request) {
        JSONObject family = familyOf(request, "family_id");
        if (family == null) {
            return noFamily();
        }
        if (!"manage".equals(authOf(family, request.user))) {
            return answer(0, "Only a manager can dissolve the network", null);
        }
        removeDevices(family.getIntValue("id"));
        return answer(1, "Dissolved successfully", null);
    }

    /** Removes the family's groups (with their places in scenes), lights, curtains, panels (with their buttons) and voice boxes. */
    private void removeDevices(int familyId) {
        groups.removeIf(g -> g.getIntValue("family_id") == familyId);
        sceneGroups.removeIf(g -> g.getIntValue("family_id") == familyId);
        devices.removeIf(d -> d.getIntValue("family_id") == familyId);
        panels.stream().filter(p -> p.getIntValue("family_id") == familyId)
                .forEach(p -> buttons.removeIf(b -> b.getIntValue("panel_id") == p.getIntValue("id")));
        panels.removeIf(p -> p.getIntValue("family_id") == familyId);
        voices.removeIf(v -> v.getIntValue("family_id") == familyId);
    }

    // ---- groups, lights and curtains --------------------------------------------------------

    /** The room of the request's room_id in the family of its family_id, or null. */
    private JSONObject roomOf(Request request) {
        JSONObject family = familyOf(request, "family_id");
        return family == null ? null : roomOf(family, request.getInt("room_id"));
    }

    /** The room of the request's room_id in any of the user's families, or null. */
    private JSONObject userRoom(Request request) {
        for (JSONObject room : rooms) {
            if (room.getIntValue("id") == request.getInt("room_id")
                    && authOf(familyById(room.getIntValue("family_id")), request.user) != null) {
                return room;
            }
        }
        return null;
    }

    private static JSONObject noRoom() {
        return answer(0, "Room does not exist", null);
    }

    /** The entries of a list (groups, panels, voice boxes) in the room. */
    private static JSONArray inRoom(List<JSONObject> list, JSONObject room) {
        JSONArray result = new JSONArray();
        list.stream().filter(e -> e.getIntValue("room_id") == room.getIntValue("id")).forEach(result::add);
        return result;
    }

    /** The family's group of the address ("NN"), or null. */
    private JSONObject groupOf(int familyId, String address) {
        return groups.stream().filter(g -> g.getIntValue("family_id") == familyId && g.getString("address").equals(address))
                .findFirst().orElse(null);
    }

    /** The room's group of the type and address, or null. */
    private JSONObject groupOf(JSONObject room, String type, String address) {
        JSONObject group = groupOf(room.getIntValue("family_id"), address);
        return group != null && group.getIntValue("room_id") == room.getIntValue("id")
                && group.getString("device_type").equals(type) ? group : null;
    }

    private JSONObject groupById(int id) {
        return groups.stream().filter(g -> g.getIntValue("id") == id).findFirst().orElse(null);
    }

    private static JSONObject noGroup() {
        return answer(0, "Group does not exist", null);
    }

    private List<JSONObject> devicesOf(JSONObject group) {
        return devices.stream().filter(d -> d.getIntValue("group_id") == group.getIntValue("id")).toList();
    }

    /** A group as the app reads it (DevGroupBean): the stored fields and its device_count. */
    private JSONObject groupItem(JSONObject group) {
        JSONObject item = new JSONObject(true);
        item.putAll(group);
        item.put("device_count", devicesOf(group).size());
        return item;
    }

    /** The room's groups of the type, as groupItem gives them. */
    private JSONArray groupItems(JSONObject room, String type) {
        JSONArray list = new JSONArray();
        for (Object group : inRoom(groups, room)) {
            if (((JSONObject) group).getString("device_type").equals(type)) {
                list.add(groupItem((JSONObject) group));
            }
        }
        return list;
    }

    /**
     * The cell of a group in a voice box's table, "row:column": a light group's location and light
     * codes, a curtain group's row 32 and curtain type code.
     */
    private static String cell(JSONObject group) {
        return group.getString("device_type").equals(LIGHT)
                ? group.getIntValue("location") + ":" + group.getIntValue("light")
                : "32:" + group.getIntValue("curtain_code");
    }

    /** POST /api/device/groupList and /api/curtain/groupList {family_id, room_id, device_type}: data[] the room's groups of the path's type. */
    private JSONObject groupList(Request request, String type) {
        JSONObject room = roomOf(request);
        return room == null ? noRoom() : answer(1, "ok", groupItems(room, type));
    }

    /**
     * POST /api/family/enableGroupAddress {family_id, room_id, device_type, groupName, location,
     * light | curtain_name, curtain_code}: data = the lowest group number (1-255) that no group of
     * the family has; light and curtain groups share the numbers. createGroup takes it.
     */
    private JSONObject enableGroupAddress(Request request) {
        JSONObject room = roomOf(request);
        if (room == null) {
            return noRoom();
        }
        for (int number = 1; number <= 255; number++) {
            if (groupOf(room.getIntValue("family_id"), String.format("%02X", number)) == null) {
                return answer(1, "ok", number);
            }
        }
        return answer(0, "No free group address", null);
    }

    /**
     * POST /api/device/createGroup {family_id, room_id, device_type "01", groupName, location,
     * light, address, address_number} and /api/curtain/createGroup {family_id, room_id, device_type
     * "05", curtain_name, curtain_code, address, address_number}: a group of the room on a free
     * number (address = number as 2 upper-case hex digits). A room has one group per cell of a voice
     * box's table (location and light, or curtain type). data = the group's id.
     */
    private JSONObject createGroup(Request request, String type) {
        JSONObject room = roomOf(request);
        if (room == null) {
            return noRoom();
        }
        boolean light = type.equals(LIGHT);
        String name = request.get(light ? "groupName" : "curtain_name").trim();
        boolean codes = light ? hasCode(locations, request.get("location")) && hasCode(lightNames, request.get("light"))
                : hasCode(curtainTypes, request.get("curtain_code"));
        if (name.isEmpty() || !codes || !request.get("device_type").equals(type)) {
            return answer(0, "Invalid parameters", null);
        }
        int number = request.getInt("address_number");
        String address = request.get("address");
        if (number < 1 || number > 255 || !address.equals(String.format("%02X", number))) {
            return answer(0, "Invalid group address", null);
        }
        if (groupOf(room.getIntValue("family_id"), address) != null) {
            return answer(0, "Group address is in use", null);
        }
        JSONObject group = new JSONObject(true);
        group.put("id", nextId++);
        group.put("family_id", room.getIntValue("family_id"));
        group.put("room_id", room.getIntValue("id"));
        group.put("group_name", name);
        group.put("address", address);
        group.put("address_number", number);
        group.put("device_type", type);
        if (light) {
            group.put("location", request.getInt("location"));
            group.put("light", request.getInt("light"));
        } else {
            group.put("curtain_code", request.getInt("curtain_code"));
        }
        for (Object other : inRoom(groups, room)) {
            if (cell((JSONObject) other).equals(cell(group))) {
                return answer(0, "Group already exists", null);
            }
        }
        groups.add(group);
        return answer(1, "Created successfully", group.getIntValue("id"));
    }

    /** POST /api/device/deleteGroup and /api/curtain/deleteGroup {family_id, room_id, address}: the group, its devices, its places in scenes and panel buttons go. */
    private JSONObject deleteGroup(Request request, String type) {
        JSONObject room = roomOf(request);
        JSONObject group = room == null ? null : groupOf(room, type, request.get("address"));
        if (group == null) {
            return noGroup();
        }
        groups.remove(group);
        devices.removeIf(d -> d.getIntValue("group_id") == group.getIntValue("id"));
        sceneGroups.removeIf(g -> g.getIntValue("group_id") == group.getIntValue("id"));
        panels.stream().filter(p -> p.getIntValue("family_id") == group.getIntValue("family_id"))
                .forEach(p -> buttons.removeIf(b -> b.getIntValue("panel_id") == p.getIntValue("id")
                        && b.getString("bind_type").equals(type) && b.getString("bind_id").equals(group.getString("address"))));
        return answer(1, "Deleted successfully", null);
    }

    /**
     * POST /api/device/createDevice and /api/curtain/createCurtain {family_id, room_id, group_id,
     * group_name, address, device_type, mac, device_id, device_ver, second_type, destination}: the
     * provisioned light or curtain joins the group (a device of the family with the same mac is
     * replaced). data = the device's id.
     */
    private JSONObject createDevice(Request request, String type) {
        JSONObject room = roomOf(request);
        JSONObject group = room == null ? null : groupOf(room, type, request.get("address"));
        if (group == null || group.getIntValue("id") != request.getInt("group_id")) {
            return noGroup();
        }
        if (request.get("mac").isEmpty() || request.getInt("destination") <= 0) {
            return answer(0, "Invalid parameters", null);
        }
        int familyId = group.getIntValue("family_id");
        devices.removeIf(d -> d.getIntValue("family_id") == familyId && d.getString("mac").equals(request.get("mac")));
        JSONObject device = new JSONObject(true);
        device.put("id", nextId++);
        device.put("family_id", familyId);
        device.put("room_id", group.getIntValue("room_id"));
        device.put("group_id", group.getIntValue("id"));
        device.put("address", group.getString("address"));
        device.put("device_type", String.valueOf(Integer.parseInt(type, 16)));
        device.put("mac", request.get("mac"));
        device.put("device_id", request.get("device_id"));
        device.put("device_ver", request.get("device_ver"));
        device.put("second_type", request.get("second_type"));
        device.put("destination", String.valueOf(request.getInt("destination")));
        devices.add(device);
        return answer(1, "Added successfully", device.getIntValue("id"));
    }

    /**
     * POST /api/device/list {room_id, address} and /api/curtain/curtainList {family_id, room_id,
     * address}: data.list[] the devices of the group (DevBean; destination in decimal).
     */
    private JSONObject deviceList(Request request, String type) {
        JSONObject room = userRoom(request);
        JSONObject group = room == null ? null : groupOf(room, type, request.get("address"));
        if (group == null) {
            return noGroup();
        }
        JSONObject data = new JSONObject(true);
        data.put("list", devicesOf(group));
        return answer(1, "ok", data);
    }

    /** POST /api/device/delete {family_id, room_id, address, mac}: the light leaves its group. */
    private JSONObject deleteDevice(Request request) {
        JSONObject room = roomOf(request);
        JSONObject group = room == null ? null : groupOf(room, LIGHT, request.get("address"));
        if (group == null) {
            return noGroup();
        }
        return devices.removeIf(d -> d.getIntValue("group_id") == group.getIntValue("id") && d.getString("mac").equals(request.get("mac")))
                ? answer(1, "Deleted successfully", null)
                : noDevice();
    }

    // ---- panels and voice boxes -------------------------------------------------------------

    /**
     * POST /api/panel/createPanel and /api/voice/createVoice {family_id, room_id, device_type "02"
     * | "04", mac, device_id, device_ver, second_type, destination}: the provisioned panel or voice
     * box joins the room (one of the family with the same mac is replaced), named after its kind
     * and the end of its mac; a panel starts with its backlight enabled at 100 %. data = its id.
     */
    private JSONObject createBox(Request request, List<JSONObject> list) {
        JSONObject room = roomOf(request);
        if (room == null) {
            return noRoom();
        }
        boolean panel = list == panels;
        String mac = request.get("mac");
        if (mac.isEmpty() || request.getInt("destination") <= 0 || !request.get("device_type").equals(panel ? "02" : "04")) {
            return answer(0, "Invalid parameters", null);
        }
        int familyId = room.getIntValue("family_id");
        for (JSONObject old : list) {
            if (old.getIntValue("family_id") == familyId && old.getString("mac").equals(mac)) {
                buttons.removeIf(b -> b.getIntValue("panel_id") == old.getIntValue("id"));
            }
        }
        list.removeIf(b -> b.getIntValue("family_id") == familyId && b.getString("mac").equals(mac));
        JSONObject box = new JSONObject(true);
        box.put("id", nextId++);
        box.put("family_id", familyId);
        box.put("room_id", room.getIntValue("id"));
        box.put("device_type", request.get("device_type"));
        String digits = mac.replace(":", "");
        box.put("device_name", (panel ? "面板 " : "语音 ") + digits.substring(Math.max(0, digits.length() - 4)));
        box.put("mac", mac);
        box.put("device_id", request.get("device_id"));
        box.put("device_ver", request.get("device_ver"));
        box.put("second_type", request.get("second_type"));
        box.put("destination", request.getInt("destination"));
        if (panel) {
            box.put("enable", "1");
            box.put("percent", "100");
        }
        list.add(box);
        return answer(1, "Added successfully", box.getIntValue("id"));
    }

    /** The panel or voice box of the request's mac in one of the user's families (that of family_id when given), or null. */
    private JSONObject boxOf(Request request, List<JSONObject> list) {
        for (JSONObject box : list) {
            if (box.getString("mac").equals(request.get("mac"))
                    && (request.get("family_id").isEmpty() || box.getIntValue("family_id") == request.getInt("family_id"))
                    && authOf(familyById(box.getIntValue("family_id")), request.user) != null) {
                return box;
            }
        }
        return null;
    }

    private static JSONObject noDevice() {
        return answer(0, "Device does not exist", null);
    }

    /** POST /api/panel/deletePanel {family_id, room_id, mac} and /api/voice/deleteVoice {family_id, mac}. */
    private JSONObject deleteBox(Request request, List<JSONObject> list) {
        JSONObject box = boxOf(request, list);
        if (box == null) {
            return noDevice();
        }
        list.remove(box);
        if (list == panels) {
            buttons.removeIf(b -> b.getIntValue("panel_id") == box.getIntValue("id"));
        }
        return answer(1, "Deleted successfully", null);
    }

    private JSONObject buttonOf(JSONObject panel, int btnId) {
        return buttons.stream().filter(b -> b.getIntValue("panel_id") == panel.getIntValue("id") && b.getIntValue("btn_id") == btnId)
                .findFirst().orElse(null);
    }

    /**
     * POST /api/panel/panelDetail {mac}: data.panel (the panel) and data.layoutList[] one entry per
     * button {btn_id, title, select "false", bind_id, bind_type}; a bound button's title is its
     * group's group_name or scene's scene_name, a free one's bind_id and bind_type are "".
     */
    private JSONObject panelDetail(Request request) {
        JSONObject panel = boxOf(request, panels);
        if (panel == null) {
            return noDevice();
        }
        JSONArray layout = new JSONArray();
        for (int i = 0; i < PANEL_BUTTONS; i++) {
            JSONObject button = buttonOf(panel, i);
            JSONObject item = new JSONObject(true);
            item.put("btn_id", i);
            item.put("select", "false");
            item.put("bind_id", button == null ? "" : button.getString("bind_id"));
            item.put("bind_type", button == null ? "" : button.getString("bind_type"));
            if (button == null) {
                item.put("title", "按键" + (i + 1));
            } else if (button.getString("bind_type").equals("1A")) {
                item.put("title", sceneOf(panel.getIntValue("family_id"), button.getString("bind_id")).getString("scene_name"));
            } else if (button.getString("bind_type").equals("1C")) {
                item.put("title", "颜色选择");
            } else {
                item.put("title", groupOf(panel.getIntValue("family_id"), button.getString("bind_id")).getString("group_name"));
            }
            layout.add(item);
        }
        JSONObject data = new JSONObject(true);
        data.put("panel", panel);
        data.put("layoutList", layout);
        return answer(1, "ok", data);
    }

    /**
     * POST /api/panel/groupList {family_id, room_id}: what a panel button can bind, the family's
     * data.groupList[] and curtainGroupList[] (groups with room {id, room_name}) and sceneList[].
     */
    private JSONObject panelGroupList(Request request) {
        JSONObject family = familyOf(request, "family_id");
        if (family == null) {
            return noFamily();
        }
        JSONArray lightList = new JSONArray();
        JSONArray curtainList = new JSONArray();
        for (JSONObject room : rooms) {
            if (room.getIntValue("family_id") == family.getIntValue("id")) {
                for (String type : List.of(LIGHT, CURTAIN)) {
                    for (Object group : groupItems(room, type)) {
                        // One object per group: a shared one would be written as a fastjson $ref.
                        JSONObject roomItem = new JSONObject(true);
                        roomItem.put("id", room.getIntValue("id"));
                        roomItem.put("room_name", room.getString("room_name"));
                        ((JSONObject) group).put("room", roomItem);
                        (type.equals(LIGHT) ? lightList : curtainList).add(group);
                    }
                }
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("groupList", lightList);
        data.put("curtainGroupList", curtainList);
        data.put("sceneList", scenesOf(family));
        return answer(1, "ok", data);
    }

    /**
     * POST /api/panel/updateLayout {mac, family_id, room_id, second_type, device_type, btn_id
     * (0-based), do_type "1" bind | "0" unbind, bind_type, bind_id}: binds the button to a group
     * (bind_type "01" / "05", bind_id its address), a scene ("1A", its scene_code) or the colour
     * choice ("1C", "00"), or frees it.
     */
    private JSONObject updateLayout(Request request) {
        JSONObject panel = boxOf(request, panels);
        if (panel == null) {
            return noDevice();
        }
        if (!request.get("btn_id").matches("\\d+") || request.getInt("btn_id") >= PANEL_BUTTONS) {
            return answer(0, "Button does not exist", null);
        }
        JSONObject button = buttonOf(panel, request.getInt("btn_id"));
        if (request.get("do_type").equals("0")) {
            if (button == null) {
                return answer(0, "Button is not bound", null);
            }
            buttons.remove(button);
            return answer(1, "Unbound successfully", null);
        }
        String type = request.get("bind_type");
        String id = request.get("bind_id");
        int familyId = panel.getIntValue("family_id");
        boolean known = switch (type) {
            case LIGHT, CURTAIN -> groupOf(familyId, id) != null && groupOf(familyId, id).getString("device_type").equals(type);
            case "1A" -> sceneOf(familyId, id) != null;
            case "1C" -> id.equals("00");
            default -> false;
        };
        if (!request.get("do_type").equals("1") || !known) {
            return answer(0, "Invalid parameters", null);
        }
        if (button == null) {
            button = new JSONObject(true);
            button.put("panel_id", panel.getIntValue("id"));
            button.put("btn_id", request.getInt("btn_id"));
            buttons.add(button);
        }
        button.put("bind_id", id);
        button.put("bind_type", type);
        return answer(1, "Bound successfully", null);
    }

    /** POST /api/panel/setPanel {mac, family_id, device_name, enable, percent}. */
    private JSONObject setPanel(Request request) {
        JSONObject panel = boxOf(request, panels);
        if (panel == null) {
            return noDevice();
        }
        if (request.get("device_name").trim().isEmpty()) {
            return answer(0, "Device name can not be empty", null);
        }
        panel.put("device_name", request.get("device_name").trim());
        panel.put("enable", request.get("enable"));
        panel.put("percent", request.get("percent"));
        return answer(1, "Modified successfully", null);
    }

    /** POST /api/voice/voiceDetail {mac}: data = the voice box. */
    private JSONObject voiceDetail(Request request) {
        JSONObject voice = boxOf(request, voices);
        return voice == null ? noDevice() : answer(1, "ok", voice);
    }

    /**
     * GET /api/voice/lightTableList?mac= and /api/voice/curtainTableList?mac=: the table of the
     * voice box's room, data.tableData "row:column:ADDRESS,..." (each light or curtain group's
     * cell and address), data.first_index (the lowest row in it, 0 when empty) and data.room_code.
     */
    private JSONObject voiceTable(Request request, String type) {
        JSONObject voice = boxOf(request, voices);
        if (voice == null) {
            return noDevice();
        }
        JSONObject room = rooms.stream().filter(r -> r.getIntValue("id") == voice.getIntValue("room_id")).findFirst().orElseThrow();
        List<String> cells = new ArrayList<>();
        int first = Integer.MAX_VALUE;
        for (Object group : groupItems(room, type)) {
            String cell = cell((JSONObject) group);
            cells.add(cell + ":" + ((JSONObject) group).getString("address"));
            first = Math.min(first, toInt(cell.substring(0, cell.indexOf(':'))));
        }
        JSONObject data = new JSONObject(true);
        data.put("tableData", String.join(",", cells));
        data.put("first_index", cells.isEmpty() ? 0 : first);
        data.put("room_code", room.getIntValue("room_code"));
        return answer(1, "ok", data);
    }

    // ---- scenes -----------------------------------------------------------------------------

    private List<JSONObject> scenesOf(JSONObject family) {
        return scenes.stream().filter(s -> s.getIntValue("family_id") == family.getIntValue("id")).toList();
    }

    /** The family's scene of the scene_code, or null. */
    private JSONObject sceneOf(int familyId, String code) {
        return scenes.stream().filter(s -> s.getIntValue("family_id") == familyId && s.getString("scene_code").equals(code))
                .findFirst().orElse(null);
    }

    /** The scene of the request's family_id and scene_code, or null. */
    private JSONObject sceneOf(Request request) {
        JSONObject family = familyOf(request, "family_id");
        return family == null ? null : sceneOf(family.getIntValue("id"), request.get("scene_code"));
    }

    private static JSONObject noScene() {
        return answer(0, "Scene does not exist", null);
    }

    /** The scene's groups of the type as the app reads them (SceneGroupBean): {id (the group's), room_id, group_name, device_count, group_address, device_type}. */
    private JSONArray sceneGroupItems(JSONObject scene, String type) {
        JSONArray list = new JSONArray();
        for (JSONObject entry : sceneGroups) {
            if (entry.getIntValue("family_id") == scene.getIntValue("family_id")
                    && entry.getString("scene_code").equals(scene.getString("scene_code"))) {
                JSONObject group = groupById(entry.getIntValue("group_id"));
                if (group.getString("device_type").equals(type)) {
                    JSONObject item = new JSONObject(true);
                    item.put("id", group.getIntValue("id"));
                    item.put("room_id", group.getIntValue("room_id"));
                    item.put("group_name", group.getString("group_name"));
                    item.put("device_count", devicesOf(group).size());
                    item.put("group_address", group.getString("address"));
                    item.put("device_type", type);
                    list.add(item);
                }
            }
        }
        return list;
    }

    /**
     * POST /api/scene/addScene {family_id, scene_name, scene_image, scene_code}: a scene under the
     * code the app chose (the number the devices know it by); a code or name the family has is
     * refused. data = the scene's id.
     */
    private JSONObject addScene(Request request) {
        JSONObject family = familyOf(request, "family_id");
        if (family == null) {
            return noFamily();
        }
        String name = request.get("scene_name").trim();
        String code = request.get("scene_code");
        if (name.isEmpty() || code.isEmpty()) {
            return answer(0, "Invalid parameters", null);
        }
        if (scenesOf(family).stream().anyMatch(s -> s.getString("scene_code").equals(code) || s.getString("scene_name").equals(name))) {
            return answer(0, "Scene already exists", null);
        }
        JSONObject scene = new JSONObject(true);
        scene.put("id", nextId++);
        scene.put("family_id", family.getIntValue("id"));
        scene.put("scene_name", name);
        scene.put("scene_image", request.get("scene_image"));
        scene.put("scene_code", code);
        scene.put("show_popup", 0);
        scene.put("is_on", 0);
        scenes.add(scene);
        return answer(1, "Created successfully", scene.getIntValue("id"));
    }

    /** POST /api/scene/nowScene {family_id, id}: the scene becomes the family's nowScene (is_on 1, the others 0). */
    private JSONObject nowScene(Request request) {
        JSONObject family = familyOf(request, "family_id");
        if (family == null) {
            return noFamily();
        }
        JSONObject scene = scenesOf(family).stream().filter(s -> s.getIntValue("id") == request.getInt("id")).findFirst().orElse(null);
        if (scene == null) {
            return noScene();
        }
        scenesOf(family).forEach(s -> s.put("is_on", s == scene ? 1 : 0));
        JSONObject now = new JSONObject(true);
        now.put("scene_code", scene.getString("scene_code"));
        family.put("now_scene", now);
        return answer(1, "Switched successfully", null);
    }

    /** POST /api/scene/deleteScene {family_id, scene_code}: its groups, panel buttons and nowScene go too. */
    private JSONObject deleteScene(Request request) {
        JSONObject scene = sceneOf(request);
        if (scene == null) {
            return noScene();
        }
        int familyId = scene.getIntValue("family_id");
        String code = scene.getString("scene_code");
        scenes.remove(scene);
        sceneGroups.removeIf(g -> g.getIntValue("family_id") == familyId && g.getString("scene_code").equals(code));
        panels.stream().filter(p -> p.getIntValue("family_id") == familyId)
                .forEach(p -> buttons.removeIf(b -> b.getIntValue("panel_id") == p.getIntValue("id")
                        && b.getString("bind_type").equals("1A") && b.getString("bind_id").equals(code)));
        JSONObject family = familyById(familyId);
        if (family.getJSONObject("now_scene") != null && family.getJSONObject("now_scene").getString("scene_code").equals(code)) {
            family.remove("now_scene");
        }
        return answer(1, "Deleted successfully", null);
    }

    /** POST /api/scene/sceneDetail {family_id, scene_code}: data.groupList[] and curtainGroupList[] of the scene (SceneGroupBean). */
    private JSONObject sceneDetail(Request request) {
        JSONObject scene = sceneOf(request);
        if (scene == null) {
            return noScene();
        }
        JSONObject data = new JSONObject(true);
        data.put("groupList", sceneGroupItems(scene, LIGHT));
        data.put("curtainGroupList", sceneGroupItems(scene, CURTAIN));
        return answer(1, "ok", data);
    }

    /** POST /api/scene/groupList {family_id, room_id}: the room's data.groupList[] and curtainGroupList[] (DevGroupBean), what a scene can take. */
    private JSONObject sceneGroupList(Request request) {
        JSONObject room = roomOf(request);
        if (room == null) {
            return noRoom();
        }
        JSONObject data = new JSONObject(true);
        data.put("groupList", groupItems(room, LIGHT));
        data.put("curtainGroupList", groupItems(room, CURTAIN));
        return answer(1, "ok", data);
    }

    /**
     * POST /api/scene/joinSceneGroup {scene_code, family_id, room_id, address, device_type,
     * group_id, type "light" | "curtain"}: the group is in the scene (its levels live in the
     * devices); saving a group the scene has again changes nothing here.
     */
    private JSONObject joinSceneGroup(Request request) {
        JSONObject scene = sceneOf(request);
        if (scene == null) {
            return noScene();
        }
        JSONObject group = groupOf(scene.getIntValue("family_id"), request.get("address"));
        if (group == null || group.getIntValue("id") != request.getInt("group_id")
                || !group.getString("device_type").equals(request.get("device_type"))) {
            return noGroup();
        }
        if (sceneGroupItems(scene, group.getString("device_type")).stream()
                .noneMatch(g -> ((JSONObject) g).getIntValue("id") == group.getIntValue("id"))) {
            JSONObject entry = new JSONObject(true);
            entry.put("family_id", scene.getIntValue("family_id"));
            entry.put("scene_code", scene.getString("scene_code"));
            entry.put("group_id", group.getIntValue("id"));
            sceneGroups.add(entry);
        }
        return answer(1, "Saved successfully", null);
    }

    /** POST /api/scene/deleteSceneGroup {scene_code, family_id, address}: the group leaves the scene. */
    private JSONObject deleteSceneGroup(Request request) {
        JSONObject scene = sceneOf(request);
        if (scene == null) {
            return noScene();
        }
        JSONObject group = groupOf(scene.getIntValue("family_id"), request.get("address"));
        boolean removed = group != null && sceneGroups.removeIf(g -> g.getIntValue("family_id") == scene.getIntValue("family_id")
                && g.getString("scene_code").equals(scene.getString("scene_code")) && g.getIntValue("group_id") == group.getIntValue("id"));
        return removed ? answer(1, "Deleted successfully", null) : answer(0, "Group is not in the scene", null);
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

    /** A picker's entries {text, code}, the codes numbering them from 0. */
    private static JSONArray dictionary(String... texts) {
        JSONArray list = new JSONArray();
        for (int i = 0; i < texts.length; i++) {
            JSONObject entry = new JSONObject(true);
            entry.put("text", texts[i]);
            entry.put("code", String.valueOf(i));
            list.add(entry);
        }
        return list;
    }

    private static boolean hasCode(JSONArray dictionary, String code) {
        return dictionary.stream().anyMatch(e -> ((JSONObject) e).getString("code").equals(code));
    }

    /** A small PNG of one colour (a scene template's picture). */
    private static byte[] png(int rgb) {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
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
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next);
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
