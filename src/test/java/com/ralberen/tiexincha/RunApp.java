package com.ralberen.tiexincha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import platform.PlatformServer;

/**
 * Starts the app under Robolectric the way the launcher would, against the stand-in platform server, then
 * follows a small script. Not a test (surefire's default includes skip it); run it with
 *
 *   mvn -q test -Dtest=RunApp -Dapp.script='wait 1500; tree; shot home'
 *
 * Steps (separated by ';'): tree | shot NAME | type ID TEXT | click ID | tab TAG | wait MS | back.
 * `tab TAG` switches MainActivity's tab host (its tab indicators have no ids to click).
 * Screenshots go to target/run/NAME.png; an activity started with startActivity() is launched and followed.
 * With -Dapp.script=- the steps are read from standard input, one a line ("quit" ends): see run-app.sh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    @Test
    public void run() throws Exception {
        PlatformServer server = PlatformServer.start();
        Application app = RuntimeEnvironment.getApplication();
        AppTestBase.useServer(app, server);
        System.out.println("stand-in server at " + server.address());
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        String script = System.getProperty("app.script", "wait 1500; tree; shot start");
        if (script.equals("-")) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            System.out.print("app> ");
            System.out.flush();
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
        String[] p = step.split("\\s+", 3);
        switch (p[0]) {
            case "tree": dump(top().getWindow().getDecorView(), ""); break;
            case "shot": shot(p.length > 1 ? p[1] : "shot"); break;
            case "type": ((TextView) find(p[1])).setText(p.length > 2 ? p[2] : ""); break;
            case "click": find(p[1]).performClick(); break;
            case "tab": ((android.widget.TabHost) find("tabhost")).setCurrentTabByTag(p[1]); break;
            case "wait": waitMs(Long.parseLong(p[1])); break;
            case "back":
                top().onBackPressed();
                break;
            default: throw new IllegalArgumentException("unknown step: " + step);
        }
        follow();
    }

    /** Launches what the top activity started, and drops activities that finished. */
    private void follow() throws Exception {
        idle();
        Intent next = shadowOf(top()).getNextStartedActivity();
        if (next != null) {
            System.out.println("  started " + next.getComponent().getShortClassName());
            start(next);
        }
        while (stack.size() > 1 && top().isFinishing()) {
            stack.pop().pause().stop().destroy();
            stack.peek().restart().resume();
            System.out.println("  back to " + top().getClass().getSimpleName());
            idle();
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) stack.peek().pause().stop();
        stack.push(Robolectric.buildActivity(cls, intent).setup());
        follow();
    }

    private Activity top() {
        return stack.peek().get();
    }

    private View find(String idName) {
        Activity a = top();
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        View v = id == 0 ? null : a.findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view with id " + idName + " in " + a);
        return v;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitMs(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            follow();
        }
    }

    private void shot(String name) throws Exception {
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
