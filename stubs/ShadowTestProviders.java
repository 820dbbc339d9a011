/*
 * Turns test-provider calls into the shadow's enabled flags and last known fixes.
 */
package dev.freeway.android.assistant;

import android.location.Location;
import android.location.LocationManager;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Stand-in for the phone's location service: Robolectric's LocationManager ignores test providers,
 * so this gives the four test-provider calls their effect on what LocationManager reports.
 */
@Implements(LocationManager.class)
public class ShadowTestProviders extends ShadowLocationManager {
    private final Set<String> tests = new HashSet<>();
    /**
     * Keeps only the name; Android also records the other arguments.
     */
    @Implementation protected synchronized void addTestProvider(String name, boolean network, boolean satellite, boolean cell, boolean cost, boolean altitude, boolean speed, boolean bearing, int power, int accuracy) { tests.add(name); }
    @Implementation protected synchronized void setTestProviderEnabled(String name, boolean enabled) { check(name); setProviderEnabled(name, enabled); }
    @Implementation protected synchronized void setTestProviderLocation(String name, Location location) { check(name); setLastKnownLocation(name, location); }
    @Implementation protected synchronized void removeTestProvider(String name) { check(name); tests.remove(name); setLastKnownLocation(name, null); }
    private void check(String name) { if (!tests.contains(name)) throw new IllegalArgumentException(name + " is not a test provider"); }
}
