/*
 * Drives the app's account screens end to end under Robolectric against a test server: logging in,
 * registering, resetting and changing passwords, WeChat sign-in, editing the profile, and the
 * settings page. Most tests open a screen, type into views and click them, then wait for the
 * asynchronous server reply before checking toasts, result codes, the stored UserInfo and what the
 * server now holds. Screen-to-screen flows are chained by hand: the next started intent of one
 * activity launches the next, and a child's result code and intent are passed back with
 * returnResult. Helpers from AppTestBase (launch, follow, type, click, waitFor, call) do the
 * driving, and the current user stored in app is the state the tests share.
 */
package com.ralberen.tiexincha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;

import com.ralberen.tiexincha.AppTestBase;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.imsdk.IMManager;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.LoginRequest;
import com.ralberen.tiexincha.result.ServerResult;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.wxapi.WXApiManager;
import com.ralberen.tiexincha.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXApiImpl;
import com.tencent.TIMMessageStatus;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Account jobs: log in, register, passwords, WeChat sign-in, profile, settings. */
public class AccountTest extends AppTestBase {

    /** MainActivity on its "me" tab, where the account screens start. */
    private static MainActivity mainOnMeTab() {
        // The main screen is launched first; only then can its tab host be switched.
        MainActivity main = launchMain();
        ((TabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag("tag_me");
        // Idling after the tab switch lets the "me" tab's views settle before a caller clicks on
        // them.
        idle();
        return main;
    }

    /** Delivers the result {@code child} finished with to {@code parent}, which started it with {@code started}. */
    private static void returnResult(Activity parent, Intent started, Activity child) {
        // The child's own result code and result intent are handed to the parent exactly as it
        // finished. The idle that follows lets whatever the parent starts in onActivityResult
        // happen before the caller looks at its next started activity.
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    private static String str(int id) {
        // Resource text is resolved through the running application, so expected toasts compare
        // against the same strings the screens show.
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    /** Gets a validation code on the register screen (the app fills it in) and submits the form. */
    private static void submitWithCode(RegisterActivity register, String phone, String password) {
        type(register, R.id.account, phone);
        click(register, R.id.btn_get_vaild_code);
        // A length of six on the code field is the sign that the app has filled the code in. A
        // shorter value means the reply has not arrived yet.
        waitFor(() -> text(register, R.id.v_code).length() == 6);
        // A null password skips typing, which suits the WeChat flow where the password field is
        // hidden.
        if (password != null) type(register, R.id.password, password);
        // The form is only submitted once the code is present, and the helper returns only after
        // the screen finishes.
        click(register, R.id.done);
        waitFor(register::isFinishing);
    }

    private static boolean loginWorks(String phone, String password) {
        try {
            call(new LoginRequest(phone, password));
            return true;
        } catch (AssertionError | Exception e) {
            return false;
        }
    }

    /** Whether the server holds a location report of the user (people nearby lists only those). */
    private static boolean locationReported(int userId) {
        try {
            // Only page 1 is fetched, with a showCount of 100000. A user listed past that first
            // page would read as not reported.
            JSONArray near = call("getLocalSalesMan", new JSONObject().put("currentPage", 1).put("showCount", 100000))
                    .getJSONArray("datas");
            for (int i = 0; i < near.length(); i++) if (near.getJSONObject(i).getInt("userId") == userId) return true;
            return false;
        } catch (Exception e) {
            // Checked JSON and request exceptions become an AssertionError, so the helper can sit
            // inside assertTrue without a throws clause.
            throw new AssertionError(e);
        }
    }

    // ---- log in ----

    @Test
    public void logInFromTheMeTabStoresTheUserAndTheAccount() throws Exception {
        String phone = newPhone();
        register(phone, "secret1");
        MainActivity main = mainOnMeTab();
        click(main, R.id.person_info);
        LoginActivity login = follow(main, LoginActivity.class);
        type(login, R.id.account, phone);
        type(login, R.id.password, "secret1");
        // Replies is created before the click so that the replies the login triggers, including
        // updateUserLocation, land in replies.codes.
        Replies replies = new Replies();
        click(login, R.id.done);
        waitFor(login::isFinishing);

        // A successful login finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(phone, UserInfo.getCurrent(app).phone);
        waitFor(() -> replies.codes.contains("updateUserLocation"));
        // The location report happens after login as a separate request. That is why the test
        // waits for its reply before asking the server.
        assertTrue(locationReported(UserInfo.getCurrent(app).userId));
        // the next login screen offers the saved account
        LoginActivity again = launch(LoginActivity.class);
        assertEquals(phone, text(again, R.id.account));
        assertEquals("secret1", text(again, R.id.password));
    }

    @Test
    public void logInRejectsShortFieldsAndAWrongPassword() throws Exception {
        String phone = newPhone();
        register(phone, "secret1");
        LoginActivity login = launch(LoginActivity.class);
        // These short values are checked on click without any request. The toast is therefore read
        // at once, with no waitFor, for both the seven-character account and the five-character
        // password.
        type(login, R.id.account, "1390000");
        type(login, R.id.password, "secret1");
        click(login, R.id.done);
        assertEquals(str(R.string.toast_accpunt_invalid), ShadowToast.getTextOfLatestToast());
        type(login, R.id.account, phone);
        type(login, R.id.password, "12345");
        click(login, R.id.done);
        assertEquals(str(R.string.toast_password_invalid), ShadowToast.getTextOfLatestToast());
        type(login, R.id.password, "secret2");
        click(login, R.id.done);
        // A wrong password of valid length reaches the server, so its message toast arrives
        // asynchronously.
        waitForToast("wrong phone number or password");
        assertFalse(login.isFinishing());
        // A refused login must leave no current user stored.
        assertNull(UserInfo.getCurrent(app));
    }

    // ---- register, then the profile form and the guard ----

    @Test
    public void registerFromTheLoginScreenLeadsMainToTheProfileForm() throws Exception {
        IMManager.logout(ChatTest.IGNORE); // no one is signed in to chat
        MainActivity main = mainOnMeTab();
        click(main, R.id.person_info);
        Intent toLogin = shadowOf(main).getNextStartedActivity();
        // The login screen is built through a controller rather than launch so that the test can
        // pause it later.
        ActivityController<LoginActivity> loginScreen = Robolectric.buildActivity(LoginActivity.class, toLogin).setup();
        LoginActivity login = loginScreen.get();
        click(login, R.id.go_to_register);
        Intent toRegister = shadowOf(login).getNextStartedActivity();
        loginScreen.pause(); // behind the register screen, it stops listening for replies
        RegisterActivity register = launch(RegisterActivity.class, toRegister);
        String phone = newPhone();
        Replies replies = new Replies();
        submitWithCode(register, phone, "secret1");

        // Result code 1 is what the register screen finishes with after a new account.
        // MainActivity later treats it as the cue for the profile form.
        assertEquals(1, shadowOf(register).getResultCode());
        assertEquals(phone, UserInfo.getCurrent(app).phone);
        assertTrue(loginWorks(phone, "secret1"));
        waitFor(() -> replies.codes.contains("updateUserLocation"));
        assertTrue(locationReported(UserInfo.getCurrent(app).userId));
        // signed in to chat as well: a message goes out
        ChatActivity chat = ChatTest.chat(ChatTest.account(newPhone(), "阿戊")).get();
        ChatTest.send(chat, "hello");
        assertEquals(TIMMessageStatus.SendSucc, ChatTest.message(chat, 0).getMessage().status());
        // Results travel back one step at a time. The register result makes the login screen
        // finish, then the login result makes main open UserInfoEditorRegistActivity.
        returnResult(login, toRegister, register);
        assertTrue(login.isFinishing());
        returnResult(main, toLogin, login);
        assertEquals(UserInfoEditorRegistActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theProfileFormAfterRegisteringSavesAvatarNameAndSexThenTheGuardOpensANewShop() throws Exception {
        UserInfo user = loggedInUser();
        MainActivity main = launchMain();
        main.onActivityResult(0, 1, null); // what LoginActivity relays after a new registration
        Intent toForm = shadowOf(main).getNextStartedActivity();
        UserInfoEditorRegistActivity form = launch(UserInfoEditorRegistActivity.class, toForm);
        // The profile form after registering ignores the back key, so it stays open until it is
        // completed.
        form.onBackPressed();
        assertFalse(form.isFinishing());
        type(form, R.id.name, "新用户");
        click(form, R.id.done);
        // A name alone is not enough: submitting without an avatar shows head_icon_tip.
        assertEquals(str(R.string.head_icon_tip), ShadowToast.getTextOfLatestToast());

        click(form, R.id.head_icon);
        Intent picker = shadowOf(form).getNextStartedActivity();
        File png = new File(app.getCacheDir(), "avatar.png");
        // The bytes decoded from this fixed string are written to avatar.png in the cache folder,
        // and that file becomes the chosen avatar.
        Files.write(png.toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII="));
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add(png.getPath());
        // The picker's answer is faked with a "select_result" list holding the one file path.
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", chosen));
        click(form, R.id.sex_layout);
        // List position 1 in the sex dialog is the entry that ends up saved as "女" on the server.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        click(form, R.id.done);
        waitFor(form::isFinishing);

        // Result code 2 is what the completed form finishes with. MainActivity answers it by
        // opening RegisterGuardActivity.
        assertEquals(2, shadowOf(form).getResultCode());
        JSONObject onServer = call("getUserInfo", new JSONObject().put("userId", String.valueOf(user.userId)));
        assertEquals("新用户", onServer.getString("userName"));
        assertEquals("女", onServer.getString("sex"));
        // The stored user's avatar path must equal the server's imageFullPath, which shows the
        // local copy was refreshed from the reply.
        assertEquals(onServer.getString("imageFullPath"), UserInfo.getCurrent(app).avatar.fullPath);

        returnResult(main, toForm, form);
        RegisterGuardActivity guard = follow(main, RegisterGuardActivity.class);
        View business = guard.findViewById(R.id.business);
        long t = SystemClock.uptimeMillis();
        // A down and an up event 50 ms apart at (1,1) make a tap on the business view, dispatched
        // by hand as touch events.
        business.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        business.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(guard.isFinishing());
        assertEquals(NewShopActivity.class.getName(), shadowOf(guard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerRejectsShortFieldsAndAWrongCode() throws Exception {
        RegisterActivity register = launch(RegisterActivity.class);
        type(register, R.id.account, "139");
        click(register, R.id.btn_get_vaild_code);
        assertEquals(str(R.string.toast_accpunt_invalid), ShadowToast.getTextOfLatestToast());
        String phone = newPhone();
        type(register, R.id.account, phone);
        type(register, R.id.password, "12345");
        // The code field is filled so that only the five-character password is invalid, which is
        // why password_invalid is the toast expected.
        type(register, R.id.v_code, "123456");
        click(register, R.id.done);
        assertEquals(str(R.string.toast_password_invalid), ShadowToast.getTextOfLatestToast());
        type(register, R.id.password, "secret1");
        // A three-character code fails locally with vaildate_code_invalid before any request.
        type(register, R.id.v_code, "123");
        click(register, R.id.done);
        assertEquals(str(R.string.toast_vaildate_code_invalid), ShadowToast.getTextOfLatestToast());
        click(register, R.id.btn_get_vaild_code);
        waitFor(() -> text(register, R.id.v_code).length() == 6);
        // A six-character code is picked that differs from the filled-in one. If the app filled
        // "000000", "000001" is typed; otherwise "000000" is used. Either way the server must
        // reject it.
        type(register, R.id.v_code, text(register, R.id.v_code).equals("000000") ? "000001" : "000000");
        click(register, R.id.done);
        waitForToast("wrong or expired validation code");
        assertFalse(register.isFinishing());
        // A rejected code must not create the account.
        assertFalse(loginWorks(phone, "secret1"));
    }

    @Test
    public void theRegisterScreenShowsTheLegalTerms() throws Exception {
        RegisterActivity register = launch(RegisterActivity.class);
        assertTrue(register.findViewById(R.id.legal_information).isShown());
        click(register, R.id.legal_information);
        LegalInformationActivity legal = follow(register, LegalInformationActivity.class);
        String url = shadowOf((WebView) legal.findViewById(R.id.html_view)).getLastLoadedUrl();
        assertEquals("file:///android_asset/legal_information.html", url);
        // Opening the asset throws if legal_information.html is not packaged. This checks that the
        // URL the WebView loaded points at a real file.
        app.getAssets().open("legal_information.html").close();
    }

    // ---- passwords ----

    @Test
    public void findPasswordResetsItAndLogsIn() throws Exception {
        String phone = newPhone();
        register(phone, "secret1");
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.find_password);
        Intent toRegister = shadowOf(login).getNextStartedActivity();
        // The login screen reuses the register screen for password recovery, marked by the
        // is_find_password extra.
        assertTrue(toRegister.getBooleanExtra("is_find_password", false));
        RegisterActivity register = launch(RegisterActivity.class, toRegister);
        assertEquals(str(R.string.find_password), text(register, R.id.toolbar_title));
        submitWithCode(register, phone, "secret2");

        // Password recovery finishes with result code 2, and the login screen closes on receiving
        // it.
        assertEquals(2, shadowOf(register).getResultCode());
        assertTrue(loginWorks(phone, "secret2"));
        // The old password must stop working once the new one is set.
        assertFalse(loginWorks(phone, "secret1"));
        assertEquals(phone, UserInfo.getCurrent(app).phone);
        returnResult(login, toRegister, register);
        assertTrue(login.isFinishing());
    }

    @Test
    public void settingsChangesThePassword() throws Exception {
        UserInfo user = loggedInUser();
        SettingsActivity settings = launch(SettingsActivity.class);
        click(settings, R.id.reset_pass_word);
        RegisterActivity register = follow(settings, RegisterActivity.class);
        assertEquals(str(R.string.change_password), text(register, R.id.toolbar_title));
        // Changing the password runs through the same code-and-submit form, using the logged-in
        // user's phone.
        submitWithCode(register, user.phone, "secret9");
        assertTrue(loginWorks(user.phone, "secret9"));
    }

    // ---- WeChat sign-in ----

    /** WeChat answers the sign-in request by opening WXEntryActivity with its reply. */
    private static WXEntryActivity weChatReplies(String code) {
        // Calling onResp directly stands in for WeChat's callback. Only the response's code field
        // is set.
        WXEntryActivity entry = launch(WXEntryActivity.class);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        entry.onResp(resp);
        return entry;
    }

    @Test
    public void weChatSignInBindsAPhoneFirstThenLogsStraightIn() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.login_wx);
        // Tapping the WeChat button must send a SendAuth.Req through the API object that
        // WXApiManager holds.
        assertTrue(((WXApiImpl) WXApiManager.getInstance(app).getWxApi()).getLastRequest() instanceof SendAuth.Req);
        // Building the code from a fresh phone gives each run a WeChat code that no phone is bound
        // to yet, so the first reply leads to binding.
        String code = "wx" + newPhone();

        WXEntryActivity entry = weChatReplies(code);
        waitFor(entry::isFinishing);
        Intent toRegister = shadowOf(entry).getNextStartedActivity();
        assertTrue(toRegister.getBooleanExtra("is_from_third", false));
        RegisterActivity register = launch(RegisterActivity.class, toRegister);
        // In the third-party flow the password field is hidden. That is why the code is submitted
        // with a null password.
        assertEquals(View.GONE, register.findViewById(R.id.password).getVisibility());
        String phone = newPhone();
        submitWithCode(register, phone, null);
        assertEquals(phone, UserInfo.getCurrent(app).phone);

        // Clearing the local user makes the second reply log in from the WeChat code alone. No
        // register screen is opened and the bound phone comes back.
        UserInfo.clear(app);
        WXEntryActivity again = weChatReplies(code);
        waitFor(again::isFinishing);
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(phone, UserInfo.getCurrent(app).phone);
    }

    @Test
    public void weChatSignInWaitsForItsOwnReply() {
        WXEntryActivity cancelled = launch(WXEntryActivity.class);
        SendAuth.Resp resp = new SendAuth.Resp();
        // A reply carrying an error code and no code must still close the entry screen at once.
        resp.errCode = -2;
        cancelled.onResp(resp);
        assertTrue(cancelled.isFinishing());

        ActivityController<WXEntryActivity> controller = Robolectric.buildActivity(WXEntryActivity.class).setup();
        controller.pause().resume(); // another app came to the front and went
        WXEntryActivity entry = controller.get();
        // A "login" result with status 1 is posted on EventBus as if another screen's login had
        // failed. An entry that did not send that request must neither finish nor start anything.
        ServerResult other = new ServerResult(1, "wrong phone number or password");
        other.code = "login";
        EventBus.getDefault().post(other);
        idle();
        assertFalse(entry.isFinishing());
        assertNull(shadowOf(entry).getNextStartedActivity());
    }

    @Test
    public void weChatSignInEndsWhenWeChatRefusesTheCode() {
        // The entry screen must end without opening registration when the server refuses the code.
        WXEntryActivity entry = weChatReplies("");
        waitFor(entry::isFinishing);
        assertNull(shadowOf(entry).getNextStartedActivity());
    }

    // ---- profile ----

    @Test
    public void theMeTabOpensTheProfile() throws Exception {
        UserInfo user = loggedInUser();
        // The server's updated profile is saved as the current user, which is the copy the profile
        // screen reads.
        UserInfo.fromJson(call("updateUserInfo", new JSONObject().put("userId", user.userId).put("sex", "男")
                .put("qq", "12345").put("weixin", "wx_me"))).save(app);
        MainActivity main = mainOnMeTab();
        click(main, R.id.person_info);
        UserInfoActivity info = follow(main, UserInfoActivity.class);
        assertEquals("男", text(info, R.id.sex));
        // The shidiquan_id view shows the numeric user id as text.
        assertEquals(String.valueOf(user.userId), text(info, R.id.shidiquan_id));
        assertEquals("12345", text(info, R.id.user_QQ));
        assertEquals("wx_me", text(info, R.id.user_weixin));
    }

    @Test
    public void myHomePageEditsNameAndSex() throws Exception {
        UserInfo user = loggedInUser();
        PersonHomeActivity home = launch(PersonHomeActivity.class,
                new Intent(app, PersonHomeActivity.class).putExtra("userId", user.userId));
        click(home, R.id.right_text);
        UserInfoEditorActivity editor = follow(home, UserInfoEditorActivity.class);
        // An empty name is refused locally with the name_tip toast.
        type(editor, R.id.name, "");
        click(editor, R.id.right_text);
        assertEquals(str(R.string.name_tip), ShadowToast.getTextOfLatestToast());
        type(editor, R.id.name, "改过的名字");
        click(editor, R.id.sex_layout);
        // List position 0 is the entry saved as "男".
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        click(editor, R.id.right_text);
        waitFor(editor::isFinishing);

        JSONObject onServer = call("getUserInfo", new JSONObject().put("userId", String.valueOf(user.userId)));
        assertEquals("改过的名字", onServer.getString("userName"));
        assertEquals("男", onServer.getString("sex"));
        assertEquals("改过的名字", UserInfo.getCurrent(app).userName);
    }

    // ---- settings ----

    @Test
    public void settingsChecksForAnUpdateAndDownloadsIt() throws Exception {
        MainActivity main = mainOnMeTab();
        click(main, R.id.me_settings);
        SettingsActivity settings = follow(main, SettingsActivity.class);
        click(settings, R.id.check_update);
        // The update check is asynchronous, so the test waits until a dialog exists before reading
        // it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message formats msg_new_version with the version the test server reports, here
        // "1.1".
        assertEquals(settings.getString(R.string.msg_new_version, "1.1"), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        DownloadManager dm = (DownloadManager) app.getSystemService(Activity.DOWNLOAD_SERVICE);
        // Only the last enqueued download request is checked. Its URI is built from the test
        // server's address and the apk name for version 1.1.
        assertEquals("http://" + server.address() + "/platform/app/download/tiexincha-1.1.apk",
                shadowOf(shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1)).getUri().toString());
    }

    @Test
    public void settingsShowsAndClearsTheCache() throws Exception {
        File cached = new File(AppUtils.getCachePath(), "cached.bin");
        // With 4096 bytes in the cache folder, cache_size must read Formatter.formatFileSize(app,
        // 4096), and after cleaning it must read formatFileSize(app, 0).
        Files.write(cached.toPath(), new byte[4096]);
        SettingsActivity settings = launch(SettingsActivity.class);
        waitFor(() -> text(settings, R.id.cache_size).equals(Formatter.formatFileSize(app, 4096)));
        click(settings, R.id.clean_cache);
        waitFor(() -> text(settings, R.id.cache_size).equals(Formatter.formatFileSize(app, 0)));
        assertFalse(cached.exists());
    }

    @Test
    public void settingsCopesWithAMissingCacheFolder() throws Exception {
        // File.delete succeeds on a folder only when it is empty, so the assertion also shows the
        // cache folder held nothing.
        assertTrue(new File(AppUtils.getCachePath()).delete());
        SettingsActivity settings = launch(SettingsActivity.class);
        waitFor(() -> text(settings, R.id.cache_size).equals(Formatter.formatFileSize(app, 0)));
        click(settings, R.id.clean_cache);
        // With no folder to clear, the cleaning dialog must still close, and the size stays at
        // zero.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void settingsLogsOut() throws Exception {
        loggedInUser();
        SettingsActivity settings = launch(SettingsActivity.class);
        click(settings, R.id.logout);
        // Logging out finishes settings immediately and removes the stored user.
        assertTrue(settings.isFinishing());
        assertNull(UserInfo.getCurrent(app));
    }

    @Test
    public void settingsClosesMyShop() throws Exception {
        UserInfo user = loggedInUser();
        openShop(user.userId, "要关的店");
        // Logging in again after opening the shop refreshes the stored user so that it knows about
        // the shop. The copy saved earlier predates it.
        UserInfo.fromJson(call(new LoginRequest(user.phone, "secret1"))).save(app);
        assertTrue(UserInfo.getCurrent(app).hasShop());
        SettingsActivity settings = launch(SettingsActivity.class);
        click(settings, R.id.cancel_shop);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Closing the shop needs the confirm button in the dialog that cancel_shop opens.
        confirm.findViewById(R.id.confirm).performClick();
        waitFor(() -> !UserInfo.getCurrent(app).hasShop());
        // A fresh login reply confirms on the server side that the shop id was cleared.
        assertEquals("", call(new LoginRequest(user.phone, "secret1")).getString("shopId"));
    }
}
