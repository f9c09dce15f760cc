/*
 * Drives the product detail page, the shop page and the screens they open under Robolectric, and
 * checks facts on the server through call(). The @Before step registers a merchant and opens a
 * shop with one checked tag and one certificate. It then publishes a product with a main picture
 * and two more, and keeps the ids in fields the tests read. Each test launches a screen, waits for
 * its data to arrive, then clicks views and checks either the view text or the intent the activity
 * started, taken from the shadow's queue of started activities. Server state such as favourites is
 * read back with collected() after the app's requests have finished.
 */
package com.ralberen.tiexincha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralberen.tiexincha.AppTestBase;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.request.ProductDetailRequest;
import com.ralberen.tiexincha.request.RequestCache;
import com.ralberen.tiexincha.model.AppSettings;
import com.ralberen.tiexincha.model.ProductImage;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.wxapi.WXApiManager;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXApiImpl;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** ProductInfoActivity, ShopActivity and the screens they open, against the stand-in server. */
public class ProductShopTest extends AppTestBase {
    private int merchant;
    private String shopId;
    private String productId;

    /** A shop with one checked tag and one certificate, selling a product with two more pictures. */
    @Before
    public void shopWithAProduct() throws Exception {
        // The merchant registers first because openShop and publicProduct both need its user id.
        // The shop id that openShop returns is then needed by the tag, certificate and product
        // calls.
        merchant = register(newPhone(), "secret1").getInt("userId");
        shopId = openShop(merchant, "详情小店");
        // Tag id 1 is checked, and the gallery test later expects its text to show as the first
        // tag.
        call("editTag", new JSONObject().put("shopId", shopId)
                .put("tagServices", new JSONArray().put(new JSONObject().put("id", "1").put("isCheck", "1"))));
        // One certificate image under one title, so the certificate list has exactly one row.
        call("saveAuthImg", new JSONObject().put("shopId", shopId).put("imageRefName", "营业执照")
                .put("addAuthImgIds", new JSONArray().put("licence-photo")));
        // One main image plus photo-2 and photo-3 gives the product three pictures, which is why
        // the gallery indicator counts out of 3.
        productId = call("publicProduct", new JSONObject().put("userId", merchant).put("shopId", shopId)
                .put("productName", "详情牛肉面").put("saleprice", 18).put("unit", "碗").put("remark", "汤鲜面劲道")
                .put("mainImgId", "main-photo").put("imageIds", new JSONArray().put("photo-2").put("photo-3")))
                .getString("productId");
    }

    /**
     * Returns only after the product name has arrived from the server, so callers can read the
     * other fields without waiting again.
     */
    private ProductInfoActivity openProduct() {
        Intent in = new Intent(app, ProductInfoActivity.class).putExtra("productId", productId).putExtra("distance", 30);
        ProductInfoActivity info = launch(ProductInfoActivity.class, in);
        waitFor(() -> text(info, R.id.product_name).equals("详情牛肉面"));
        return info;
    }

    /**
     * Returns once the shop name has loaded, so the page's other fields are filled in.
     */
    private ShopActivity openShopPage(Intent in) {
        ShopActivity shop = launch(ShopActivity.class, in);
        waitFor(() -> text(shop, R.id.shop_name).equals("详情小店"));
        return shop;
    }

    /**
     * Robolectric's getNextStartedActivity removes the intent it returns, so each call reads the
     * next activity started after the previous check. With nothing started it returns null and
     * this line throws.
     */
    private static String started(android.app.Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** The user's favourites of one kind, as the server holds them. */
    private static JSONArray collected(int userId, String kind) {
        // Rethrows any failure as an unchecked AssertionError, so the method can be used inside
        // wait conditions and expressions that do not declare checked exceptions.
        try {
            return call("getUserCollectList", new JSONObject().put("userId", userId).put("collectType", kind))
                    .getJSONObject("page").getJSONArray("datas");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void productDetailShowsItsShopAndOpensGalleryTagsCertificatesShopAndMap() throws Exception {
        ProductInfoActivity info = openProduct();
        assertEquals("详情小店", text(info, R.id.shop_name));
        // The tag panel is visible because the setup checked a tag for the shop.
        assertEquals(View.VISIBLE, info.findViewById(R.id.tag_panel).getVisibility());

        // the banner's second page opens the gallery at that image
        ViewPager banner = (ViewPager) ((ViewGroup) info.findViewById(R.id.convenientBanner)).getChildAt(0);
        // Banner index 1 is the second of three images, so the gallery opens with the indicator at
        // 2/3. Moving its pager to index 2 then gives 3/3.
        banner.setCurrentItem(1);
        idle();
        banner.getChildAt(1).performClick();
        ImageShowActivity gallery = follow(info, ImageShowActivity.class);
        assertEquals("2/3", ((TextView) gallery.findViewById(R.id.indicator)).getText().toString());
        ((ViewPager) gallery.findViewById(R.id.pager)).setCurrentItem(2);
        assertEquals("3/3", ((TextView) gallery.findViewById(R.id.indicator)).getText().toString());
        View photo = ((ViewPager) gallery.findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.large_pic);
        // A down and an up at the same point 50 ms apart make a single tap on the large picture,
        // after which the gallery is expected to be finishing.
        long t = SystemClock.uptimeMillis();
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(gallery.isFinishing());

        // Each click below starts one activity from the detail page and is checked before the next
        // click, so every started intent is matched to the click that made it.
        click(info, R.id.tag_panel);
        ShopInfoActivity tags = follow(info, ShopInfoActivity.class);
        ViewGroup tagLayout = (ViewGroup) tags.findViewById(R.id.tag_layout);
        assertEquals("免费WiFi", ((TextView) tagLayout.getChildAt(0).findViewById(R.id.tag_text)).getText().toString());

        click(info, R.id.shop_auth_panel);
        ShopAuthInformationActivity auth = follow(info, ShopAuthInformationActivity.class);
        // One row, matching the single certificate saved in the setup.
        assertEquals(1, ((ListView) auth.findViewById(R.id.auth_list)).getAdapter().getCount());

        click(info, R.id.btn_go_to_shop);
        // The shop page is not launched here; only the shopId extra of the started intent is
        // compared.
        assertEquals(shopId, shadowOf(info).getNextStartedActivity().getStringExtra("shopId"));

        click(info, R.id.shop_address_panel);
        ShopAreaActivity area = follow(info, ShopAreaActivity.class);
        // The first map overlay is expected at the shop's longitude within 1e-6, and the map must
        // then receive my-location data.
        com.baidu.mapapi.map.BaiduMap map = ((com.baidu.mapapi.map.MapView) area.findViewById(R.id.map_view)).getMap();
        assertEquals(114.0579, map.getOverlays().get(0).getPosition().longitude, 1e-6);
        waitFor(() -> map.getMyLocationData() != null);

        click(info, R.id.call);
        // The call button starts an intent whose data is a tel: URI holding the shop's phone
        // number.
        assertEquals("tel:13800000000", shadowOf(info).getNextStartedActivity().getData().toString());
    }

    @Test
    public void collectingAndChattingNeedALoginThenCollectReachesTheServer() throws Exception {
        // Opened before any user is saved, so collect shows the login hint instead of calling the
        // server, and chat opens the login screen.
        ProductInfoActivity guest = openProduct();
        click(guest, R.id.collect);
        assertEquals(guest.getString(R.string.hint_login_first), ShadowToast.getTextOfLatestToast());
        click(guest, R.id.send_sms);
        assertEquals(LoginActivity.class.getName(), started(guest));

        UserInfo me = loggedInUser();
        ProductInfoActivity info = openProduct();
        // Created before the collect clicks so that both userCollect replies are among the codes
        // it records.
        Replies replies = new Replies();
        click(info, R.id.collect);
        waitFor(() -> collected(me.userId, "PRODUCT").length() == 1);
        // The second collect button favourites the shop, not the product. Its text changes to the
        // collected label and the server's SHOP list gains this shop id.
        click(info, R.id.btn_collect);
        assertEquals(info.getString(R.string.has_collect), text(info, R.id.btn_collect));
        waitFor(() -> collected(me.userId, "SHOP").length() == 1);
        assertEquals(shopId, collected(me.userId, "SHOP").getJSONObject(0).getString("shopId"));
        // the app drops the detail it cached (under a key without the user) once it has the replies; a page opened
        // before it has the shop's would take that reply as its own and cancel its own request
        waitFor(() -> Collections.frequency(replies.codes, "userCollect") == 2);
        assertNull(RequestCache.loadCacheByKey(ProductDetailRequest.productDetailCacheKey(productId)));

        // opened again, the page shows the product as collected by this user
        ProductInfoActivity again = openProduct();
        assertEquals(again.getString(R.string.has_collect), text(again, R.id.collect));
        click(again, R.id.collect);
        waitFor(() -> collected(me.userId, "PRODUCT").length() == 0);

        click(again, R.id.send_sms);
        // Chat is opened with the merchant's user id, as a string, in the identify extra.
        Intent chat = shadowOf(again).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(String.valueOf(merchant), chat.getStringExtra("identify"));
    }

    @Test
    public void sharingAProductGoesToWeChatAndQq() throws Exception {
        // Built through a controller rather than launch so that the same activity can be recreated
        // later in the test.
        ActivityController<ProductInfoActivity> page = Robolectric.buildActivity(ProductInfoActivity.class,
                new Intent(app, ProductInfoActivity.class).putExtra("productId", productId)).setup();
        ProductInfoActivity info = page.get();
        waitFor(() -> text(info, R.id.product_name).equals("详情牛肉面"));
        // right_text opens a ShareDialogFragment tagged share. Each share needs the dialog opened
        // again, so the fragment is looked up by tag after every click.
        click(info, R.id.right_text);
        ShareDialogFragment share = (ShareDialogFragment) info.getSupportFragmentManager().findFragmentByTag("share");
        click(share.getView(), R.id.wei_xin_hao_you);
        SendMessageToWX.Req req = (SendMessageToWX.Req)
                ((WXApiImpl) WXApiManager.getInstance(info).getWxApi()).getLastRequest();
        // Scene 0 is the session (friend) scene of the WeChat SDK request; the moments button in
        // the shop test gives scene 1.
        assertEquals(0, req.scene);
        assertEquals("详情牛肉面", req.message.title);
        assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.endsWith("/productDetail/" + productId));

        click(info, R.id.right_text);
        share = (ShareDialogFragment) info.getSupportFragmentManager().findFragmentByTag("share");
        click(share.getView(), R.id.qq_hao_you);
        // QQ sharing goes through a plain intent aimed at the QQ package, with the product link in
        // EXTRA_TEXT.
        Intent qq = shadowOf(info).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        assertTrue(qq.getStringExtra(Intent.EXTRA_TEXT).contains("/productDetail/" + productId));

        // the screen turned while the dialog shows: the dialog it brings back still shares the product
        click(info, R.id.right_text);
        // recreate destroys and rebuilds the activity, and the fragment manager restores the share
        // dialog under the same tag. The test waits for the product name again before sharing
        // through the restored dialog.
        page.recreate();
        ProductInfoActivity turned = page.get();
        waitFor(() -> text(turned, R.id.product_name).equals("详情牛肉面"));
        share = (ShareDialogFragment) turned.getSupportFragmentManager().findFragmentByTag("share");
        click(share.getView(), R.id.wei_xin_hao_you);
        req = (SendMessageToWX.Req) ((WXApiImpl) WXApiManager.getInstance(turned).getWxApi()).getLastRequest();
        assertEquals("详情牛肉面", req.message.title);
        assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.endsWith("/productDetail/" + productId));
    }

    @Test
    public void shopPageListsItsProductsAndInfoAndCollects() throws Exception {
        UserInfo me = loggedInUser();
        ShopActivity shop = openShopPage(new Intent(app, ShopActivity.class).putExtra("shopId", shopId));
        // The phone line is the pre_phone prefix followed by the number, so both parts are
        // compared as one string.
        assertEquals(shop.getString(R.string.pre_phone) + "13800000000", text(shop, R.id.shop_number));

        ViewGroup products = (ViewGroup) shop.findViewById(R.id.product_list);
        // One child means the shop's only product is listed; tapping it starts a detail page
        // carrying that product id.
        waitFor(() -> products.getChildCount() == 1);
        assertEquals("详情牛肉面", ((TextView) products.getChildAt(0).findViewById(R.id.product_name)).getText().toString());
        products.getChildAt(0).performClick();
        assertEquals(productId, shadowOf(shop).getNextStartedActivity().getStringExtra("productId"));

        ((ViewPager) shop.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        assertEquals(shop.getString(R.string.pre_opening_time) + "09:00-21:00", text(shop, R.id.shop_hours));

        // Collecting the shop works as a toggle: the first click adds one SHOP favourite and the
        // second removes it again.
        click(shop, R.id.collect);
        waitFor(() -> collected(me.userId, "SHOP").length() == 1);
        assertEquals(shop.getString(R.string.has_collect), text(shop, R.id.collect));
        click(shop, R.id.collect);
        waitFor(() -> collected(me.userId, "SHOP").length() == 0);

        // Each of these clicks starts one activity, read off right after it with started() or
        // getNextStartedActivity.
        click(shop, R.id.tag_switcher);
        assertEquals(ShopInfoActivity.class.getName(), started(shop));
        click(shop, R.id.shop_address);
        assertEquals(ShopAreaActivity.class.getName(), started(shop));
        click(shop, R.id.send_sms);
        assertEquals(String.valueOf(merchant), shadowOf(shop).getNextStartedActivity().getStringExtra("identify"));

        click(shop, R.id.right_text);
        ShareDialogFragment share = (ShareDialogFragment) shop.getSupportFragmentManager().findFragmentByTag("share");
        click(share.getView(), R.id.wei_xin_peng_you_quan);
        SendMessageToWX.Req req = (SendMessageToWX.Req)
                ((WXApiImpl) WXApiManager.getInstance(shop).getWxApi()).getLastRequest();
        // Scene 1 is the moments share, and the link points at the shop path rather than a
        // product.
        assertEquals(1, req.scene);
        assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.endsWith("/shopDetail/" + shopId));
    }

    @Test
    public void aFailedNextPageOfTheShopsProductsIsAskedForAgain() throws Exception {
        // Ten more products, numbered 2 to 11, give the shop eleven in all, so the list needs a
        // further page.
        for (int i = 2; i <= 11; i++) publishProduct(merchant, shopId, "详情加面" + i);
        ShopActivity shop = openShopPage(new Intent(app, ShopActivity.class).putExtra("shopId", shopId));
        ViewGroup products = (ViewGroup) shop.findViewById(R.id.product_list);
        // True when any listed row shows the given name; rows without a product_name view are
        // skipped.
        java.util.function.Predicate<String> shows = name -> {
            for (int i = 0; i < products.getChildCount(); i++) {
                View v = products.getChildAt(i).findViewById(R.id.product_name);
                if (v != null && name.equals(((TextView) v).getText().toString())) return true;
            }
            return false;
        };
        waitFor(() -> shows.test("详情加面2"));
        // The pager's first fragment, found by the tag that FragmentPagerAdapter gives it: the
        // switcher prefix, the pager id and position 0.
        ShopProductFragment list = (ShopProductFragment) shop.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        // the network is down for the next page, then back
        AppSettings.getInstance(app).setCustAddress("127.0.0.1:1");
        Replies replies = new Replies();
        list.onLoadMore();
        // Waiting for the getProductList reply lets the failed attempt finish before the real
        // address is restored. The second onLoadMore must then bring up the original product,
        // which shows that the failed page is asked for again.
        waitFor(() -> replies.codes.contains("getProductList"));
        AppSettings.getInstance(app).setCustAddress(server.address());
        list.onLoadMore();
        waitFor(() -> shows.test("详情牛肉面"));
    }

    @Test
    public void theOwnerSeesAnEditorPanelAndCertificatesLoadByShopId() throws Exception {
        // With isEditor set, the contact layout is hidden and the editor button opens the shop
        // editor.
        ShopActivity shop = openShopPage(new Intent(app, ShopActivity.class).putExtra("shopId", shopId)
                .putExtra("isEditor", true));
        assertEquals(View.GONE, shop.findViewById(R.id.shop_contact_layout).getVisibility());
        click(shop, R.id.btn_shop_info_editor);
        assertEquals(ShopInfoEditorActivity.class.getName(), started(shop));

        // Launched with only a shop id, the certificate screen loads its own list; the one item
        // carries the title saved in the setup.
        ShopAuthInformationActivity auth = launch(ShopAuthInformationActivity.class,
                new Intent(app, ShopAuthInformationActivity.class).putExtra("shopId", shopId));
        ListView list = (ListView) auth.findViewById(R.id.auth_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("营业执照", ((ProductImage) list.getAdapter().getItem(0)).imageTitle);
    }

    @Test
    public void aClosedShopAndItsProductsShowTheServersMessage() throws Exception {
        // Once the shop is closed, the server answers both the product and the shop requests with
        // an error message, and each screen shows it as a toast. The product page also hides its
        // root layout.
        call("cancelShop", new JSONObject().put("userId", merchant));
        ProductInfoActivity info = launch(ProductInfoActivity.class,
                new Intent(app, ProductInfoActivity.class).putExtra("productId", productId));
        waitForToast("no such product: " + productId);
        assertEquals(View.GONE, info.findViewById(R.id.layout_root).getVisibility());

        launch(ShopActivity.class, new Intent(app, ShopActivity.class).putExtra("shopId", shopId));
        waitForToast("no such shop: " + shopId);
    }
}
