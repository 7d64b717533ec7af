/*
 * Starts the app through whatever activity the manifest marks as launcher, points it at the feed
 * URL from a system property, and lets it run until its first poll has finished. It then reads the
 * result from the views and the notification shade, printing each laid-out list row and each
 * posted notification. Finally it renders the whole window into a PNG file and pauses the
 * activity.
 */
package com.lanlezo.rpolalert;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: runs the app from its launcher activity, as a user would, on the feed URL
 * given as -Dfeed.url, then prints the main screen and the notifications and saves a screenshot.
 * It asserts nothing and is left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void run() throws Exception {
        Context context = TestSupport.startApp();
        TestSupport.setFeedUrl(context, System.getProperty("feed.url", ""));
        // Granting the notification permission up front lets a poll that finds news post
        // notifications without a permission prompt.
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        // The launch intent comes from the manifest's launcher entry, so the activity class is
        // looked up by name instead of being fixed here.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, after which the first poll
        // is expected to run.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        Activity activity = controller.get();
        // The screen refreshes once a second, and shows "never" until the first poll ends.
        TextView timestamp = activity.findViewById(R.id.txt_timestamp);
        String never = context.getString(R.string.last_checked, context.getString(R.string.never));
        // The length check skips the moment before the first refresh has filled the field; waitFor
        // fails after ten seconds.
        TestSupport.waitFor(() -> timestamp.length() > 0 && !timestamp.getText().toString().equals(never));

        System.out.println("Timestamp: " + timestamp.getText());
        RecyclerView list = activity.findViewById(R.id.lyt_game_list);
        // Only rows the RecyclerView has laid out are children, so entries below the visible area
        // are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row: " + ((TextView) row.findViewById(R.id.txt_name)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.txt_time)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.txt_status)).getText()
                    + (row.findViewById(R.id.img_mute).getVisibility() == View.VISIBLE ? " | muted" : ""));
        }
        for (Notification notification : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getString(Notification.EXTRA_TEXT));
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the window's laid-out size; drawing gives real pixels only because of
        // the native graphics mode on the class.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder is missing.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
        controller.pause();
    }
}
