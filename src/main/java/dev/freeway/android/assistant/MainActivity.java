/*
 * Two values per install come from stored(): secret() is the key Auth signs with and the one shown
 * on screen, and identity() names the phone to the computer program; each is written once and only
 * read afterwards. The refresh runnable reposts itself every second between onResume and onPause,
 * so the screen polls the static LocationService.summary instead of being told of changes.
 */
package dev.freeway.android.assistant;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import java.math.BigInteger;
import java.security.SecureRandom;

/** Shows the pairing key and LocationService.summary, asks for location, and starts the service. */
public class MainActivity extends Activity {
    private TextView text;
    /**
     * Each run reposts itself 1000 ms later on the view's queue, so the shown status lags by at
     * most a second; onPause removes it and onResume's direct call starts one fresh chain, so
     * chains do not pile up.
     */
    private final Runnable refresh = new Runnable() { @Override public void run() { text.setText("配對金鑰：" + secret(MainActivity.this) + "\n狀態：" + LocationService.summary); text.postDelayed(this, 1000); } };
    /** The pairing key Auth signs with. */
    static String secret(Context context) { return stored(context, "secret"); }
    /** This phone's id for /fw/v1/hello and /fw/v1/status. */
    static String identity(Context context) { return stored(context, "identity"); }
    static String deviceName(Context context) { return Build.MANUFACTURER + " " + Build.MODEL; }
    /** Made once from SecureRandom as 32 hex characters and kept in SharedPreferences. */
    private static synchronized String stored(Context context, String name) {
        SharedPreferences preferences = context.getSharedPreferences("freeway", MODE_PRIVATE); String value = preferences.getString(name, null);
        // BigInteger(1, bytes) reads the 16 bytes as non-negative and %032x pads with zeros, so a
        // first byte of 0 still gives 32 lowercase hex characters; synchronized plus commit() make
        // the first caller store its value before another caller can see it missing.
        if (value == null) { byte[] bytes = new byte[16]; new SecureRandom().nextBytes(bytes); value = String.format("%032x", new BigInteger(1, bytes)); preferences.edit().putString(name, value).commit(); }
        return value;
    }
    /** Asks once per creation; the dialog pauses this screen, so onResume starts the service once fine location is granted. */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state); text = new TextView(this); text.setTextSize(18); text.setPadding(32, 32, 32, 32); text.setTextIsSelectable(true); setContentView(text);
        // onRequestPermissionsResult is not overridden here, so a grant is noticed only when
        // onResume runs.
        if (!located()) requestPermissions(Build.VERSION.SDK_INT >= 33 ? new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS} : new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
    }
    @Override protected void onResume() { super.onResume(); refresh.run(); if (located()) startForegroundService(new Intent(this, LocationService.class)); }
    private boolean located() { return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED; }
    @Override protected void onPause() { text.removeCallbacks(refresh); super.onPause(); }
}
