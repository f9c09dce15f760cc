package com.ralberen.tiexincha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;


import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer;

/**
 * Starts the app under Robolectric the way the launcher would, against the stand-in platform server, then
 * follows a small script. Not a test (surefire's default includes skip it); run it with
 *
 *   mvn -q test -Dtest=RunApp -Dapp.script='wait 1500; tree; shot home'
 *
 * Steps (separated by ';'): tree | shot NAME | type ID TEXT | click ID | tap TEXT | hold TEXT | press ID |
 * release ID | tab TAG | wait MS | back | pic NAME.
 * `tab TAG` switches MainActivity's tab host (its tab indicators have no ids to click). tree, type, click, tap,
 * hold, press and release act on the front window: a showing popup or dialog, else the top activity.
 * `tap TEXT` clicks the view showing TEXT, or else the first whose text contains it (a list row as an item
 * click); `hold TEXT` long-presses it (a list row through its item long-click listener or context menu);
 * `press ID` / `release ID` put a finger down on / lift it off a view; `back` sends the BACK key down and up;
 * `pic NAME` puts a small PNG named NAME in the pictures folder (the image picker lists it).
 * Screenshots go to target/run/NAME.png; an activity the app starts is launched and followed, and when it
 * finishes its result goes back to the activity that started it for one. An implicit intent is only printed, and
 * so is each toast, as it comes up.
 * With -Dapp.script=- the steps are read from standard input, one a line ("quit" ends): see run-app.sh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {
    /**
     * Controllers of launched activities; the head is the front activity.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Activities started for a result, which get their result handed back when they finish.
     */
    private final Set<Activity> forResult = new HashSet<>();
    /**
     * Shared by press and release, so a release belongs to the same gesture as the last press.
     */
    private long downTime;
    /**
     * Number of toasts already printed.
     */
    private int toasts;

    @Test
    public void run() throws Exception {
        PlatformServer server = PlatformServer.start();
        Application app = RuntimeEnvironment.getApplication();
        AppTestBase.useServer(app, server);
        System.out.println("stand-in server at " + server.address());
        // Launched like the launcher does it, so not for a result.
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), false);
        String script = System.getProperty("app.script", "wait 1500; tree; shot start");
        if (script.equals("-")) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            System.out.print("app> ");
            System.out.flush();
            // In stdin mode a failing step is printed and the session goes on. In script mode the
            // exception ends the run.
            for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
                try {
                    step(line.trim());
                } catch (RuntimeException e) {
                    System.out.println("  error: " + e);
                }
                System.out.print("app> ");
                System.out.flush();
            }
        } else {
            for (String step : script.split(";")) {
                step(step.trim());
            }
        }
        System.out.println("current activity: " + top().getClass().getName());
        server.stop();
    }

    private void step(String step) throws Exception {
        if (step.isEmpty()) return;
        System.out.println("> " + step);
        // Limit 3 keeps spaces in typed text: "type name Jo Li" gives ["type", "name", "Jo Li"].
        String[] p = step.split("\\s+", 3);
        switch (p[0]) {
            case "tree": dump(front(), ""); break;
            case "shot": shot(p.length > 1 ? p[1] : "shot"); break;
            case "type": ((TextView) find(p[1])).setText(p.length > 2 ? p[2] : ""); break;
            case "click": find(p[1]).performClick(); break;
            // tap and hold take the rest of the line, so their text may contain spaces.
            case "tap": tap(step.substring(4).trim(), false); break;
            case "hold": tap(step.substring(5).trim(), true); break;
            case "press": touch(find(p[1]), MotionEvent.ACTION_DOWN); break;
            case "release": touch(find(p[1]), MotionEvent.ACTION_UP); break;
            case "tab": ((android.widget.TabHost) find("tabhost")).setCurrentTabByTag(p[1]); break;
            case "wait": waitMs(Long.parseLong(p[1])); break;
            case "back":
                View window = front();
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "pic": pic(p[1]); break;
            default: throw new IllegalArgumentException("unknown step: " + step);
        }
        // After every step, activities started or finished by it are followed.
        follow();
    }

    /** Launches what the top activity started, and drops activities that finished, handing back their results. */
    private void follow() throws Exception {
        idle();
        printToasts();
        // Only the top activity's next start is taken; start() calls follow() again for the new
        // top.
        ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
        // No component means an implicit intent; nothing here can launch it.
        if (next != null && next.intent.getComponent() == null) {
            System.out.println("  intent " + next.intent.getAction() + " " + next.intent.getData());
        } else if (next != null) {
            System.out.println("  started " + next.intent.getComponent().getShortClassName());
            // requestCode is -1 for a plain startActivity, so >= 0 means it was started for a
            // result.
            start(next.intent, next.requestCode >= 0);
        }
        // The last activity is never popped, so top() always has one.
        if (stack.size() > 1 && top().isFinishing()) {
            Activity done = stack.pop().pause().stop().destroy().get();
            // The lower activity restarts, then gets its result, then resumes, which matches the
            // platform's order.
            stack.peek().restart();
            if (forResult.remove(done)) {
                shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
                        shadowOf(done).getResultIntent());
            }
            stack.peek().resume();
            System.out.println("  back to " + top().getClass().getSimpleName());
            // The activity uncovered may itself be finished, or may have started another one.
            follow();
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, boolean result) throws Exception {
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The current top is paused and stopped before the new one goes over it.
        if (!stack.isEmpty()) stack.peek().pause().stop();
        stack.push(Robolectric.buildActivity(cls, intent).setup());
        // After the push, top() is the new activity.
        if (result) forResult.add(top());
        follow();
    }

    /** Prints the toasts shown since the last call, as {@code toast TEXT}. */
    private void printToasts() throws Exception {
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // The toast text is read from the shadow's private field.
        Field text = ShadowToast.class.getDeclaredField("text");
        text.setAccessible(true);
        // toasts persists across calls, so each toast is printed once.
        for (; toasts < shown.size(); toasts++) {
            System.out.println("  toast " + text.get(Shadow.extract(shown.get(toasts))));
        }
    }

    private Activity top() {
        return stack.peek().get();
    }

    /** The front window's root view: a showing popup or dialog, else the top activity's. */
    private View front() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // A showing popup wins over a dialog, which wins over the activity. Only the latest of
        // each is checked.
        if (popup != null && popup.isShowing()) return popup.getContentView().getRootView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return top().getWindow().getDecorView();
    }

    private View find(String idName) {
        Activity a = top();
        // Ids are looked up in the app package; 0 means no id has that name.
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        View v = id == 0 ? null : front().findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view with id " + idName + " in the front window");
        return v;
    }

    /** Clicks (or long-presses) the view showing {@code text}: a list row, or the first clickable view up from it. */
    private void tap(String text, boolean hold) {
        // An exact match is tried first, so "Save" finds the "Save" button before "Save all".
        View v = findText(front(), text, true);
        if (v == null) v = findText(front(), text, false);
        if (v == null) throw new IllegalArgumentException("no view showing " + text + " in the front window");
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            // A list row goes through the list, so the item click listener gets the row's position
            // and id.
            if (p.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p.getParent();
                int at = list.getPositionForView(p);
                // For a list row, the item long-click listener runs first, then the context menu.
                if (hold) list.showContextMenuForChild(p);
                else list.performItemClick(p, at, list.getItemIdAtPosition(at));
                return;
            }
            // Climbs to the first clickable ancestor. If there is none, the step does nothing and
            // raises no error.
            if (hold ? p.isLongClickable() : p.isClickable()) {
                if (hold) p.performLongClick();
                else p.performClick();
                return;
            }
        }
    }

    /** The first shown text view whose text is {@code text} (or, not {@code exact}, contains it). */
    private static View findText(View v, String text, boolean exact) {
        // Hidden views and their whole subtrees are skipped.
        if (!v.isShown()) return null;
        String shown = v instanceof TextView ? ((TextView) v).getText().toString() : null;
        if (shown != null && (exact ? shown.equals(text) : shown.contains(text))) return v;
        if (!(v instanceof ViewGroup)) return null;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            View found = findText(g.getChildAt(i), text, exact);
            if (found != null) return found;
        }
        return null;
    }

    /** A finger down on (or up from) the middle of {@code v}. */
    private void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        // Coordinates are relative to the view, so this touches its centre.
        v.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, v.getWidth() / 2f, v.getHeight() / 2f, 0));
    }

    /** A small PNG named {@code name} in the pictures folder. */
    private static void pic(String name) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // 40×30 and grey, so the picture is small but still decodes as a real image.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture " + dir + "/" + name);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitMs(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Each round sleeps in real time, moves the looper clock and follows, so activities
        // started during the wait are launched.
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            follow();
        }
    }

    private void shot(String name) throws Exception {
        // Always the top activity's own window; a popup or dialog is not captured.
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/run/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("  screenshot " + out.getAbsolutePath());
    }

    private static void dump(View v, String indent) {
        // Invisible and gone views are left out, together with their children.
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException ignored) {
                // ids without a name
            }
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
