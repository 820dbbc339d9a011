/*
 * Robolectric tests where setup() runs create, start and resume: with fine location granted the
 * service is started and nothing is requested, and without it the request is recorded and no
 * service starts; the last test checks that stored() values stay fixed and differ by name.
 */
package dev.freeway.android.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Test public void launchStartsServiceAndShowsKeyAndSummary() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The TextView is the first child of android.R.id.content because setContentView was given
        // the bare view.
        String text = ((TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
        assertTrue(text, text.contains(MainActivity.secret(app)) && text.contains(LocationService.summary));
        // onCreate requests permissions only while fine location is missing.
        assertNull("location is not asked for again", shadowOf(screen).getLastRequestedPermission());
    }
    @Test public void withoutLocationAsksAndDoesNotStart() {
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(app).getNextStartedService());
    }
    @Test public void keyAndIdentityAreKept() {
        String secret = MainActivity.secret(app), identity = MainActivity.identity(app);
        // The pattern pins stored()'s %032x format, and the repeat calls must return the kept
        // values rather than new random ones.
        assertTrue(secret.matches("[0-9a-f]{32}")); assertNotEquals(secret, identity);
        assertEquals(secret, MainActivity.secret(app)); assertEquals(identity, MainActivity.identity(app));
    }
}
