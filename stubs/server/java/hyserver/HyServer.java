/*
 * Stand-in for the app's backend (the real one cannot be had): a small replacement server written from
 * the app's callers. Plain Java 17 (com.sun.net.httpserver) and Gson; all state is in
 * memory and fresh on each start; fixed data (areas, dictionaries, platform config, services, news,
 * products, pages) comes from serverdata/*.json on the class path.
 * Transport: POST <base>/api/<action>[?_=ms], form body; the answer is always HTTP 200 with
 * {"code","msg","data"} as application/json; charset=utf-8. Uploads, images, pages: see Web.java.
 * Rules the app leaves open, settled as the screens imply:
 *  - Status tab values are the model's status numbers; a filter may list several, comma-separated;
 *    "" = all. Message tags: "", deliveryorder, event, system.
 *  - Update check: GET/POST <base>/update/<appkey>[?version=x] answers
 *    {code:0, msg:"", data:{app, version, last, hasnew, downloadurl, explain}} (newest version per app).
 *  - A grab is not confirmed by itself: grabs and bids both wait for the owner's selectBid.
 *  - pricestatus: the bid price against the mean of the offer's open bids (below 95% low, above 105%
 *    high, else normal). Info fee = 50 (config "_infofee") when isinfofee. The shipper pays an order's
 *    carriage into the driver's wallet; an offline-settled order (settletype 1) counts as paid. An order
 *    that is confirmed, receipted (or needs no raw forms) and paid is settled and finished (100).
 *  - delivercode is stored, not checked. shippercomment is written by the shipper (it sets the driver's
 *    star and good/normal/bad counts), drivercomment by the driver. Score: +10 to both parties when an
 *    order finishes, +1 for each comment written; credit is not awarded.
 *  - Certification: a complete application is approved at once (status 10); an incomplete one is
 *    refused with a message naming the missing fields, and nothing is stored.
 *  - Coordinates are stored and served as received (no gcj02/WGS84 conversion).
 *  - Any logged-in user may keep a car team; addTeamDriver sends the driver an invitation message
 *    (apply ok "accept" / cancel "refuse") that handleMessage runs.
 *  - getDeliveryInfoOrders: the owner sees every order of the offer, anyone else only their own.
 * Payment: payRequest with usemoney pays from the wallet at once, and is refused ("Your balance is not
 * enough") when the balance doesn't cover it; without usemoney the request is recorded and its page
 * /pay/<id> offers WeChat pay only, so it stays unpaid.
 * Verification codes: 6 random digits, valid 10 minutes, printed to System.out (the SMS stand-in);
 * code(phone) gives the last one. Push: no push service can be reached; each push is recorded per
 * device token (pushes(token)) and printed. Wallets start at 0 and only the tests can credit one (credit()).
 */
package hyserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HyServer {

    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }

        Fail(String msg) {
            this(1, msg);
        }
    }

    static class Session {
        String token, pushtoken = "";
        long uid, areaId;
    }

    /** One API call: its form params, its session and language, and an optional success message. */
    static class Req {
        final Map<String, String> p;
        final Session ses;
        final boolean zh;
        String okMsg = "";

        Req(Map<String, String> p, Session ses) {
            this.p = p;
            this.ses = ses;
            this.zh = s("_lang").toLowerCase().startsWith("zh");
        }

        /** The trimmed value; absent, "null" (a Java null sent through freeParam) and "" all give "". */
        String s(String k) {
            String v = p.get(k);
            return v == null || v.trim().equals("null") ? "" : v.trim();
        }

        /** "" gives 0; text that is not a finite number gives NaN. */
        double d(String k) {
            return num(s(k));
        }

        long l(String k) {
            double v = d(k);
            return Double.isNaN(v) ? 0 : (long) v;
        }

        boolean flag(String k) {
            String v = s(k);
            return v.equalsIgnoreCase("true") || v.equals("1");
        }

        List<Long> ids(String k) {
            List<Long> r = new ArrayList<>();
            for (String x : s(k).split("[,;\\s]+")) {
                double v = num(x);
                if (!x.isEmpty() && !Double.isNaN(v)) r.add((long) v);
            }
            return r;
        }
    }

    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    final SecureRandom rnd = new SecureRandom();
    HttpServer http;
    ExecutorService pool;
    String base;

    final List<String> actions = new ArrayList<>();
    final Map<String, Long> ids = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<Long, JsonObject> users = new LinkedHashMap<>();
    final Map<Long, String> passwords = new HashMap<>();
    final Map<Long, JsonObject> drivers = new LinkedHashMap<>();   // by user id
    final Map<Long, JsonObject> shippers = new LinkedHashMap<>();  // by user id
    final Map<String, String[]> codes = new HashMap<>();           // phone/usetype -> {code, expiry ms}
    final Map<String, String> lastCodes = new HashMap<>();
    final List<JsonObject> messages = new ArrayList<>();
    final List<JsonObject> moneys = new ArrayList<>();
    final List<JsonObject> scores = new ArrayList<>();
    final List<JsonObject> bankcards = new ArrayList<>();
    final Map<Long, JsonObject> pays = new LinkedHashMap<>();
    final List<String[]> pushes = new ArrayList<>();               // {device token, payload json}

    JsonObject config, content;
    final Map<Long, JsonObject> areas = new LinkedHashMap<>();
    final Map<Long, JsonObject> dics = new HashMap<>();

    final Freight freight = new Freight(this);
    final Web web = new Web(this);

    // ------------------------------------------------------------------ public API for tests and start

    public static HyServer start(int port) throws IOException {
        HyServer s = new HyServer();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + s.http.getAddress().getPort();
        s.load();
        s.http.createContext("/", s::handle);
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "HyServer");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.start();
        return s;
    }

    public String baseUrl() {
        return base;
    }

    public List<String> actions() {
        synchronized (this) {
            return new ArrayList<>(actions);
        }
    }

    public String code(String phone) {
        synchronized (this) {
            return lastCodes.get(phone);
        }
    }

    /** The push payloads recorded for a device token, oldest first: {"custom": PushMsg json, "url", "title", "text"}. */
    public List<String> pushes(String pushtoken) {
        synchronized (this) {
            List<String> r = new ArrayList<>();
            for (String[] p : pushes) if (p[0].equals(pushtoken)) r.add(p[1]);
            return r;
        }
    }

    /** Makes a newer version of an app known to the update check. */
    public void publishVersion(String app, String version, String explain) {
        synchronized (this) {
            content.getAsJsonObject("updates").add(app, o("version", version, "explain", explain));
        }
    }

    /** For tests only: puts money into a user's wallet (the app itself has no way to top one up). */
    public void credit(String phone, double amount) {
        synchronized (this) {
            money(id(userByPhone(phone)), amount, "User", id(userByPhone(phone)), "Credit");
        }
    }

    /** For tests only: makes one user follow another (no follow action is in the app's code). */
    public void follow(String phone, String followedPhone) {
        synchronized (this) {
            freight.follows.computeIfAbsent(id(userByPhone(phone)), k -> new LinkedHashSet<>()).add(id(userByPhone(followedPhone)));
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        HyServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ transport

    void load() throws IOException {
        config = JsonParser.parseString(data("config.json")).getAsJsonObject();
        content = JsonParser.parseString(data("content.json")).getAsJsonObject();
        for (JsonElement e : JsonParser.parseString(data("areas.json")).getAsJsonArray()) {
            JsonObject a = e.getAsJsonObject();
            areas.put(id(a), a);
        }
        for (Map.Entry<String, JsonElement> e : config.getAsJsonObject("datadics").entrySet())
            for (JsonElement d : e.getValue().getAsJsonArray()) {
                dics.put(id(d.getAsJsonObject()), d.getAsJsonObject());
                if (d.getAsJsonObject().has("children"))
                    for (JsonElement c : d.getAsJsonObject().getAsJsonArray("children"))
                        dics.put(id(c.getAsJsonObject()), c.getAsJsonObject());
            }
    }

    /** A data file's text, with its image paths made absolute so Picasso can load them. */
    String data(String file) throws IOException {
        try (InputStream in = HyServer.class.getResourceAsStream("/serverdata/" + file)) {
            if (in == null) throw new IOException("missing /serverdata/" + file);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\"/img/", "\"" + base + "/img/");
        }
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
                p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            if (path.startsWith("/api/")) {
                String action = path.substring(5).replaceAll("/+$", "");
                String json;
                synchronized (this) {
                    actions.add(action);
                    json = api(action, p);
                }
                send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            } else {
                web.serve(ex, path, p);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** The session of a token; an empty or unknown token gets a new anonymous session. */
    Session session(String token) {
        Session s = token == null || token.isEmpty() ? null : sessions.get(token);
        if (s == null) {
            s = new Session();
            s.token = token == null || token.isEmpty() ? randomToken() : token;
            sessions.put(s.token, s);
        }
        return s;
    }

    String randomToken() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 32; i++) b.append("0123456789abcdef".charAt(rnd.nextInt(16)));
        return b.toString();
    }

    String api(String action, Map<String, String> p) {
        Req r = new Req(p, session(p.get("_token")));
        JsonObject env = new JsonObject();
        try {
            JsonElement data = call(action, r);
            env.addProperty("code", 0);
            env.addProperty("msg", r.okMsg);
            if (data != null) env.add("data", data);
        } catch (Fail f) {
            env.addProperty("code", f.code);
            env.addProperty("msg", f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            env.addProperty("code", 500);
            env.addProperty("msg", "Server error: " + e);
        }
        return gson.toJson(env);
    }

    JsonElement call(String a, Req r) {
        Freight f = freight;
        switch (a) {
            case "getUserToken": return o("token", r.ses.token);
            case "sendVerifyPhone": return sendVerifyPhone(r);
            case "register": return register(r);
            case "login": return login(r);
            case "resetpwd": return resetpwd(r);
            case "changePassword": return changePassword(r);
            case "logout": r.ses.uid = 0; return null;
            case "getUserInfo": return userFull(me(r), r);
            case "getUserDetail": return userPublic(r.l("userid"), r);
            case "saveUserInfo": return saveUserInfo(r);
            case "registerPushToken": r.ses.pushtoken = r.s("pushtoken"); return null;
            case "getDriverApply": return drivers.containsKey(me(r)) ? driverOut(drivers.get(me(r)), r.zh, false) : null;
            case "saveDriverApply": return saveDriverApply(r);
            case "getShipperApply": return shippers.containsKey(me(r)) ? strip(shippers.get(me(r))) : null;
            case "saveShipperApply": return saveShipperApply(r);
            case "getIndexData": return f.indexData(r, false);
            case "getIndexDataV2": return f.indexData(r, true);
            case "setArea": return setArea(r);
            case "getLocationAddress": return locationAddress(r);
            case "getAddressesByAreaNames": return addressesByNames(r);
            case "getAreas": return getAreas(r);
            case "getSerives": return services(r);
            case "getDeliveryInfos": case "getShipperDeliveryInfos": case "getMyDeliveryInfos":
            case "getMyDeliveryInfoTemplates": return f.infoList(a, r);
            case "removeTemplates": return f.removeTemplates(r);
            case "getDeliveryInfo": return f.getDeliveryInfo(r);
            case "saveDeliveryInfo": return f.saveDeliveryInfo(r);
            case "getDeliveryInfoDetail": return f.infoOut(f.info(r.l("infoid")), r.ses.uid, r.zh, true);
            case "finishDeliveryInfo": return f.finishDeliveryInfo(r);
            case "takeBid": return f.takeBid(r);
            case "cancelBid": return f.cancelBid(r);
            case "selectBid": return f.selectBid(r);
            case "getMyBids": return f.myBids(r);
            case "getDeliveryInfoOrders": return f.infoOrders(r);
            case "getDeliveryOrderDetail": return f.orderDetail(r);
            case "getDriverDeliveryOrders": return f.orderList(r, true);
            case "getShipperDeliveryOrders": return f.orderList(r, false);
            case "doDriverOrderAction": return f.orderAction(r, true);
            case "doShipperOrderAction": return f.orderAction(r, false);
            case "addDeliveryOrderComment": return f.comment(r);
            case "getOrderLocations": return f.orderLocations(r);
            case "locationTicks": return f.locationTicks(r);
            case "getDrivers": return f.drivers(r);
            case "getNearbyDrivers": return f.nearbyDrivers(r);
            case "getTeamDrivers": return f.teamDrivers(r);
            case "addTeamDriver": return f.addTeamDriver(r);
            case "removeTeamDrivers": return f.removeTeamDrivers(r);
            case "getFriends": return friends(r);
            case "payRequest": return payRequest(r);
            case "getMoneyList": return page(mine(moneys, me(r)), r);
            case "getScoreList": return page(mine(scores, me(r)), r);
            case "getBankCardList": return bankCards(r);
            case "saveBankCard": return saveBankCard(r);
            case "delBankCard": return delBankCard(r);
            case "drawMoney": return drawMoney(r);
            case "getMessages": return getMessages(r);
            case "markMessages": return markMessages(r);
            case "handleMessage": return handleMessage(r);
            case "getUploadToken": me(r); return web.uploadToken();
            default: throw new Fail(404, "Unknown action: " + a);
        }
    }

    // ------------------------------------------------------------------ JSON helpers

    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static void put(JsonObject o, String k, Object v) {
        if (v == null) o.remove(k);
        else if (v instanceof JsonElement) o.add(k, (JsonElement) v);
        else if (v instanceof Number) o.addProperty(k, (Number) v);
        else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
        else o.addProperty(k, v.toString());
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    static double dbl(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || !e.isJsonPrimitive() ? 0 : e.getAsDouble();
    }

    static long id(JsonObject o) {
        return (long) dbl(o, "id");
    }

    static boolean bool(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    static boolean has(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull();
    }

    static double num(String s) {
        try {
            double v = Double.parseDouble(s.trim());
            return Double.isFinite(v) ? v : Double.NaN;
        } catch (RuntimeException e) {
            return s.trim().isEmpty() ? 0 : Double.NaN;
        }
    }

    /** A copy without the server's own keys (those starting with "_"). */
    static JsonObject strip(JsonObject o) {
        JsonObject c = o.deepCopy();
        for (String k : new ArrayList<>(c.keySet())) if (k.startsWith("_")) c.remove(k);
        return c;
    }

    static JsonArray arr(List<JsonObject> l) {
        JsonArray a = new JsonArray();
        for (JsonObject x : l) a.add(x);
        return a;
    }

    long next(String kind) {
        long v = ids.getOrDefault(kind, 0L) + 1;
        ids.put(kind, v);
        return v;
    }

    /** A new record: id, created and updated set. */
    JsonObject record(String kind) {
        return o("id", next(kind), "created", now(), "updated", now());
    }

    static JsonObject dt(long ms) {
        return o("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms)), "timestamp", ms / 1000);
    }

    static JsonObject now() {
        return dt(System.currentTimeMillis());
    }

    /** A date-only DateTime from "yyyy-MM-dd", or null when the text is empty or not such a date. */
    static JsonObject day(String ymd) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            f.setLenient(false);
            Date d = f.parse(ymd);
            return o("date", f.format(d), "timestamp", d.getTime() / 1000);
        } catch (Exception e) {
            return null;
        }
    }

    /** Array<T>: the page asked by page/size (1-based; size -1 or no page param = all rows). */
    static JsonObject page(List<JsonObject> rows, Req r) {
        int size = r.p.containsKey("page") ? (int) (r.s("size").isEmpty() ? 10 : r.l("size")) : -1;
        int start = size <= 0 ? 0 : (int) Math.max(0, (r.l("page") - 1) * size);
        List<JsonObject> items = rows.subList(Math.min(start, rows.size()),
                size <= 0 ? rows.size() : Math.min(rows.size(), start + size));
        return o("total", rows.size(), "start", start, "items", arr(items));
    }

    static boolean statusIn(String filter, double status) {
        if (filter.isEmpty()) return true;
        for (String f : filter.split(",")) if (num(f) == status) return true;
        return false;
    }

    static List<JsonObject> newestFirst(List<JsonObject> l) {
        l.sort(Comparator.comparingLong(HyServer::id).reversed());
        return l;
    }

    List<JsonObject> mine(List<JsonObject> rows, long uid) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject x : rows) if (dbl(x, "_uid") == uid) r.add(strip(x));
        return newestFirst(r);
    }

    // ------------------------------------------------------------------ users and sessions

    /** The caller's user id; 2001 when the session has no user. */
    long me(Req r) {
        if (r.ses.uid == 0 || !users.containsKey(r.ses.uid)) throw new Fail(2001, "Please log in");
        return r.ses.uid;
    }

    long driverMe(Req r) {
        long uid = me(r);
        if (!isDriver(uid)) throw new Fail(2002, "Please pass driver certification first");
        return uid;
    }

    long shipperMe(Req r) {
        long uid = me(r);
        if (!isShipper(uid)) throw new Fail(2003, "Please pass shipper certification first");
        return uid;
    }

    boolean isDriver(long uid) {
        return drivers.containsKey(uid) && dbl(drivers.get(uid), "status") == 10;
    }

    boolean isShipper(long uid) {
        return shippers.containsKey(uid) && dbl(shippers.get(uid), "status") == 10;
    }

    JsonObject user(long uid) {
        JsonObject u = users.get(uid);
        if (u == null) throw new Fail("User not found");
        return u;
    }

    JsonObject userByPhone(String phone) {
        for (JsonObject u : users.values()) if (str(u, "phone").equals(phone)) return u;
        return null;
    }

    String name(long uid) {
        JsonObject u = user(uid);
        return str(u, "name").isEmpty() ? str(u, "username") : str(u, "name");
    }

    JsonObject userBrief(long uid) {
        return users.containsKey(uid) ? strip(users.get(uid)) : o("id", uid);
    }

    /** The full User of getUserInfo/login: counts, menus, token, driver and shipper records. */
    JsonObject userFull(long uid, Req r) {
        JsonObject u = userBrief(uid);
        int unread = 0;
        for (JsonObject m : messages) if (dbl(m, "_uid") == uid && !bool(m, "isreaded")) unread++;
        put(u, "msgcount", unread);
        put(u, "menus", content.get("menus").deepCopy());
        put(u, "token", r.ses.token);
        if (drivers.containsKey(uid)) put(u, "driver", driverOut(drivers.get(uid), r.zh, false));
        if (shippers.containsKey(uid)) put(u, "shipper", strip(shippers.get(uid)));
        return u;
    }

    /** A user's public details (UserDetailActivity): no token, menus or counts. */
    JsonObject userPublic(long uid, Req r) {
        JsonObject u = strip(user(uid));
        if (drivers.containsKey(uid)) put(u, "driver", driverOut(drivers.get(uid), r.zh, false));
        if (shippers.containsKey(uid)) put(u, "shipper", strip(shippers.get(uid)));
        return u;
    }

    JsonObject driverOut(JsonObject d, boolean zh, boolean withUser) {
        JsonObject o = strip(d);
        if (!o.has("carlicense")) put(o, "carlicense", "");   // a company driver has no plate; maps print it
        for (String side : new String[]{"linedep", "linedes"}) {
            long a = (long) dbl(d, "_" + side);
            if (areas.containsKey(a)) {
                put(o, side, areaOut(a, zh));
                put(o, side + "address", addressOf(a, zh));
            }
        }
        if (withUser) put(o, "user", userBrief((long) dbl(d, "_uid")));
        return o;
    }

    static final String PHONE = "\\+?\\d{6,15}", PASSWORD = "\\S{6,32}";

    JsonElement sendVerifyPhone(Req r) {
        String phone = r.s("phone"), use = r.s("usetype");
        if (!phone.matches(PHONE)) throw new Fail("Enter a valid phone number");
        if (use.equals("register")) {
            if (userByPhone(phone) != null) throw new Fail("This phone number is already registered");
        } else if (use.equals("resetpwd")) {
            if (userByPhone(phone) == null) throw new Fail("This phone number is not registered");
        } else {
            throw new Fail("Unknown use of the code: " + use);
        }
        String code = String.format("%06d", rnd.nextInt(1000000));
        codes.put(phone + "/" + use, new String[]{code, "" + (System.currentTimeMillis() + 600000)});
        lastCodes.put(phone, code);
        System.out.println("[HyServer] SMS to " + phone + " (" + use + "): verification code " + code);
        return null;
    }

    void checkCode(String phone, String use, String code) {
        String[] c = codes.get(phone + "/" + use);
        if (c == null || !c[0].equals(code) || Long.parseLong(c[1]) < System.currentTimeMillis())
            throw new Fail("Wrong or expired verification code");
        codes.remove(phone + "/" + use);
    }

    JsonElement register(Req r) {
        String phone = r.s("username"), pwd = r.s("password");
        if (!phone.matches(PHONE)) throw new Fail("Enter a valid phone number");
        if (!pwd.matches(PASSWORD)) throw new Fail("The password needs 6 to 32 characters without spaces");
        if (userByPhone(phone) != null) throw new Fail("This phone number is already registered");
        checkCode(phone, "register", r.s("phoneverify"));
        JsonObject u = record("user");
        put(u, "username", phone);
        put(u, "phone", phone);
        put(u, "name", "");
        put(u, "email", "");
        put(u, "icon", "");
        for (String k : new String[]{"credit", "score", "money", "goodcount", "normalcount", "badcount"}) put(u, k, 0);
        if (users.containsKey(r.l("promote_user"))) put(u, "_promote", r.l("promote_user"));
        users.put(id(u), u);
        passwords.put(id(u), pwd);
        return o("id", id(u));
    }

    JsonElement login(Req r) {
        JsonObject u = userByPhone(r.s("username"));
        if (u == null || !passwords.get(id(u)).equals(r.s("password"))) throw new Fail("Wrong phone number or password");
        r.ses.uid = id(u);
        return userFull(id(u), r);
    }

    JsonElement resetpwd(Req r) {
        String phone = r.s("username"), pwd = r.s("password");
        JsonObject u = userByPhone(phone);
        if (u == null) throw new Fail("This phone number is not registered");
        if (!pwd.matches(PASSWORD)) throw new Fail("The password needs 6 to 32 characters without spaces");
        checkCode(phone, "resetpwd", r.s("phoneverify"));
        passwords.put(id(u), pwd);
        return null;
    }

    JsonElement changePassword(Req r) {
        long uid = me(r);
        if (!passwords.get(uid).equals(r.s("password"))) throw new Fail("The old password is wrong");
        if (!r.s("newpassword").matches(PASSWORD)) throw new Fail("The password needs 6 to 32 characters without spaces");
        passwords.put(uid, r.s("newpassword"));
        return null;
    }

    JsonElement saveUserInfo(Req r) {
        long uid = me(r);
        JsonObject u = user(uid);
        if (r.s("name").isEmpty()) throw new Fail("Enter your name");
        put(u, "name", r.s("name"));
        put(u, "email", r.s("email"));
        if (!r.s("icon").isEmpty()) put(u, "icon", r.s("icon"));
        put(u, "updated", now());
        if (isDriver(uid)) {
            JsonObject d = drivers.get(uid);
            for (String k : new String[]{"carlicense", "gascard"})
                if (r.p.containsKey("driver." + k)) put(d, k, r.s("driver." + k));
            if (r.p.containsKey("driver.setupdate")) put(d, "setupdate", day(r.s("driver.setupdate")));
            if (r.p.containsKey("driver.cartype_id")) put(d, "cartype", dic(r.s("driver.cartype_id")));
            if (r.p.containsKey("driver.carlen_id")) put(d, "carlen", dic(r.s("driver.carlen_id")));
            if (areas.containsKey(r.l("driver.linedep_id"))) put(d, "_linedep", r.l("driver.linedep_id"));
            if (areas.containsKey(r.l("driver.linedes_id"))) put(d, "_linedes", r.l("driver.linedes_id"));
            put(d, "updated", now());
        }
        if (isShipper(uid)) {
            JsonObject s = shippers.get(uid);
            if (r.p.containsKey("shipper.name")) put(s, "name", r.s("shipper.name"));
            if (r.p.containsKey("shipper.address")) put(s, "address", r.s("shipper.address"));
            put(s, "updated", now());
        }
        return userFull(uid, r);
    }

    JsonObject dic(String id) {
        JsonObject d = dics.get((long) (Double.isNaN(num(id)) ? 0 : num(id)));
        return d == null ? null : strip(d);
    }

    /** Throws with the names of the params in keys that are empty. */
    static void complete(Req r, String... keys) {
        List<String> missing = new ArrayList<>();
        for (String k : keys) if (r.s(k).isEmpty()) missing.add(k);
        if (!missing.isEmpty()) throw new Fail("The application is incomplete, missing: " + String.join(", ", missing));
    }

    JsonElement saveDriverApply(Req r) {
        long uid = me(r);
        boolean personal = r.s("drivertype").equals("1");
        if (personal) {
            complete(r, "name", "idcardno", "carlicense", "drivinglicenceno", "issuedate", "drivinglicenceimg",
                    "idcardimg", "vehiclelicenseimg", "insuranceimg");
            if (!areas.containsKey(r.l("linedep_id")) || !areas.containsKey(r.l("linedes_id")))
                throw new Fail("The application is incomplete, missing: the route");
        } else {
            complete(r, "name", "corplicense", "legalperson", "legalpersonidcard", "address", "legalpersonidcardimg",
                    "corplicenseimg");
        }
        JsonObject d = drivers.containsKey(uid) ? drivers.get(uid) : record("driver");
        put(d, "_uid", uid);
        put(d, "drivertype", personal ? 1 : 2);
        put(d, "phone", str(user(uid), "phone"));
        if (!d.has("star")) put(d, "star", 0);
        String[] texts = personal
                ? new String[]{"name", "idcardno", "carlicense", "drivinglicenceno", "drivinglicenceimg", "idcardimg",
                "tirlicenseimg", "vehiclelicenseimg", "insuranceimg"}
                : new String[]{"name", "corplicense", "legalperson", "legalpersonidcard", "address",
                "legalpersonidcardimg", "corplicenseimg", "authorizationimg"};
        for (String k : texts) put(d, k, r.s(k));
        if (personal) {
            for (String k : new String[]{"issuedate", "insurancedue", "setupdate"}) put(d, k, day(r.s(k)));
            put(d, "cartype", dic(r.s("cartype_id")));
            put(d, "carlen", dic(r.s("carlen_id")));
            put(d, "_linedep", r.l("linedep_id"));
            put(d, "_linedes", r.l("linedes_id"));
        }
        put(d, "status", 10);
        put(d, "updated", now());
        drivers.put(uid, d);
        approved(uid, "Driver");
        return driverOut(d, r.zh, false);
    }

    JsonElement saveShipperApply(Req r) {
        long uid = me(r);
        complete(r, "name", "certificateno", "certificateimg");
        JsonObject s = shippers.containsKey(uid) ? shippers.get(uid) : record("shipper");
        put(s, "_uid", uid);
        put(s, "shippertype", r.s("shippertype").equals("1") ? 1 : 2);
        for (String k : new String[]{"name", "certificateno", "address", "certificateimg"}) put(s, k, r.s(k));
        put(s, "status", 10);
        put(s, "updated", now());
        shippers.put(uid, s);
        approved(uid, "Shipper");
        return strip(s);
    }

    void approved(long uid, String role) {
        message(uid, "system", role + " certification approved", "Your " + role.toLowerCase()
                + " certification has been approved.", "", null);
        changed(uid, "User" + uid);
    }

    JsonElement friends(Req r) {
        List<JsonObject> l = new ArrayList<>();
        for (long f : freight.follows.getOrDefault(me(r), new LinkedHashSet<>())) {
            JsonObject u = userBrief(f);
            put(u, "isfollowed", true);
            l.add(u);
        }
        return page(l, r);
    }

    // ------------------------------------------------------------------ areas, geography, services

    String areaName(long id, boolean zh) {
        JsonObject a = areas.get(id);
        return zh || str(a, "en").isEmpty() ? str(a, "name") : str(a, "en");
    }

    List<Long> chain(long id) {
        List<Long> c = new ArrayList<>();
        for (Long x = id; x != null && areas.containsKey(x); x = (long) dbl(areas.get(x), "pid")) {
            c.add(0, x);
            if (dbl(areas.get(x), "pid") == 0) break;
        }
        return c;
    }

    JsonObject areaOut(long id, boolean zh) {
        JsonObject a = areas.get(id);
        return o("id", id, "key", "" + id, "code", "" + id, "name", areaName(id, zh), "level", chain(id).size(),
                "image", str(a, "image"));
    }

    static final String[] LEVELS = {"country", "province", "city", "county", "town"};

    /** An Address holding the area's chain, with the area's (or nearest ancestor's) coordinates. */
    JsonObject addressOf(long areaId, boolean zh) {
        JsonObject ad = o("address", "", "latitude", 0, "longitude", 0);
        List<Long> c = chain(areaId);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < c.size() && i < LEVELS.length; i++) {
            long id = c.get(i);
            put(ad, LEVELS[i], areaOut(id, zh));
            put(ad, LEVELS[i] + "_id", id);
            put(ad, LEVELS[i] + "_name", areaName(id, zh));
            if (i < 4) text.append(text.length() > 0 && !zh ? " " : "").append(areaName(id, zh));
            JsonObject a = areas.get(id);
            if (a.has("lat")) {
                put(ad, "latitude", dbl(a, "lat"));
                put(ad, "longitude", dbl(a, "lng"));
            }
        }
        put(ad, "areatext", text.toString());
        return ad;
    }

    /** Stored addresses keep the area id ("_area"); names are rebuilt in the reader's language. */
    JsonObject addrOut(JsonObject stored, boolean zh) {
        if (stored == null) return null;
        JsonObject ad = addressOf((long) dbl(stored, "_area"), zh);
        for (String k : new String[]{"address", "latitude", "longitude", "updated"})
            if (has(stored, k)) put(ad, k, stored.get(k).deepCopy());
        return ad;
    }

    /** Whether a stored address lies in the area, at any level. */
    boolean within(JsonElement stored, long areaId) {
        return stored != null && stored.isJsonObject() && chain((long) dbl(stored.getAsJsonObject(), "_area")).contains(areaId);
    }

    long nearestArea(double lat, double lng) {
        long best = 0;
        double bd = Double.MAX_VALUE;
        for (JsonObject a : areas.values()) {
            if (!a.has("lat")) continue;
            double d = Math.pow(dbl(a, "lat") - lat, 2) + Math.pow(dbl(a, "lng") - lng, 2);
            if (d < bd) {
                bd = d;
                best = id(a);
            }
        }
        return best;
    }

    JsonElement locationAddress(Req r) {
        double lat = r.d("latitude"), lng = r.d("longitude");
        if (Double.isNaN(lat) || Double.isNaN(lng) || (lat == 0 && lng == 0)) return null;
        JsonObject ad = addressOf(nearestArea(lat, lng), r.zh);
        put(ad, "latitude", lat);
        put(ad, "longitude", lng);
        put(ad, "updated", now());
        return ad;
    }

    long areaByName(String n) {
        n = n.trim();
        for (JsonObject a : areas.values()) {
            for (String name : new String[]{str(a, "name"), str(a, "en")}) {
                String bare = name.replaceAll("(壮族自治区|自治区|省|市|区|县|州|郡)$", "");
                if (!n.isEmpty() && (name.equalsIgnoreCase(n) || bare.equalsIgnoreCase(n))) return id(a);
            }
        }
        return 0;
    }

    JsonElement addressesByNames(Req r) {
        JsonArray a = new JsonArray();
        for (String n : r.s("names").split(",")) {
            long id = areaByName(n);
            a.add(id == 0 ? JsonNull.INSTANCE : addressOf(id, r.zh));
        }
        return a;
    }

    JsonElement getAreas(Req r) {
        long pid = r.l("parentid");
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject a : areas.values()) if (dbl(a, "pid") == pid) l.add(areaOut(id(a), r.zh));
        return page(l, r);
    }

    JsonElement setArea(Req r) {
        long id = r.l("areaid");
        if (id != 0 && !areas.containsKey(id)) throw new Fail("Unknown area");
        r.ses.areaId = id;
        return null;
    }

    JsonObject serviceOut(JsonObject s) {
        JsonObject o = strip(s);
        List<String> subs = new ArrayList<>();
        for (JsonElement e : content.getAsJsonArray("services"))
            if (dbl(e.getAsJsonObject(), "pid") == id(s)) subs.add("" + id(e.getAsJsonObject()));
        put(o, "level", dbl(s, "pid") == 0 ? 1 : 2);
        put(o, "status", "1");
        put(o, "subids", String.join(",", subs));
        o.remove("pid");
        return o;
    }

    JsonElement services(Req r) {
        long pid = r.l("parentid");
        String type = r.s("fortype");
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : content.getAsJsonArray("services")) {
            JsonObject s = e.getAsJsonObject();
            if (dbl(s, "pid") != pid) continue;
            if (pid == 0 && !type.isEmpty() && !str(s, "fortype").isEmpty() && !str(s, "fortype").equals(type)) continue;
            l.add(serviceOut(s));
        }
        return page(l, r);
    }

    /** The platform config as the app stores it, with its live counts and the top-level services. */
    JsonObject platformConfig() {
        JsonObject c = strip(config);
        put(c, "baseurl", base);
        int cars = 0;
        for (long uid : drivers.keySet()) if (isDriver(uid)) cars++;
        put(c, "carcount", cars);
        List<JsonObject> fast = new ArrayList<>();
        for (JsonElement e : content.getAsJsonArray("services"))
            if (dbl(e.getAsJsonObject(), "pid") == 0) fast.add(serviceOut(e.getAsJsonObject()));
        put(c, "fastservices", arr(fast));
        return c;
    }

    // ------------------------------------------------------------------ messages and push

    JsonObject message(long uid, String tag, String title, String content, String link, JsonObject apply) {
        JsonObject m = record("message");
        put(m, "_uid", uid);
        put(m, "tag", tag);
        put(m, "title", title);
        put(m, "content", content);
        put(m, "link", link);
        put(m, "isreaded", false);
        put(m, "apply", apply);
        put(m, "receiver", userBrief(uid));
        messages.add(m);
        push(uid, "changed", "Message", "", title, content, link);
        return m;
    }

    void changed(long uid, String key) {
        push(uid, "changed", key, "", null, null, null);
    }

    void push(long uid, String type, String key, String value, String title, String text, String url) {
        String custom = gson.toJson(o("type", type, "key", key, "value", value));
        for (Session s : sessions.values()) {
            if (s.uid != uid || s.pushtoken.isEmpty()) continue;
            String payload = gson.toJson(o("custom", custom, "url", url, "title", title, "text", text));
            pushes.add(new String[]{s.pushtoken, payload});
            System.out.println("[HyServer] push to " + s.pushtoken + ": " + payload);
        }
    }

    JsonElement getMessages(Req r) {
        long uid = me(r);
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject m : mine(messages, uid)) if (r.s("tag").isEmpty() || str(m, "tag").equals(r.s("tag"))) l.add(m);
        return page(l, r);
    }

    JsonElement markMessages(Req r) {
        long uid = me(r);
        List<Long> ids = r.ids("ids");
        boolean read = !r.s("isreaded").equalsIgnoreCase("false");
        for (JsonObject m : messages) if (dbl(m, "_uid") == uid && ids.contains(id(m))) put(m, "isreaded", read);
        return null;
    }

    JsonElement handleMessage(Req r) {
        long uid = me(r);
        JsonObject m = null;
        for (JsonObject x : messages) if (dbl(x, "_uid") == uid && id(x) == r.l("msgid")) m = x;
        if (m == null || !has(m, "apply")) throw new Fail("This message asks for nothing");
        JsonObject apply = m.getAsJsonObject("apply");
        if (bool(apply, "ishandle")) throw new Fail("This request has already been answered");
        String action = r.s("action");
        if (!action.equals("accept") && !action.equals("refuse")) throw new Fail("Unknown answer: " + action);
        freight.answerInvitation(uid, (long) dbl(m, "_invite"), action.equals("accept"));
        put(apply, "ishandle", true);
        put(m, "isreaded", true);
        return null;
    }

    // ------------------------------------------------------------------ money

    /** Changes a wallet and writes its Money row. */
    void money(long uid, double value, String model, long objid, String reason) {
        ledger(uid, "money", moneys, value, model, objid, reason);
        changed(uid, "User" + uid);
    }

    void score(long uid, double value, String model, long objid, String reason) {
        ledger(uid, "score", scores, value, model, objid, reason);
    }

    /** Adds value to the user's field ("money" or "score") and writes the row of that change. */
    void ledger(long uid, String field, List<JsonObject> rows, double value, String model, long objid, String reason) {
        JsonObject u = user(uid);
        double before = dbl(u, field);
        JsonObject m = record(field);
        put(m, "_uid", uid);
        put(m, "model", model);
        put(m, "objid", "" + objid);
        put(m, "before", before);
        put(m, "value", value);
        put(m, "after", before + value);
        put(m, "reason", reason);
        put(m, "platform", 1);
        put(m, "platform_text", "android");
        put(u, field, before + value);
        rows.add(m);
    }

    JsonElement payRequest(Req r) {
        long uid = me(r);
        String payfor = r.s("payfor");
        long objid = r.l("objids");
        double money = r.d("money"), unpaid;
        if (payfor.equals("DeliveryInfo")) {
            JsonObject info = freight.info(objid);
            if (dbl(info, "_uid") != uid) throw new Fail("Only the owner pays for this offer");
            unpaid = dbl(info.getAsJsonObject("payment"), "unpaidfee");
        } else if (payfor.equals("DeliveryOrder")) {
            JsonObject order = freight.order(objid);
            if (dbl(order, "_shipper") != uid) throw new Fail("Only the shipper pays for this order");
            unpaid = dbl(order, "totalcarriage") - dbl(order, "paymentvalue");
        } else {
            throw new Fail("Unknown payment: " + payfor);
        }
        if (Double.isNaN(money) || money <= 0) throw new Fail("Enter the amount to pay");
        if (money > unpaid + 1e-9) throw new Fail("Only " + unpaid + " is unpaid");
        if (r.flag("usemoney")) {
            if (dbl(user(uid), "money") < money) throw new Fail("Your balance is not enough");
            money(uid, -money, payfor, objid, "Payment for " + payfor + " " + objid);
            freight.paid(payfor, objid, money);
            return o("goto", "");
        }
        JsonObject pay = record("pay");
        put(pay, "_uid", uid);
        put(pay, "payfor", payfor);
        put(pay, "objid", objid);
        put(pay, "money", money);
        put(pay, "status", "unpaid");
        pays.put(id(pay), pay);
        return o("goto", "/pay/" + id(pay));
    }

    JsonObject cardOut(JsonObject c) {
        JsonObject o = strip(c);
        put(o, "icon", base + "/img/bank_" + str(o.getAsJsonObject("banktype"), "key") + ".png");
        return o;
    }

    JsonElement bankCards(Req r) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject c : bankcards) if (dbl(c, "_uid") == me(r)) l.add(cardOut(c));
        return o("total", l.size(), "start", 0, "items", arr(l));
    }

    boolean inDic(String list, JsonObject d) {
        if (d == null) return false;
        for (JsonElement e : config.getAsJsonObject("datadics").getAsJsonArray(list))
            if (id(e.getAsJsonObject()) == id(d)) return true;
        return false;
    }

    JsonElement saveBankCard(Req r) {
        long uid = me(r);
        String no = r.s("cardno");
        if (!no.matches("\\d{16,19}")) throw new Fail("A card number has 16 to 19 digits");
        JsonObject type = dic(r.s("bankcardtype_id")), bank = dic(r.s("banktype_id"));
        if (!inDic("bankcardtype", type)) throw new Fail("Choose the card type");
        if (!inDic("banktype", bank)) throw new Fail("Choose the bank");
        for (JsonObject c : bankcards) if (dbl(c, "_uid") == uid && str(c, "cardno").equals(no)) throw new Fail("This card is already added");
        JsonObject c = record("bankcard");
        put(c, "_uid", uid);
        put(c, "cardno", no);
        put(c, "bankcardtype", type);
        put(c, "banktype", bank);
        bankcards.add(c);
        return null;
    }

    JsonElement delBankCard(Req r) {
        long uid = me(r);
        List<Long> ids = r.ids("ids");
        bankcards.removeIf(c -> dbl(c, "_uid") == uid && ids.contains(id(c)));
        return null;
    }

    JsonElement drawMoney(Req r) {
        long uid = me(r);
        double money = r.d("money");
        JsonObject card = null;
        for (JsonObject c : bankcards) if (dbl(c, "_uid") == uid && id(c) == r.l("cardid")) card = c;
        if (card == null) throw new Fail("Choose one of your bank cards");
        if (Double.isNaN(money) || money <= 0) throw new Fail("Enter the amount to draw");
        if (money > dbl(user(uid), "money") + 1e-9) throw new Fail("Your balance is not enough");
        String no = str(card, "cardno");
        money(uid, -money, "BankCard", id(card), "Withdraw to card ****" + no.substring(no.length() - 4));
        return null;
    }
}
