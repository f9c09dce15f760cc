/*
 * Posts a system notification for incoming IM messages while the app has no started activity. init
 * registers one instance both for activity lifecycle callbacks, which keep a count of started
 * activities, and as an ImSessionHelper observer, and update checks that count before notifying.
 */
package com.ralberen.tiexincha.util;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.activity.WelcomeActivity;
import com.ralberen.tiexincha.imlisten.ImSessionHelper;
import com.tencent.TIMMessage;

import java.util.Observable;
import java.util.Observer;

// after IM login: a message that comes while no screen of the app is shown posts a notification
// (WelcomeActivity clears them at start)
public class AppInitializer implements Application.ActivityLifecycleCallbacks, Observer {

    private static AppInitializer instance;

    private final Application app;
    /**
     * Started minus stopped activities; above zero means some screen of the app is showing.
     */
    private int startedCount;

    private AppInitializer(Application app) {
        this.app = app;
    }

    public static void init(Application app) {
        // Later calls do nothing, so the callbacks and the observer are registered only once.
        if (instance == null) {
            instance = new AppInitializer(app);
            app.registerActivityLifecycleCallbacks(instance);
            ImSessionHelper.getInstance().addObserver(instance);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Skips null or non-message data, such as the null that sends post, and messages the user
        // sent.
        if (startedCount > 0 || !(data instanceof TIMMessage) || ((TIMMessage) data).isSelf()) {
            return;
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists has no effect, so doing it on every message
            // is harmless.
            manager.createNotificationChannel(new NotificationChannel("message",
                    app.getString(R.string.message), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(app, "message");
        } else {
            builder = new Notification.Builder(app);
        }
        // Tapping opens WelcomeActivity and removes the notification; the Intent carries NEW_TASK
        // because it is launched from outside any activity.
        builder.setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(app.getString(R.string.app_name))
                .setContentText(app.getString(R.string.new_message_tip))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(app, 0, new Intent(app, WelcomeActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE));
        // A fixed id, so each new notification replaces the previous one instead of stacking.
        manager.notify(1, builder.build());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
