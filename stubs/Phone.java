/*
 * Builds the service from the intent MainActivity started, then each second idles the main looper
 * by the wall-clock time since the last pass, so the service's delayed work runs roughly in real
 * time.
 */
package dev.freeway.android.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Stand-in for the phone: runs the app on Robolectric for -Dseconds (default 120), grants fine
 * location as a user would, and prints the screen, then each change of the summary and of the
 * gps and network fixes; at the end taps the notification's stop action.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        System.out.println("畫面：\n" + ((TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getText());
        LocationManager locations = app.getSystemService(LocationManager.class);
        String shown = "";
        for (long start = System.currentTimeMillis(), last = start, now; (now = System.currentTimeMillis()) - start < Long.getLong("seconds", 120) * 1000; last = now) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            String state = "狀態：" + LocationService.summary + "\ngps：" + fix(locations.getLastKnownLocation(LocationManager.GPS_PROVIDER)) + "\nnetwork：" + fix(locations.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
            if (!state.equals(shown)) System.out.println(shown = state);
            Thread.sleep(1000);
        }
        controller.withIntent(shadowOf(shadowOf(controller.get()).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        if (shadowOf(controller.get()).isStoppedBySelf()) controller.destroy();
        System.out.println("狀態：" + LocationService.summary);
    }
    private static String fix(Location location) { return location == null ? "無" : location.getLatitude() + ", " + location.getLongitude(); }
}
