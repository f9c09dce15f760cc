/*
 * Drives the favourites screen end to end under Robolectric. The fixtures create users, shops,
 * products and services and record collections through server calls, then each test opens the
 * screen and works its three pager pages. Every page helper takes an index i that must match the
 * pager position and the matching entry in LISTS (0 products, 1 shops, 2 services). Removal needs
 * a fixed order of steps: wait for the rows, enter edit mode, select a row, then press the cancel
 * button. After the UI acts, the outcome is read back from the server through getUserCollectList.
 */
package com.ralberen.tiexincha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TabHost;

import com.ralberen.tiexincha.AppTestBase;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.Product;
import com.ralberen.tiexincha.model.ServiceProduct;
import com.ralberen.tiexincha.model.ShopInfo;
import com.ralberen.tiexincha.model.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class FavoritesTest extends AppTestBase {
    /**
     * The page index used by page, list and showTab also picks the list id here, so this order
     * must stay in step with the pager positions: products, then shops, then services.
     */
    private static final int[] LISTS = {R.id.product_list, R.id.shop_list, R.id.service_list};

    // ---- fixtures: what the user collected on the detail pages, set up on the server ----

    private static void collect(int userId, String key, String id) throws Exception {
        // key is "productId" or "shopId", so one call records either kind of favourite; services
        // are collected through serviceCollect instead.
        call("userCollect", new JSONObject().put("userId", userId).put(key, id));
    }

    private static String publishService(int userId, String name) throws Exception {
        // The price, unit, contact, address and coordinates are fixed, so only the name varies. It
        // returns the productId the server assigns, which is the id serviceCollect later takes.
        return call("publishService", new JSONObject().put("userId", userId).put("serviceId", "101")
                .put("productName", name).put("saleprice", 80).put("unit", "次").put("remark", "a service")
                .put("phoneNO", "13800000000").put("address", "广东省 深圳市 南山区").put("locX", 114.0579)
                .put("locY", 22.5431)).getString("productId");
    }

    private static JSONArray collected(int userId, String type) throws Exception {
        // Reads only page 1 of one collection type ("PRODUCT", "SHOP" or "SERVICE") straight from
        // the server, bypassing the UI. That is enough for the small counts these tests leave
        // behind.
        return call("getUserCollectList", new JSONObject().put("userId", userId).put("collectType", type)
                .put("currentPage", 1)).getJSONObject("page").getJSONArray("datas");
    }

    // ---- driving the screens ----

    /** Me tab → favourites, as the user gets there from the start. */
    private static FavoritesActivity openFavorites() {
        MainActivity main = launchMain();
        ((TabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag("tag_me");
        // Lets pending main-looper work run after the tab switch, so the Me tab's content is in
        // place before me_favorites is clicked.
        idle();
        click(main, R.id.me_favorites);
        return follow(main, FavoritesActivity.class);
    }

    private static Fragment page(FavoritesActivity fav, int i) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so this
        // finds the fragment at position i. It returns null until the pager has created that page,
        // which is why waitForItems checks for null first.
        return fav.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
    }

    private static void showTab(FavoritesActivity fav, int i) {
        ((ViewGroup) ((ViewGroup) fav.findViewById(R.id.pager_tabs)).getChildAt(0)).getChildAt(i).performClick();
        idle();
    }

    private static AdapterView<?> list(FavoritesActivity fav, int i) {
        // The page and its view must already exist, or this throws; callers reach it only after
        // page(fav, i) is known to be non-null.
        return (AdapterView<?>) page(fav, i).getView().findViewById(LISTS[i]);
    }

    private static AdapterView<?> waitForItems(FavoritesActivity fav, int i, int count) {
        // Loading is asynchronous, so this polls until the page exists and shows exactly count
        // rows. Because the count must be exact, a later page load can be awaited on its own, for
        // example 10 rows and then 11.
        waitFor(() -> page(fav, i) != null && list(fav, i).getCount() == count);
        return list(fav, i);
    }

    private static void tapItem(AdapterView<?> list, int position) {
        // Passes no row view and uses the position as the id too, which fires the list's
        // item-click listener as a tap on that row would.
        list.performItemClick(null, position, position);
        idle();
    }

    private static void edit(FavoritesActivity fav) {
        // The title bar's right text toggles edit mode; its label alternates between the editor
        // and complete strings, which the tests assert.
        click(fav, R.id.right_text);
    }

    private static View cancelButton(FavoritesActivity fav, int i) {
        // Each page has its own cancel_collect button, so visibility and enabled state are checked
        // per page.
        return page(fav, i).getView().findViewById(R.id.cancel_collect);
    }

    /** Edit mode, select the first item, remove. */
    private static void removeFirstOf(FavoritesActivity fav, int i, int count) {
        AdapterView<?> list = waitForItems(fav, i, count);
        edit(fav);
        tapItem(list, 0);
        // The button stays disabled until a row is selected, so the tap on row 0 must come before
        // this click.
        cancelButton(fav, i).performClick();
        // Waiting for one row fewer shows that the list was reloaded after the server call, not
        // merely that the click happened.
        waitFor(() -> list.getCount() == count - 1);
    }

    // ---- jobs ----

    @Test
    public void collectedProductsAreListedAndOpenTheirDetail() throws Exception {
        UserInfo me = loggedInUser();
        int merchant = register(newPhone(), "secret1").getInt("userId");
        // publishProduct needs the shop id that openShop returns, so the merchant's shop is opened
        // first.
        String product = publishProduct(merchant, openShop(merchant, "收藏测试小店"), "收藏测试牛肉面");
        collect(me.userId, "productId", product);

        FavoritesActivity fav = openFavorites();
        // The product page is position 0, the one shown on opening, so no tab switch is needed.
        AdapterView<?> list = waitForItems(fav, 0, 1);
        assertEquals("收藏测试牛肉面", ((Product) list.getItemAtPosition(0)).productName);
        tapItem(list, 0);
        // getNextStartedActivity takes the intent recorded by the row tap; it must name
        // ProductInfoActivity and carry the collected productId.
        Intent next = shadowOf(fav).getNextStartedActivity();
        assertEquals(ProductInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(product, next.getStringExtra("productId"));
    }

    @Test
    public void collectedShopsAreListedAndOpenTheShop() throws Exception {
        UserInfo me = loggedInUser();
        int merchant = register(newPhone(), "secret1").getInt("userId");
        String shop = openShop(merchant, "收藏的小店");
        collect(me.userId, "shopId", shop);

        FavoritesActivity fav = openFavorites();
        // Switching to tab 1 makes the pager create the shop page; before that, page(fav, 1) would
        // stay null.
        showTab(fav, 1);
        AdapterView<?> list = waitForItems(fav, 1, 1);
        assertEquals("收藏的小店", ((ShopInfo) list.getItemAtPosition(0)).shopName);
        tapItem(list, 0);
        Intent next = shadowOf(fav).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(shop, next.getStringExtra("shopId"));
    }

    @Test
    public void collectedServicesAreListedAndOpenTheirDetail() throws Exception {
        UserInfo me = loggedInUser();
        int provider = register(newPhone(), "secret1").getInt("userId");
        String service = publishService(provider, "上门保洁");
        // Services are collected with serviceCollect, keyed by the service's productId, not
        // through collect().
        call("serviceCollect", new JSONObject().put("userId", me.userId).put("productId", service));

        FavoritesActivity fav = openFavorites();
        showTab(fav, 2);
        AdapterView<?> list = waitForItems(fav, 2, 1);
        tapItem(list, 0);
        Intent next = shadowOf(fav).getNextStartedActivity();
        assertEquals(PersonalServiceInfoActivity.class.getName(), next.getComponent().getClassName());
        // A service row passes the whole ServiceProduct as a Parcelable extra instead of an id, so
        // the test checks its name.
        assertEquals("上门保洁", ((ServiceProduct) next.getParcelableExtra("service_info")).productName);
    }

    @Test
    public void tabsSwitchAndEditModeTogglesAndEndsOnAnotherPage() throws Exception {
        loggedInUser();
        FavoritesActivity fav = openFavorites();
        ViewPager pager = (ViewPager) fav.findViewById(R.id.pager);
        View tabs = ((ViewGroup) fav.findViewById(R.id.pager_tabs)).getChildAt(0);
        // Visits the tabs out of order, so each one is entered from a different tab. After each
        // visit only that tab is selected; the neighbour (i + 1) % 3 is checked, for example tab 0
        // when i is 2.
        for (int i : new int[] {2, 0, 1}) {
            showTab(fav, i);
            assertEquals(i, pager.getCurrentItem());
            assertTrue(((ViewGroup) tabs).getChildAt(i).isSelected());
            assertFalse(((ViewGroup) tabs).getChildAt((i + 1) % 3).isSelected());
        }
        // The pager now sits on the shop page (index 1), so edit mode is checked through that
        // page's cancel button.
        edit(fav);
        assertEquals(fav.getString(R.string.complete), text(fav, R.id.right_text));
        assertEquals(View.VISIBLE, cancelButton(fav, 1).getVisibility());
        edit(fav);
        assertEquals(fav.getString(R.string.editor), text(fav, R.id.right_text));
        assertEquals(View.GONE, cancelButton(fav, 1).getVisibility());
        // Edit mode is entered once more and then the tab changes; leaving the page must end edit
        // mode, reverting the label and hiding page 1's button again.
        edit(fav);
        showTab(fav, 2);
        assertEquals(fav.getString(R.string.editor), text(fav, R.id.right_text));
        assertEquals(View.GONE, cancelButton(fav, 1).getVisibility());
    }

    @Test
    public void removingTheSelectedProductUncollectsItOnTheServer() throws Exception {
        UserInfo me = loggedInUser();
        int merchant = register(newPhone(), "secret1").getInt("userId");
        String shop = openShop(merchant, "移除测试小店");
        // The product kept is collected first and the one removed second. removeFirstOf takes row
        // 0, so the list must show the newest collection first.
        collect(me.userId, "productId", publishProduct(merchant, shop, "留下的面"));
        collect(me.userId, "productId", publishProduct(merchant, shop, "移除的面"));

        FavoritesActivity fav = openFavorites();
        // Two rows are awaited, row 0 is removed, and the helper waits until one row is left.
        removeFirstOf(fav, 0, 2);
        assertEquals("留下的面", ((Product) list(fav, 0).getItemAtPosition(0)).productName);
        JSONArray left = collected(me.userId, "PRODUCT");
        assertEquals(1, left.length());
        assertEquals("留下的面", left.getJSONObject(0).getString("productName"));
        // After a removal the screen leaves edit mode on its own.
        assertEquals(fav.getString(R.string.editor), text(fav, R.id.right_text));
    }

    @Test
    public void removingTheSelectedShopUncollectsIt() throws Exception {
        UserInfo me = loggedInUser();
        int merchant = register(newPhone(), "secret1").getInt("userId");
        collect(me.userId, "shopId", openShop(merchant, "移除的小店"));

        FavoritesActivity fav = openFavorites();
        showTab(fav, 1);
        removeFirstOf(fav, 1, 1);
        assertEquals(0, collected(me.userId, "SHOP").length());
        // With its only shop removed, the page shows its no_collect hint.
        assertEquals(View.VISIBLE, page(fav, 1).getView().findViewById(R.id.no_collect).getVisibility());
    }

    @Test
    public void removingTheSelectedServiceUncollectsIt() throws Exception {
        UserInfo me = loggedInUser();
        int provider = register(newPhone(), "secret1").getInt("userId");
        call("serviceCollect", new JSONObject().put("userId", me.userId).put("productId", publishService(provider, "移除的服务")));

        FavoritesActivity fav = openFavorites();
        showTab(fav, 2);
        removeFirstOf(fav, 2, 1);
        assertEquals(0, collected(me.userId, "SERVICE").length());
        assertEquals(View.VISIBLE, page(fav, 2).getView().findViewById(R.id.no_collect).getVisibility());
    }

    // ---- rules and edges ----

    @Test
    public void editingStillWorksOnceTheScreenIsRecreated() throws Exception {
        loggedInUser();
        // Built directly through Robolectric instead of from the Me tab, so the controller can
        // recreate the activity. setup() takes it through create, start and resume.
        ActivityController<FavoritesActivity> c = Robolectric.buildActivity(FavoritesActivity.class).setup();
        waitFor(() -> page(c.get(), 0).getView().findViewById(R.id.no_collect).getVisibility() == View.VISIBLE);
        // recreate() tears down and rebuilds the activity. The rebuilt instance must still drive
        // its page's cancel button when edit mode is entered.
        c.recreate();
        // c.get() now returns the new instance, so fav is read only after recreate.
        FavoritesActivity fav = c.get();
        waitFor(() -> page(fav, 0).getView().findViewById(R.id.no_collect).getVisibility() == View.VISIBLE);
        edit(fav);
        assertEquals(fav.getString(R.string.complete), text(fav, R.id.right_text));
        assertEquals(View.VISIBLE, cancelButton(fav, 0).getVisibility());
    }

    @Test
    public void nothingCollectedShowsTheEmptyHint() throws Exception {
        loggedInUser();
        FavoritesActivity fav = openFavorites();
        // An empty collection must show the hint and leave the list with zero rows.
        waitFor(() -> page(fav, 0).getView().findViewById(R.id.no_collect).getVisibility() == View.VISIBLE);
        assertEquals(0, list(fav, 0).getCount());
    }

    @Test
    public void removingWithNothingSelectedSendsNothing() throws Exception {
        UserInfo me = loggedInUser();
        int merchant = register(newPhone(), "secret1").getInt("userId");
        collect(me.userId, "productId", publishProduct(merchant, openShop(merchant, "不选小店"), "不选的面"));

        FavoritesActivity fav = openFavorites();
        AdapterView<?> list = waitForItems(fav, 0, 1);
        edit(fav);
        View cancel = cancelButton(fav, 0);
        // In edit mode with nothing selected the button is disabled. Tapping row 0 selects it and
        // enables the button; a second tap deselects it again.
        assertFalse(cancel.isEnabled());
        tapItem(list, 0);
        assertTrue(cancel.isEnabled());
        tapItem(list, 0);
        assertFalse(cancel.isEnabled());
        // performClick runs the listener even on a disabled view. The screen itself must then
        // refuse with the tip toast and leave both the list and the server with one product.
        cancel.performClick();
        idle();
        assertEquals(fav.getString(R.string.cancel_product_collect_tip), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getCount());
        assertEquals(1, collected(me.userId, "PRODUCT").length());
    }

    @Test
    public void moreThanOnePageLoadsTheRestAtTheEnd() throws Exception {
        UserInfo me = loggedInUser();
        int merchant = register(newPhone(), "secret1").getInt("userId");
        String shop = openShop(merchant, "分页小店");
        // Eleven collections, one more than the 10 rows the first load is expected to show.
        for (int i = 0; i < 11; i++) {
            collect(me.userId, "productId", publishProduct(merchant, shop, "分页面" + i));
        }

        FavoritesActivity fav = openFavorites();
        AdapterView<?> list = waitForItems(fav, 0, 10);
        // Selecting row 9, the last one loaded, scrolls the list to its end. That should load the
        // next page, bringing the row count to 11.
        list.setSelection(9);
        waitForItems(fav, 0, 11);
        // Row 10 is the earliest collection, "分页面0", consistent with newest-first order.
        assertEquals("分页面0", ((Product) list.getItemAtPosition(10)).productName);
    }
}
