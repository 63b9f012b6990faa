// Part of the replacement server that stands in for the app's backend (see HyServer.java).
package hyserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static hyserver.HyServer.*;

/**
 * The replacement server's non-API paths: POST /upload (Base64 JPEG form, answers [UpFile]), GET
 * /upload/file/... (also with a "!small", "_small" or "/small/" size marker), GET /img/<name> (generated
 * PNG pictures for the data files), /update/<appkey> (the update check), and the HTML pages the in-app
 * browser opens, built from the server's state.
 */
class Web {
    final HyServer s;
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, Long> uploadTokens = new HashMap<>();   // token -> expiry ms
    final Map<String, byte[]> images = new HashMap<>();
    JsonObject pages;

    static final Pattern NATIVE = Pattern.compile("^/(deliveryinfo/\\d+|deliveryorder/\\d+|me/teammanage/|service/|delivery/"
            + "|login/|finddelivery/|me/infobids/|me/follows/|me/money/|me/deliveryinfo/|deliveryorder/)$");

    Web(HyServer s) {
        this.s = s;
    }

    JsonElement uploadToken() {
        String token = s.randomToken();
        uploadTokens.put(token, System.currentTimeMillis() + 3600000);
        return o("action", "/upload", "token", token);
    }

    void serve(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        byte[] body;
        String type = "text/html; charset=utf-8";
        int status = 200;
        synchronized (s) {
            if (path.matches("/upload/?") && "POST".equalsIgnoreCase(ex.getRequestMethod())) {
                body = upload(p).getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            } else if (path.startsWith("/upload/")) {
                body = files.get(path);
                if (body == null) body = files.get(path.replaceAll("![^/]*$", "").replaceAll("[_@-]small(?=\\.\\w+$)", "")
                        .replace("/small/", "/"));
                type = path.toLowerCase().contains(".png") ? "image/png" : "image/jpeg";
            } else if (path.startsWith("/img/")) {
                body = image(path.substring(5).replaceAll("!.*$", ""));
                type = "image/png";
            } else if (path.startsWith("/update/")) {
                body = update(path.substring(8).replace("/", ""), p.getOrDefault("version", "")).getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            } else {
                String html = page(path, p.getOrDefault("_token", ""));
                if (html == null) {
                    status = 404;
                    html = html("Not found", "<p>There is no page at " + esc(path) + ".</p>");
                }
                body = html.getBytes(StandardCharsets.UTF_8);
            }
        }
        if (body == null) {
            status = 404;
            type = "text/plain; charset=utf-8";
            body = "not found".getBytes(StandardCharsets.UTF_8);
        }
        send(ex, status, type, body);
    }

    String upload(Map<String, String> p) {
        Long expiry = uploadTokens.get(p.getOrDefault("token", ""));
        if (expiry == null || expiry < System.currentTimeMillis()) return s.gson.toJson(o("code", 2001, "msg", "Invalid upload token"));
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(p.getOrDefault("file", ""));
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        if (!"base64".equals(p.get("filetype")) || bytes.length == 0)
            return s.gson.toJson(o("code", 1, "msg", "The file must be sent as Base64"));
        String fn = p.getOrDefault("filename", "");
        String ext = fn.contains(".") ? fn.substring(fn.lastIndexOf('.')).toLowerCase() : ".jpeg";
        Date now = new Date();
        String name = new SimpleDateFormat("yyyyMMddHHmmss").format(now) + "_" + (files.size() + 1) + ext;
        String path = "/upload/file/" + new SimpleDateFormat("yyyyMM").format(now) + "/" + name;
        files.put(path, bytes);
        JsonArray a = new JsonArray();
        a.add(o("name", "file", "filename", name, "url", s.base + path, "size", bytes.length));
        return s.gson.toJson(a);
    }

    /** A plain picture for a data file's image name: its colour comes from the name. */
    byte[] image(String name) throws IOException {
        if (!images.containsKey(name)) {
            int w = name.startsWith("banner") ? 720 : name.startsWith("welcome") ? 480 : 160;
            int h = name.startsWith("banner") ? 300 : name.startsWith("welcome") ? 800 : 160;
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.5f, 0.85f));
            g.fillRect(0, 0, w, h);
            g.setColor(Color.WHITE);
            g.fillRect(0, h * 2 / 5, w, h / 5);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            images.put(name, out.toByteArray());
        }
        return images.get(name);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            double u = i < x.length ? num(x[i]) : 0, v = i < y.length ? num(y[i]) : 0;
            if (Double.isNaN(u)) u = 0;
            if (Double.isNaN(v)) v = 0;
            if (u != v) return u < v ? -1 : 1;
        }
        return 0;
    }

    String update(String app, String current) {
        JsonObject u = s.content.getAsJsonObject("updates").getAsJsonObject(app);
        if (u == null) return s.gson.toJson(o("code", 1, "msg", "Unknown app: " + app));
        String last = str(u, "version");
        return s.gson.toJson(o("code", 0, "msg", "", "data", o("app", app, "version", last, "last", last,
                "hasnew", !current.isEmpty() && compareVersions(last, current) > 0, "downloadurl", "", "explain", str(u, "explain"))));
    }

    // ------------------------------------------------------------------ pages

    static String esc(String t) {
        return t == null ? "" : t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,"
                + " initial-scale=1\"><title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:12px}"
                + "img{max-width:100%}li{margin:8px 0}td{padding:4px 8px}</style></head><body><h2>" + esc(title) + "</h2>"
                + body + "</body></html>";
    }

    /** A link; links to other web pages carry the token on, links to the app's native routes stay bare. */
    static String a(String href, String text, String token) {
        if (!token.isEmpty() && href.startsWith("/") && !NATIVE.matcher(href).find())
            href += (href.contains("?") ? "&" : "?") + "_token=" + token;
        return "<a href=\"" + esc(href) + "\">" + esc(text) + "</a>";
    }

    static final String LOGIN = "<p>Please " + "<a href=\"/login/\">log in</a> first.</p>";

    String page(String path, String token) throws IOException {
        if (pages == null) pages = JsonParser.parseString(s.data("pages.json")).getAsJsonObject();
        HyServer.Session ses = s.sessions.get(token);
        long uid = ses != null && s.users.containsKey(ses.uid) ? ses.uid : 0;
        if (pages.has(path)) {
            JsonObject pg = pages.getAsJsonObject(path);
            return html(str(pg, "title"), pg.get("body").getAsString());
        }
        Matcher m;
        if (path.equals("/news/")) {
            StringBuilder b = new StringBuilder("<ul>");
            for (JsonElement e : s.content.getAsJsonArray("news")) {
                JsonObject n = e.getAsJsonObject();
                b.append("<li><img src=\"").append(esc(str(n, "icon"))).append("\" width=\"48\"> ")
                        .append(a("/news/" + id(n) + ".html", str(n, "title"), token)).append("</li>");
            }
            return html("News", b + "</ul>");
        }
        if ((m = Pattern.compile("^/news/(\\d+)\\.html$").matcher(path)).find()) {
            for (JsonElement e : s.content.getAsJsonArray("news")) {
                JsonObject n = e.getAsJsonObject();
                if (("" + id(n)).equals(m.group(1)))
                    return html(str(n, "title"), "<img src=\"" + esc(str(n, "image")) + "\"><p>" + esc(str(n, "body")) + "</p>"
                            + a("/news/", "All news", token));
            }
            return null;
        }
        if (path.equals("/shop/") || path.equals("/shop/china/") || path.equals("/shop/nanya/")) {
            StringBuilder b = new StringBuilder();
            if (!path.contains("nanya")) b.append("<h3>").append(a("/shop/china/", "Chinese goods", token)).append("</h3>").append(products("chinaproducts", token));
            if (!path.contains("china")) b.append("<h3>").append(a("/shop/nanya/", "South-East Asian goods", token)).append("</h3>").append(products("nanyaproducts", token));
            b.append("<p>").append(a("/shop/shopcart/", "Cart", token)).append(" | ").append(a("/shop/order/", "Orders", token))
                    .append(" | ").append(a("/shop/collect/", "Favourites", token)).append(" | ")
                    .append(a("/shop/address/", "Addresses", token)).append("</p>");
            return html("Shop", b.toString());
        }
        if ((m = Pattern.compile("^/shop/product/(\\d+)\\.html$").matcher(path)).find()) {
            for (String k : new String[]{"chinaproducts", "nanyaproducts"})
                for (JsonElement e : s.content.getAsJsonArray(k)) {
                    JsonObject p = e.getAsJsonObject();
                    if (("" + id(p)).equals(m.group(1)))
                        return html(str(p, "name"), "<img src=\"" + esc(str(p, "image")) + "\"><p>" + esc(str(p, "intro"))
                                + "</p><p>The shop takes no online orders yet.</p>" + a("/shop/", "Back to the shop", token));
                }
            return null;
        }
        if (path.equals("/me/wallet/")) {
            if (uid == 0) return html("My wallet", LOGIN);
            StringBuilder b = new StringBuilder("<p>Balance: <b>" + dbl(s.user(uid), "money") + "</b></p><p>"
                    + a("/me/money/", "Bills, bank cards and withdrawal", token) + "</p><table>");
            for (JsonObject x : s.mine(s.moneys, uid))
                b.append("<tr><td>").append(esc(str(x.getAsJsonObject("created"), "date"))).append("</td><td>")
                        .append(esc(str(x, "reason"))).append("</td><td>").append(dbl(x, "value")).append("</td></tr>");
            return html("My wallet", b + "</table>");
        }
        if (path.equals("/me/score/")) {
            if (uid == 0) return html("My score", LOGIN);
            StringBuilder b = new StringBuilder("<p>Score: <b>" + dbl(s.user(uid), "score") + "</b></p><table>");
            for (JsonObject x : s.mine(s.scores, uid))
                b.append("<tr><td>").append(esc(str(x, "reason"))).append("</td><td>").append(dbl(x, "value")).append("</td></tr>");
            return html("My score", b + "</table>");
        }
        if (path.equals("/me/evaluation/")) {
            if (uid == 0) return html("My evaluation", LOGIN);
            JsonObject u = s.user(uid);
            StringBuilder b = new StringBuilder("<p>Good " + (int) dbl(u, "goodcount") + ", normal " + (int) dbl(u, "normalcount")
                    + ", bad " + (int) dbl(u, "badcount") + "</p><ul>");
            for (JsonObject o : s.freight.orders.values()) {
                String k = Freight.uidOf(o, "_driver") == uid ? "shippercomment" : Freight.uidOf(o, "_shipper") == uid ? "drivercomment" : null;
                if (k != null && has(o, k))
                    b.append("<li>").append(a("/deliveryorder/" + id(o), str(o, "ordernum"), token)).append(": ")
                            .append((int) dbl(o.getAsJsonObject(k), "star")).append(" stars ")
                            .append(esc(str(o.getAsJsonObject(k), "content"))).append("</li>");
            }
            return html("My evaluation", b + "</ul>");
        }
        if (path.equals("/message/")) {
            if (uid == 0) return html("Messages", LOGIN);
            StringBuilder b = new StringBuilder("<ul>");
            for (JsonObject x : s.mine(s.messages, uid)) {
                String t = (bool(x, "isreaded") ? "" : "● ") + str(x, "title");
                b.append("<li>").append(str(x, "link").isEmpty() ? esc(t) : a(str(x, "link"), t, token))
                        .append("<br>").append(esc(str(x, "content"))).append("</li>");
            }
            return html("Messages", b + "</ul>");
        }
        if (path.equals("/share.html")) {
            if (uid == 0) return html("Invite friends", LOGIN);
            return html("Invite friends", "<p>Your invite code: <b>" + uid + "</b></p><p>New users enter it as the referrer "
                    + "when they register.</p>" + a("/page/protocol/register.html", "User agreement", token));
        }
        if ((m = Pattern.compile("^/deliveryorder/(\\d+)/protocol$").matcher(path)).find()) {
            JsonObject o = s.freight.orders.get(Long.parseLong(m.group(1)));
            if (o == null) return null;
            if (Freight.uidOf(o, "_shipper") != uid && Freight.uidOf(o, "_driver") != uid) return html("Transport contract", LOGIN);
            JsonObject x = s.freight.orderOut(o, uid, false);
            JsonObject drv = x.getAsJsonObject("driveruser").getAsJsonObject("driver");
            String unit = x.has("unit") ? str(x.getAsJsonObject("unit"), "value") : "";
            return html("Transport contract " + str(x, "ordernum"), "<table>"
                    + row("Shipper", s.name(Freight.uidOf(o, "_shipper")) + " " + str(x.getAsJsonObject("shipperuser"), "phone"))
                    + row("Driver", s.name(Freight.uidOf(o, "_driver")) + " " + str(drv, "carlicense"))
                    + row("From", str(x.getAsJsonObject("departure"), "areatext") + " " + str(x.getAsJsonObject("departure"), "address"))
                    + row("To", str(x.getAsJsonObject("destination"), "areatext") + " " + str(x.getAsJsonObject("destination"), "address"))
                    + row("Goods", str(x, "goods") + " " + dbl(x, "quantity") + unit)
                    + row("Total carriage", "" + dbl(x, "totalcarriage"))
                    + "</table><p>The driver carries the goods to the receiver and keeps them safe on the way; the shipper pays "
                    + "the total carriage as agreed.</p>");
        }
        if ((m = Pattern.compile("^/pay/(\\d+)$").matcher(path)).find()) {
            JsonObject pay = s.pays.get(Long.parseLong(m.group(1)));
            if (pay == null) return null;
            if (dbl(pay, "_uid") != uid) return html("Payment", LOGIN);
            JsonObject prepay = o("appid", str(s.config, "_wxpayappid"), "partnerid", "", "prepayid", "PAY" + id(pay),
                    "noncestr", s.randomToken(), "timestamp", "" + System.currentTimeMillis() / 1000, "package", "Sign=WXPay", "sign", "");
            String wx = "wxapppay:" + Base64.getEncoder().encodeToString(s.gson.toJson(prepay).getBytes(StandardCharsets.UTF_8));
            return html("Payment", "<table>" + row("For", str(pay, "payfor") + " " + str(pay, "objid"))
                    + row("Amount", "" + dbl(pay, "money")) + row("Status", str(pay, "status")) + "</table>"
                    + "<p><a href=\"" + wx + "\">Pay with WeChat</a></p><p id=\"result\"></p>"
                    + "<script>function whenWxAppPayResult(code){document.getElementById('result').innerText="
                    + "'WeChat answered ' + code + '; the payment is not completed.';}</script>");
        }
        return null;
    }

    static String row(String k, String v) {
        return "<tr><td>" + esc(k) + "</td><td>" + esc(v) + "</td></tr>";
    }

    String products(String key, String token) {
        StringBuilder b = new StringBuilder("<ul>");
        for (JsonElement e : s.content.getAsJsonArray(key)) {
            JsonObject p = e.getAsJsonObject();
            b.append("<li><img src=\"").append(esc(str(p, "image"))).append("\" width=\"64\"> ")
                    .append(a("/shop/product/" + id(p) + ".html", str(p, "name"), token)).append("</li>");
        }
        return b + "</ul>";
    }
}
