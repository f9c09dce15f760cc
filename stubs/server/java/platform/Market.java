// Stand-in for the app's platform server: shops, products and services, tags, certificates and favourites.
package platform;

import static platform.PlatformServer.distance;
import static platform.PlatformServer.nearFirst;
import static platform.PlatformServer.now;
import static platform.PlatformServer.page;
import static platform.PlatformServer.required;
import static platform.PlatformServer.strings;
import static platform.PlatformServer.text;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Market {
    static class Shop {
        String id, sellerId, typeId, name, remark = "", phone = "", address = "", areaId = "", open, close, logo = "", day;
        Accounts.User owner, referrer;
        double locX, locY;
        int no, views, daily, paid;
        long packEnd;
        boolean active = true;
        final List<String> imgs = new ArrayList<>();
        final List<Auth> auths = new ArrayList<>();
        final Set<String> tags = new LinkedHashSet<>();
        final List<Tag> custom = new ArrayList<>();
    }

    static class Auth {
        String title, imageId;
        int status;
    }

    static class Tag {
        String id, label;
        boolean checked;
    }

    static class Item {
        String id, typeId, name, unit = "", remark = "", main = "", phone = "", address = "", areaId = "";
        boolean service, active = true;
        Accounts.User owner;
        Shop shop;
        double price, locX, locY;
        int no, views;
        final List<String> imgs = new ArrayList<>();

        double x() { return service ? locX : shop.locX; }
        double y() { return service ? locY : shop.locY; }
    }

    private record Fav(int userId, String kind, String id) {}

    private final PlatformServer s;
    private final Catalog c;
    final Map<String, Shop> shops = new LinkedHashMap<>();
    private final Map<String, Item> items = new LinkedHashMap<>();
    private final List<Fav> favs = new ArrayList<>();
    private int no;

    Market(PlatformServer s) {
        this.s = s;
        this.c = s.catalog;
    }

    Shop shop(String id) {
        Shop sh = shops.get(id);
        if (sh == null || !sh.active) throw new PlatformServer.Fail("no such shop: " + id);
        return sh;
    }

    private Item item(String id, boolean service) {
        Item i = items.get(id);
        if (i == null || !i.active || i.service != service || !service && !i.shop.active)
            throw new PlatformServer.Fail("no such " + (service ? "service: " : "product: ") + id);
        return i;
    }

    private boolean collected(int userId, String kind, String id) {
        return favs.contains(new Fav(userId, kind, id));
    }

    private int collects(String kind, String id) {
        return (int) favs.stream().filter(f -> f.kind.equals(kind) && f.id.equals(id)).count();
    }

    static String date(long ms) {
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

    /** Newest first; nearest first (unknown distances last) when the request carries a location. */
    private static <T> void sort(List<T> list, double x, double y, Comparator<T> newest, Comparator<T> near) {
        list.sort(newest);
        if (x != 0 || y != 0) list.sort(near);
    }

    // ---- JSON ----

    /** The stand-in's reviewer decides pending certificates when next read: approved when the owner uploaded the photo. */
    private int sellerAuth(Shop sh) {
        for (Auth a : sh.auths) if (a.status == 0) a.status = s.creatorOf(a.imageId) == sh.owner.id ? 1 : 2;
        return sh.auths.stream().anyMatch(a -> a.status == 1) ? 1 : 0;
    }

    private JSONArray fees(Shop sh) throws JSONException {
        return new JSONArray().put(new JSONObject().put("feesCode", "SERVICE_PACK").put("isAvaliable", sh.packEnd > now() ? 1 : 0)
                .put("endDate", sh.packEnd > 0 ? date(sh.packEnd) : null));
    }

    private JSONArray tags(Shop sh) throws JSONException {
        JSONArray out = new JSONArray();
        for (Map.Entry<String, String> t : c.tags.entrySet())
            out.put(new JSONObject().put("id", t.getKey()).put("tagIconPath", s.url("tag-" + t.getKey())).put("userRemark", t.getValue())
                    .put("remark", t.getValue()).put("creator", "SYSTEM").put("isCheck", sh.tags.contains(t.getKey()) ? "1" : "0"));
        for (Tag t : sh.custom)
            out.put(new JSONObject().put("id", t.id).put("userRemark", t.label).put("remark", t.label)
                    .put("creator", String.valueOf(sh.owner.id)).put("isCheck", t.checked ? "1" : "0"));
        return out;
    }

    private JSONArray auths(Shop sh) throws JSONException {
        sellerAuth(sh);
        JSONArray out = new JSONArray();
        for (Auth a : sh.auths) out.put(s.image(a.imageId, a.title, a.status));
        return out;
    }

    private JSONObject shopJson(Shop sh, int userId, double x, double y) throws JSONException {
        int auth = sellerAuth(sh);
        return new JSONObject().put("shopId", sh.id).put("shopName", sh.name).put("remark", sh.remark).put("address", sh.address)
                .put("areaId", sh.areaId).put("userId", sh.owner.id).put("shopTypeId", Integer.parseInt(sh.typeId))
                .put("shopTypeName", Catalog.name(c.productTypes, sh.typeId))
                .put("daliyCount", LocalDate.now().toString().equals(sh.day) ? sh.daily : 0)
                .put("shopCollectCount", collects("SHOP", sh.id)).put("viewCount", sh.views).put("shopProductsCount", productCount(sh))
                .put("distance", distance(x, y, sh.locX, sh.locY)).put("locX", sh.locX).put("locY", sh.locY)
                .put("logoImgId", sh.logo).put("logoImgPath", s.url(sh.logo)).put("phoneNO", sh.phone)
                .put("isCollect", collected(userId, "SHOP", sh.id) ? 1 : 0).put("openTime", sh.open).put("closeTime", sh.close)
                .put("seller", new JSONObject().put("isSellerAuth", auth)).put("tagServices", tags(sh));
    }

    private JSONObject shopDetailJson(JSONObject into, Shop sh, int userId, double x, double y) throws JSONException {
        return into.put("shop", shopJson(sh, userId, x, y))
                .put("seller", new JSONObject().put("isSellerAuth", sellerAuth(sh)).put("userName", sh.owner.name))
                .put("sellerFees", fees(sh)).put("authImgs", auths(sh)).put("tagServices", tags(sh)).put("shopImgs", s.images(sh.imgs));
    }

    private int productCount(Shop sh) {
        return (int) items.values().stream().filter(i -> i.shop == sh && i.active).count();
    }

    private JSONObject productJson(Item i, int userId, double x, double y) throws JSONException {
        int auth = sellerAuth(i.shop);
        return new JSONObject().put("productId", i.id).put("shopId", i.shop.id).put("userId", i.owner.id).put("productName", i.name)
                .put("productTypeId", Integer.parseInt(i.typeId)).put("productTypeName", Catalog.name(c.productTypes, i.typeId))
                .put("unit", i.unit).put("saleprice", i.price).put("remark", i.remark).put("mainImgId", i.main)
                .put("mainImgPath", s.url(i.main)).put("distance", distance(x, y, i.x(), i.y()))
                .put("productCount", productCount(i.shop)).put("isCollect", collected(userId, "PRODUCT", i.id) ? 1 : 0)
                .put("productImgs", s.images(i.imgs)).put("seller", new JSONObject().put("isSellerAuth", auth))
                .put("isSellerAuth", auth).put("sellerFees", fees(i.shop)).put("tagServices", tags(i.shop));
    }

    private JSONObject serviceJson(Item i, int userId, double x, double y) throws JSONException {
        s.accounts.settle(i.owner);
        return new JSONObject().put("productId", i.id).put("serviceId", i.typeId).put("productName", i.name)
                .put("userId", String.valueOf(i.owner.id)).put("userName", i.owner.name).put("userImgPath", s.url(i.owner.avatar))
                .put("userAuthStatus", i.owner.authStatus == 20 ? 1 : 0).put("saleprice", i.price).put("unit", i.unit)
                .put("remark", i.remark).put("serviceName", Catalog.name(c.serviceTypes, i.typeId))
                .put("parentServiceName", Catalog.parentName(c.serviceTypes, i.typeId))
                .put("serviceCollectCount", collects("SERVICE", i.id)).put("viewCount", i.views)
                .put("distance", distance(x, y, i.locX, i.locY)).put("phoneNO", i.phone).put("address", i.address)
                .put("areaId", i.areaId).put("locX", i.locX).put("locY", i.locY)
                .put("isCollect", collected(userId, "SERVICE", i.id) ? 1 : 0).put("serviceImgs", s.images(i.imgs));
    }

    // ---- products ----

    JSONObject productList(JSONObject d) throws JSONException {
        double x = d.optDouble("locX", 0), y = d.optDouble("locY", 0);
        int userId = d.optInt("userId");
        String shopId = d.optString("shopId"), word = d.optString("productName");
        String type = String.valueOf(d.optInt("productTypeId")), parent = String.valueOf(d.optInt("parentPdTypeId"));
        List<Item> found = new ArrayList<>();
        for (Item i : items.values())
            if (!i.service && i.active && i.shop.active && (shopId.isEmpty() || i.shop.id.equals(shopId)) && i.name.contains(word)
                    && (!type.equals("0") ? i.typeId.equals(type) : parent.equals("0") || Catalog.under(c.productTypes, i.typeId, parent)))
                found.add(i);
        sort(found, x, y, Comparator.comparingInt(i -> -i.no), (a, b) -> nearFirst(distance(x, y, a.x(), a.y()), distance(x, y, b.x(), b.y())));
        List<JSONObject> out = new ArrayList<>();
        for (Item i : found) out.add(productJson(i, userId, x, y));
        return page(new JSONObject(), out, d);
    }

    JSONObject productDetail(JSONObject d) throws JSONException {
        Item i = item(d.optString("productId"), false);
        int userId = d.optInt("userId");
        return shopDetailJson(new JSONObject().put("product", productJson(i, userId, 0, 0)), i.shop, userId, 0, 0);
    }

    private JSONObject add(Item i, JSONObject d) throws JSONException {
        i.id = s.newId("P");
        i.no = ++no;
        i.name = required(d, "productName");
        i.price = d.optDouble("saleprice", 0);
        i.unit = d.optString("unit");
        i.remark = d.optString("remark");
        i.imgs.addAll(strings(d.optJSONArray("imageIds")));
        items.put(i.id, i);
        return new JSONObject().put("productId", i.id);
    }

    JSONObject publishProduct(JSONObject d) throws JSONException {
        Item i = new Item();
        i.shop = shop(d.optString("shopId"));
        i.owner = i.shop.owner;
        String type = String.valueOf(d.optInt("productTypeId"));
        i.typeId = c.productTypes.containsKey(type) ? type : i.shop.typeId;
        i.main = d.optString("mainImgId");
        return add(i, d);
    }

    JSONObject publishService(JSONObject d) throws JSONException {
        Item i = new Item();
        i.service = true;
        i.owner = s.accounts.user(d.optInt("userId"));
        serviceFields(i, d);
        if (i.typeId == null) throw new PlatformServer.Fail("serviceId is required");
        return add(i, d);
    }

    private void serviceFields(Item i, JSONObject d) {
        String type = text(d, "serviceId", i.typeId);
        if (type != null && !c.serviceTypes.containsKey(type)) throw new PlatformServer.Fail("unknown service type: " + type);
        i.typeId = type;
        i.phone = text(d, "phoneNO", i.phone);
        i.address = text(d, "address", i.address);
        i.areaId = text(d, "areaId", i.areaId);
        i.locX = d.optDouble("locX", i.locX);
        i.locY = d.optDouble("locY", i.locY);
    }

    JSONObject updateItem(JSONObject d) throws JSONException {
        Item i = items.get(d.optString("productId"));
        i = item(d.optString("productId"), i != null && i.service);
        i.name = text(d, "productName", i.name);
        i.price = d.optDouble("saleprice", i.price);
        i.unit = text(d, "unit", i.unit);
        i.remark = text(d, "remark", i.remark);
        if (!d.optString("mainImgId").isEmpty()) i.main = d.optString("mainImgId");
        PlatformServer.editImages(i.imgs, d);
        if (i.service) serviceFields(i, d);
        return new JSONObject().put("productId", i.id);
    }

    JSONObject deleteItem(JSONObject d) throws JSONException {
        Item i = items.get(d.optString("productId"));
        item(d.optString("productId"), i != null && i.service).active = false;
        return new JSONObject().put("productId", i.id);
    }

    // ---- services ----

    JSONObject serviceList(JSONObject d) throws JSONException {
        double x = d.optDouble("locX", 0), y = d.optDouble("locY", 0);
        int userId = d.optInt("userId"), resType = d.optInt("resType");
        String type = d.optString("serviceId"), word = d.optString("searchWord");
        List<Item> found = new ArrayList<>();
        for (Item i : items.values())
            if (i.service && i.active && (userId == 0 || i.owner.id == userId) && (i.name + " " + i.remark).contains(word)
                    && (type.isEmpty() || Catalog.under(c.serviceTypes, i.typeId, type)))
                found.add(i);
        found.sort(Comparator.comparingInt(i -> -i.no));
        if (resType == 0) found.sort((a, b) -> nearFirst(distance(x, y, a.locX, a.locY), distance(x, y, b.locX, b.locY)));
        if (resType == 2) found.sort(Comparator.comparingInt(i -> -(i.views + collects("SERVICE", i.id))));
        List<JSONObject> out = new ArrayList<>();
        for (Item i : found) out.add(serviceJson(i, userId, x, y));
        return page(new JSONObject(), out, d);
    }

    JSONObject serviceDetail(JSONObject d) throws JSONException {
        Item i = item(d.optString("productId"), true);
        i.views++;
        return new JSONObject().put("serviceInfo", serviceJson(i, d.optInt("userId"), d.optDouble("locX", 0), d.optDouble("locY", 0)));
    }

    // ---- shops ----

    JSONObject shopList(JSONObject d) throws JSONException {
        double x = d.optDouble("locX", 0), y = d.optDouble("locY", 0);
        String word = d.optString("shopName"), sellerType = d.optString("sellerType");
        String type = String.valueOf(d.optInt("productTypeId")), parent = String.valueOf(d.optInt("parentPdTypeId"));
        List<Shop> found = new ArrayList<>();
        for (Shop sh : shops.values())
            if (sh.active && sh.name.contains(word) && (sellerType.isEmpty() || sellerType.equals(Catalog.name(c.productTypes, sh.typeId)))
                    && (!type.equals("0") ? sh.typeId.equals(type) : parent.equals("0") || Catalog.under(c.productTypes, sh.typeId, parent)))
                found.add(sh);
        sort(found, x, y, Comparator.comparingInt(sh -> -sh.no), (a, b) -> nearFirst(distance(x, y, a.locX, a.locY), distance(x, y, b.locX, b.locY)));
        List<JSONObject> out = new ArrayList<>();
        for (Shop sh : found) out.add(shopJson(sh, 0, x, y));
        return page(new JSONObject(), out, d);
    }

    JSONObject shopDetail(JSONObject d) throws JSONException {
        Shop sh = shop(d.optString("shopId"));
        String today = LocalDate.now().toString();
        if (!today.equals(sh.day)) sh.daily = 0;
        sh.day = today;
        sh.views++;
        sh.daily++;
        return shopDetailJson(new JSONObject(), sh, d.optInt("userId"), d.optDouble("locX", 0), d.optDouble("locY", 0));
    }

    private void shopFields(Shop sh, JSONObject d) {
        sh.name = text(d, "shopName", sh.name);
        if (sh.name == null || sh.name.trim().isEmpty()) throw new PlatformServer.Fail("shopName is required");
        sh.remark = text(d, "shopRemark", sh.remark);
        sh.phone = text(d, "phoneNO", sh.phone);
        sh.address = text(d, "address", sh.address);
        sh.areaId = text(d, "areaId", sh.areaId);
        sh.open = text(d, "openTime", sh.open);
        sh.close = text(d, "closeTime", sh.close);
        sh.locX = d.optDouble("locX", sh.locX);
        sh.locY = d.optDouble("locY", sh.locY);
        if (!d.optString("logoImgId").isEmpty()) sh.logo = d.optString("logoImgId");
    }

    JSONObject registMerch(JSONObject d) throws JSONException {
        Accounts.User u = s.accounts.user(d.optInt("userId"));
        if (u.activeShop() != null) throw new PlatformServer.Fail("you already have a shop");
        Shop sh = new Shop();
        sh.typeId = String.valueOf(d.optInt("shopTypeId"));
        if (!c.productTypes.containsKey(sh.typeId)) throw new PlatformServer.Fail("unknown shop type: " + sh.typeId);
        shopFields(sh, d);
        if (d.has("salesManId")) sh.referrer = s.accounts.bySalesMan(d.optString("salesManId"));
        sh.id = s.newId("S");
        sh.sellerId = s.newId("B");
        sh.no = ++no;
        sh.owner = u;
        sh.imgs.addAll(strings(d.optJSONArray("shopImageIds")));
        shops.put(sh.id, sh);
        u.shop = sh;
        return new JSONObject().put("shopId", sh.id).put("sellerId", sh.sellerId);
    }

    JSONObject updateShop(JSONObject d) throws JSONException {
        Shop sh = shop(d.optString("shopId"));
        shopFields(sh, d);
        PlatformServer.editImages(sh.imgs, d);
        return new JSONObject().put("shopId", sh.id);
    }

    JSONObject cancelShop(JSONObject d) {
        Shop sh = s.accounts.user(d.optInt("userId")).activeShop();
        if (sh == null) throw new PlatformServer.Fail("you have no shop");
        sh.active = false;
        for (Item i : items.values()) if (i.shop == sh) i.active = false;
        return new JSONObject();
    }

    JSONObject updateSeller(JSONObject d) {
        for (Shop sh : shops.values())
            if (sh.active && sh.sellerId.equals(d.optString("sellerId"))) {
                sh.referrer = s.accounts.bySalesMan(d.optString("salesManId"));
                return new JSONObject();
            }
        throw new PlatformServer.Fail("no such seller: " + d.optString("sellerId"));
    }

    JSONObject authImages(JSONObject d) throws JSONException {
        return new JSONObject().put("datas", auths(shop(d.optString("shopId"))));
    }

    JSONObject saveAuthImg(JSONObject d) throws JSONException {
        List<String> add = strings(d.optJSONArray("addAuthImgIds")), del = strings(d.optJSONArray("delAuthImgIds"));
        String title = required(d, "imageRefName");
        Shop sh;
        if (d.has("shopId")) {
            sh = shop(d.optString("shopId"));
        } else {
            Accounts.User u = add.isEmpty() ? null : s.accounts.users.get(s.creatorOf(add.get(0)));
            sh = u == null ? null : u.activeShop();
            if (sh == null) throw new PlatformServer.Fail("no shop for this certificate");
        }
        sh.auths.removeIf(a -> del.contains(a.imageId) || a.title.equals(title) && !add.contains(a.imageId));
        for (String id : add) {
            if (sh.auths.stream().anyMatch(a -> a.imageId.equals(id))) continue;
            Auth a = new Auth();
            a.title = title;
            a.imageId = id;
            sh.auths.add(a);
        }
        return new JSONObject();
    }

    JSONObject editTag(JSONObject d) throws JSONException {
        Shop sh = shop(d.optString("shopId"));
        JSONArray list = d.optJSONArray("tagServices");
        List<Tag> custom = new ArrayList<>();
        sh.tags.clear();
        for (int k = 0; list != null && k < list.length(); k++) {
            JSONObject o = list.getJSONObject(k);
            String id = o.optString("id");
            boolean on = "1".equals(o.optString("isCheck"));
            if (c.tags.containsKey(id)) {
                if (on) sh.tags.add(id);
                continue;
            }
            Tag t = sh.custom.stream().filter(x -> x.id.equals(id)).findFirst().orElseGet(Tag::new);
            if (t.id == null) t.id = s.newId("G");
            t.label = text(o, "userRemark", t.label);
            t.checked = on;
            custom.add(t);
        }
        sh.custom.clear();
        sh.custom.addAll(custom);
        return new JSONObject().put("tagServices", tags(sh));
    }

    // ---- favourites ----

    JSONObject collect(JSONObject d, String kind) {
        int userId = s.accounts.user(d.optInt("userId")).id;
        String id = kind.equals("SHOP") ? shop(d.optString("shopId")).id : item(d.optString("productId"), kind.equals("SERVICE")).id;
        Fav f = new Fav(userId, kind, id);
        favs.remove(f);
        favs.add(0, f);
        return new JSONObject();
    }

    JSONObject cancelCollect(JSONObject d) throws JSONException {
        int userId = d.optInt("userId");
        List<String> ids = strings(d.optJSONArray("shopIds"));
        ids.addAll(strings(d.optJSONArray("productIds")));
        favs.removeIf(f -> f.userId == userId && ids.contains(f.id));
        return new JSONObject();
    }

    JSONObject collectList(JSONObject d) throws JSONException {
        int userId = d.optInt("userId");
        double x = d.optDouble("locX", 0), y = d.optDouble("locY", 0);
        String kind = d.optString("collectType");
        List<JSONObject> out = new ArrayList<>();
        for (Fav f : favs) {
            if (f.userId != userId || !f.kind.equals(kind)) continue;
            Shop sh = shops.get(f.id);
            Item i = items.get(f.id);
            if (sh != null && sh.active) out.add(shopJson(sh, userId, x, y));
            else if (i != null && i.active && i.service) out.add(serviceJson(i, userId, x, y));
            else if (i != null && i.active && i.shop.active) out.add(productJson(i, userId, x, y));
        }
        return new JSONObject().put("collectType", kind).put("page", page(new JSONObject(), out, d));
    }
}
