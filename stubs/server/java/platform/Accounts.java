// Stand-in for the app's platform server: users, validation codes, friends, contact cards and identity checks.
package platform;

import static platform.PlatformServer.distance;
import static platform.PlatformServer.now;
import static platform.PlatformServer.required;
import static platform.PlatformServer.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Accounts {
    static class User {
        final int id;
        final String salesManId, sig = Long.toHexString(PlatformServer.RANDOM.nextLong());
        String phone, pwd, loginKey, name = "", sex = "", qq = "", weixin = "", remark = "", avatar = "";
        final List<String> photos = new ArrayList<>();
        double locX, locY;
        long locAt, vipEnd;
        String realName = "", creditNo = "", creditImgId = "", agentId = "", areaId = "";
        int authStatus, agentStatus;
        Market.Shop shop;

        User(int id, String phone) {
            this.id = id;
            this.phone = phone;
            salesManId = "M" + id;
        }

        Market.Shop activeShop() {
            return shop != null && shop.active ? shop : null;
        }
    }

    static class Friend {
        User from, to;
        String status, msg;
    }

    static class Card {
        String id;
        User user;
        final JSONObject f = new JSONObject();
        final List<String> imgs = new ArrayList<>();
    }

    private record Code(String value, long until) {}

    private static final String[] CARD_KEYS = {"companyName", "duty", "experience", "aim", "address", "areaId", "phoneNO", "weixin", "qq", "content", "business_type"};
    private final PlatformServer s;
    final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final List<Friend> friends = new ArrayList<>();
    private final List<Card> cards = new ArrayList<>();

    Accounts(PlatformServer s) {
        this.s = s;
    }

    User user(int id) {
        User u = users.get(id);
        if (u == null) throw new PlatformServer.Fail("no such user: " + id);
        return u;
    }

    private User byPhone(String phone) {
        for (User u : users.values()) if (u.phone.equals(phone)) return u;
        return null;
    }

    User bySalesMan(String salesManId) {
        for (User u : users.values()) if (u.salesManId.equals(salesManId)) return u;
        throw new PlatformServer.Fail("no such salesman: " + salesManId);
    }

    private User create(String phone) {
        User u = new User(10000 + users.size(), phone);
        users.put(u.id, u);
        return u;
    }

    /** The stand-in's reviewer decides a pending identity check or agent application when next read. */
    void settle(User u) {
        if (u.authStatus == 10) u.authStatus = s.creatorOf(u.creditImgId) == u.id && u.creditNo.matches("\\d{15}|\\d{17}[\\dXx]") ? 20 : 30;
        if (u.agentStatus == 10) u.agentStatus = 20;
    }

    JSONObject userJson(User u, boolean self) throws JSONException {
        settle(u);
        Market.Shop shop = u.activeShop();
        String[] area = u.areaId.split("-");
        return new JSONObject().put("userId", u.id).put("userName", u.name).put("phoneNO", u.phone).put("sex", u.sex)
                .put("imageId", u.avatar).put("imageFullPath", s.url(u.avatar)).put("userSig", self ? u.sig : null)
                .put("salesManId", u.salesManId).put("sellerId", shop == null ? "" : shop.sellerId)
                .put("shopId", shop == null ? "" : shop.id).put("shopName", shop == null ? "" : shop.name)
                .put("agentId", u.agentId).put("agentStatus", u.agentStatus).put("userAuthStatus", u.authStatus)
                .put("isVip", isVip(u) ? 1 : 0).put("vipEndDateStamp", u.vipEnd / 1000).put("qq", u.qq).put("weixin", u.weixin)
                .put("remark", u.remark).put("level", level(u))
                .put("cityId", area.length > 1 && area[1].matches("\\d{1,9}") ? Integer.parseInt(area[1]) : 0);
    }

    static boolean isVip(User u) {
        return u.vipEnd > now();
    }

    static int level(User u) {
        return u.agentStatus == 20 ? 2 : isVip(u) ? 1 : 0;
    }

    // ---- session ----

    JSONObject newCode(String purpose, JSONObject d) throws JSONException {
        String phone = required(d, "phoneNO");
        if (!phone.matches("\\d{11}")) throw new PlatformServer.Fail("not a mobile phone number: " + phone);
        String code = String.format("%06d", PlatformServer.RANDOM.nextInt(1_000_000));
        codes.put(purpose + phone, new Code(code, now() + 5 * 60_000));
        return new JSONObject().put("validateCode", code);
    }

    void useCode(String purpose, JSONObject d) {
        String key = purpose + d.optString("phoneNO");
        Code c = codes.get(key);
        if (c == null || c.until < now() || !c.value.equals(d.optString("validateCode")))
            throw new PlatformServer.Fail("wrong or expired validation code");
        codes.remove(key);
    }

    JSONObject regist(JSONObject d) throws JSONException {
        String phone = required(d, "phoneNO"), pwd = required(d, "password");
        if (byPhone(phone) != null) throw new PlatformServer.Fail("this phone number is already registered");
        useCode("", d);
        User u = create(phone);
        u.pwd = pwd;
        return new JSONObject().put("userId", u.id);
    }

    JSONObject login(JSONObject d) throws JSONException {
        User u = byPhone(d.optString("phoneNO"));
        if (u == null || u.pwd == null || !u.pwd.equals(d.optString("password")))
            throw new PlatformServer.Fail("wrong phone number or password");
        return userJson(u, true);
    }

    JSONObject resetPwd(JSONObject d) throws JSONException {
        User u = byPhone(d.optString("phoneNO"));
        if (u == null) throw new PlatformServer.Fail("this phone number is not registered");
        String pwd = required(d, "newPwd");
        useCode("", d);
        u.pwd = pwd;
        return new JSONObject();
    }

    JSONObject thirdLogin(JSONObject d) throws JSONException {
        String key = required(d, "loginKey");
        for (User u : users.values()) if (key.equals(u.loginKey)) return userJson(u, true);
        throw new PlatformServer.Fail("this WeChat account is not bound to a phone number yet");
    }

    JSONObject thirdRegist(JSONObject d) throws JSONException {
        String key = required(d, "loginKey"), phone = required(d, "phoneNO");
        useCode("", d);
        for (User u : users.values()) if (key.equals(u.loginKey)) u.loginKey = null;
        User u = byPhone(phone) != null ? byPhone(phone) : create(phone);
        u.loginKey = key;
        return userJson(u, true);
    }

    // ---- profile ----

    JSONObject userInfo(JSONObject d) throws JSONException {
        String id = d.optString("userId");
        User u = id.isEmpty() ? byPhone(d.optString("phoneNO")) : users.get(Integer.parseInt(id));
        if (u == null) throw new PlatformServer.Fail("user not found");
        return userJson(u, false);
    }

    JSONObject updateUserInfo(JSONObject d) throws JSONException {
        User u = user(d.optInt("userId"));
        u.name = text(d, "userName", u.name);
        u.sex = text(d, "sex", u.sex);
        u.qq = text(d, "qq", u.qq);
        u.weixin = text(d, "weixin", u.weixin);
        u.remark = text(d, "remark", u.remark);
        if (!d.optString("imageId").isEmpty()) setAvatar(u, d.optString("imageId"));
        return userJson(u, true);
    }

    private static void setAvatar(User u, String imageId) {
        u.avatar = imageId;
        if (!u.photos.contains(imageId)) u.photos.add(0, imageId);
    }

    JSONObject updateLocation(JSONObject d) {
        User u = bySalesMan(d.optString("salesManId"));
        u.locX = d.optDouble("locX", 0);
        u.locY = d.optDouble("locY", 0);
        u.locAt = now();
        return new JSONObject();
    }

    JSONObject homeInfo(JSONObject d) throws JSONException {
        User u = user(d.optInt("myUserId"));
        Card c = cardOf(u);
        return new JSONObject().put("userId", u.id).put("userName", u.name).put("remark", u.remark)
                .put("personId", c == null ? "" : c.id).put("headImagePath", s.url(u.avatar)).put("userImgs", s.images(u.photos));
    }

    JSONObject updatePhotos(JSONObject d) throws JSONException {
        User u = user(d.optInt("userId"));
        PlatformServer.editImages(u.photos, d);
        if (!d.optString("imageId").isEmpty()) setAvatar(u, d.optString("imageId"));
        if (!u.photos.contains(u.avatar)) u.avatar = u.photos.isEmpty() ? "" : u.photos.get(0);
        return new JSONObject().put("headImagePath", s.url(u.avatar));
    }

    JSONObject personAuth(JSONObject d) throws JSONException {
        User u = bySalesMan(d.optString("salesManId"));
        u.realName = required(d, "realName");
        u.creditNo = required(d, "creditNo");
        u.creditImgId = text(d, "creditImgId", u.creditImgId);
        u.authStatus = 10;
        return new JSONObject().put("userAuthStatus", u.authStatus);
    }

    JSONObject queryPersonAuth(JSONObject d) throws JSONException {
        User u = bySalesMan(d.optString("salesManId"));
        settle(u);
        return new JSONObject().put("realName", u.realName).put("creditNo", u.creditNo).put("creditImgId", u.creditImgId)
                .put("creditImgPath", s.url(u.creditImgId)).put("userAuthStatus", u.authStatus);
    }

    // ---- friends and people nearby ----

    private Friend relation(User a, User b) {
        for (Friend f : friends) if (f.from == a && f.to == b || f.from == b && f.to == a) return f;
        return null;
    }

    private JSONObject withRelation(JSONObject item, User me, User u) throws JSONException {
        Friend f = me == null ? null : relation(me, u);
        String flag = f == null ? "N" : "Y", status = f == null ? "" : f.status;
        return item.put("isMyUserChat", flag).put("friendFlag", flag).put("status", status).put("friendStatus", status);
    }

    JSONObject findUser(JSONObject d) throws JSONException {
        User u = d.has("phoneNO") ? byPhone(d.optString("phoneNO")) : users.get(d.optInt("searchId"));
        if (u == null) throw new PlatformServer.Fail("no user found");
        return withRelation(userJson(u, false), users.get(d.optInt("userId")), u);
    }

    JSONObject addFriend(JSONObject d) {
        User me = user(d.optInt("userId")), other = user(d.optInt("friendUserId"));
        if (me == other) throw new PlatformServer.Fail("you cannot add yourself");
        Friend f = relation(me, other);
        if (f != null && "A".equals(f.status)) throw new PlatformServer.Fail("you are already friends");
        if (f == null) friends.add(f = new Friend());
        f.from = me;
        f.to = other;
        f.status = "W";
        f.msg = d.optString("msg");
        return new JSONObject();
    }

    JSONObject friends(JSONObject d) throws JSONException {
        User me = user(d.optInt("userId"));
        JSONArray out = new JSONArray();
        for (Friend f : friends) {
            if (f.from != me && f.to != me) continue;
            User o = f.from == me ? f.to : f.from;
            out.put(new JSONObject().put("userId", o.id).put("userName", o.name).put("sex", o.sex).put("status", f.status)
                    .put("msg", f.msg).put("isOriginator", f.from == me ? "Y" : "N").put("path", s.url(o.avatar)));
        }
        return new JSONObject().put("datas", out);
    }

    JSONObject agreeFriend(JSONObject d) {
        User me = user(d.optInt("userId")), other = user(d.optInt("friendUserId"));
        Friend f = relation(me, other);
        if (f == null || f.to != me || !"W".equals(f.status)) throw new PlatformServer.Fail("no friend request from this user");
        f.status = "A";
        return new JSONObject();
    }

    JSONObject removeFriends(JSONObject d) throws JSONException {
        User me = user(d.optInt("userId"));
        JSONArray ids = d.optJSONArray("friendUserIds");
        for (int i = 0; ids != null && i < ids.length(); i++) friends.remove(relation(me, user(ids.getInt(i))));
        return new JSONObject();
    }

    JSONObject nearby(JSONObject d) throws JSONException {
        double x = d.optDouble("locX", 0), y = d.optDouble("locY", 0);
        User me = users.get(d.optInt("userId"));
        List<User> found = new ArrayList<>();
        for (User u : users.values()) if (u.locAt > 0 && u != me) found.add(u);
        found.sort((a, b) -> PlatformServer.nearFirst(distance(x, y, a.locX, a.locY), distance(x, y, b.locX, b.locY)));
        List<JSONObject> items = new ArrayList<>();
        for (User u : found) items.add(withRelation(userJson(u, false).put("distance", distance(x, y, u.locX, u.locY)), me, u));
        return PlatformServer.page(new JSONObject(), items, d);
    }

    // ---- contact cards ----

    private Card cardOf(User u) {
        for (Card c : cards) if (c.user == u) return c;
        return null;
    }

    private JSONObject cardJson(Card c, double x, double y) throws JSONException {
        return new JSONObject(c.f.toString()).put("personId", c.id).put("userId", c.user.id).put("userName", c.user.name)
                .put("userImgPath", s.url(c.user.avatar)).put("distance", distance(x, y, c.user.locX, c.user.locY))
                .put("conPersonImgs", s.images(c.imgs));
    }

    JSONObject cards(JSONObject d) throws JSONException {
        double x = d.optDouble("locX", 0), y = d.optDouble("locY", 0);
        String search = d.optString("search"), area = d.optString("areaId"), type = d.optString("business_type");
        List<Card> found = new ArrayList<>();
        for (Card c : cards) {
            String words = c.f.optString("companyName") + " " + c.f.optString("duty") + " " + c.f.optString("aim") + " "
                    + c.f.optString("address") + " " + c.user.name;
            if (words.contains(search) && (area.isEmpty() || List.of(c.f.optString("areaId").split("-")).contains(area))
                    && (type.isEmpty() || type.equals(c.f.optString("business_type")))) found.add(c);
        }
        found.sort((a, b) -> PlatformServer.nearFirst(distance(x, y, a.user.locX, a.user.locY), distance(x, y, b.user.locX, b.user.locY)));
        JSONArray out = new JSONArray();
        for (Card c : found) out.put(cardJson(c, x, y));
        return new JSONObject().put("datas", out);
    }

    JSONObject card(JSONObject d) throws JSONException {
        for (Card c : cards) if (c.id.equals(d.optString("personId"))) return cardJson(c, 0, 0);
        throw new PlatformServer.Fail("no such contact card");
    }

    JSONObject updateCard(JSONObject d) throws JSONException {
        User u = user(d.optInt("userId"));
        Card c = cardOf(u);
        if (c == null) {
            cards.add(c = new Card());
            c.id = s.newId("C");
            c.user = u;
        }
        for (String k : CARD_KEYS) if (d.has(k)) c.f.put(k, d.optString(k));
        PlatformServer.editImages(c.imgs, d);
        return new JSONObject().put("personId", c.id);
    }
}
