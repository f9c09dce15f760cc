// Stand-in for the app's platform server: HTTP on a loopback port, the JSON envelope, uploads and images.
package platform;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformServer {
    static class Fail extends RuntimeException {
        final int statu;
        Fail(String msg) { this(1, msg); }
        Fail(int statu, String msg) { super(msg); this.statu = statu; }
    }

    private record Image(byte[] bytes, int creator, String extra) {}

    static final Random RANDOM = new Random();
    private static final String IMAGE_PATH = "/platform/app/image/";
    /** Colours of the catalog's stand-in pictures, one after another in catalog order; white and orange dots show on each. */
    private static final int[] PALETTE = {0x1E88E5, 0x43A047, 0x8E24AA, 0x00897B, 0x3949AB, 0x6D4C41, 0x546E7A, 0xC2185B};

    final Catalog catalog;
    final Accounts accounts;
    final Market market;
    final Wallet wallet;
    private final Map<String, Image> images = new HashMap<>();
    private final HttpServer http;
    private int seq;

    private PlatformServer() throws IOException, JSONException {
        try (InputStream in = PlatformServer.class.getClassLoader().getResourceAsStream("platform/seed.json")) {
            catalog = new Catalog(this, new JSONObject(new String(in.readAllBytes(), UTF_8)));
        }
        accounts = new Accounts(this);
        market = new Market(this);
        wallet = new Wallet(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static PlatformServer start() {
        try {
            return new PlatformServer();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String address() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized void markOrderPaid(String transactionNo) {
        wallet.markPaid(transactionNo);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes(), out;
        boolean post = "POST".equals(ex.getRequestMethod());
        String type = "application/json; charset=utf-8";
        int status = 200;
        if (post && path.matches("/plat(form)?/app/appservice")) {
            out = service(body);
        } else if (post && path.matches("/plat(form)?/app/fileupload")) {
            out = envelope("fileupload", () -> upload(ex.getRequestHeaders().getFirst("Content-Type"), body));
        } else if (path.equals("/sns/oauth2/access_token")) {
            out = weixinToken(ex.getRequestURI().getQuery());
        } else {
            String id = path.startsWith(IMAGE_PATH) ? path.substring(IMAGE_PATH.length()) : "";
            Image img = images.get(id);
            out = img != null ? img.bytes : catalog.images.contains(id) ? picture(id) : null;
            if (out == null) {
                status = 404;
                out = "not found".getBytes(UTF_8);
                type = "text/plain";
            } else {
                type = out.length > 3 && out[1] == 'P' && out[2] == 'N' ? "image/png" : "image/jpeg";
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** A catalog image's stand-in: one solid shape in a colour of its own, a screen-wide rectangle for a banner, a disc for an icon. */
    private byte[] picture(String id) throws IOException {
        boolean banner = id.startsWith("banner-");
        int w = banner ? 720 : id.startsWith("tag-") ? 48 : 96, h = banner ? 320 : w;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(PALETTE[new ArrayList<>(catalog.images).indexOf(id) % PALETTE.length]));
        if (banner) g.fillRect(0, 0, w, h); else g.fillOval(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    interface Handler {
        JSONObject run() throws JSONException;
    }

    private byte[] envelope(String code, Handler h) {
        JSONObject reply = new JSONObject();
        try {
            try {
                reply.put("statu", 0).put("msg", "OK").put("data", h.run());
            } catch (Fail f) {
                reply.put("statu", f.statu).put("msg", f.getMessage()).put("data", new JSONObject());
            } catch (RuntimeException | JSONException e) {
                reply.put("statu", 1).put("msg", "bad request: " + e).put("data", new JSONObject());
            }
            reply.put("code", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return reply.toString().getBytes(UTF_8);
    }

    private byte[] service(byte[] body) {
        String code;
        JSONObject d;
        try {
            JSONObject req = new JSONObject(new String(body, UTF_8));
            code = req.optString("code");
            d = req.optJSONObject("data") != null ? req.optJSONObject("data") : new JSONObject();
        } catch (JSONException e) {
            return envelope("", () -> { throw new Fail("not a JSON request"); });
        }
        return envelope(code, () -> dispatch(code, d));
    }

    private JSONObject dispatch(String code, JSONObject d) throws JSONException {
        Accounts a = accounts;
        Market m = market;
        Wallet w = wallet;
        return switch (code) {
            case "getValidateCode" -> a.newCode("", d);
            case "regist" -> a.regist(d);
            case "login" -> a.login(d);
            case "resetPwd" -> a.resetPwd(d);
            case "thirdLogin" -> a.thirdLogin(d);
            case "thirdRegist" -> a.thirdRegist(d);
            case "getUserInfo" -> a.userInfo(d);
            case "updateUserInfo" -> a.updateUserInfo(d);
            case "updateUserLocation" -> a.updateLocation(d);
            case "checkApkPackage" -> catalog.checkApk(d);
            case "getBanner" -> catalog.banners();
            case "getPdOrServTypeList" -> catalog.types(d);
            case "getDictAreaList" -> catalog.areas(d);
            case "getConDictList" -> catalog.dicts(d);
            case "findTagImages" -> catalog.tagImages();
            case "getProductList" -> m.productList(d);
            case "getProductDetail" -> m.productDetail(d);
            case "publicProduct" -> m.publishProduct(d);
            case "updateProduct" -> m.updateItem(d);
            case "deleteProduct" -> m.deleteItem(d);
            case "getShopList" -> m.shopList(d);
            case "getShopDetail" -> m.shopDetail(d);
            case "registMerch" -> m.registMerch(d);
            case "updateShop" -> m.updateShop(d);
            case "cancelShop" -> m.cancelShop(d);
            case "getShopAuthImages" -> m.authImages(d);
            case "saveAuthImg" -> m.saveAuthImg(d);
            case "editTag" -> m.editTag(d);
            case "updateSeller" -> m.updateSeller(d);
            case "getLocalService" -> m.serviceList(d);
            case "getServiceDetail" -> m.serviceDetail(d);
            case "publishService" -> m.publishService(d);
            case "userCollect" -> m.collect(d, d.has("shopId") ? "SHOP" : "PRODUCT");
            case "serviceCollect" -> m.collect(d, "SERVICE");
            case "cancelCollect" -> m.cancelCollect(d);
            case "getUserCollectList" -> m.collectList(d);
            case "findOthersUserChat" -> a.findUser(d);
            case "addUserChat" -> a.addFriend(d);
            case "getMyUserChat" -> a.friends(d);
            case "agreeUserChat" -> a.agreeFriend(d);
            case "removeUserChat" -> a.removeFriends(d);
            case "getLocalSalesMan" -> a.nearby(d);
            case "queryMainConPerson" -> a.cards(d);
            case "getConPersonInfo" -> a.card(d);
            case "updateConPerson" -> a.updateCard(d);
            case "getConPersonBaseInfo" -> a.homeInfo(d);
            case "updateConPersonBaseImagesInfo" -> a.updatePhotos(d);
            case "personAuth" -> a.personAuth(d);
            case "queryPersonAuth" -> a.queryPersonAuth(d);
            case "openFeeService", "openFeeServiceBySalesMan" -> w.openFee(d);
            case "checkTransactionStatus" -> w.checkTransaction(d);
            case "myIncome" -> w.income(d);
            case "myIncomeDetail" -> w.incomeDetail(d);
            case "businessFeeSeller" -> w.feeSellers(d);
            case "getAliWithdrawCashValidateCode" -> a.newCode("W", d);
            case "aliWithdrawCash" -> w.withdraw(d);
            case "registAgent" -> w.registAgent(d);
            default -> throw new Fail("unknown request code: " + code);
        };
    }

    private JSONObject upload(String contentType, byte[] body) throws JSONException {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!b.find()) throw new Fail("not a multipart upload");
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        // ISO-8859-1 maps bytes to chars one to one, so the file bytes survive the split.
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(end < 0 ? "" : part.substring(0, end));
            if (!name.find() || !part.endsWith("\r\n")) continue;
            byte[] value = part.substring(end + 4, part.length() - 2).getBytes(ISO_8859_1);
            if (part.substring(0, end).contains("filename=")) file = value;
            else fields.put(name.group(1), new String(value, UTF_8));
        }
        if (file == null || file.length == 0) throw new Fail("no file in the upload");
        String id = newId("I");
        images.put(id, new Image(file, Integer.parseInt(fields.getOrDefault("creator", "0").trim()), fields.get("extra")));
        return new JSONObject().put("imageId", id).put("fullPath", url(id));
    }

    /** Stands in for WeChat's OAuth code exchange (the app's GET to api.weixin.qq.com): one code, one unionid. */
    private static byte[] weixinToken(String query) {
        // Unlike WeChat's endpoint, which requires appid, secret and grant_type, accepts each code
        // only once and replies with access_token, openid and other fields, this stub reads only
        // the code parameter. It gives back nothing but a unionid, and because that unionid is a
        // name-based UUID of the code with its dashes removed, the same code always yields the
        // same unionid however often it is sent.
        Matcher code = Pattern.compile("(?:^|&)code=([^&]+)").matcher(query == null ? "" : query);
        return (code.find() ? "{\"unionid\":\"" + UUID.nameUUIDFromBytes(code.group(1).getBytes(UTF_8)).toString().replace("-", "") + "\"}"
                : "{\"errcode\":40029,\"errmsg\":\"invalid code\"}").getBytes(UTF_8);
    }

    // ---- helpers shared by the stores ----

    String newId(String prefix) {
        return prefix + (++seq);
    }

    int creatorOf(String imageId) {
        Image img = images.get(imageId);
        return img == null ? 0 : img.creator;
    }

    /** Absolute URL of a stored or reference image; null (key left out) when there is none. */
    String url(String imageId) {
        return imageId == null || imageId.isEmpty() ? null : "http://" + address() + IMAGE_PATH + imageId;
    }

    /** The id behind an image id or one of our image URLs. */
    static String imageId(String idOrUrl) {
        int i = idOrUrl.indexOf(IMAGE_PATH);
        return i < 0 ? idOrUrl : idOrUrl.substring(i + IMAGE_PATH.length());
    }

    JSONObject image(String id, String title, int authStatus) throws JSONException {
        return new JSONObject().put("IMAGEID", id).put("imageId", id).put("FULLPATH", url(id)).put("fullPath", url(id))
                .put("imageTitle", title).put("imageTittle", title).put("authStatus", authStatus);
    }

    JSONArray images(List<String> ids) throws JSONException {
        JSONArray out = new JSONArray();
        for (String id : ids) out.put(image(id, null, 0));
        return out;
    }

    /** Applies delImgList (ids or URLs) and addImgList to a list of image ids. */
    static void editImages(List<String> imgs, JSONObject d) throws JSONException {
        for (String del : strings(d.optJSONArray("delImgList"))) imgs.remove(imageId(del));
        for (String add : strings(d.optJSONArray("addImgList"))) if (!imgs.contains(add)) imgs.add(add);
    }

    static List<String> strings(JSONArray a) throws JSONException {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) if (!a.isNull(i) && !a.getString(i).isEmpty()) out.add(a.getString(i));
        return out;
    }

    static String text(JSONObject d, String key, String old) {
        return d.has(key) ? d.optString(key) : old;
    }

    static String required(JSONObject d, String key) {
        String v = d.optString(key).trim();
        if (v.isEmpty()) throw new Fail(key + " is required");
        return v;
    }

    /** The real clock: under Robolectric System.currentTimeMillis() may be the paused fake clock. */
    static long now() {
        return Instant.now().toEpochMilli();
    }

    /** Haversine metres between Baidu points (locX = longitude, locY = latitude); -1 when either is unknown. */
    static int distance(double x1, double y1, double x2, double y2) {
        if (x1 == 0 && y1 == 0 || x2 == 0 && y2 == 0 || Double.isNaN(x1 + y1 + x2 + y2)) return -1;
        double p1 = Math.toRadians(y1), p2 = Math.toRadians(y2);
        double h = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(x2 - x1) / 2), 2);
        return (int) Math.round(2 * 6371008.8 * Math.asin(Math.sqrt(h)));
    }

    static int nearFirst(int a, int b) {
        return Integer.compare(a < 0 ? Integer.MAX_VALUE : a, b < 0 ? Integer.MAX_VALUE : b);
    }

    /** Puts datas, totalPage and currentPage (1-based, showCount rows, 10 by default) into the reply. */
    static JSONObject page(JSONObject into, List<JSONObject> all, JSONObject req) throws JSONException {
        int size = req.optInt("showCount") > 0 ? req.optInt("showCount") : 10, current = Math.max(1, req.optInt("currentPage"));
        JSONArray datas = new JSONArray();
        for (int i = (current - 1) * size; i < Math.min(all.size(), current * size); i++) datas.put(all.get(i));
        return into.put("datas", datas).put("totalPage", (all.size() + size - 1) / size).put("currentPage", current);
    }
}
