/*
 * Exercises browsing against a server that the tests fill with their own data: the home list, a
 * keyword search across all categories, and a search within one category. The fixtures register a
 * merchant, open a shop and publish products through direct calls. The tests then launch screens,
 * wait for their replies, and count list rows net of header and footer views. A Refusal listens on
 * the event bus and turns the next server result with a given code into a failure, so the tests
 * can check that a refused page is requested again. The device location is pinned before each test
 * and cleared after it.
 */
package com.ralberen.tiexincha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralberen.tiexincha.AppTestBase;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.Product;
import com.ralberen.tiexincha.model.ProductType;
import com.ralberen.tiexincha.model.ShopInfo;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.view.RefreshLayout;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Home (ProductFragment), SearchAllActivity and SearchActivity against the stand-in server. */
public class BrowseTest extends AppTestBase {

    /** The device stands where openShop puts shops, so the shops a test makes are the nearest, newest first. */
    @Before
    public void standAtTheShops() {
        // The value is a latitude,longitude pair. It must be set before any screen reads the
        // location, which is why it is set in @Before.
        System.setProperty("baidu.location", "22.5431,114.0579");
    }

    @After
    public void standDefault() {
        // System properties are shared by the whole JVM, so leaving this set would move the device
        // for every later test.
        System.clearProperty("baidu.location");
    }

    /** A new merchant's shop (type 10101, 中餐) with {@code count} products named prefix1..prefixN; returns the shopId. */
    static String shopWithProducts(String shopName, String prefix, int count) throws Exception {
        // Uses a fresh phone each time, so every shop belongs to a new merchant.
        int merchant = register(newPhone(), "secret1").getInt("userId");
        String shopId = openShop(merchant, shopName);
        // Products are published in order from 1 to count. With the newest first, a count of 11
        // puts products 11 to 2 on a first page of ten and leaves product 1 for the second page.
        for (int i = 1; i <= count; i++) publishProduct(merchant, shopId, prefix + i);
        return shopId;
    }

    private static int indexOf(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        // The null check returns -1 before the list has an adapter, so waitFor can poll this early
        // without failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Because && binds tighter than ||, each instanceof test is paired with its own name
            // check, so a row matches either a product name or a shop name.
            if (item instanceof Product && name.equals(((Product) item).productName)
                    || item instanceof ShopInfo && name.equals(((ShopInfo) item).shopName)) return i;
        }
        return -1;
    }

    private static int items(ListView list) {
        // The adapter count includes header and footer views, so they are subtracted. For example,
        // 10 products with one header and one footer give 12 adapter rows and 10 items.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Scrolls the list to its end, where RefreshLayout asks for the next page. */
    private static void scrollToEnd(ListView list) {
        // Selects the last adapter row, footer included, which counts as reaching the end.
        list.setSelection(list.getAdapter().getCount() - 1);
        idle();
    }

    /** Waits for the reply the progress dialog stands for (it blocks the screen until then). */
    static void settle() {
        // True when no dialog has been shown yet, or when the latest one has been dismissed.
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Stands for the server refusing its next reply of one code (the stand-in answers every search). */
    public static class Refusal {
        private String code;

        Refusal(String code) {
            this.code = code;
            // Registers when it is created, so only results that arrive after this point can be
            // altered.
            EventBus.getDefault().register(this);
        }

        public void onEvent(ServerResult result) {
            // After the first match the code is null and this equals check is false from then on,
            // so a Refusal acts only once.
            if (result.code.equals(code)) {
                // The status of 1 and the message "busy" make the screen report the reply, which
                // refusedPageLoadsAgain waits for as a toast.
                result.status = 1;
                result.message = "busy";
                code = null;
            }
        }
    }

    /** The server refuses the next page once: the list stops loading, and at its end asks for that page again. */
    private static void refusedPageLoadsAgain(ListView list, int count) {
        // Only the product-list code is refused; shop-list and other replies pass through
        // unchanged.
        new Refusal("getProductList");
        scrollToEnd(list);
        waitForToast("busy");
        // The second scroll must request the same page again. Reaching count rows shows that the
        // refused page was neither skipped nor lost.
        scrollToEnd(list);
        waitFor(() -> items(list) == count);
    }

    private static void openItem(ListView list, String name) {
        int i = indexOf(list, name);
        // i is an adapter position, headers included, which is what performItemClick expects.
        list.performItemClick(null, i, 0);
        idle();
    }

    private static void tapRow(ListView list, int position) {
        // Builds a real row view from the adapter, so a listener that reads its view gets one.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        idle();
    }

    private static View popupView(int id) {
        // Takes the most recent popup window the app showed, here the one opened by the click just
        // before.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView().findViewById(id);
    }

    @Test
    public void homeShowsBannerCategoriesAndNearbyProductsAndOpensThem() throws Exception {
        shopWithProducts("首页小店", "首页热干面", 1);
        MainActivity main = launchMain();
        ListView list = (ListView) main.findViewById(R.id.product_list);
        // The first page arrives asynchronously; nothing below can be checked until the product
        // shows up.
        waitFor(() -> indexOf(list, "首页热干面1") > 0);

        ViewPager banner = (ViewPager) ((ViewGroup) main.findViewById(R.id.banner)).getChildAt(0);
        // The banner pager has three pages, while the category grid fits on a single page.
        assertEquals(3, banner.getAdapter().getCount());
        ViewPager grid = (ViewPager) ((ViewGroup) main.findViewById(R.id.convenientBanner)).getChildAt(0);
        assertEquals(1, grid.getAdapter().getCount());

        // the quick-entry tile for 休闲娱乐 (107) opens that category's search
        click(main, R.id.c4);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // The tile passes the category as a parcel carrying id 107, together with search type 0.
        assertEquals(107, ((ProductType) search.getParcelableExtra("shopType")).pdTypeId);
        assertEquals(0, search.getIntExtra("searchType", -1));

        openItem(list, "首页热干面1");
        ProductInfoActivity detail = follow(main, ProductInfoActivity.class);
        waitFor(() -> text(detail, R.id.product_name).equals("首页热干面1"));
        assertEquals("首页小店", text(detail, R.id.shop_name));
    }

    @Test
    public void homeRefreshesLoadsMoreAndSwitchesToShops() throws Exception {
        String shopId = shopWithProducts("翻页小店", "翻页包子", 11);
        MainActivity main = launchMain();
        ListView list = (ListView) main.findViewById(R.id.product_list);
        waitFor(() -> indexOf(list, "翻页包子2") > 0);
        // With 11 products and pages of ten, product 1 is left off the first page.
        assertEquals(10, items(list));
        assertEquals(-1, indexOf(list, "翻页包子1"));

        scrollToEnd(list);
        waitFor(() -> items(list) > 10);
        // The next page brings in the eleventh product.
        assertTrue(indexOf(list, "翻页包子1") > 0);

        ((RefreshLayout) main.findViewById(R.id.refresh_layout)).startRefreshing();
        // Refreshing drops back to the first page alone.
        waitFor(() -> items(list) == 10);

        click(main, R.id.main_search_type);
        popupView(R.id.type_shop).performClick();
        waitFor(() -> indexOf(list, "翻页小店") > 0);
        openItem(list, "翻页小店");
        Intent shop = shadowOf(main).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals(shopId, shop.getStringExtra("shopId"));
        // Scrolling adds rows only if the server reports more than one page of shops. How many
        // pages there are depends on the shops earlier tests have made, which is why this is
        // conditional.
        if (call("getShopList", new JSONObject()).getInt("totalPage") > 1) {
            scrollToEnd(list);
            waitFor(() -> items(list) > 10);
        }

        // back on products, their list goes on from its own next page
        click(main, R.id.main_search_type);
        popupView(R.id.type_goods).performClick();
        scrollToEnd(list);
        // Product 1 exists only on the second product page, so finding it shows that product
        // paging picked up where it stopped.
        waitFor(() -> indexOf(list, "翻页包子1") > 0);
    }

    @Test
    public void searchAllFindsByKeywordPagesFiltersByCategoryAndKeepsHistory() throws Exception {
        String shopId = shopWithProducts("搜全部烧麦店", "搜全部烧麦", 11);
        MainActivity main = launchMain();
        click(main, R.id.search_text);
        SearchAllActivity search = follow(main, SearchAllActivity.class);
        ListView list = (ListView) search.findViewById(R.id.search_result_list);
        // Lets the screen's first load finish before typing, so its reply cannot overwrite the
        // keyword results.
        settle();

        type(search, R.id.search_edit, "搜全部烧麦");
        click(search, R.id.right_text);
        settle();
        assertEquals(10, items(list));
        refusedPageLoadsAgain(list, 11);
        assertTrue(indexOf(list, "搜全部烧麦11") >= 0);
        // By now the last page is loaded, so scrolling again must request nothing more and the
        // count stays at 11.
        scrollToEnd(list);
        idle();
        assertEquals(11, items(list));

        // 美食 > 火锅 holds none of them; 美食 > 中餐 holds them all, from the first page again
        click(search, R.id.category_select);
        ListView categories = (ListView) popupView(R.id.category_list);
        // Waits for the server's four top categories, then for the three subcategories of the
        // first one.
        waitFor(() -> categories.getAdapter().getCount() == 4);
        tapRow(categories, 0);
        ListView subs = (ListView) popupView(R.id.sub_category_list);
        waitFor(() -> subs.getAdapter().getCount() == 3);
        // The second subcategory holds none of the products; the first holds all of them and
        // starts again from a first page of ten.
        tapRow(subs, 1);
        waitFor(() -> items(list) == 0);
        click(search, R.id.category_select);
        tapRow(subs, 0);
        waitFor(() -> items(list) == 10);
        // The category button takes the name of the subcategory that was picked.
        assertEquals("中餐", text(search, R.id.category_select));

        // the keyword was kept, and can be cleared
        click(search, R.id.search_edit);
        ListView history = (ListView) search.findViewById(R.id.history_search_list);
        assertEquals(View.VISIBLE, search.findViewById(R.id.history_search_panel).getVisibility());
        assertEquals("搜全部烧麦", ((TextView) history.getAdapter().getView(0, null, history)
                .findViewById(R.id.title)).getText().toString());
        click(search, R.id.clean_history);
        // Clearing the history empties its list completely.
        assertEquals(0, history.getAdapter().getCount());

        click(search, R.id.search_type);
        popupView(R.id.type_shop).performClick();
        waitFor(() -> indexOf(list, "搜全部烧麦店") >= 0);
        openItem(list, "搜全部烧麦店");
        assertEquals(shopId, shadowOf(search).getNextStartedActivity().getStringExtra("shopId"));
    }

    @Test
    public void searchBrowsesOneCategoryWithChipsKeywordAndShops() throws Exception {
        String shopId = shopWithProducts("分类搜索馄饨店", "分类搜索馄饨", 11);
        MainActivity main = launchMain();
        // The tile gets its click listener only after the categories load; a click before that
        // would start nothing.
        waitFor(() -> main.findViewById(R.id.c1).hasOnClickListeners());
        click(main, R.id.c1);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), open.getComponent().getClassName());
        // Built through a controller rather than launched, so the test can pause and resume it
        // later.
        ActivityController<SearchActivity> page = Robolectric.buildActivity(SearchActivity.class, open).setup();
        SearchActivity search = page.get();
        ListView list = (ListView) search.findViewById(R.id.search_result_list);
        settle();
        assertEquals(10, items(list));  // the first page, once

        // The chips are the first child of the list's first child, which is its header.
        ViewGroup chips = (ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
        assertEquals("全部", ((TextView) chips.getChildAt(0)).getText().toString());
        assertTrue(chips.getChildAt(0).isSelected());

        type(search, R.id.search_edit, "分类搜索馄饨");
        click(search, R.id.right_text);
        settle();
        // With headers subtracted, the newest product is the first item.
        assertEquals(0, indexOf(list, "分类搜索馄饨11") - list.getHeaderViewsCount());

        chips.getChildAt(2).performClick();  // 火锅
        settle();
        assertEquals(0, items(list));
        chips.getChildAt(1).performClick();  // 中餐
        settle();
        assertEquals(10, items(list));
        assertTrue(chips.getChildAt(1).isSelected());
        assertFalse(chips.getChildAt(0).isSelected());
        refusedPageLoadsAgain(list, 11);

        openItem(list, "分类搜索馄饨11");
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(ProductInfoActivity.class.getName(), detail.getComponent().getClassName());
        page.pause().resume();  // back from the product, the pages shown stay
        settle();
        assertEquals(11, items(list));

        click(search, R.id.search_type);
        popupView(R.id.type_shop).performClick();
        waitFor(() -> indexOf(list, "分类搜索馄饨店") > 0);
        // Only the shop made here matches the keyword.
        assertEquals(1, items(list));
        openItem(list, "分类搜索馄饨店");
        assertEquals(shopId, shadowOf(search).getNextStartedActivity().getStringExtra("shopId"));
    }
}
