/*
 * Exercises personal home pages, the photo editor and business cards reached from the contacts
 * tab, and checks the server's data after each save. Helpers create users and cards on the server
 * through call(), log one user in by saving its UserInfo, and open screens from the main tab host.
 * Screens the app starts for a result are driven by answer(): it launches the started intent, runs
 * a Step on the child, hands the child's result code and intent back to the caller, and runs
 * pending work with idle(). Step factories cover the image selector, the text input screen and the
 * area list.
 */
package com.ralberen.tiexincha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;

import com.ralberen.tiexincha.AppTestBase;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.ProductImage;
import com.ralberen.tiexincha.model.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Personal home pages and business cards (人脉), reached from the contacts tab. */
public class RenmaiTest extends AppTestBase {

    /**
     * One action on a launched activity. Steps are built ahead of time and run by answer once the
     * activity exists; they may throw, so test code inside them needs no try blocks.
     */
    interface Step<T> {
        void on(T activity) throws Exception;
    }

    /** Launches what {@code from} started for a result, lets {@code step} work it, and hands its result back. */
    private static <T extends Activity> void answer(Activity from, Class<T> cls, Step<T> step) throws Exception {
        // The started intent is taken off the queue here, so the test must click the opening view
        // right before calling answer.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        T child = launch(cls, next);
        step.on(child);
        // The step must have made the child finish; only then are its result code and intent ready
        // to send back.
        assertTrue(child.isFinishing());
        // receiveResult delivers them to the caller's onActivityResult, and idle then runs
        // whatever that handler posted.
        shadowOf(from).receiveResult(next, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** Writes the named pictures into the pictures folder and checks them in the image selector. */
    private static Step<MultiImageSelectorActivity> pictures(String... names) throws Exception {
        // The files are written as soon as pictures is called, before answer launches the
        // selector, so they are already in the folder when the selector lists it.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        for (String name : names) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                // Each file holds "jpeg " followed by its name, so a picture fetched back from the
                // server can be matched. For example, home-a.jpg comes back as "jpeg home-a.jpg".
                out.write(("jpeg " + name).getBytes(StandardCharsets.UTF_8));
            }
        }
        return picker -> {
            // The selector's layout is read by position: child 0 of its root holds the list, and
            // child 1 is clicked once the matching rows are ticked.
            ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
            ListView list = (ListView) layout.getChildAt(0);
            for (int i = 0; i < list.getCount(); i++) {
                for (String name : names) {
                    // A row matches by the end of its path, so a name passed twice would click the
                    // same row twice.
                    if (((String) list.getItemAtPosition(i)).endsWith("/" + name)) list.performItemClick(null, i, i);
                }
            }
            layout.getChildAt(1).performClick();
        };
    }

    private static Step<InputActivity> input(String text) {
        return in -> {
            type(in, R.id.input_edit, text);
            click(in, R.id.right_text);
        };
    }

    /**
     * Waits until the area list has loaded, then clicks every row whose text equals the name.
     */
    private static Step<AreaListActivity> area(String name) {
        return list -> {
            ListView view = (ListView) list.findViewById(R.id.area_list);
            waitFor(() -> view.getCount() > 0);
            for (int i = 0; i < view.getCount(); i++) {
                if (name.equals(view.getItemAtPosition(i).toString())) view.performItemClick(null, i, i);
            }
        };
    }

    /**
     * Reads a whole URL body as UTF-8, so an uploaded picture can be compared with the text that
     * was written into it.
     */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Counts only visible children, so hidden children of the grid are left out.
     */
    private static int visibleChildren(View grid) {
        int n = 0;
        for (int i = 0; i < ((ViewGroup) grid).getChildCount(); i++) {
            if (((ViewGroup) grid).getChildAt(i).getVisibility() == View.VISIBLE) n++;
        }
        return n;
    }

    /** A user on the server with a name, a location near the default one and the given photos. */
    private static int person(String name, String... photos) throws Exception {
        // Each person gets a fresh phone number. The location call names the user as M followed by
        // its id, and the photo ids are sent as given.
        int id = register(newPhone(), "secret1").getInt("userId");
        call("updateUserInfo", new JSONObject().put("userId", id).put("userName", name));
        call("updateUserLocation", new JSONObject().put("salesManId", "M" + id).put("locX", 114.06).put("locY", 22.54));
        call("updateConPersonBaseImagesInfo", new JSONObject().put("userId", id).put("addImgList", new JSONArray(photos)));
        return id;
    }

    /**
     * Saves a card with a fixed duty, experience, area and one photo, banner-3, and returns its
     * personId. businessType goes into business_type.
     */
    private static String card(int userId, String company, int businessType) throws Exception {
        return call("updateConPerson", new JSONObject().put("userId", userId).put("companyName", company)
                .put("duty", "经理").put("experience", "五年").put("business_type", businessType)
                .put("areaId", "440000-440300-440305-440305001").put("addImgList", new JSONArray().put("banner-3")))
                .getString("personId");
    }

    /**
     * Saves the fetched user as the current one and returns what UserInfo.getCurrent then reads
     * back.
     */
    private UserInfo loggedIn(String name, String... photos) throws Exception {
        UserInfo me = UserInfo.fromJson(call("getUserInfo", new JSONObject().put("userId", person(name, photos))));
        me.save(app);
        return UserInfo.getCurrent(app);
    }

    /**
     * Switches the main tab host to the contacts tab and runs pending work, so its views are ready
     * to be clicked.
     */
    private static MainActivity contactsTab() {
        MainActivity main = launchMain();
        ((TabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag("tag_contact");
        idle();
        return main;
    }

    /** My home from the contacts tab, once it shows my name. */
    private static ActivityController<PersonHomeActivity> ownHome(String name) {
        MainActivity main = contactsTab();
        click(main, R.id.person_home);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PersonHomeActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<PersonHomeActivity> home = Robolectric.buildActivity(PersonHomeActivity.class, next).setup();
        waitFor(() -> name.equals(text(home.get(), R.id.user_name)));
        return home;
    }

    private static RenmaiMainActivity renmaiMain() {
        MainActivity main = contactsTab();
        click(main, R.id.my_renmai);
        return follow(main, RenmaiMainActivity.class);
    }

    @Test
    public void myHomeShowsMyNumberAndPhotosAndEditsMyProfile() throws Exception {
        // Two photos on the server show as two visible children of the photo grid, and
        // bottom_layout is hidden on one's own home.
        UserInfo me = loggedIn("张三", "banner-1", "banner-2");
        ActivityController<PersonHomeActivity> controller = ownHome("张三");
        PersonHomeActivity home = controller.get();
        assertEquals(home.getString(R.string.app_number, me.userId), text(home, R.id.shiqiquan_no));
        assertEquals(2, visibleChildren(home.findViewById(R.id.user_images)));
        assertEquals(View.GONE, home.findViewById(R.id.bottom_layout).getVisibility());

        click(home, R.id.right_text);
        UserInfoEditorActivity editor = follow(home, UserInfoEditorActivity.class);
        type(editor, R.id.name, "张三丰");
        click(editor, R.id.right_text);
        waitFor(editor::isFinishing);
        // Pausing and resuming the home brings up the new name that the editor saved.
        controller.pause().resume();
        waitFor(() -> "张三丰".equals(text(home, R.id.user_name)));
    }

    @Test
    public void myPhotosAreAddedDeletedGivenAMainOneAndUploaded() throws Exception {
        UserInfo me = loggedIn("李四", "banner-1", "banner-2");
        ActivityController<PersonHomeActivity> controller = ownHome("李四");
        PersonHomeActivity home = controller.get();
        click(home, R.id.user_icon);
        PersonImageEditActivity edit = follow(home, PersonImageEditActivity.class);
        click(edit, 0x2300 + 2);     // the slot after the two photos adds more
        answer(edit, MultiImageSelectorActivity.class, pictures("home-a.jpg", "home-b.jpg"));
        click(edit, 0x2400);         // delete banner-1
        click(edit, 0x2300 + 1);     // home-a.jpg, now second, is the main photo
        click(edit, R.id.right_text);
        waitFor(edit::isFinishing);

        // Two photos plus home-a and home-b make four. Deleting banner-1 leaves banner-2, home-a
        // and home-b, so three images remain, and home-a in slot 1 becomes the head image, whose
        // content reads "jpeg home-a.jpg".
        JSONObject after = call("getConPersonBaseInfo", new JSONObject().put("myUserId", me.userId));
        String imgs = after.getJSONArray("userImgs").toString();
        assertEquals(3, after.getJSONArray("userImgs").length());
        assertTrue(imgs.contains("banner-2") && !imgs.contains("banner-1"));
        assertEquals("jpeg home-a.jpg", fetch(after.getString("headImagePath")));
        controller.pause().resume();
        waitFor(() -> visibleChildren(home.findViewById(R.id.user_images)) == 3);
    }

    /**
     * Looks in the slot view's parent for the main_image label and returns its visibility.
     */
    private static int mainLabel(Activity edit, int slot) {
        return ((View) edit.findViewById(0x2300 + slot).getParent()).findViewById(R.id.main_image).getVisibility();
    }

    @Test
    public void theMainPhotoFollowsItsPhotoWhenOthersGo() throws Exception {
        loggedIn("李五", "banner-1");
        PersonHomeActivity home = ownHome("李五").get();
        click(home, R.id.user_icon);
        PersonImageEditActivity edit = follow(home, PersonImageEditActivity.class);
        // banner-1 sits in slot 0, so slot 1 is the add tile and the two new pictures fill slots 1
        // and 2.
        click(edit, 0x2300 + 1);
        answer(edit, MultiImageSelectorActivity.class, pictures("main-a.jpg", "main-b.jpg"));
        click(edit, 0x2300 + 2);     // main-b.jpg is the main photo
        click(edit, 0x2300 + 3);
        answer(edit, MultiImageSelectorActivity.class, pictures("main-a.jpg"));   // unticks main-a.jpg
        // With main-a dropped, main-b moves from slot 2 to slot 1 and its main label moves with
        // it.
        assertEquals(View.VISIBLE, mainLabel(edit, 1));
        click(edit, 0x2400);         // delete banner-1: main-b.jpg stays the main one, the upload tile is no photo
        assertEquals(View.VISIBLE, mainLabel(edit, 0));
        assertEquals(View.GONE, mainLabel(edit, 1));

        // a replaced photo keeps its old id and its mark across an Intent
        ProductImage image = new ProductImage();
        image.imageId = "banner-2";
        image.type = "main_image";
        // The expected string shows that updateLocalPath keeps banner-2 as preImageId, and that
        // parcelling keeps it together with the type and the new path.
        image.updateLocalPath("main-c.jpg");
        ProductImage back = parcelled(image, ProductImage.CREATOR);
        assertEquals("banner-2 main_image main-c.jpg", back.preImageId + " " + back.type + " " + back.localPath);
    }

    @Test
    public void myCardIsCreatedFromMyHomeWithBusinessTextsAreaAndPhotos() throws Exception {
        UserInfo me = loggedIn("王五");
        PersonHomeActivity home = ownHome("王五").get();
        click(home, R.id.renmai_layout);
        RenmaiEditActivity edit = follow(home, RenmaiEditActivity.class);
        click(edit, R.id.business_layout);
        // Position 2 of the business list shows 教育 and is saved on the server as business_type 3.
        answer(edit, BusinessSelectActivity.class, pick -> {
            ListView list = (ListView) pick.findViewById(R.id.business_type_list);
            waitFor(() -> list.getCount() > 2);
            list.performItemClick(null, 2, 2);
        });
        assertEquals("教育", text(edit, R.id.business_text));
        click(edit, R.id.campany_layout);
        answer(edit, InputActivity.class, input("铁芯茶科技"));
        click(edit, R.id.position_layout);
        answer(edit, InputActivity.class, input("总经理"));
        click(edit, R.id.experience_layout);
        answer(edit, InputActivity.class, input("十年"));
        click(edit, R.id.aim_layout);
        answer(edit, InputActivity.class, input("找合作"));
        click(edit, R.id.address_layout);
        answer(edit, AreaSelectActivity.class, select -> {
            // Each of the four levels opens its own AreaListActivity in turn. The chosen names
            // must produce the fixed area id and the start of the saved address.
            int[] levels = {R.id.area_province, R.id.area_city, R.id.area_area, R.id.area_street};
            String[] names = {"广东省", "深圳市", "南山区", "粤海街道"};
            for (int i = 0; i < 4; i++) {
                click(select, levels[i]);
                answer(select, AreaListActivity.class, area(names[i]));
            }
            click(select, R.id.right_text);
        });
        click(edit, 8960);
        // Two card pictures are picked, so the saved card has two images.
        answer(edit, MultiImageSelectorActivity.class, pictures("card-a.jpg", "card-b.jpg"));
        click(edit, R.id.right_text);
        waitFor(edit::isFinishing);

        // The card is read through the personId that the base info now carries.
        String personId = call("getConPersonBaseInfo", new JSONObject().put("myUserId", me.userId)).getString("personId");
        JSONObject card = call("getConPersonInfo", new JSONObject().put("userId", me.userId).put("personId", personId));
        assertEquals("铁芯茶科技", card.getString("companyName"));
        assertEquals("总经理", card.getString("duty"));
        assertEquals("3", card.getString("business_type"));
        assertEquals("440000-440300-440305-440305001", card.getString("areaId"));
        assertTrue(card.getString("address").startsWith("广东省 深圳市 南山区 粤海街道 "));
        assertEquals(2, card.getJSONArray("conPersonImgs").length());
    }

    @Test
    public void myCardIsEditedFromItsPageAndKeepsItsBusinessType() throws Exception {
        UserInfo me = loggedIn("赵六");
        // Business type 2 and experience 五年 show together as 2|五年 on the card page.
        card(me.userId, "旧公司", 2);
        PersonHomeActivity home = ownHome("赵六").get();
        click(home, R.id.renmai_layout);
        RenmaiInfoActivity info = follow(home, RenmaiInfoActivity.class);
        waitFor(() -> "旧公司".equals(text(info, R.id.user_company)));
        assertEquals("2|五年", text(info, R.id.experience_business));

        click(info, R.id.right_text);
        RenmaiEditActivity edit = follow(info, RenmaiEditActivity.class);
        assertEquals("旧公司", text(edit, R.id.company_text));
        click(edit, R.id.campany_layout);
        answer(edit, InputActivity.class, input("新公司"));
        click(edit, 0x2400);         // delete the card's photo
        click(edit, R.id.right_text);
        waitFor(edit::isFinishing);

        // Searching for the new company name with business_type 2 finds the edited card. This
        // shows that the type was kept and that its one photo is gone.
        JSONObject card = call("queryMainConPerson", new JSONObject().put("search", "新公司").put("areaId", "")
                .put("business_type", "2")).getJSONArray("datas").getJSONObject(0);
        assertEquals(me.userId, card.getInt("userId"));
        assertEquals(0, card.getJSONArray("conPersonImgs").length());
    }

    @Test
    public void nearbyCardsOpenTheirOwnersHomeAndCard() throws Exception {
        loggedIn("钱七");
        // The loop finds this person's row by user id, because other cards may be listed too.
        int other = person("孙八", "banner-1");
        card(other, "附近科技", 1);
        RenmaiMainActivity renmai = renmaiMain();
        ListView list = (ListView) renmai.findViewById(R.id.renmai_list);
        waitFor(() -> list.getCount() > 0);
        int at = 0;
        while (((com.ralberen.tiexincha.model.Company) list.getItemAtPosition(at)).userId != other) at++;
        list.performItemClick(null, at, at);

        PersonHomeActivity home = follow(renmai, PersonHomeActivity.class);
        waitFor(() -> "孙八".equals(text(home, R.id.user_name)));
        assertEquals(View.VISIBLE, home.findViewById(R.id.bottom_layout).getVisibility());
        // On another person's home the photo icon starts nothing and bottom_layout shows; the card
        // page there hides its edit button.
        click(home, R.id.user_icon);
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        click(home, R.id.renmai_layout);
        RenmaiInfoActivity info = follow(home, RenmaiInfoActivity.class);
        waitFor(() -> "附近科技".equals(text(info, R.id.user_company)));
        assertEquals("经理", text(info, R.id.user_position));
        assertEquals(View.GONE, info.findViewById(R.id.right_text).getVisibility());
    }

    /**
     * True when any row's company name equals the given one.
     */
    private static boolean lists(ListView list, String company) {
        for (int i = 0; i < list.getCount(); i++) {
            if (company.equals(((com.ralberen.tiexincha.model.Company) list.getItemAtPosition(i)).companyName)) return true;
        }
        return false;
    }

    @Test
    public void theAreaPopupListsProvincesThenCitiesAndAPickedCityListsItsCards() throws Exception {
        // One card gets the Shenzhen area through card(), and another is saved directly with a
        // Beijing area id. The test then expects two provinces in the popup.
        card(person("深圳人"), "深圳筛选公司", 1);
        call("updateConPerson", new JSONObject().put("userId", person("北京人")).put("companyName", "北京筛选公司")
                .put("areaId", "110000-110100-110105-110105001"));
        RenmaiMainActivity renmai = renmaiMain();
        ListView list = (ListView) renmai.findViewById(R.id.renmai_list);
        waitFor(() -> lists(list, "北京筛选公司") && lists(list, "深圳筛选公司"));
        click(renmai, R.id.category_select);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView provinces = (ListView) popup.getContentView().findViewById(R.id.main_menu_list);
        ListView cities = (ListView) popup.getContentView().findViewById(R.id.sub_menu_list);
        waitFor(() -> provinces.getCount() == 2);
        // Position 1 of the provinces lists two cities, and position 1 of those is 深圳市. Picking it
        // closes the popup and leaves only the Shenzhen card in the list.
        provinces.performItemClick(null, 1, 1);
        waitFor(() -> cities.getCount() == 2);
        assertEquals("深圳市", cities.getItemAtPosition(1).toString());
        cities.performItemClick(null, 1, 1);
        assertFalse(popup.isShowing());
        waitFor(() -> !lists(list, "北京筛选公司"));
        assertTrue(lists(list, "深圳筛选公司"));

        // 位置 lists by the location again; 类别 opens and closes the popup
        click(renmai, R.id.location_select);
        waitFor(() -> lists(list, "北京筛选公司"));
        click(renmai, R.id.category_select);
        assertTrue(popup.isShowing());
        click(renmai, R.id.category_select);
        assertFalse(popup.isShowing());
    }

    @Test
    public void searchSendsOnlyAKeywordAndOpensTheOwnersHome() throws Exception {
        int other = person("周九");
        card(other, "搜索专用铁芯", 4);
        RenmaiMainActivity renmai = renmaiMain();
        click(renmai, R.id.search_bar);
        RenmaiSearchActivity search = follow(renmai, RenmaiSearchActivity.class);
        ListView list = (ListView) search.findViewById(R.id.renmai_list);
        // Keeping the latest dialog lets the empty search show that no new dialog appeared.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        click(search, R.id.right_text);      // no keyword: nothing is sent
        assertSame(before, ShadowDialog.getLatestDialog());
        type(search, R.id.search_edit, "搜索专用");
        click(search, R.id.right_text);
        // The keyword matches only the one card, and its row opens the owner's home with userId as
        // an int extra.
        waitFor(() -> list.getCount() == 1);
        list.performItemClick(null, 0, 0);
        assertEquals(other, shadowOf(search).getNextStartedActivity().getIntExtra("userId", -1));
    }

    @Test
    public void anotherPersonsHomeSendsAMessageOrAFriendRequest() throws Exception {
        loggedIn("冯十二");
        int other = person("陈十三");
        // Opened directly with a userId. send_msg passes that id to chat as a string, and
        // add_friend passes it as an int named id.
        PersonHomeActivity home = launch(PersonHomeActivity.class,
                new Intent(app, PersonHomeActivity.class).putExtra("userId", other));
        click(home, R.id.send_msg);
        assertEquals(String.valueOf(other), follow(home, ChatActivity.class).getIntent().getStringExtra("identify"));
        click(home, R.id.add_friend);
        assertEquals(other, follow(home, ChatAddFriendValidateActivity.class).getIntent().getIntExtra("id", 0));
    }

    @Test
    public void aHomeWithoutACardSaysSoToOthers() throws Exception {
        loggedIn("吴十");
        int other = person("郑十一");
        // Built as a chat user info page whose info row opens the person's home.
        Activity chat = Robolectric.buildActivity(ChatUserInfoActivity.class, new Intent(app, ChatUserInfoActivity.class)
                .putExtra("id", other).putExtra("name", "郑十一").putExtra("type", 0)).setup().get();
        click(chat, R.id.info_layout);
        PersonHomeActivity home = follow(chat, PersonHomeActivity.class);
        waitFor(() -> "郑十一".equals(text(home, R.id.user_name)));
        click(home, R.id.renmai_layout);
        // A user without a card gets a toast, and no activity is started.
        assertEquals(home.getString(R.string.user_have_not_renmai_info), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aCardTheServerRefusesShowsItsMessageAndStays() throws Exception {
        // User id 1 is saved locally with no matching account on the server. Saving a card
        // therefore brings back the server's error as a toast, and the editor stays open.
        UserInfo ghost = new UserInfo();
        ghost.userId = 1;
        ghost.save(app);
        RenmaiEditActivity edit = launch(RenmaiEditActivity.class);
        click(edit, R.id.right_text);
        waitForToast("no such user: 1");
        assertFalse(edit.isFinishing());
    }
}
