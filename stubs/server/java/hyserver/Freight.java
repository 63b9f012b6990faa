// Part of the replacement server that stands in for the app's backend (see HyServer.java).
package hyserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static hyserver.HyServer.*;

/** The replacement server's freight rules: delivery infos, bids, orders and their steps, drivers, car teams. */
class Freight {
    final HyServer s;
    final Map<Long, JsonObject> infos = new LinkedHashMap<>();
    final Map<Long, JsonObject> bids = new LinkedHashMap<>();
    final Map<Long, JsonObject> orders = new LinkedHashMap<>();
    final Map<Long, List<JsonObject>> tracks = new HashMap<>();        // order id -> LocationLogs
    final Map<Long, Set<Long>> teams = new HashMap<>();                // owner user id -> driver record ids
    final Map<Long, Set<Long>> follows = new HashMap<>();              // user id -> followed user ids

    Freight(HyServer s) {
        this.s = s;
    }

    JsonObject info(long id) {
        JsonObject i = infos.get(id);
        if (i == null) throw new Fail("This delivery info does not exist");
        return i;
    }

    JsonObject order(long id) {
        JsonObject o = orders.get(id);
        if (o == null) throw new Fail("This order does not exist");
        return o;
    }

    static long uidOf(JsonObject o, String k) {
        return (long) dbl(o, k);
    }

    static int status(JsonObject o) {
        return (int) dbl(o, "status");
    }

    // ------------------------------------------------------------------ output

    JsonObject infoOut(JsonObject info, long viewer, boolean zh, boolean detail) {
        JsonObject o = strip(info);
        long id = id(info), owner = uidOf(info, "_uid");
        boolean mine = owner == viewer;
        put(o, "departure", s.addrOut(info.getAsJsonObject("departure"), zh));
        put(o, "destination", s.addrOut(info.getAsJsonObject("destination"), zh));
        put(o, "shipperuser", s.userBrief(owner));
        int count = 0;
        JsonObject mybid = null;
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject b : bids.values()) {
            if (dbl(b, "info_id") != id) continue;
            if (status(b) >= 0) count++;
            if (viewer != 0 && uidOf(b, "_uid") == viewer) mybid = b;
            if (status(b) != -2) all.add(bidOut(b, zh));
        }
        put(o, "bidscount", count);
        if (mybid != null) put(o, "mybid", bidOut(mybid, zh));
        if (detail) {
            put(o, "bids", arr(mine ? all : new ArrayList<>()));
            List<JsonObject> mo = new ArrayList<>();
            for (JsonObject x : orders.values())
                if (dbl(x, "info_id") == id && (mine || uidOf(x, "_driver") == viewer)) mo.add(orderOut(x, viewer, zh));
            put(o, "myorders", arr(mo));
        }
        int st = status(info);
        put(o, "takeable", !mine && st == 0 && dbl(info, "residue") > 0 && (mybid == null || status(mybid) != 1));
        put(o, "finishable", mine && st != 1000 && st != -2);
        return o;
    }

    JsonObject bidOut(JsonObject b, boolean zh) {
        JsonObject o = strip(b);
        long uid = uidOf(b, "_uid");
        JsonObject u = s.userBrief(uid);
        if (s.drivers.containsKey(uid)) put(u, "driver", s.driverOut(s.drivers.get(uid), zh, false));
        put(o, "user", u);
        return o;
    }

    JsonObject orderOut(JsonObject x, long viewer, boolean zh) {
        JsonObject o = strip(x);
        long shipper = uidOf(x, "_shipper"), driver = uidOf(x, "_driver");
        put(o, "departure", s.addrOut(x.getAsJsonObject("departure"), zh));
        put(o, "destination", s.addrOut(x.getAsJsonObject("destination"), zh));
        put(o, "shipperuser", s.userBrief(shipper));
        JsonObject du = s.userBrief(driver);
        if (s.drivers.containsKey(driver)) put(du, "driver", s.driverOut(s.drivers.get(driver), zh, false));
        put(o, "driveruser", du);
        if (x.has("_pos")) put(o, "address", posAddress(x.getAsJsonObject("_pos"), zh));
        boolean party = viewer == shipper || viewer == driver;
        int st = status(x);
        put(o, "editable", party && st >= 0 && st < 50 && !has(x, "confirmed"));
        put(o, "cancelable", party && st == 0 && !has(x, "loaded"));
        put(o, "commentable", party && st != -1 && has(x, "delivered")
                && !has(x, viewer == shipper ? "shippercomment" : "drivercomment"));
        put(o, "is_payfinished", isPaid(x));
        put(o, "is_settlefinished", has(x, "settled"));
        return o;
    }

    /** A position {latitude, longitude, updated} as an Address of its nearest area. */
    JsonObject posAddress(JsonObject pos, boolean zh) {
        JsonObject ad = s.addressOf(s.nearestArea(dbl(pos, "latitude"), dbl(pos, "longitude")), zh);
        for (String k : new String[]{"latitude", "longitude", "updated"}) put(ad, k, pos.get(k).deepCopy());
        return ad;
    }

    static List<JsonObject> limit(List<JsonObject> l, int n) {
        return l.size() > n ? new ArrayList<>(l.subList(0, n)) : l;
    }

    // ------------------------------------------------------------------ home

    JsonElement indexData(HyServer.Req r, boolean v2) {
        long uid = s.users.containsKey(r.ses.uid) ? r.ses.uid : 0;
        long area = r.ses.areaId;
        List<JsonObject> open = new ArrayList<>();
        for (JsonObject i : infos.values()) if (status(i) == 0) open.add(i);
        open.sort(Comparator.comparing((JsonObject i) -> area != 0 && s.within(i.get("departure"), area) ? 0 : 1)
                .thenComparing(Comparator.comparingLong(HyServer::id).reversed()));
        List<JsonObject> il = new ArrayList<>(), ol = new ArrayList<>(), dl = new ArrayList<>();
        for (JsonObject i : limit(open, 10)) il.add(infoOut(i, uid, r.zh, false));
        for (JsonObject o : orders.values())
            if (uid != 0 && uidOf(o, "_driver") == uid && status(o) >= 0 && status(o) < 100) ol.add(orderOut(o, uid, r.zh));
        for (JsonObject d : s.drivers.values()) if (status(d) == 10) dl.add(s.driverOut(d, r.zh, true));
        JsonObject data = o("platformconfig", s.platformConfig(), "deliveryinfos", arr(il),
                "deliveryorders", arr(limit(newestFirst(ol), 10)), "drivers", arr(limit(newestFirst(dl), 10)));
        if (v2) {
            List<JsonObject> news = new ArrayList<>();
            for (JsonElement e : s.content.getAsJsonArray("news")) {
                JsonObject n = e.getAsJsonObject();
                news.add(o("id", id(n), "title", str(n, "title"), "url", "/news/" + id(n) + ".html",
                        "icon", str(n, "icon"), "image", str(n, "image")));
            }
            put(data, "newslist", arr(news));
            for (String k : new String[]{"chinaproducts", "nanyaproducts"}) {
                List<JsonObject> ps = new ArrayList<>();
                for (JsonElement e : s.content.getAsJsonArray(k)) {
                    JsonObject p = e.getAsJsonObject();
                    ps.add(o("id", id(p), "name", str(p, "name"), "image", str(p, "image"),
                            "url", "/shop/product/" + id(p) + ".html"));
                }
                put(data, k, arr(ps));
            }
        }
        return data;
    }

    // ------------------------------------------------------------------ delivery infos

    JsonElement infoList(String a, HyServer.Req r) {
        long uid = a.equals("getMyDeliveryInfos") ? s.shipperMe(r) : a.equals("getMyDeliveryInfoTemplates") ? s.me(r) : r.ses.uid;
        long dep = r.l("departure_areaid"), des = r.l("destination_areaid"), shipper = r.l("shipperuserid");
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject i : infos.values()) {
            boolean ok;
            switch (a) {
                case "getShipperDeliveryInfos": ok = status(i) == 0 && uidOf(i, "_uid") == shipper; break;
                case "getMyDeliveryInfos": ok = uidOf(i, "_uid") == uid && statusIn(r.s("status"), status(i)); break;
                case "getMyDeliveryInfoTemplates": ok = uidOf(i, "_uid") == uid && bool(i, "istemplate"); break;
                default: ok = status(i) == 0;
            }
            if (ok && (dep == 0 || s.within(i.get("departure"), dep)) && (des == 0 || s.within(i.get("destination"), des)))
                l.add(i);
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject i : newestFirst(l)) out.add(infoOut(i, uid, r.zh, false));
        return page(out, r);
    }

    JsonElement removeTemplates(HyServer.Req r) {
        long uid = s.me(r);
        for (long id : r.ids("ids")) {
            JsonObject i = info(id);
            if (uidOf(i, "_uid") != uid) throw new Fail("This template is not yours");
            put(i, "istemplate", false);
        }
        return null;
    }

    JsonElement getDeliveryInfo(HyServer.Req r) {
        long uid = s.shipperMe(r);
        long id = r.l("infoid");
        if (id == 0) {
            JsonObject u = s.user(uid);
            JsonObject d = o("id", 0, "pricetype", 0, "settletype", 0, "quantity", 0, "price", 0,
                    "loader", s.name(uid),
                    "loadercontact", str(u, "phone"), "requirerawform", false, "istemplate", false);
            if (r.ses.areaId != 0) put(d, "departure", s.addressOf(r.ses.areaId, r.zh));
            return d;
        }
        JsonObject i = info(id);
        if (uidOf(i, "_uid") != uid) throw new Fail("This delivery info is not yours");
        return infoOut(i, uid, r.zh, false);
    }

    /** A posted address: the deepest known area id, the detail text and the coordinates if sent. */
    JsonObject addrIn(HyServer.Req r, String prefix) {
        long area = 0;
        for (String lv : new String[]{"town", "county", "city", "province", "country"}) {
            long v = r.l(prefix + "." + lv + "_id");
            if (v > 0 && s.areas.containsKey(v)) {
                area = v;
                break;
            }
        }
        if (area == 0) return null;
        JsonObject a = o("_area", area, "address", r.s(prefix + ".address"));
        double lat = r.d(prefix + ".latitude"), lng = r.d(prefix + ".longitude");
        if (!Double.isNaN(lat) && !Double.isNaN(lng) && lat != 0 && lng != 0) {
            put(a, "latitude", lat);
            put(a, "longitude", lng);
        }
        return a;
    }

    static boolean on(HyServer.Req r, String k) {
        return r.s(k).equalsIgnoreCase("TRUE");
    }

    JsonElement saveDeliveryInfo(HyServer.Req r) {
        long uid = s.shipperMe(r);
        JsonObject i;
        double confirmed = 0;
        if (r.l("id") != 0) {
            i = info(r.l("id"));
            if (uidOf(i, "_uid") != uid) throw new Fail("This delivery info is not yours");
            if (status(i) == 1000 || status(i) == -2) throw new Fail("A closed delivery info cannot be changed");
            for (JsonObject b : bids.values()) if (dbl(b, "info_id") == id(i) && status(b) == 1) confirmed += dbl(b, "quantity");
        } else {
            i = s.record("info");
            put(i, "infonum", "HY" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", id(i)));
            put(i, "status", 0);
            put(i, "_uid", uid);
            put(i, "payment", o("totalfee", 0, "paidfee", 0, "unpaidfee", 0));
        }
        JsonObject dep = addrIn(r, "departure"), des = addrIn(r, "destination");
        if (dep == null || des == null) throw new Fail("Choose the departure and the destination");
        double quantity = r.d("quantity"), price = r.d("price"), worth = r.d("goodsworth");
        if (Double.isNaN(quantity) || quantity <= 0) throw new Fail("Enter the quantity");
        if (Double.isNaN(price) || price < 0) throw new Fail("Enter a valid price");
        if (Double.isNaN(worth) || worth < 0) throw new Fail("Enter a valid worth of the goods");
        if (quantity < confirmed) throw new Fail("The quantity cannot be less than the confirmed " + confirmed);
        int pricetype = r.s("pricetype").equals("1") ? 1 : 0;
        if (pricetype == 1 && !bool(s.config, "bidable")) throw new Fail("Bidding is not open");
        put(i, "departure", dep);
        put(i, "destination", des);
        put(i, "iscrossborder", !s.chain((long) dbl(dep, "_area")).get(0).equals(s.chain((long) dbl(des, "_area")).get(0)));
        for (String k : new String[]{"goods", "specification", "remark", "loader", "loadercontact", "receiver",
                "receivercontact", "images"})
            put(i, k, r.s(k));
        put(i, "quantity", quantity);
        put(i, "residue", quantity - confirmed);
        put(i, "price", price);
        put(i, "goodsworth", worth);
        put(i, "pricetype", pricetype);
        put(i, "settletype", r.s("settletype").equals("1") ? 1 : 0);
        put(i, "startdate", day(r.s("startdate")));
        put(i, "unloaddate", day(r.s("unloaddate")));
        for (String k : new String[]{"goodstype", "unit", "worthcurrency", "cartype", "carlen"}) put(i, k, s.dic(r.s(k + "_id")));
        for (String k : new String[]{"requirerawform", "isinsurance", "requiredeclare", "isinfofee", "istemplate", "requireinvoice"})
            put(i, k, on(r, k));
        JsonObject pay = i.getAsJsonObject("payment");
        double total = bool(i, "isinfofee") ? dbl(s.config, "_infofee") : 0;
        put(pay, "totalfee", total);
        put(pay, "unpaidfee", Math.max(0, total - dbl(pay, "paidfee")));
        put(i, "updated", now());
        infos.put(id(i), i);
        return infoOut(i, uid, r.zh, true);
    }

    JsonElement finishDeliveryInfo(HyServer.Req r) {
        long uid = s.me(r);
        JsonObject i = info(r.l("infoid"));
        if (uidOf(i, "_uid") != uid) throw new Fail("Only the owner can finish this delivery info");
        if (status(i) == 1000 || status(i) == -2) throw new Fail("This delivery info is already closed");
        put(i, "status", 1000);
        put(i, "updated", now());
        failOpenBids(i, "The delivery info " + str(i, "infonum") + " was finished");
        return null;
    }

    void failOpenBids(JsonObject i, String why) {
        for (JsonObject b : bids.values()) {
            if (dbl(b, "info_id") != id(i) || status(b) != 0) continue;
            put(b, "status", -1);
            put(b, "updated", now());
            s.message(uidOf(b, "_uid"), "deliveryorder", "Bid failed", why + "; your bid failed.",
                    "/deliveryinfo/" + id(i), null);
            s.changed(uidOf(b, "_uid"), "DeliveryInfo" + id(i));
        }
    }

    // ------------------------------------------------------------------ bids

    JsonObject bidOf(long infoId, long uid) {
        JsonObject last = null;
        for (JsonObject b : bids.values()) if (dbl(b, "info_id") == infoId && uidOf(b, "_uid") == uid) last = b;
        return last;
    }

    void priceStatus(long infoId) {
        double sum = 0;
        int n = 0;
        for (JsonObject b : bids.values())
            if (dbl(b, "info_id") == infoId && status(b) >= 0) {
                sum += dbl(b, "price");
                n++;
            }
        for (JsonObject b : bids.values()) {
            if (dbl(b, "info_id") != infoId || status(b) < 0) continue;
            double p = dbl(b, "price"), mean = sum / n;
            put(b, "pricestatus", p < mean * 0.95 ? 0 : p > mean * 1.05 ? 2 : 1);
        }
    }

    JsonElement takeBid(HyServer.Req r) {
        long uid = s.driverMe(r);
        JsonObject i = info(r.l("infoid"));
        if (uidOf(i, "_uid") == uid) throw new Fail("You cannot take your own delivery info");
        if (status(i) != 0) throw new Fail("This delivery info is closed");
        double residue = dbl(i, "residue");
        double q = r.p.containsKey("quantity") ? r.d("quantity") : residue;
        if (Double.isNaN(q) || q <= 0) throw new Fail("Enter a valid quantity");
        if (q > residue) throw new Fail("Only " + residue + " is left");
        boolean bid = dbl(i, "pricetype") == 1;
        double price = bid ? r.d("price") : dbl(i, "price");
        if (bid && (Double.isNaN(price) || price <= 0)) throw new Fail("Enter a valid price");
        JsonObject b = bidOf(id(i), uid);
        if (b != null && status(b) == 1) throw new Fail("Your bid is already confirmed");
        if (b != null && status(b) == 0) {
            int max = (int) dbl(s.config, "bidpricetimes");
            if (max > 0 && dbl(b, "times") >= max) throw new Fail("You cannot change your price any more");
            put(b, "times", (int) dbl(b, "times") + 1);
            put(b, "updated", now());
        } else {
            b = s.record("bid");
            put(b, "_uid", uid);
            put(b, "user_id", uid);
            put(b, "info_id", id(i));
            put(b, "pricetype", (int) dbl(i, "pricetype"));
            put(b, "status", 0);
            put(b, "times", 1);
            put(b, "order_id", 0);
            bids.put(id(b), b);
        }
        put(b, "quantity", q);
        put(b, "price", price);
        priceStatus(id(i));
        long owner = uidOf(i, "_uid");
        s.message(owner, "deliveryorder", bid ? "New bid" : "New grab", s.name(uid)
                + (bid ? " bids " + price : " grabs") + " for " + q + " on " + str(i, "infonum") + ".", "/deliveryinfo/" + id(i), null);
        s.changed(owner, "DeliveryInfo" + id(i));
        return bidOut(b, r.zh);
    }

    JsonElement cancelBid(HyServer.Req r) {
        long uid = s.me(r);
        JsonObject i = info(r.l("infoid"));
        JsonObject b = bidOf(id(i), uid);
        if (b == null || status(b) != 0) throw new Fail("You have no open bid on this delivery info");
        put(b, "status", -2);
        put(b, "updated", now());
        priceStatus(id(i));
        s.changed(uidOf(i, "_uid"), "DeliveryInfo" + id(i));
        return null;
    }

    JsonElement selectBid(HyServer.Req r) {
        long uid = s.me(r);
        JsonObject b = bids.get(r.l("bidid"));
        if (b == null) throw new Fail("This bid does not exist");
        JsonObject i = info((long) dbl(b, "info_id"));
        if (uidOf(i, "_uid") != uid) throw new Fail("Only the owner of the delivery info can choose");
        if (status(b) != 0) throw new Fail("This bid is already handled");
        long driver = uidOf(b, "_uid");
        if (r.s("action").equals("unselect")) {
            put(b, "status", -1);
            put(b, "updated", now());
            priceStatus(id(i));
            s.message(driver, "deliveryorder", "Bid refused", "Your bid on " + str(i, "infonum") + " was refused.",
                    "/deliveryinfo/" + id(i), null);
            s.changed(driver, "DeliveryInfo" + id(i));
            return bidOut(b, r.zh);
        }
        if (status(i) != 0) throw new Fail("This delivery info is closed");
        double q = dbl(b, "quantity");
        if (q > dbl(i, "residue")) throw new Fail("Only " + dbl(i, "residue") + " is left");
        JsonObject o = s.record("order");
        put(o, "ordernum", "DO" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", id(o)));
        put(o, "info_id", id(i));
        put(o, "status", 0);
        for (String k : new String[]{"departure", "destination", "goods", "goodstype", "unit", "loader", "loadercontact",
                "receiver", "receivercontact", "requirerawform", "remark"})
            if (has(i, k)) put(o, k, i.get(k).deepCopy());
        put(o, "quantity", q);
        put(o, "price", dbl(b, "price"));
        put(o, "totalcarriage", dbl(b, "price") * q);
        for (String k : new String[]{"paymentvalue", "deductionvalue", "settlementvalue"}) put(o, k, 0);
        put(o, "settleremain", dbl(b, "price") * q);
        put(o, "settles", arr(new ArrayList<>()));
        put(o, "totalcarriagelogs", arr(new ArrayList<>()));
        put(o, "_shipper", uid);
        put(o, "_driver", driver);
        put(o, "_settletype", (int) dbl(i, "settletype"));
        orders.put(id(o), o);
        put(b, "status", 1);
        put(b, "order_id", id(o));
        put(b, "updated", now());
        put(i, "residue", dbl(i, "residue") - q);
        put(i, "updated", now());
        if (dbl(i, "residue") <= 0) failOpenBids(i, "The goods of " + str(i, "infonum") + " are all taken");
        String text = "Your bid on " + str(i, "infonum") + " was chosen: order " + str(o, "ordernum") + ".";
        s.message(driver, "deliveryorder", "New order", text, "/deliveryorder/" + id(o), null);
        s.changed(driver, "DeliveryInfo" + id(i));
        s.changed(driver, "DeliveryOrder" + id(o));
        s.push(driver, "speak", "", text, null, null, null);
        return bidOut(b, r.zh);
    }

    JsonElement myBids(HyServer.Req r) {
        long uid = s.driverMe(r);
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject i : infos.values()) {
            JsonObject b = bidOf(id(i), uid);
            if (b != null && statusIn(r.s("status"), status(b)) && statusIn(r.s("pricetype"), dbl(i, "pricetype")))
                mine.add(b);
        }
        mine.sort(Comparator.comparing((JsonObject b) -> b.getAsJsonObject("updated").get("timestamp").getAsLong())
                .thenComparingLong(HyServer::id).reversed());
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject b : mine) out.add(infoOut(info((long) dbl(b, "info_id")), uid, r.zh, false));
        return page(out, r);
    }

    // ------------------------------------------------------------------ orders

    JsonObject partyOrder(HyServer.Req r, long uid) {
        JsonObject o = order(r.l("orderid"));
        if (uidOf(o, "_shipper") != uid && uidOf(o, "_driver") != uid) throw new Fail("This order is not yours");
        return o;
    }

    JsonElement infoOrders(HyServer.Req r) {
        long uid = s.me(r);
        JsonObject i = info(r.l("infoid"));
        boolean mine = uidOf(i, "_uid") == uid;
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : orders.values())
            if (dbl(o, "info_id") == id(i) && (mine || uidOf(o, "_driver") == uid)) l.add(orderOut(o, uid, r.zh));
        return page(l, r);
    }

    JsonElement orderDetail(HyServer.Req r) {
        long uid = s.me(r);
        return orderOut(partyOrder(r, uid), uid, r.zh);
    }

    JsonElement orderList(HyServer.Req r, boolean asDriver) {
        long uid = asDriver ? s.driverMe(r) : s.shipperMe(r);
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : orders.values())
            if (uidOf(o, asDriver ? "_driver" : "_shipper") == uid && statusIn(r.s("status"), status(o))) l.add(o);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : newestFirst(l)) out.add(orderOut(o, uid, r.zh));
        return page(out, r);
    }

    static void need(boolean ok, String msg) {
        if (!ok) throw new Fail(msg);
    }

    static double dataNum(JsonObject data, String k, String what) {
        double v = num(str(data, k));
        if (Double.isNaN(v) || v < 0) throw new Fail("Enter a valid " + what);
        return v;
    }

    JsonElement orderAction(HyServer.Req r, boolean asDriver) {
        long uid = s.me(r);
        JsonObject o = partyOrder(r, uid);
        if (uidOf(o, asDriver ? "_driver" : "_shipper") != uid)
            throw new Fail("You are not the " + (asDriver ? "driver" : "shipper") + " of this order");
        JsonObject data;
        try {
            data = JsonParser.parseString(r.s("datajson").isEmpty() ? "{}" : r.s("datajson")).getAsJsonObject();
        } catch (RuntimeException e) {
            data = new JsonObject();
        }
        need(status(o) != -1, "This order is canceled");
        String action = r.s("action"), what;
        boolean driverStep = list("load", "depart", "unload", "deliver", "post").contains(action);
        boolean shipperStep = list("confirm", "receipt").contains(action);
        need(!(driverStep && !asDriver) && !(shipperStep && asDriver), "This step is not yours");
        switch (action) {
            case "load":
                need(!has(o, "loaded"), "The goods are already loaded");
                double lq = dataNum(data, "loadedquantity", "loaded quantity");
                need(lq > 0, "Enter the loaded quantity");
                put(o, "loadedquantity", lq);
                put(o, "loadimgs", str(data, "loadimgs"));
                step(o, "loaded", 10);
                what = "loaded the goods";
                break;
            case "depart":
                need(has(o, "loaded") && !has(o, "departed"), "The goods must be loaded first");
                step(o, "departed", 20);
                what = "departed";
                break;
            case "unload":
                need(has(o, "departed") && !has(o, "unloaded"), "The truck must depart first");
                step(o, "unloaded", 30);
                what = "unloaded the goods";
                break;
            case "deliver":
                need(has(o, "unloaded") && !has(o, "delivered"), "The goods must be unloaded first");
                put(o, "unloadquantity", dataNum(data, "unloadquantity", "unloaded quantity"));
                put(o, "damage", dataNum(data, "damagevalue", "damage value"));
                put(o, "deliverimgs", str(data, "deliverimgs"));
                put(o, "delivercode", str(data, "delivercode"));
                step(o, "delivered", 40);
                what = "delivered the goods";
                break;
            case "post":
                need(has(o, "delivered") && !has(o, "posted"), "The goods must be delivered first");
                need(bool(o, "requirerawform"), "This order needs no raw forms");
                step(o, "posted", 60);
                what = "posted the signed forms";
                break;
            case "confirm":
                need(has(o, "delivered") && !has(o, "confirmed"), "The goods are not delivered yet");
                step(o, "confirmed", 50);
                what = "confirmed the delivery";
                break;
            case "receipt":
                need(has(o, "posted") && !has(o, "receipted"), "The forms are not posted yet");
                step(o, "receipted", 70);
                what = "received the signed forms";
                break;
            case "cancel":
                need(status(o) == 0 && !has(o, "loaded"), "An order can be canceled only before loading");
                put(o, "status", -1);
                JsonObject i = infos.get((long) dbl(o, "info_id"));
                if (i != null) put(i, "residue", dbl(i, "residue") + dbl(o, "quantity"));
                what = "canceled the order";
                break;
            case "modify":
                need(status(o) >= 0 && status(o) < 50 && !has(o, "confirmed"), "The carriage cannot be changed any more");
                double tc = dataNum(data, "totalcarriage", "total carriage");
                need(tc > 0, "Enter the total carriage");
                put(o, asDriver ? "driverapply" : "shipperapply",
                        o("applytype", "modifytotalcarriage", "totalcarriage", tc, "remark", str(data, "remark")));
                what = "asks to change the total carriage to " + tc;
                break;
            case "handlemodify":
                String key = asDriver ? "shipperapply" : "driverapply";
                need(has(o, key), "There is no change to answer");
                JsonObject apply = o.getAsJsonObject(key);
                boolean accept = str(data, "accept").equals("true");
                if (accept) {
                    put(o, "totalcarriage", dbl(apply, "totalcarriage"));
                    put(o, "settleremain", dbl(apply, "totalcarriage") - dbl(o, "paymentvalue"));
                }
                o.getAsJsonArray("totalcarriagelogs").add(o("title", (asDriver ? "Shipper" : "Driver")
                                + " asked to change the total carriage", "totalcarriage", dbl(apply, "totalcarriage"),
                        "created", now(), "status", accept ? "accepted" : "rejected", "remark", str(apply, "remark")));
                o.remove(key);
                what = (accept ? "accepted" : "rejected") + " the change of the total carriage";
                break;
            default:
                throw new Fail("Unknown action: " + action);
        }
        put(o, "updated", now());
        notifyOrder(o, uid, what);
        settle(o);
        return orderOut(o, uid, r.zh);
    }

    static List<String> list(String... s) {
        return java.util.Arrays.asList(s);
    }

    static void step(JsonObject o, String field, int status) {
        put(o, field, now());
        if (status(o) < status) put(o, "status", status);
    }

    void notifyOrder(JsonObject o, long actor, String what) {
        long shipper = uidOf(o, "_shipper"), driver = uidOf(o, "_driver");
        long other = actor == driver ? shipper : driver;
        s.message(other, "deliveryorder", "Order " + str(o, "ordernum"), (actor == driver ? "The driver " : "The shipper ")
                + what + ".", "/deliveryorder/" + id(o), null);
        s.changed(shipper, "DeliveryOrder" + id(o));
        s.changed(driver, "DeliveryOrder" + id(o));
    }

    boolean isPaid(JsonObject o) {
        return dbl(o, "_settletype") == 1 || dbl(o, "paymentvalue") >= dbl(o, "totalcarriage") - 1e-9;
    }

    /** Confirmed, receipted (or no raw forms needed) and paid: settled and finished. */
    void settle(JsonObject o) {
        if (status(o) == -1 || has(o, "settled") || !has(o, "confirmed") || !isPaid(o)) return;
        if (bool(o, "requirerawform") && !has(o, "receipted")) return;
        put(o, "settled", now());
        put(o, "status", 100);
        for (String k : new String[]{"_shipper", "_driver"}) {
            s.score(uidOf(o, k), 10, "DeliveryOrder", id(o), "Order " + str(o, "ordernum") + " finished");
            s.message(uidOf(o, k), "deliveryorder", "Order " + str(o, "ordernum"), "The order is settled and finished.",
                    "/deliveryorder/" + id(o), null);
        }
    }

    /** A completed payment: an offer's info fee, or an order's carriage paid into the driver's wallet. */
    void paid(String payfor, long objid, double money) {
        if (payfor.equals("DeliveryInfo")) {
            JsonObject i = info(objid), p = i.getAsJsonObject("payment");
            put(p, "paidfee", dbl(p, "paidfee") + money);
            put(p, "unpaidfee", Math.max(0, dbl(p, "totalfee") - dbl(p, "paidfee")));
            s.changed(uidOf(i, "_uid"), "DeliveryInfo" + objid);
            return;
        }
        JsonObject o = order(objid);
        put(o, "paymentvalue", dbl(o, "paymentvalue") + money);
        put(o, "settleremain", dbl(o, "totalcarriage") - dbl(o, "paymentvalue"));
        JsonObject so = s.record("serviceorder");
        put(so, "ordernum", "SO" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", id(so)));
        put(so, "type", o("name", "Carriage payment", "key", "carriage"));
        put(so, "status", "2");
        put(so, "result", "paid");
        put(so, "user", s.userBrief(uidOf(o, "_shipper")));
        put(so, "settletype", "wallet");
        put(so, "paymentvalue", money);
        put(so, "totalcharge", money);
        put(so, "settled", now());
        o.getAsJsonArray("settles").add(so);
        s.money(uidOf(o, "_driver"), money, "DeliveryOrder", objid, "Carriage of order " + str(o, "ordernum"));
        notifyOrder(o, uidOf(o, "_shipper"), "paid " + money);
        settle(o);
    }

    JsonElement comment(HyServer.Req r) {
        long uid = s.me(r);
        JsonObject o = partyOrder(r, uid);
        need(status(o) != -1 && has(o, "delivered"), "You can comment once the goods are delivered");
        boolean byShipper = uidOf(o, "_shipper") == uid;
        String field = byShipper ? "shippercomment" : "drivercomment";
        need(!has(o, field), "You have already commented on this order");
        double star = r.d("star");
        need(!Double.isNaN(star) && star >= 1 && star <= 5, "Choose 1 to 5 stars");
        int st = (int) Math.round(star);
        put(o, field, o("content", r.s("content"), "star", st));
        long about = uidOf(o, byShipper ? "_driver" : "_shipper");
        JsonObject u = s.user(about);
        String count = st >= 4 ? "goodcount" : st == 3 ? "normalcount" : "badcount";
        put(u, count, (int) dbl(u, count) + 1);
        if (byShipper && s.drivers.containsKey(about)) {
            double sum = 0;
            int n = 0;
            for (JsonObject x : orders.values())
                if (uidOf(x, "_driver") == about && has(x, "shippercomment")) {
                    sum += dbl(x.getAsJsonObject("shippercomment"), "star");
                    n++;
                }
            put(s.drivers.get(about), "star", sum / n);
        }
        s.score(uid, 1, "DeliveryOrder", id(o), "Comment on order " + str(o, "ordernum"));
        put(o, "updated", now());
        notifyOrder(o, uid, "commented (" + st + " stars)");
        return o("id", id(o));
    }

    JsonElement orderLocations(HyServer.Req r) {
        long uid = s.me(r);
        JsonObject o = partyOrder(r, uid);
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject l : tracks.getOrDefault(id(o), new ArrayList<>())) items.add(strip(l));
        JsonObject d = s.drivers.get(uidOf(o, "_driver"));
        JsonObject address;
        if (o.has("_pos")) address = posAddress(o.getAsJsonObject("_pos"), r.zh);
        else if (d != null && d.has("_pos")) address = posAddress(d.getAsJsonObject("_pos"), r.zh);
        else {
            address = s.addrOut(o.getAsJsonObject("departure"), r.zh);
            put(address, "updated", o.get("created").deepCopy());
        }
        return o("order", orderOut(o, uid, r.zh), "address", address, "items", arr(items));
    }

    JsonElement locationTicks(HyServer.Req r) {
        long uid = r.ses.uid;
        double lat = r.d("latitude"), lng = r.d("longitude");
        if (!s.isDriver(uid) || Double.isNaN(lat) || Double.isNaN(lng) || (lat == 0 && lng == 0)) return null;
        JsonObject pos = o("latitude", lat, "longitude", lng, "updated", now());
        JsonObject d = s.drivers.get(uid);
        put(d, "latitude", lat);
        put(d, "longitude", lng);
        put(d, "_pos", pos);
        for (JsonObject o : orders.values()) {
            if (uidOf(o, "_driver") != uid || status(o) == -1 || !has(o, "loaded") || has(o, "delivered")) continue;
            JsonObject log = s.record("location");
            put(log, "latitude", lat);
            put(log, "longitude", lng);
            tracks.computeIfAbsent(id(o), k -> new ArrayList<>()).add(log);
            put(o, "_pos", pos.deepCopy());
        }
        return null;
    }

    // ------------------------------------------------------------------ drivers and car team

    JsonElement drivers(HyServer.Req r) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject d : s.drivers.values()) if (status(d) == 10) l.add(s.driverOut(d, r.zh, true));
        return page(newestFirst(l), r);
    }

    JsonElement nearbyDrivers(HyServer.Req r) {
        double lat = r.d("latitude"), lng = r.d("longitude");
        double ne = r.d("nelat"), ng = r.d("nelng"), sw = r.d("swlat"), sg = r.d("swlng");
        boolean bounds = !r.s("nelat").isEmpty() && !Double.isNaN(ne + ng + sw + sg) && ne != sw;
        double ls = r.d("latscope"), gs = r.d("lngscope");
        if (Double.isNaN(ls) || ls <= 0) ls = 0.5;
        if (Double.isNaN(gs) || gs <= 0) gs = 0.5;
        boolean point = !Double.isNaN(lat + lng) && (lat != 0 || lng != 0);
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject d : s.drivers.values()) {
            double dl = dbl(d, "latitude"), dg = dbl(d, "longitude");
            if (status(d) != 10 || (dl == 0 && dg == 0)) continue;
            if (bounds ? (dl < sw || dl > ne || dg < sg || dg > ng) : point && (Math.abs(dl - lat) > ls || Math.abs(dg - lng) > gs))
                continue;
            l.add(s.driverOut(d, r.zh, true));
        }
        if (point) l.sort(Comparator.comparingDouble(d -> Math.hypot(dbl(d, "latitude") - lat, dbl(d, "longitude") - lng)));
        return page(l, r);
    }

    Set<Long> team(long owner) {
        return teams.computeIfAbsent(owner, k -> new LinkedHashSet<>());
    }

    JsonElement teamDrivers(HyServer.Req r) {
        Set<Long> t = team(s.me(r));
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject d : s.drivers.values()) if (t.contains(id(d))) l.add(s.driverOut(d, r.zh, true));
        return page(l, r);
    }

    JsonElement addTeamDriver(HyServer.Req r) {
        long uid = s.me(r);
        JsonObject u = s.userByPhone(r.s("numno"));
        if (u == null || !s.isDriver(id(u))) throw new Fail("No certified driver has this phone number");
        if (id(u) == uid) throw new Fail("You cannot add yourself");
        if (team(uid).contains(id(s.drivers.get(id(u))))) throw new Fail("This driver is already in your team");
        String text = s.name(uid) + " invites you to join the car team.";
        JsonObject m = s.message(id(u), "system", "Car team invitation", text, "", o("ishandle", false,
                "title", "Car team invitation", "content", text,
                "ok", o("text", "Accept", "action", "accept"), "cancel", o("text", "Refuse", "action", "refuse")));
        put(m, "_invite", uid);
        r.okMsg = "Invitation sent; the driver joins the team after accepting it.";
        return null;
    }

    void answerInvitation(long driverUid, long owner, boolean accept) {
        JsonObject d = s.drivers.get(driverUid);
        if (accept) {
            if (d == null || status(d) != 10) throw new Fail("Only a certified driver can join a car team");
            team(owner).add(id(d));
        }
        s.message(owner, "system", "Car team", s.name(driverUid) + (accept ? " joined your car team." : " declined to join your car team."), "/me/teammanage/", null);
    }

    JsonElement removeTeamDrivers(HyServer.Req r) {
        team(s.me(r)).removeAll(r.ids("driverids"));
        return null;
    }
}
