/*
 * End-to-end tests for the personal-service screens against the test server: browsing categories,
 * searching with a history, publishing, editing and deleting services, the service detail, the
 * identity check, paying for the personal VIP and the forms' field checks. Each screen is started
 * through its own ActivityController, kept in controllers, so start, next and back move screens
 * through pause, resume, stop and destroy as a device would. next pauses the launching screen and
 * starts the intent it fired; back delivers a finished child's result to its parent and resumes
 * it. pick answers the image picker with small files written to the cache dir, and upload,
 * publishService and myServices seed and read server data directly over HTTP and JSON.
 */
package com.ralberen.tiexincha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralberen.tiexincha.AppTestBase;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.ServiceProduct;
import com.ralberen.tiexincha.model.UserInfo;

import java.io.File;
import java.time.LocalDate;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXApiImpl;
import com.ralberen.tiexincha.request.LoginRequest;
import com.ralberen.tiexincha.wxapi.WXApiManager;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

public class PersonalServiceTest extends AppTestBase {
    /**
     * Keyed by activity so next and back can find the controller of the screen they pause or
     * resume. Only screens started through start are in it; a screen started any other way has no
     * entry.
     */
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    // ---- screens pause and resume as on a device ----

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup drives the screen through create, start, postCreate, resume and visible, so it is
        // in front when returned.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.put(c.get(), c);
        idle();
        return c.get();
    }

    private <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(app, cls));
    }

    /** Opens the screen {@code from} started last, which goes to the background. */
    private <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The launching screen is paused before the new one starts, the order a device uses; it is
        // not stopped, so it can later be resumed directly.
        controllers.get(from).pause();
        return start(cls, intent);
    }

    /** {@code child} has finished: its result goes back to {@code parent}, now in front. */
    private void back(Activity child, Activity parent) {
        assertTrue(child.isFinishing());
        // The child's own launch intent lets the parent's shadow pair the result with the request
        // it made for that intent. The result is delivered before the parent resumes, as on a
        // device, and the child is destroyed so it no longer takes part.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        controllers.get(child).pause().stop().destroy();
        controllers.get(parent).resume();
        idle();
    }

    /** A picture the image picker hands back. */
    private void pick(Activity from, String... paths) throws Exception {
        Intent picker = shadowOf(from).getNextStartedActivity();
        assertEquals(MultiImageSelectorActivity.class.getName(), picker.getComponent().getClassName());
        ArrayList<String> result = new ArrayList<>();
        for (String p : paths) {
            File f = new File(app.getCacheDir(), p);
            // Each file starts with the JPEG start-of-image marker followed by a few bytes, and is
            // named as given in the cache dir.
            Files.write(f.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
            result.add(f.getPath());
        }
        // The picked paths go back under select_result as a string list with RESULT_OK, as the
        // picker screen returns them.
        shadowOf(from).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", result));
        idle();
    }

    /** The view under {@code v} that shows {@code text}, or null. */
    private static View find(View v, String text) {
        // Depth-first search in child order, matching the whole text exactly; the first match
        // found is returned.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static int indexOf(ListView list, String name) {
        // Positions are the list adapter's, which include any header rows, so the index can be
        // passed to performItemClick. Items that are not a ServiceProduct, such as headers, are
        // skipped, and -1 means the name is absent.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ServiceProduct && name.equals(((ServiceProduct) item).productName)) return i;
        }
        return -1;
    }

    private static String serviceIn(Intent intent) {
        return intent.<ServiceProduct>getParcelableExtra("service_info").productName;
    }

    private static String unique(String name) {
        // Appends the last eight decimal digits of nanoTime, so 123456789012 gives name +
        // "56789012", keeping names from repeated runs on the same server apart.
        return name + System.nanoTime() % 100000000;
    }

    /** A picture's imageId, uploaded as the app does. */
    private static String upload(int creator) throws Exception {
        // Builds the multipart body by hand with boundary b0: a creator field and a four-byte file
        // part, closed by --b0--. The imageId is taken from the data object of the JSON reply.
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + server.address() + "/platform/app/fileupload").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        String part = "--b0\r\nContent-Disposition: form-data; name=";
        c.getOutputStream().write((part + "\"creator\"\r\n\r\n" + creator + "\r\n" + part
                + "\"file\"; filename=\"a.jpg\"\r\n\r\nJPEG\r\n--b0--\r\n").getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data").getString("imageId");
    }

    /** A service at the device's location. */
    private static String publishService(int userId, String serviceId, String name, String... imageIds) throws Exception {
        // Every service gets the same price, unit, phone, address, area and coordinates, so
        // services differ only by serviceId, name and photos. The productId of the new service is
        // returned.
        return call("publishService", new JSONObject().put("userId", userId).put("serviceId", serviceId)
                .put("imageIds", new JSONArray(imageIds)).put("productName", name).put("saleprice", 80).put("unit", "次").put("remark", name + "，上门服务")
                .put("phoneNO", "13800000001").put("address", "广东省 深圳市 福田区 华富街道 莲花路1号")
                .put("areaId", "440000-440300-440304-440304001").put("locX", 114.057868).put("locY", 22.543099))
                .getString("productId");
    }

    private static JSONArray myServices(int userId) throws Exception {
        return call("getLocalService", new JSONObject().put("userId", userId)).getJSONArray("datas");
    }

    private MainActivity mainOnTab(String tag) {
        // The reply waiter is taken before the main screen starts, so it sees the replies to the
        // requests the screen makes while starting.
        BooleanSupplier in = mainReplies();
        MainActivity main = start(MainActivity.class);
        waitFor(in);
        ((TabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag(tag);
        idle();
        return main;
    }

    /** The Me tab's "personal services" entry. */
    private PersonalServiceActivity personalService() {
        MainActivity main = mainOnTab("tag_me");
        click(main, R.id.personal_service);
        return next(main, PersonalServiceActivity.class);
    }

    @Test
    public void theSocialCircleTabBrowsesACategoryWithItsSubCategoriesAndSorts() throws Exception {
        // Ten extra cleaning services go in first so the cleaning category holds more than a page.
        // The nanny service is published next and the cleaning one last, making it the latest; one
        // detail request then raises the nanny's view count.
        int provider = register(newPhone(), "secret1").getInt("userId");
        String cleaning = unique("保洁"), nanny = unique("月嫂");
        for (int i = 0; i < 10; i++) publishService(provider, "101", unique("擦窗"));   // with cleaning, more than a page
        String nannyId = publishService(provider, "102", nanny);
        publishService(provider, "101", cleaning);
        call("getServiceDetail", new JSONObject().put("productId", nannyId));   // one view makes it the hotter

        MainActivity main = mainOnTab("tag_person");
        Fragment social = main.getSupportFragmentManager().findFragmentByTag("tag_person");
        AdapterView<?> grid = (AdapterView<?>) social.getView().findViewById(R.id.service_type_grid);
        // Waits for the three top categories to arrive before clicking the first.
        waitFor(() -> grid.getCount() == 3);
        grid.performItemClick(null, 0, 0);   // 家政服务
        PersonalServiceCategoryActivity category = next(main, PersonalServiceCategoryActivity.class);

        ListView list = category.findViewById(R.id.services_list);
        waitFor(() -> indexOf(list, cleaning) >= 0 && indexOf(list, nanny) >= 0);
        assertTrue("nearest, then latest", indexOf(list, cleaning) < indexOf(list, nanny));
        category.findViewById(R.id.hot).performClick();
        waitFor(() -> indexOf(list, nanny) >= 0 && indexOf(list, nanny) < indexOf(list, cleaning));

        waitFor(() -> find(category.headerLayout, "保洁") != null);   // the sub-category chips: 全部 保洁 保姆月嫂
        assertTrue(find(category.headerLayout, "全部") != null);
        find(category.headerLayout, "保洁").performClick();
        // After the cleaning chip is chosen, the nanny service must leave the list while the
        // cleaning one stays.
        waitFor(() -> indexOf(list, nanny) < 0 && indexOf(list, cleaning) >= 0);

        list.performItemClick(null, indexOf(list, cleaning), 0);   // positions count the headers
        assertEquals(cleaning, serviceIn(shadowOf(category).getNextStartedActivity()));

        // Created before the search screen opens, so it counts only the requests made from here
        // on.
        Replies replies = new Replies();
        click(category, R.id.right_text);   // search within the category, sorted as shown
        ServiceSearchActivity search = next(category, ServiceSearchActivity.class);
        assertEquals("保洁", text(search, R.id.category_select));
        assertTrue(((RadioButton) search.findViewById(R.id.hot)).isChecked());
        ListView found = search.findViewById(R.id.search_result_list_panel);
        waitFor(() -> indexOf(found, cleaning) >= 0 && indexOf(found, nanny) < 0);
        // it searched twice at its start (the sort it was given, then its resume); the first page shows once
        waitFor(() -> Collections.frequency(replies.codes, "getLocalService") == 2);
        // Counting the cleaning service's rows proves the two start-up searches did not add the
        // first page twice.
        int shown = 0;
        for (int i = 0; i < found.getCount(); i++) if (cleaning.equals(((ServiceProduct) found.getItemAtPosition(i)).productName)) shown++;
        assertEquals(1, shown);
    }

    @Test
    public void theMainSearchBoxOnTheSocialTabSearchesByKeywordAndCategoryAndKeepsAHistory() throws Exception {
        int provider = register(newPhone(), "secret1").getInt("userId");
        String word = unique("搜索词");
        // Two services share one keyword but sit in different categories, 101 and 201, so a
        // keyword search finds both and the category filter must drop the 201 one.
        publishService(provider, "101", word + "保洁");
        publishService(provider, "201", word + "修空调");

        MainActivity main = mainOnTab("tag_person");
        click(main, R.id.search_text);
        ServiceSearchActivity search = next(main, ServiceSearchActivity.class);
        ListView results = search.findViewById(R.id.search_result_list_panel);
        type(search, R.id.search_edit, word);
        click(search, R.id.right_text);
        waitFor(() -> indexOf(results, word + "保洁") >= 0 && indexOf(results, word + "修空调") >= 0);

        click(search, R.id.category_select_panel);   // 家政服务 > 保洁
        ListView top = search.popupWindow.getContentView().findViewById(R.id.category_list);
        ListView sub = search.popupWindow.getContentView().findViewById(R.id.sub_category_list);
        waitFor(() -> top.getAdapter().getCount() == 3);
        // Top index 0 and then sub index 0 choose the cleaning sub-category, as the label check
        // confirms.
        top.performItemClick(top, 0, 0);
        waitFor(() -> sub.getAdapter().getCount() == 2);
        sub.performItemClick(sub, 0, 0);
        assertEquals("保洁", text(search, R.id.category_select));
        click(search, R.id.right_text);
        waitFor(() -> indexOf(results, word + "修空调") < 0 && indexOf(results, word + "保洁") >= 0);

        results.performItemClick(null, indexOf(results, word + "保洁"), 0);
        assertEquals(word + "保洁", serviceIn(next(search, PersonalServiceInfoActivity.class).getIntent()));

        // the keyword stays in the history, which searches again and can be cleared
        ServiceSearchActivity again = start(ServiceSearchActivity.class);
        ListView history = again.findViewById(R.id.history_search_list);
        assertTrue(find(history.getAdapter().getView(0, null, history), word) != null);
        history.performItemClick(null, 0, 0);
        ListView found = again.findViewById(R.id.search_result_list_panel);
        // Searching again from the history finds the 201 service too, so the repeat search is not
        // held to the category chosen earlier.
        waitFor(() -> indexOf(found, word + "修空调") >= 0);
        click(again, R.id.clean_history);
        // A newly started screen has an empty history, so clearing it is kept beyond the screen
        // that cleared it.
        assertEquals(0, ((ListView) start(ServiceSearchActivity.class).findViewById(R.id.history_search_list)).getCount());
    }

    @Test
    public void aServiceIsPublishedWithItsCategoryAreaAndPhotos() throws Exception {
        UserInfo me = loggedInUser();
        PersonalServiceActivity menu = personalService();
        click(menu, R.id.services_publish);
        PublishPersonalServiceActivity publish = next(menu, PublishPersonalServiceActivity.class);
        String title = unique("钟点工");
        type(publish, R.id.service_title, title);
        type(publish, R.id.service_remark, "每小时上门");
        type(publish, R.id.service_price, "45.5");
        type(publish, R.id.unit, "小时");
        // The phone field starts filled with the logged-in user's phone.
        assertEquals(me.phone, text(publish, R.id.phone));

        click(publish, R.id.category_layout);
        PublishPersonalServiceCategoryListActivity types = next(publish, PublishPersonalServiceCategoryListActivity.class);
        ListView typeList = types.findViewById(R.id.service_category_list);
        waitFor(() -> typeList.getCount() == 3);
        typeList.performItemClick(null, 0, 0);
        PublishPersonalServiceCategorySubListActivity subTypes = next(types, PublishPersonalServiceCategorySubListActivity.class);
        ListView subList = subTypes.findViewById(R.id.service_category_sub_list);
        waitFor(() -> subList.getCount() == 2);
        System.gc();   // the handle of the list's finished load loses its request
        // Counting shown dialogs before the pick lets the check after returning prove no list
        // reloaded on resume.
        int dialogs = ShadowDialog.getShownDialogs().size();
        subList.performItemClick(null, 1, 0);
        // The sub-list finishes and returns to the category list, which finishes in turn and
        // returns to the form, so the choice travels back through both results.
        back(subTypes, types);
        back(types, publish);
        assertEquals("家政服务 > 保姆月嫂", text(publish, R.id.category));
        assertEquals("a finished list loads again on resume", dialogs, ShadowDialog.getShownDialogs().size());

        click(publish, R.id.address_layout);
        AreaSelectActivity area = next(publish, AreaSelectActivity.class);
        // Picks the first entry at each of the four area levels; the address text and the areaId
        // checked later follow from those choices.
        for (int level : new int[] {R.id.area_province, R.id.area_city, R.id.area_area, R.id.area_street}) {
            click(area, level);
            AreaListActivity areas = next(area, AreaListActivity.class);
            ListView list = areas.findViewById(R.id.area_list);
            waitFor(() -> list.getCount() > 0);
            list.performItemClick(null, 0, 0);
            back(areas, area);
        }
        click(area, R.id.right_text);
        back(area, publish);
        assertEquals("北京市 北京市 朝阳区 建外街道", text(publish, R.id.address));

        click(publish, R.id.indicator);
        pick(publish, "a.jpg", "b.jpg");
        click(publish, R.id.publish_confirm);
        waitFor(publish::isFinishing);

        // Index 0 is the only service this new user has, the one just published.
        JSONObject s = myServices(me.userId).getJSONObject(0);
        assertEquals(title, s.getString("productName"));
        assertEquals("102", s.getString("serviceId"));
        assertEquals(45.5, s.getDouble("saleprice"), 0);
        assertEquals("110000-110100-110105-110105001", s.getString("areaId"));
        assertEquals(2, s.getJSONArray("serviceImgs").length());
    }

    @Test
    public void theManagerListsEditsAndDeletesMyServices() throws Exception {
        UserInfo me = loggedInUser();
        // The service starts with one uploaded photo so the edit can replace it.
        String oldPhoto = upload(me.userId);
        publishService(me.userId, "301", unique("家教"), oldPhoto);
        PersonalServiceActivity menu = personalService();
        click(menu, R.id.services_manager);
        PersonalServiceManagerActivity manager = next(menu, PersonalServiceManagerActivity.class);
        ListView list = manager.findViewById(R.id.services_list);
        waitFor(() -> list.getAdapter().getCount() == 1);

        // Row 0's view is built through the adapter and its edit button clicked.
        list.getAdapter().getView(0, null, list).findViewById(R.id.editor_btn).performClick();
        PublishPersonalServiceActivity edit = next(manager, PublishPersonalServiceActivity.class);
        String title = unique("数学家教");
        type(edit, R.id.service_title, title);
        // Removes the existing photo before adding one, so after saving the service must hold
        // exactly the new photo.
        edit.findViewById(R.id.delete).performClick();   // drop the old photo, add a new one
        click(edit, R.id.indicator);
        pick(edit, "new.jpg");
        click(edit, R.id.publish_confirm);
        waitFor(edit::isFinishing);
        back(edit, manager);
        waitFor(() -> list.getAdapter().getCount() == 1 && title.equals(((ServiceProduct) list.getAdapter().getItem(0)).productName));
        JSONArray photos = myServices(me.userId).getJSONObject(0).getJSONArray("serviceImgs");
        assertEquals(1, photos.length());
        // A different imageId proves the saved photo is the new upload, not the old one.
        assertFalse(oldPhoto.equals(photos.getJSONObject(0).getString("imageId")));

        list.performItemClick(null, 0, 0);
        assertEquals(title, serviceIn(next(manager, PersonalServiceInfoActivity.class).getIntent()));
        // The detail screen was never finished through back, so the manager is resumed by hand to
        // be in front again.
        controllers.get(manager).resume();

        list.getAdapter().getView(0, null, list).findViewById(R.id.delete_btn).performClick();
        // The first item of the confirmation list confirms the delete.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, myServices(me.userId).length());
    }

    @Test
    public void theDetailRecordsAViewAndCollectsChatsCallsAndShares() throws Exception {
        int provider = register(newPhone(), "secret1").getInt("userId");
        String name = unique("家电维修");
        // The provider is a separate account with one photo, so the logged-in user views someone
        // else's service.
        String id = publishService(provider, "201", name, upload(provider));
        UserInfo me = loggedInUser();
        ServiceSearchActivity search = start(ServiceSearchActivity.class);
        ListView results = search.findViewById(R.id.search_result_list_panel);
        type(search, R.id.search_edit, name);
        click(search, R.id.right_text);
        // The unique name makes the search return just this service, at index 0.
        waitFor(() -> indexOf(results, name) == 0);
        results.performItemClick(null, 0, 0);
        PersonalServiceInfoActivity info = next(search, PersonalServiceInfoActivity.class);
        assertEquals(name, text(info, R.id.title));
        assertEquals(1 + 1, ((ListView) info.findViewById(R.id.pics_list)).getCount());   // the header and its photo
        waitFor(() -> "1".equals(text(info, R.id.view_count)));   // this visit, counted by the server

        JSONObject mine = new JSONObject().put("userId", me.userId).put("collectType", "SERVICE");
        click(info, R.id.collect);
        waitFor(() -> "已收藏".equals(text(info, R.id.collect)));
        // Collecting and uncollecting are checked on the server through the user's collect list of
        // type SERVICE.
        assertTrue(call("getUserCollectList", mine).toString().contains("\"productId\":\"" + id + "\""));
        click(info, R.id.collect);
        waitFor(() -> "收藏".equals(text(info, R.id.collect)));
        assertFalse(call("getUserCollectList", mine).toString().contains(id));

        click(info, R.id.send_sms);
        // The chat is opened with the provider's userId as the identify extra.
        assertEquals(String.valueOf(provider), shadowOf(info).getNextStartedActivity().getStringExtra("identify"));
        click(info, R.id.call);
        assertEquals("tel:13800000001", shadowOf(info).getNextStartedActivity().getData().toString());

        click(info, R.id.right_text);
        ShareDialogFragment share = (ShareDialogFragment) info.getSupportFragmentManager().findFragmentByTag("share");
        share.getView().findViewById(R.id.wei_xin_hao_you).performClick();
        SendMessageToWX.Req req = (SendMessageToWX.Req) ((WXApiImpl) WXApiManager.getInstance(app).getWxApi()).getLastRequest();
        assertEquals(name, req.message.title);
        assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.endsWith("/" + id));
    }

    @Test
    public void aNewUserSubmitsTheIdentityCheckAndOnceVerifiedSeesAndRenewsIt() throws Exception {
        UserInfo me = loggedInUser();
        PersonalServiceActivity menu = personalService();
        click(menu, R.id.person_authentication);
        // A user who has not done the identity check gets this toast and is sent to the card form.
        assertEquals("请先完成个人身份认证", ShadowToast.getTextOfLatestToast());
        PersonalIdentityCardActivity card = next(menu, PersonalIdentityCardActivity.class);
        type(card, R.id.name, "张三");
        type(card, R.id.id_card_number, "44030119900101123X");
        click(card, R.id.id_card_photo_view);
        pick(card, "id.jpg");
        click(card, R.id.confirm_upload);
        waitFor(card::isFinishing);
        // The check is read back by salesManId; its creditImgId is kept for the final comparison.
        JSONObject query = new JSONObject().put("salesManId", me.salesManId), auth = call("queryPersonAuth", query);
        assertEquals(20, auth.getInt("userAuthStatus"));   // the stand-in passes an upload of one's own

        // verified at the next login: the entry now shows the check, which can be sent again as it is
        UserInfo.fromJson(call(new LoginRequest(me.phone, "secret1"))).save(app);
        menu = personalService();
        click(menu, R.id.person_authentication);
        final PersonalIdentityInfoActivity info;
        synchronized (server) {   // the check's reply waits while the user taps the card
            info = next(menu, PersonalIdentityInfoActivity.class);
            click(info, R.id.identity_card_layout);
            // While the reply is held, tapping the card starts nothing, because the check has not
            // loaded yet.
            assertEquals(null, shadowOf(info).getNextStartedActivity());
        }
        waitFor(() -> "张三".equals(text(info, R.id.real_name)));
        assertEquals("已认证", text(info, R.id.auth_status));
        click(info, R.id.identity_card_layout);
        PersonalIdentityCardActivity again = next(info, PersonalIdentityCardActivity.class);
        assertEquals("44030119900101123X", text(again, R.id.id_card_number));
        type(again, R.id.name, "张三丰");
        click(again, R.id.confirm_upload);
        waitFor(again::isFinishing);
        back(again, info);
        waitFor(() -> "张三丰".equals(text(info, R.id.real_name)));
        // The resubmission changed only the name and picked no new photo, so the stored photo id
        // stays the same.
        assertEquals(auth.getString("creditImgId"), call("queryPersonAuth", query).getString("creditImgId"));
    }

    @Test
    public void personalVipStaysUnpaidUntilTheOrderIsPaidThenShowsTheNewEndDate() throws Exception {
        UserInfo me = loggedInUser();
        PersonalServiceActivity menu = personalService();
        click(menu, R.id.person_vip);
        PersonVipActivity vip = next(menu, PersonVipActivity.class);
        assertEquals("未开通个人会员", text(vip, R.id.vip_date));
        // The six-month option is selected before applying, which fixes the expected end date at
        // six months from today.
        click(vip, R.id.person_vip_six_months_fee);
        click(vip, R.id.apply_person_vip);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        WXApiImpl wx = (WXApiImpl) WXApiManager.getInstance(app).getWxApi();
        waitFor(() -> wx.getLastRequest() instanceof PayReq);
        // extData carries the order id before the # and the order type after it; the part before
        // the # is what the server marks paid.
        String extData = ((PayReq) wx.getLastRequest()).extData;
        assertTrue(extData.endsWith("#SERVICE_VIP_USER"));

        // Delivering WeChat's answer while the server still has the order unpaid must leave the
        // screen and the account without VIP.
        payResult(controllers.get(vip), extData);   // WeChat answers, but nothing has been paid
        waitForToast("the order is not paid yet");
        assertEquals("未开通个人会员", text(vip, R.id.vip_date));
        assertEquals(0, call(new LoginRequest(me.phone, "secret1")).getInt("isVip"));

        server.markOrderPaid(extData.split("#")[0]);
        payResult(controllers.get(vip), extData);
        // A new end date of today plus six months shows the paid order was applied from today.
        String end = LocalDate.now().plusMonths(6).toString();
        waitFor(() -> ("会员到期：" + end).equals(text(vip, R.id.vip_date)));
        assertTrue(UserInfo.getCurrent(app).isVip);
        assertEquals("立即续费（12元）", text(vip, R.id.apply_person_vip));
    }

    // ---- the checks the forms make ----

    /** Confirms the form once per message, then fills the field it asked for. */
    private static void asksInTurn(Activity form, int confirm, int[] fields, String[] values, String... asks) {
        // Each confirm must raise the next expected toast in order, after which the field for that
        // step is filled. Messages beyond the fields are only checked, so the last one or more
        // come from checks that no field here fills. The field list may repeat, such as the price
        // set first to an invalid value and then to a valid one.
        for (int i = 0; i < asks.length; i++) {
            click(form, confirm);
            assertEquals(asks[i], ShadowToast.getTextOfLatestToast());
            if (i < fields.length) type(form, fields[i], values[i]);
        }
    }

    @Test
    public void thePublishAndIdentityFormsAskForEachFieldInTurn() throws Exception {
        UserInfo me = loggedInUser();
        PublishPersonalServiceActivity publish = start(PublishPersonalServiceActivity.class);
        // The phone is prefilled from the logged-in user, so it is cleared to reach its message.
        type(publish, R.id.phone, "");
        asksInTurn(publish, R.id.publish_confirm,
                new int[] {R.id.service_title, R.id.service_remark, R.id.service_price, R.id.service_price, R.id.unit, R.id.phone, R.id.address},
                new String[] {"擦玻璃", "高层也行", ".", "30", "次", "13800000002", "北京市 北京市 朝阳区 建外街道"},
                "请输入服务名称", "请输入服务描述", "请输入服务价格", "价格格式不正确", "请输入价格单位", "请输入联系电话", "请选择服务地址",
                "请选择服务分类");
        // Back with a partly filled form shows a dialog instead of finishing; only its exit button
        // finishes the screen.
        publish.onBackPressed();   // leaving asks first
        assertFalse(publish.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.exit).performClick();
        assertTrue(publish.isFinishing());

        PersonalIdentityCardActivity card = start(PersonalIdentityCardActivity.class);
        asksInTurn(card, R.id.confirm_upload, new int[] {R.id.name, R.id.id_card_number},
                new String[] {"李四", "110101199003070011"}, "请输入真实姓名", "请输入身份证号", "请上传身份证照片");
        // Idling lets any pending request run before the server is checked for services and an
        // identity check.
        idle();
        assertEquals(0, myServices(me.userId).length());   // neither form sent anything
        assertEquals(0, call("queryPersonAuth", new JSONObject().put("salesManId", me.salesManId)).getInt("userAuthStatus"));
    }

    @Test
    public void theMenuSendsALoggedOutUserToLogInFirst() {
        // No user is logged in here, so each entry must send the user to the login screen.
        PersonalServiceActivity menu = personalService();
        for (int entry : new int[] {R.id.services_manager, R.id.services_publish, R.id.person_authentication, R.id.person_vip}) {
            click(menu, entry);
            assertEquals(LoginActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
    }

}
