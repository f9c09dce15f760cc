package com.ralberen.tiexincha;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.ralberen.tiexincha.activity.MainActivity;
import com.ralberen.tiexincha.model.AppSettings;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.request.BaseRequest;
import com.ralberen.tiexincha.result.ServerResult;

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer;

/**
 * The app against the stand-in platform server, pointed at it through the app's own custom-server setting.
 * One server serves the whole run, so each test makes its own accounts (see {@link #newPhone()}).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {
    /**
     * Static, so one server serves every test class in the run; it is never stopped here.
     */
    protected static PlatformServer server;
    private static int phones;
    protected Application app;

    @Before
    public void pointAppAtServer() throws Exception {
        // the app's singletons outlive Robolectric's application of the previous test
        clearStatic("com.ralberen.tiexincha.model.AppSettings", "instance");
        clearStatic("com.ralberen.tiexincha.request.ApiClient", "instance");
        clearStatic("com.ralberen.tiexincha.wxapi.WXApiManager", "instance");
        clearStatic("com.ralberen.tiexincha.imlisten.ImSessionHelper", "instance");
        clearStatic("com.ralberen.tiexincha.util.AppInitializer", "instance");
        // Dropping EventBus's default also drops the earlier tests' Replies subscribers.
        clearStatic("de.greenrobot.event.EventBus", "defaultInstance");
        // Started on the first test only.
        if (server == null) {
            server = PlatformServer.start();
        }
        app = RuntimeEnvironment.getApplication();
        // Runs after the singletons are cleared, so AppSettings is built for this test's
        // application.
        useServer(app, server);
    }

    /** The app's own custom-server setting (choice 2 and its address); the user grants what WelcomeActivity asks for. */
    static void useServer(Application app, PlatformServer server) {
        AppSettings settings = AppSettings.getInstance(app);
        settings.setServerSelect(2);
        settings.setCustAddress(server.address());
        settings.save();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Throws if the class or field is renamed, so such a change fails every test at once.
     */
    private static void clearStatic(String className, String field) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    protected static String newPhone() {
        // "139" plus 8 digits. phones=1 and nanoTime%1000=123 give 1230001, so "13901230001". The
        // value mod 10000 equals the counter, so numbers stay distinct for the first 9999 calls.
        return String.format("139%08d", ++phones + (int) (System.nanoTime() % 1000) * 10000);
    }

    // ---- driving the app ----

    protected static <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller.get();
    }

    /** Launches MainActivity and waits until it has the replies to what it asks at start (see {@link #mainReplies}). */
    protected static MainActivity launchMain() {
        // Registered before launch, so replies to requests sent from onCreate are not missed.
        BooleanSupplier in = mainReplies();
        MainActivity main = launch(MainActivity.class);
        waitFor(in);
        return main;
    }

    /**
     * Called before MainActivity starts: holds once the app has the replies to what it asks at start (its home tab's,
     * and the location report of a logged-in user). A screen opened over it before that would take them as its own.
     */
    protected static BooleanSupplier mainReplies() {
        List<String> codes = new ArrayList<>(
                Arrays.asList("checkApkPackage", "getBanner", "getPdOrServTypeList", "getProductList"));
        // Only a logged-in user sends a location report at start.
        if (UserInfo.getCurrent(RuntimeEnvironment.getApplication()) != null) codes.add("updateUserLocation");
        Replies replies = new Replies();
        // Order and duplicates don't matter; every code just has to have arrived.
        return () -> replies.codes.containsAll(codes);
    }

    /** Sees the replies the app gets, by code (to requests it sends and goes on from, such as its location report). */
    public static class Replies {
        public final List<String> codes = new ArrayList<>();

        public Replies() {
            // Never unregistered; the next test drops it by clearing EventBus's default instance.
            EventBus.getDefault().register(this);
        }

        /**
         * EventBus finds this method by its name, onEvent.
         */
        public void onEvent(ServerResult result) {
            codes.add(result.code);
        }
    }

    /** Launches the activity that {@code from} started last, checking its class. */
    protected static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Throws NullPointerException if from started nothing.
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return launch(cls, next);
    }

    /** The object as the screen it is sent to gets it: written to a Parcel and read back. */
    protected static <T> T parcelled(Parcelable sent, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // Rewinds to the start; otherwise the creator would read from the end of what was written.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the network run until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        // Deadline in wall-clock time, checked once per round.
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // A real sleep lets network threads deliver. idleFor then moves the looper clock
                // 10 ms, so delayed posts also run.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    protected static void waitForToast(String text) {
        waitFor(() -> ShadowToast.showedToast(text));
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    protected static void click(Activity a, int id) {
        click(a.getWindow().getDecorView(), id);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** WeChat reports a payment to WXEntryActivity while the pay page waits behind it; the page comes back. */
    protected static void payResult(ActivityController<?> page, String extData) {
        // Paused as the page would be while WXEntryActivity is in front.
        page.pause();
        ActivityController<com.ralberen.tiexincha.wxapi.WXEntryActivity> entry =
                Robolectric.buildActivity(com.ralberen.tiexincha.wxapi.WXEntryActivity.class).setup();
        com.tencent.mm.sdk.modelpay.PayResp resp = new com.tencent.mm.sdk.modelpay.PayResp();
        resp.extData = extData;
        entry.get().onResp(resp);
        // WXEntryActivity must finish itself after handling the response.
        org.junit.Assert.assertTrue(entry.get().isFinishing());
        entry.pause().stop().destroy();
        page.resume();
    }

    // ---- setting up state on the server directly ----

    /** Sends one request of the app's own kind straight to the server and returns the reply's data. */
    protected static JSONObject call(BaseRequest request) throws Exception {
        return call(request.toJsonString());
    }

    protected static JSONObject call(String code, JSONObject data) throws Exception {
        // The envelope the server expects: code, version and data.
        return call(new JSONObject().put("code", code).put("version", "1.0").put("data", data).toString());
    }

    private static JSONObject call(String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection)
                new URL("http://" + server.address() + "/platform/app/appservice").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            JSONObject reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // A nonzero statu fails the test, with the server's msg as the message.
            assertEquals(reply.optString("msg"), 0, reply.getInt("statu"));
            return reply.getJSONObject("data");
        }
    }

    /** Registers a new account on the server and logs it in on the app side, as LoginActivity stores it. */
    protected UserInfo loggedInUser() throws Exception {
        String phone = newPhone();
        // register() returns the login reply's data, which is what UserInfo is built from.
        UserInfo user = UserInfo.fromJson(register(phone, "secret1"));
        user.save(app);
        // Read back, so the test gets the user as the app loads it.
        return UserInfo.getCurrent(app);
    }

    /** Opens a shop (type 10101) for the user at the default location and returns its shopId. */
    protected static String openShop(int userId, String name) throws Exception {
        return call("registMerch", new JSONObject().put("userId", userId).put("shopName", name)
                .put("shopTypeId", 10101).put("phoneNO", "13800000000").put("locX", 114.0579)
                .put("locY", 22.5431).put("address", "深南大道").put("openTime", "09:00")
                .put("closeTime", "21:00")).getString("shopId");
    }

    /** Publishes a product in the shop and returns its productId. */
    protected static String publishProduct(int userId, String shopId, String name) throws Exception {
        return call("publicProduct", new JSONObject().put("userId", userId).put("shopId", shopId)
                .put("productName", name).put("saleprice", 12.5).put("unit", "份")
                .put("remark", "a product for the tests")).getString("productId");
    }

    /** Registers a new account and returns the login reply's data. */
    protected static JSONObject register(String phone, String password) throws Exception {
        // The server puts the validation code in its reply, so no SMS step is needed.
        String code = call("getValidateCode", new JSONObject().put("phoneNO", phone)).getString("validateCode");
        call(new com.ralberen.tiexincha.request.RegistRequest(phone, password, code));
        return call(new com.ralberen.tiexincha.request.LoginRequest(phone, password));
    }
}
