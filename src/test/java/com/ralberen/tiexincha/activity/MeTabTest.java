/*
 * Robolectric tests for the Me tab of the main screen, checking which screen each entry starts for
 * a logged-in user, a shop owner and a logged-out user, and what the help topics and
 * invite-friends sharing produce. meTab launches the main screen, switches its tab host to the me
 * tab and lets the main looper run before the checks. opens then walks a list of view ids and
 * expected screens in step, reading each started intent off the activity's shadow. Login and shop
 * state are set up before meTab so the tab renders from them.
 */
package com.ralberen.tiexincha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;

import com.ralberen.tiexincha.AppTestBase;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.wxapi.WXApiManager;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXApiImpl;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class MeTabTest extends AppTestBase {

    /**
     * Idling after the tab switch lets the tab's pending work run before any view is read or
     * clicked.
     */
    private static MainActivity meTab() {
        MainActivity main = launchMain();
        ((TabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag("tag_me");
        idle();
        return main;
    }

    /** Clicks each entry of the me tab and checks the screen it starts. */
    private static void opens(MainActivity main, int[] ids, Class<?>... screens) {
        // ids and screens are paired by position, so screens must be at least as long as ids. Each
        // getNextStartedActivity consumes one started intent, so a click that starts nothing
        // leaves next null and fails the check.
        for (int i = 0; i < ids.length; i++) {
            click(main, ids[i]);
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void eachEntryOpensItsScreenWhenLoggedIn() throws Exception {
        // The user is logged in before the tab is built, so the tab shows that user's name and
        // opens the real screens instead of the login screen.
        UserInfo user = loggedInUser();
        MainActivity main = meTab();
        assertEquals(user.userName, text(main, R.id.show_name));
        opens(main, new int[] {R.id.me_icon, R.id.person_info, R.id.me_new_shop, R.id.me_favorites, R.id.me_wallet,
                R.id.personal_service, R.id.contact_us, R.id.make_money, R.id.me_settings},
                UserInfoActivity.class, UserInfoActivity.class, NewShopActivity.class, FavoritesActivity.class,
                MeWalletActivity.class, PersonalServiceActivity.class, ContactCustomServiceActivity.class,
                MutuallyBeneficialActivity.class, SettingsActivity.class);
    }

    @Test
    public void aShopOwnerGetsTheShopManagerInsteadOfNewShop() throws Exception {
        UserInfo user = loggedInUser();
        // The shop id is saved into the stored user before the main screen launches, which is what
        // makes the tab hide the new-shop entry and offer the shop manager.
        user.shopId = openShop(user.userId, "我的小店");
        user.save(app);
        MainActivity main = meTab();
        assertEquals(View.GONE, main.findViewById(R.id.me_new_shop).getVisibility());
        opens(main, new int[] {R.id.me_shop_manager}, ShopManagerActivity.class);
    }

    @Test
    public void loggedOutEntriesAskForLoginExceptServicesContactAndSettings() {
        MainActivity main = meTab();
        assertEquals(View.VISIBLE, main.findViewById(R.id.click_to_login).getVisibility());
        for (int id : new int[] {R.id.me_icon, R.id.person_info, R.id.me_new_shop, R.id.me_favorites, R.id.me_wallet,
                R.id.make_money}) {
            click(main, id);
            ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
            // Only the low 16 bits are compared, so the check holds whether the login was started
            // by the activity or by a fragment, which packs its own index into the upper 16 bits.
            assertEquals(0, login.requestCode & 0xffff);
        }
        opens(main, new int[] {R.id.personal_service, R.id.contact_us, R.id.me_settings},
                PersonalServiceActivity.class, ContactCustomServiceActivity.class, SettingsActivity.class);
    }

    @Test
    public void contactUsListsTheHelpTopicsAndShowsEachPage() throws Exception {
        MainActivity main = meTab();
        click(main, R.id.contact_us);
        ContactCustomServiceActivity topics = follow(main, ContactCustomServiceActivity.class);
        ListView list = (ListView) topics.findViewById(R.id.list);
        assertEquals(6, list.getCount());
        // Position 2 is the topic whose page is custom_service_detail_2.html, as the next
        // assertions show.
        list.performItemClick(null, 2, 2);
        ContactCustomServiceDetailActivity detail = follow(topics, ContactCustomServiceDetailActivity.class);
        assertEquals("如何发布产品", text(detail, R.id.title));
        String url = shadowOf((WebView) detail.findViewById(R.id.detail_info)).getLastLoadedUrl();
        assertEquals("file:///android_asset/custom_service_detail_2.html", url);
        // Stripping the asset URL prefix leaves the asset path, so the test opens the same page
        // the web view loaded and checks its text.
        try (InputStream page = app.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("如何发布产品"));
        }
    }

    /**
     * Builds a fresh main screen each time, because a share finishes the ShareActivity and a
     * second share needs a new one.
     */
    private static ShareActivity inviteFriends() {
        MainActivity main = meTab();
        click(main, R.id.invite_friends);
        return follow(main, ShareActivity.class);
    }

    @Test
    public void inviteFriendsSharesTheAppLinkToWeChat() {
        ShareActivity share = inviteFriends();
        click(share, R.id.wei_xin_peng_you_quan);
        assertTrue(share.isFinishing());
        // The second share's request is read from this same api object, so both shares are checked
        // through one WXApiImpl.
        WXApiImpl wx = (WXApiImpl) WXApiManager.getInstance(share).getWxApi();
        SendMessageToWX.Req moments = (SendMessageToWX.Req) wx.getLastRequest();
        assertEquals(1, moments.scene); // WeChat's timeline scene
        assertEquals(share.getIntent().getStringExtra("summary"), moments.message.title);
        assertEquals("http://www.shop-share.example/", ((WXWebpageObject) moments.message.mediaObject).webpageUrl);
        assertTrue(moments.message.thumbData.length > 0);

        // The first share finished its screen, so the chat share starts again from the tab.
        share = inviteFriends();
        click(share, R.id.wei_xin_hao_you);
        SendMessageToWX.Req friend = (SendMessageToWX.Req) wx.getLastRequest();
        assertEquals(0, friend.scene); // its chat scene
        assertEquals("我正在使用实地圈", friend.message.title);
        assertEquals(share.getIntent().getStringExtra("summary"), friend.message.description);
    }

    @Test
    public void inviteFriendsSharesTheAppLinkToQq() {
        ShareActivity share = inviteFriends();
        click(share, R.id.qq_hao_you);
        Intent qq = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, qq.getAction());
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        assertTrue(qq.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.shop-share.example/"));
        assertTrue(share.isFinishing());
    }
}
