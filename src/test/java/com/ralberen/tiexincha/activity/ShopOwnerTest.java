/*
 * Robolectric tests that drive a shop owner's screens end to end against the test server: the
 * shop-opening wizard and its form checks, referee binding, the shop manager's counts and closing,
 * shop info editing, the paid package that gates certificates and tags, certificate upload, tags,
 * and product publishing, editing, deletion and paging. The helpers at the top step through child
 * screens: controller and follow take the activity the current one just started, and pick and
 * pickArea fill the image selector and area screens and hand each result back with back. Setup and
 * checks on the server go through call(...), so each test can check the outcome in the UI and
 * again in what the server reports. Before every test, four picture files are written so the image
 * selector has rows to tap.
 */
package com.ralberen.tiexincha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;

import com.ralberen.tiexincha.AppTestBase;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.AuthImageParser;
import com.ralberen.tiexincha.model.Product;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.CheckTransactionStatusRequest;
import com.ralberen.tiexincha.request.GetShopAuthImagesRequest;
import com.ralberen.tiexincha.request.GetShopDetailRequest;
import com.ralberen.tiexincha.request.LoginRequest;
import com.ralberen.tiexincha.request.OpenFeeServiceRequest;
import com.ralberen.tiexincha.request.ProductListRequest;
import com.ralberen.tiexincha.wxapi.WXApiManager;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXApiImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ShopOwnerTest extends AppTestBase {
    /**
     * Decoded once and shared by every picture file the gallery setup writes, so all four files
     * hold the same bytes.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    @Before
    public void putPicturesInTheGallery() throws Exception {
        // The public Pictures directory is where the image selector finds the files, so each test
        // starts with rows 0 to 3 to tap; the tests use rows up to 2.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        for (int i = 0; i < 4; i++) {
            Files.write(new File(dir, "photo" + i + ".png").toPath(), PNG);
        }
    }

    // ---- driving pickers that answer with a result ----

    /** Hands the finished {@code done}'s result back to the activity that started it. */
    private static void back(Activity from, Activity done) {
        // The result code and result intent are only final once the child has called finish, so
        // this fails early instead of delivering a half-built result.
        assertTrue(done.isFinishing());
        // Robolectric matches the result to its request code through the intent the child was
        // started with, which is why done.getIntent() is passed and not a new intent.
        shadowOf(from).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        // Lets the caller's onActivityResult work run before the test goes on to read the screen
        // it updates.
        idle();
    }

    /** Taps these rows (pictures) in the image selector {@code from} opened, then its OK button. */
    private static void pick(Activity from, int... rows) {
        // The selector's content root holds the picture list as child 0 and the OK button as child
        // 1, so this depends on that layout order.
        MultiImageSelectorActivity selector = follow(from, MultiImageSelectorActivity.class);
        // Each row is passed as both position and id, so row 2 clicks the third picture.
        ViewGroup layout = (ViewGroup) ((ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0);
        for (int row : rows) {
            ((ListView) layout.getChildAt(0)).performItemClick(null, row, row);
        }
        layout.getChildAt(1).performClick();
        back(from, selector);
    }

    /** Picks the first province, city, district and street in the AreaSelectActivity {@code from} opened. */
    private static void pickArea(Activity from) {
        // Each of the four levels opens its own AreaListActivity and sends its pick back before
        // the next level can be opened.
        AreaSelectActivity area = follow(from, AreaSelectActivity.class);
        for (int id : new int[] {R.id.area_province, R.id.area_city, R.id.area_area, R.id.area_street}) {
            click(area, id);
            AreaListActivity list = follow(area, AreaListActivity.class);
            ListView view = (ListView) list.findViewById(R.id.area_list);
            // The list fills after the screen is shown, so the first row is only clicked once the
            // adapter has at least one entry.
            waitFor(() -> view.getAdapter().getCount() > 0);
            view.performItemClick(null, 0, 0);
            back(area, list);
        }
        // right_text confirms the full province-to-street choice, and that result then goes back
        // to the screen that opened the area picker.
        click(area, R.id.right_text);
        back(from, area);
    }

    /**
     * Returns the controller, not just the activity, so a test can pause and resume screens by
     * hand while two of them share the lifecycle.
     */
    private static <T extends Activity> ActivityController<T> controller(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // taken only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // The screen is built with the exact started intent, so its extras arrive; setup runs
        // create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(cls, next).setup();
        idle();
        return controller;
    }

    /**
     * Clicks a view by id inside the dialog that opened last, then idles so what the click sets
     * off has run.
     */
    private static void dialogClick(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    /** A logged-in user with a shop of type 10101 opened on the server, stored as the app stores it after login. */
    private UserInfo owner(String shopName) throws Exception {
        UserInfo user = loggedInUser();
        call("registMerch", new JSONObject().put("userId", user.userId).put("shopName", shopName).put("shopTypeId", 10101)
                .put("phoneNO", "13800000000").put("locX", 114.0579).put("locY", 22.5431).put("address", "深南大道")
                .put("areaId", "110000-110100-110105-110105001").put("shopRemark", "老街坊的面馆")
                .put("openTime", "09:00").put("closeTime", "21:00"));
        // Without this fresh login the app's stored user would still be the one saved before the
        // shop existed.
        UserInfo.fromJson(call(new LoginRequest(user.phone, "secret1"))).save(app);
        return UserInfo.getCurrent(app);
    }

    /** An owner whose one-month package the test itself paid for and the server confirmed. */
    private UserInfo paidOwner(String shopName) throws Exception {
        // Opens a fee order for the shop, marks it paid on the test server, then sends the status
        // check with the same suffix that the app's pay request carries in its extData.
        UserInfo user = owner(shopName);
        String no = call(new OpenFeeServiceRequest(user.shopId, user.sellerId, user.userId, 1, 4000, 1)).getString("transactionNo");
        server.markOrderPaid(no);
        call(new CheckTransactionStatusRequest(no + "#SERVICE_PACK"));
        return user;
    }

    private static JSONObject shopDetail(UserInfo user) throws Exception {
        return call(new GetShopDetailRequest(user.userId, user.shopId, 0, 0));
    }

    /**
     * Switches the main screen's tab host to the tab tagged "tag_me", which holds the entries for
     * creating and managing a shop.
     */
    private static MainActivity meTab() {
        MainActivity main = launchMain();
        ((TabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag("tag_me");
        idle();
        return main;
    }

    private void toast(int text) {
        waitForToast(app.getString(text));
    }

    /**
     * Takes the next started intent from the queue, so a later follow on the same activity gets
     * the one after it.
     */
    private static String next(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * The shop name is filled only once the shop's details have loaded, so tests can click the
     * manager's entries without racing that load.
     */
    private static ShopManagerActivity manager() {
        ShopManagerActivity manager = launch(ShopManagerActivity.class);
        waitFor(() -> text(manager, R.id.shop_name).length() > 0);
        return manager;
    }

    /**
     * The click opens a TimePickerDialog and the hour is set with minute 0; for example 9 becomes
     * the "09:00" the wizard test reads back from the server.
     */
    private static void setTime(View picker, int hour) {
        picker.performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static View stepView(NewShopActivity wizard, String tag) {
        // The wizard's steps are fragments tagged "step1" to "step4"; a step that has not been
        // added yet has no fragment here, and the next line then throws.
        Fragment step = wizard.getSupportFragmentManager().findFragmentByTag(tag);
        return step.getView();
    }

    private static void pickType(NewShopActivity wizard, String tag, int row) {
        ListView types = (ListView) stepView(wizard, tag).findViewById(R.id.type_list);
        // The types arrive after the step shows, so this waits until the list has more than row
        // entries; row 0 needs at least one.
        waitFor(() -> types.getAdapter().getCount() > row);
        types.performItemClick(null, row, row);
        idle();
    }

    @Test
    public void anOwnerOpensAShopThroughTheWizard() throws Exception {
        // Only a logged-in user gets past the me tab into the wizard.
        loggedInUser();
        MainActivity main = meTab();
        click(main, R.id.me_new_shop);
        NewShopActivity wizard = follow(main, NewShopActivity.class);

        // Choosing the first entry in each of the two type steps gives type 10101, which the
        // server check below expects.
        pickType(wizard, "step1", 0);
        pickType(wizard, "step2", 0);
        View form = stepView(wizard, "step3");
        type(wizard, R.id.shop_name, "向导小店");
        // The avatar takes picture row 0 and each of the three shop image slots takes row 1, which
        // is why the server later holds three shop images.
        click(form, R.id.add_avatar);
        pick(wizard, 0);
        for (int id : new int[] {R.id.shop_image1, R.id.shop_image2, R.id.shop_image3}) {
            click(form, id);
            pick(wizard, 1);
        }
        setTime(form.findViewById(R.id.shop_start_opening_hours), 9);
        setTime(form.findViewById(R.id.shop_stop_opening_hours), 21);
        type(wizard, R.id.shop_number, "075512345678");
        click(form, R.id.address_layout);
        pickArea(wizard);
        type(wizard, R.id.shop_introduce, "一家家常菜馆");
        // The wizard shows step 4 only after the shop is saved, so waiting for that fragment waits
        // for the save.
        click(wizard, R.id.right_text);
        waitFor(() -> wizard.getSupportFragmentManager().findFragmentByTag("step4") != null);

        // The user is read again because the wizard saved the new shop id into the stored user.
        JSONObject detail = shopDetail(UserInfo.getCurrent(app)), shop = detail.getJSONObject("shop");
        assertEquals("向导小店", shop.getString("shopName"));
        assertEquals(10101, shop.getInt("shopTypeId"));
        assertEquals("09:00", shop.getString("openTime"));
        // The first province and city are what pickArea chose, so only that prefix of the area id
        // is fixed.
        assertTrue(shop.getString("areaId").startsWith("110000-110100-"));
        assertTrue(shop.has("logoImgPath"));
        assertEquals(3, detail.getJSONArray("shopImgs").length());

        // step 4 leads on to the referee screen, or skips it to the shop manager
        View success = stepView(wizard, "step4");
        click(success, R.id.input_reference_info);
        // next takes the referee intent out of the queue, so the follow below finds the shop
        // manager that the no-reference button starts.
        assertEquals(RefereeInfoActivity.class.getName(), next(wizard));
        click(success, R.id.no_reference);
        ShopManagerActivity manager = follow(wizard, ShopManagerActivity.class);
        waitFor(() -> text(manager, R.id.shop_name).equals("向导小店"));
    }

    @Test
    public void theShopFormWantsANameALogoPicturesAndOpeningHours() throws Exception {
        loggedInUser();
        NewShopActivity wizard = launch(NewShopActivity.class);
        pickType(wizard, "step1", 1);
        pickType(wizard, "step2", 0);
        View form = stepView(wizard, "step3");
        // Each submit reports only the first missing field, in the order name, avatar, pictures,
        // opening hours, so the fields are filled one at a time between clicks.
        click(wizard, R.id.right_text);
        toast(R.string.hint_no_shop_name);
        type(wizard, R.id.shop_name, "校验小店");
        click(wizard, R.id.right_text);
        toast(R.string.hint_no_shop_avatar);
        click(form, R.id.add_avatar);
        pick(wizard, 0);
        click(wizard, R.id.right_text);
        toast(R.string.hint_no_shop_picture);
        click(form, R.id.shop_image1);
        pick(wizard, 1);
        click(wizard, R.id.right_text);
        toast(R.string.hint_no_shop_open_time);
        // The check stops every submit, so no shop was saved and the stored shop id stays empty.
        assertTrue(UserInfo.getCurrent(app).shopId.isEmpty());
    }

    @Test
    public void theOwnerBindsARefereeFoundByPhone() throws Exception {
        JSONObject referee = register(newPhone(), "secret1");
        owner("推荐小店");
        RefereeInfoActivity activity = launch(RefereeInfoActivity.class);
        // A number this short is refused on the phone before any request is sent.
        type(activity, R.id.referee_number, "1380000");
        click(activity, R.id.submit);
        toast(R.string.hint_input_referee_number);
        assertNull(ShadowDialog.getLatestDialog());   // nothing was sent, so nothing holds the screen

        type(activity, R.id.referee_number, referee.getString("phoneNO"));
        click(activity, R.id.submit);
        // ProgressDialog extends AlertDialog, so the wait skips the progress dialog and stops at
        // the alert that shows the referee found.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        follow(activity, ShopManagerActivity.class);
        // The referee's income data counts one seller once the owner is bound to the referee.
        assertEquals(1, call("myIncome", new JSONObject().put("userId", referee.getInt("userId"))).getInt("sellerCount"));
    }

    @Test
    public void theManagerShowsTheShopsCountsAndClosesTheShop() throws Exception {
        UserInfo user = owner("统计小店");
        publishProduct(user.userId, user.shopId, "统计牛肉面");
        int fan = register(newPhone(), "secret1").getInt("userId");
        // One product and one collecting user give the manager one of each to show.
        call("userCollect", new JSONObject().put("userId", fan).put("shopId", user.shopId));
        MainActivity main = meTab();
        click(main, R.id.me_shop_manager);
        ShopManagerActivity manager = follow(main, ShopManagerActivity.class);
        // The counts arrive after the screen opens, so the test waits for the first one and then
        // reads the others.
        waitFor(() -> text(manager, R.id.product_num).equals("1"));
        assertEquals("1", text(manager, R.id.collect_num));
        assertEquals("1", text(manager, R.id.viewed_num));

        click(manager, R.id.right_text);
        // Closing asks first; the shop is only cancelled once the dialog's confirm button is
        // clicked.
        dialogClick(R.id.confirm);
        waitFor(manager::isFinishing);
        // Both the stored user and a fresh server login must lose the shop id, so the closing is
        // not only local.
        assertEquals("", UserInfo.getCurrent(app).shopId);
        assertEquals("", call(new LoginRequest(user.phone, "secret1")).getString("shopId"));
    }

    @Test
    public void theManagerAndTheProductListBearAClosedShopOrNoUser() throws Exception {
        UserInfo user = owner("关门小店");
        // The shop is cancelled on the server while the stored user still holds its id, so the
        // manager asks for a shop that is gone.
        call("cancelShop", new JSONObject().put("userId", user.userId));
        ShopManagerActivity manager = launch(ShopManagerActivity.class);
        waitForToast("no such shop: " + user.shopId);
        click(manager, R.id.product_pulic);   // the shop's type never came
        // Publishing needs the shop's type from the loaded detail, so with no detail the button
        // starts nothing.
        assertNull(shadowOf(manager).getNextStartedActivity());

        UserInfo.clear(app);
        // With no stored user the product list must still open; the test passes as long as
        // launching does not throw.
        launch(ProductManagerActivity.class);
    }

    @Test
    public void theOwnerEditsTheShopInfoFromTheShopPage() throws Exception {
        // registMerch sent no shop pictures, so the one picture chosen below is the only one the
        // server holds afterwards.
        UserInfo user = owner("旧店名");
        ShopManagerActivity manager = manager();
        click(manager, R.id.business_info);
        ShopActivity page = follow(manager, ShopActivity.class);
        click(page, R.id.btn_shop_info_editor);
        ShopInfoEditorActivity editor = follow(page, ShopInfoEditorActivity.class);
        // The editor fills its fields from the server, so typing waits until the old name is
        // shown, or the load could overwrite the new one.
        waitFor(() -> text(editor, R.id.shop_name).equals("旧店名"));
        type(editor, R.id.shop_name, "新店名");
        click(editor, R.id.shop_image1);
        pick(editor, 2);
        click(editor, R.id.right_text);
        waitFor(editor::isFinishing);

        JSONObject shop = shopDetail(user);
        assertEquals("新店名", shop.getJSONObject("shop").getString("shopName"));
        assertEquals(1, shop.getJSONArray("shopImgs").length());
    }


    @Test
    public void thePackageUnlocksCertificatesAndTagsOnlyOnceItsOrderIsPaid() throws Exception {
        UserInfo user = owner("套餐小店");
        // Built by hand so the test can pause and resume this screen around the package screen it
        // opens.
        ActivityController<ShopManagerActivity> manager = Robolectric.buildActivity(ShopManagerActivity.class).setup();
        waitFor(() -> text(manager.get(), R.id.shop_name).equals("套餐小店"));
        // Without a package, the certificate entry shows a dialog whose confirm leads to the
        // package page instead of the certificates.
        click(manager.get(), R.id.shop_authentication);
        dialogClick(R.id.confirm);
        // Pausing the manager first matches the order Android follows when a new screen comes in
        // front.
        manager.pause();
        ActivityController<OpenServiceActivity> page = controller(manager.get(), OpenServiceActivity.class);
        waitFor(() -> text(page.get(), R.id.name).equals("套餐小店"));
        assertEquals(app.getString(R.string.no_open_pkg), text(page.get(), R.id.due_date));
        // Chooses a package, then pays; the confirm dialog's click sends the pay request through
        // the SDK object.
        click(page.get(), R.id.radio_3);
        click(page.get(), R.id.do_pay);
        dialogClick(R.id.confirm);
        WXApiImpl wx = (WXApiImpl) WXApiManager.getInstance(app).getWxApi();
        waitFor(() -> wx.getLastRequest() instanceof PayReq);
        // extData holds the transaction number, then "#", then the order kind, which is why
        // splitting at "#" below gives the number to mark paid.
        String extData = ((PayReq) wx.getLastRequest()).extData;
        assertTrue(extData.endsWith("#SERVICE_PACK"));

        // the order stays unpaid: confirming it changes nothing, and what it unlocks stays locked
        payResult(page, extData);
        waitForToast("the order is not paid yet");
        assertEquals(app.getString(R.string.no_open_pkg), text(page.get(), R.id.due_date));
        // The shop's first fee entry stays unavailable, which is what keeps certificates and tags
        // locked.
        assertEquals(0, shopDetail(user).getJSONArray("sellerFees").getJSONObject(0).getInt("isAvaliable"));
        page.pause();
        manager.resume();
        click(manager.get(), R.id.edit_tag);
        // While locked, the tag entry starts nothing and shows a dialog instead, which the test
        // cancels.
        assertNull(shadowOf(manager.get()).getNextStartedActivity());
        dialogClick(R.id.cancel);
        manager.pause();
        page.resume();

        // With the order now paid on the server, the same result is delivered again.
        server.markOrderPaid(extData.split("#")[0]);
        payResult(page, extData);
        // the app confirms the order with the server, then shows the end date the server gives the shop
        waitFor(() -> !text(page.get(), R.id.due_date).equals(app.getString(R.string.no_open_pkg)));
        String due = shopDetail(user).getJSONArray("sellerFees").getJSONObject(0).getString("endDate");
        assertTrue(text(page.get(), R.id.due_date).endsWith(due));

        page.pause();
        manager.resume();
        // The manager reloads on resume, so it shows the same end date once it is back in front.
        waitFor(() -> text(manager.get(), R.id.vip_due_date).endsWith(due));
        click(manager.get(), R.id.shop_authentication);
        assertEquals(ShopAuthenticationActivity.class.getName(), next(manager.get()));
        click(manager.get(), R.id.edit_tag);
        assertEquals(TagListActivity.class.getName(), next(manager.get()));
    }

    @Test
    public void certificatesAreUploadedAddedAndDeleted() throws Exception {
        // A paid owner starts with the package active, so the certificate and tag entries open
        // their screens.
        UserInfo user = paidOwner("认证小店");
        ShopManagerActivity manager = manager();
        click(manager, R.id.shop_authentication);
        ActivityController<ShopAuthenticationActivity> auth = controller(manager, ShopAuthenticationActivity.class);
        ListView list = (ListView) auth.get().findViewById(R.id.auth_list);
        // Row 0 is the shop licence slot, as the upload screen's title shows.
        list.performItemClick(null, 0, 0);
        auth.pause();
        IDInfoUploadActivity upload = follow(auth.get(), IDInfoUploadActivity.class);
        assertEquals(app.getString(R.string.shop_licence), text(upload, R.id.id_name));
        click(upload, R.id.id_card_photo_view);
        pick(upload, 0);
        click(upload, R.id.confirm_upload);
        waitFor(upload::isFinishing);
        // The upload screen finished itself; its result must reach the certificate list before
        // resume.
        back(auth.get(), upload);
        auth.resume();
        // The list reloads after the result, and row 0's item reports images once the licence
        // upload shows.
        waitFor(() -> ((AuthImageParser) list.getAdapter().getItem(0)).hasImages());

        click(auth.get(), R.id.add_other_license);
        auth.pause();
        IDInfoUploadActivity other = follow(auth.get(), IDInfoUploadActivity.class);
        // Sending with no title and no photo is refused with a toast and the screen stays open.
        click(other, R.id.confirm_upload);
        toast(R.string.toast_info_not_complete);
        type(other, R.id.id_name, "卫生许可证");
        click(other, R.id.id_card_photo_view);
        pick(other, 1);
        click(other, R.id.confirm_upload);
        waitFor(other::isFinishing);
        back(auth.get(), other);
        auth.resume();
        waitFor(() -> list.getAdapter().getCount() == 2);
        JSONArray saved = call(new GetShopAuthImagesRequest(user.shopId)).getJSONArray("datas");
        assertEquals(2, saved.length());
        // The first saved certificate, the licence, is read back with status 1 from the server.
        assertEquals(1, saved.getJSONObject(0).getInt("authStatus"));

        // Long-clicking row 1, the added certificate, then confirming deletes it; the licence
        // stays.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        dialogClick(R.id.confirm);
        waitFor(() -> list.getAdapter().getCount() == 1);
        saved = call(new GetShopAuthImagesRequest(user.shopId)).getJSONArray("datas");
        assertEquals(1, saved.length());
        assertEquals(app.getString(R.string.shop_licence), saved.getJSONObject(0).getString("imageTitle"));
    }

    @Test
    public void tagsAreCheckedAddedAndSaved() throws Exception {
        UserInfo user = paidOwner("标签小店");
        ShopManagerActivity manager = manager();
        click(manager, R.id.edit_tag);
        TagListActivity tags = follow(manager, TagListActivity.class);
        ListView list = (ListView) tags.findViewById(R.id.tag_list);
        waitFor(() -> list.getChildCount() > 0);
        // Ticks the first listed tag; its remark is the first name in the expected string below.
        list.getChildAt(0).findViewById(R.id.tag_check).performClick();
        type(tags, R.id.tag_input, "手工现做");
        // add_tag puts the typed remark in the list as a new tag, and right_text saves them all.
        click(tags, R.id.add_tag);
        click(tags, R.id.right_text);
        waitFor(tags::isFinishing);

        // Joins the remark of every tag the server marks checked, each followed by ";", in the
        // server's order, so two checked tags give "name1;name2;".
        String checked = "";
        JSONArray saved = shopDetail(user).getJSONArray("tagServices");
        for (int i = 0; i < saved.length(); i++) {
            JSONObject tag = saved.getJSONObject(i);
            checked += "1".equals(tag.getString("isCheck")) ? tag.getString("userRemark") + ";" : "";
        }
        assertEquals("免费WiFi;手工现做;", checked);
    }

    // ---- products ----

    private static void fillProduct(Activity form, String name, String remark, int... photos) {
        type(form, R.id.product_name_input, name);
        type(form, R.id.product_introduce, remark);
        type(form, R.id.product_price_input, "18.5");
        type(form, R.id.unit, "碗");
        click(form, R.id.indicator);
        pick(form, photos);
    }

    private static JSONArray products(UserInfo user) throws Exception {
        // Asks the server for the shop's products with the same request builder the app's list
        // uses, and returns its "datas" array.
        return call(ProductListRequest.createShopProductList(user.userId, user.shopId, 1)).getJSONArray("datas");
    }

    @Test
    public void theOwnerPublishesAProductWithPhotos() throws Exception {
        UserInfo user = owner("发布小店");
        ShopManagerActivity manager = manager();
        click(manager, R.id.product_pulic);
        PublicProductActivity publish = follow(manager, PublicProductActivity.class);
        // Three photos are picked; the server keeps one as the main image and the other two as
        // product images.
        fillProduct(publish, "红烧牛肉面", "精选牛腱慢炖四小时，汤浓肉烂面筋道", 0, 1, 2);
        click(publish, R.id.publish_confirm);
        waitFor(publish::isFinishing);

        JSONObject product = products(user).getJSONObject(0);
        assertEquals("红烧牛肉面", product.getString("productName"));
        // The product's type matches the shop's type 10101.
        assertEquals(10101, product.getInt("productTypeId"));
        assertTrue(product.has("mainImgPath"));
        assertEquals(2, product.getJSONArray("productImgs").length());
    }

    @Test
    public void theProductFormWantsANameALongerDescriptionAndThreePhotos() throws Exception {
        UserInfo user = owner("校验商品小店");
        PublicProductActivity publish = launch(PublicProductActivity.class);
        click(publish, R.id.publish_confirm);
        toast(R.string.hint_no_product_name);
        // A one-character name passes, but this description is too short, and only two photos are
        // picked.
        fillProduct(publish, "面", "太短的描述", 0, 1);
        click(publish, R.id.publish_confirm);
        toast(R.string.hint_no_product_remark_more);
        type(publish, R.id.product_introduce, "精选牛腱慢炖四小时，汤浓肉烂面筋道");
        click(publish, R.id.publish_confirm);
        // With a long enough description, two photos are still refused.
        toast(R.string.hint_add_at_least_two_pictures);
        // Each refused submit sent nothing, so the shop has no products.
        assertEquals(0, products(user).length());
    }

    @Test
    public void thePublishPageShowsTipsAndAsksBeforeLeaving() throws Exception {
        owner("提示小店");
        PublicProductActivity publish = launch(PublicProductActivity.class);
        click(publish, R.id.right_text);
        PublishingTipsActivity tips = follow(publish, PublishingTipsActivity.class);
        WebView doc = (WebView) tips.findViewById(R.id.publishing_tips_doc);
        // The tips page loads a page from the app's assets.
        assertEquals("file:///android_asset/fabujiqiao.html", shadowOf(doc).getLastLoadedUrl());
        click(tips, R.id.exit);
        assertTrue(tips.isFinishing());

        // Back does not leave at once: it opens a dialog, and the screen finishes only on the
        // dialog's exit button.
        publish.onBackPressed();
        idle();
        assertFalse(publish.isFinishing());
        dialogClick(R.id.exit);
        assertTrue(publish.isFinishing());
    }

    @Test
    public void theOwnerDeletesAndEditsProductsFromTheList() throws Exception {
        UserInfo user = owner("商品管理小店");
        publishProduct(user.userId, user.shopId, "待修改的面");
        // The later product is the one that shows first in the grid, as the id check below shows.
        String gone = publishProduct(user.userId, user.shopId, "待删除的面");
        ShopManagerActivity manager = manager();
        click(manager, R.id.product_manager);
        ActivityController<ProductManagerActivity> list = controller(manager, ProductManagerActivity.class);
        GridView grid = (GridView) list.get().findViewById(R.id.product_list);
        waitFor(() -> grid.getChildCount() == 2);

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Opening a product passes its id to the info screen as the "productId" extra.
        Intent info = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(ProductInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(gone, info.getStringExtra("productId"));

        grid.getChildAt(0).findViewById(R.id.delete).performClick();
        // The delete button opens a list dialog; item 0 deletes the product, on the server too.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertEquals(1, products(user).length());

        grid.getChildAt(0).findViewById(R.id.editor).performClick();
        // the product goes to the editor as a Parcelable, whole
        Product sent = shadowOf(list.get()).peekNextStartedActivity().getParcelableExtra("productInfo");
        // Writing the product to a Parcel and reading it back must keep these fields, or the
        // editor would get part of the product.
        Product got = parcelled(sent, Product.CREATOR);
        assertEquals(sent.getServicePackState(), got.getServicePackState());
        assertEquals(sent.productCount, got.productCount);
        list.pause();
        PublicProductActivity edit = follow(list.get(), PublicProductActivity.class);
        // The editor fills its form from the product, so typing waits until the old name is shown.
        waitFor(() -> text(edit, R.id.product_name_input).equals("待修改的面"));
        type(edit, R.id.product_name_input, "改好的面");
        click(edit, R.id.indicator);
        // New photos replace the old: one main image plus two product images, as checked below.
        pick(edit, 0, 1, 2);
        click(edit, R.id.publish_confirm);
        waitFor(edit::isFinishing);
        // The editor's result reaches the list, which then reloads and shows the new name.
        back(list.get(), edit);
        list.resume();
        waitFor(() -> grid.getAdapter().getCount() == 1
                && "改好的面".equals(((Product) grid.getAdapter().getItem(0)).productName));
        JSONObject product = products(user).getJSONObject(0);
        assertTrue(product.has("mainImgPath"));
        assertEquals(2, product.getJSONArray("productImgs").length());
    }

    @Test
    public void aProductOfTheFirstPageIsDeletedOnceTheNextPageIsIn() throws Exception {
        UserInfo user = owner("分页商品小店");
        // Eleven products fill one ten-item page plus one on the next.
        for (int i = 0; i < 11; i++) {
            publishProduct(user.userId, user.shopId, "分页面" + i);
        }
        GridView grid = (GridView) launch(ProductManagerActivity.class).findViewById(R.id.product_list);
        // the first page's ten all show at once, so the list asks for the next by itself
        waitFor(() -> grid.getAdapter().getCount() == 11);
        // Scrolls to the top so child 0 is the first product of the first page before its delete
        // button is clicked.
        grid.setSelection(0);
        idle();
        grid.getChildAt(0).findViewById(R.id.delete).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The deletion is checked only after the second page has loaded, so the grid drops to ten
        // and does not reload the first page alone.
        waitFor(() -> grid.getAdapter().getCount() == 10);
    }
}
