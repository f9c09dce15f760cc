/*
 * Robolectric tests of how the app starts and how MainActivity behaves, run against the test
 * server and helpers that AppTestBase provides. One test follows the package's launcher intent
 * through WelcomeActivity into MainActivity and waits for a product created on the server to show
 * in the home list. Another switches MainActivity's tabs and checks which search controls are
 * visible on each. The last two hold the server back so MainActivity is destroyed before its
 * version reply arrives, and open the login screen's hidden server chooser with a timed tap
 * pattern before logging in through the chosen server.
 */
package com.ralberen.tiexincha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralberen.tiexincha.AppTestBase;
import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.model.Product;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;

import com.ralberen.tiexincha.model.AppSettings;
import com.ralberen.tiexincha.util.AppUtils;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

public class StartTest extends AppTestBase {

    /**
     * Walks the adapter's items rather than the visible rows, so a product counts even when it is
     * scrolled off screen. A null adapter, meaning the list is not filled yet, gives false, so a
     * waitFor that uses this keeps polling.
     */
    private static boolean lists(ListView list, String productName) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Entries that are not Product are skipped.
            if (item instanceof Product && productName.equals(((Product) item).productName)) return true;
        }
        return false;
    }

    @Test
    public void theLauncherOpensTheHomeTabWithWhatTheServerHolds() throws Exception {
        // The shop and its product are created on the server before any screen opens, so the home
        // list can only show the product if MainActivity fetched it.
        int merchant = register(newPhone(), "secret1").getInt("userId");
        publishProduct(merchant, openShop(merchant, "启动测试小店"), "启动测试牛肉面");

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest's launcher entry is WelcomeActivity, so the test starts where a
        // user's tap on the app icon would.
        assertEquals(WelcomeActivity.class.getName(), launcher.getComponent().getClassName());
        WelcomeActivity welcome = launch(WelcomeActivity.class, launcher);
        // WelcomeActivity moves on by itself, so this polls until it has started another activity
        // before follow takes that intent.
        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        MainActivity main = follow(welcome, MainActivity.class);

        // The home tab, which the app opens on, has the tag tag_product.
        assertEquals("tag_product", ((android.widget.TabHost) main.findViewById(R.id.tabhost)).getCurrentTabTag());
        ListView list = (ListView) main.findViewById(R.id.product_list);
        waitFor(() -> lists(list, "启动测试牛肉面"));
    }

    @Test
    public void mainActivitySwitchesBetweenItsFourTabs() {
        MainActivity main = launchMain();
        TabHost tabHost = (TabHost) main.findViewById(R.id.tabhost);
        // home shows the search box with its 产品/店铺 chooser; 我的 and 消息 have no box, so no chooser
        assertTrue(main.findViewById(R.id.main_search_type).isShown());
        tabHost.setCurrentTabByTag("tag_me");
        idle();
        assertFalse(main.findViewById(R.id.main_search_type).isShown());
        tabHost.setCurrentTabByTag("tag_contact");
        idle();
        assertFalse(main.findViewById(R.id.main_search_type).isShown());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_layout).getVisibility());
        // the 人脉圈 tab shows the box alone
        tabHost.setCurrentTabByTag("tag_person");
        idle();
        assertTrue(main.findViewById(R.id.search_text).isShown());
        assertFalse(main.findViewById(R.id.main_search_type).isShown());
    }

    @Test
    public void mainClosedBeforeTheVersionReplyLeavesTheEventBus() throws Exception {
        launchMain(); // the app ran once; a user logs in, so the version check is asked afresh
        loggedInUser();
        ActivityController<MainActivity> main;
        BooleanSupplier in = mainReplies();
        synchronized (server) { // a slow server: the version check is still out
            main = Robolectric.buildActivity(MainActivity.class).setup();
            // Pause, stop and destroy run inside the block, so MainActivity is gone while the
            // server is still held and its version reply can only come after destroy.
            main.pause().stop().destroy();
        }
        assertFalse(EventBus.getDefault().isRegistered(main.get()));
        waitFor(in); // the late replies go before the next test
    }

    /**
     * Sends a down and then an up ms apart and advances Robolectric's clock by the same amount, so
     * code that times the press sees a hold of ms. For example, tap(logo, 1500) is a 1.5 s hold.
     */
    private static void tap(View v, long ms) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void theHiddenServerChooserReachesTheCustomServer() throws Exception {
        AppSettings settings = AppSettings.getInstance(app);
        // Starts from server choice 0, so the later check for 2 shows that the dialog changed it.
        settings.setServerSelect(0);
        settings.save();
        File dir = new File(AppUtils.getServerConfigDir());
        dir.mkdirs();
        new File(dir, server.address().replace(":", "-") + ".txt").createNewFile();
        String phone = newPhone();
        register(phone, "secret1");

        LoginActivity login = launch(LoginActivity.class);
        View logo = login.findViewById(R.id.logo_icon);
        // The order matters: two short taps, one 1.5 s hold, then a short tap, after which the
        // test reads the newest dialog as the chooser.
        tap(logo, 100);
        tap(logo, 100);
        tap(logo, 1500);
        tap(logo, 100);
        android.app.AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the third entry (position 2) and confirms; the settings must then hold choice 2
        // and the test server's address as the custom address.
        chooser.getListView().performItemClick(null, 2, 2);
        chooser.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, settings.getServerSelect());
        assertEquals(server.address(), settings.getCustAddress());

        // The user was registered on the test server, so a login that finishes and sets this phone
        // as the current user shows that the chosen address is really used.
        type(login, R.id.account, phone);
        type(login, R.id.password, "secret1");
        click(login, R.id.done);
        waitFor(login::isFinishing);
        assertEquals(phone, com.ralberen.tiexincha.model.UserInfo.getCurrent(app).phone);
    }
}
