/*
 * Each test creates the service through Robolectric, waits for its listener, and speaks raw
 * HTTP/1.1 on a fresh socket per request, reading until the service closes the connection. Every
 * request except hello carries X-FW-Time, X-FW-Nonce and X-FW-Signature made with Auth.sign and
 * the secret MainActivity stores, so the service can check it. Outcomes are read from the status
 * code, the JSON body, the static LocationService.summary and the gps and network fixes
 * LocationManager reports. Timed behaviour is driven by advancing ShadowSystemClock and then
 * sleeping about 1.2 s so the service's once-a-second work gets to run.
 */
package dev.freeway.android.assistant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.location.LocationManager;
import android.os.Process;

import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

/** Drives LocationService through a real socket on port 18765, as the computer program does. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    /**
     * Two distinct 32-hex controller ids, so ownership between computers can be tested.
     */
    private static final String CONTROLLER = "0123456789abcdef0123456789abcdef", OTHER = "fedcba9876543210fedcba9876543210";
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = app.getSystemService(LocationManager.class);
    private ServiceController<LocationService> service;
    /**
     * Set by send from each reply's status line, and read by the asserts after it.
     */
    private int status;

    /**
     * Granted before every test because the service refuses to run without fine location.
     */
    @Before public void grant() { shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); }
    /**
     * Destroying the service frees port 18765 for the next test; tests that destroy it themselves
     * set service to null so it is not destroyed twice.
     */
    @After public void destroy() { if (service != null) service.destroy(); }
    /** Creates the service and waits until its port accepts connections. */
    private void start() throws Exception {
        service = Robolectric.buildService(LocationService.class).create();
        // Up to 101 attempts 50 ms apart, about 5 s; the probe connection is closed without
        // sending a request.
        for (int i = 0; ; i++) try { new Socket("127.0.0.1", 18765).close(); return; } catch (ConnectException e) { if (i == 100) throw e; Thread.sleep(50); }
    }
    private JSONObject send(String request) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 18765)) {
            socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            // readAllBytes returns only once the service closes the socket; in "HTTP/1.1 200 OK"
            // characters 9 to 11 are "200".
            String response = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8); status = Integer.parseInt(response.substring(9, 12));
            // The body starts after the blank line; indexOf finds the first \r\n\r\n and +4 skips
            // it.
            return new JSONObject(response.substring(response.indexOf("\r\n\r\n") + 4));
        }
    }
    private String signed(String path, String body) throws Exception {
        // A UUID without hyphens is 32 lowercase hex characters, the nonce form Auth accepts, and
        // a fresh one per call keeps requests from being refused as replays.
        String time = Long.toString(System.currentTimeMillis()), nonce = UUID.randomUUID().toString().replace("-", "");
        // Content-Length counts UTF-8 bytes, not chars, so bodies with non-ASCII text still match.
        return "POST " + path + " HTTP/1.1\r\nX-FW-Time: " + time + "\r\nX-FW-Nonce: " + nonce + "\r\nX-FW-Signature: " + Auth.sign(MainActivity.secret(app), time, nonce, "POST", path, body) + "\r\nContent-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
    }
    private JSONObject post(String path, String body) throws Exception { return send(signed(path, body)); }
    private JSONObject command(String path, String controller, long sequence) throws Exception { return post(path, new JSONObject().put("controller", controller).put("sequence", sequence).toString()); }
    /**
     * Numbers go in as Java prints doubles, so 25.0330 is sent as 25.033 and 25 as 25.0.
     */
    private JSONObject locate(String controller, long sequence, double latitude, double longitude) throws Exception { return post("/fw/v1/location", "{\"controller\":\"" + controller + "\",\"sequence\":" + sequence + ",\"latitude\":" + latitude + ",\"longitude\":" + longitude + "}"); }
    private void assertRefused(int code, String message, JSONObject reply) throws Exception { assertEquals(code, status); assertFalse(reply.getBoolean("ok")); assertEquals(message, reply.getString("message")); }
    /** The gps and network fixes that LocationManager reports, as "latitude,longitude" or "無". */
    private String fixes() {
        String shown = "";
        // Each provider adds " 無" or " lat,lon", and trim drops the leading space, giving e.g.
        // "25.033,121.5654 25.033,121.5654".
        for (String name : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) { android.location.Location fix = locations.getLastKnownLocation(name); shown += fix == null ? " 無" : " " + fix.getLatitude() + "," + fix.getLongitude(); }
        return shown.trim();
    }

    @Test public void startsInForegroundAndNotificationOpensScreen() throws Exception {
        start();
        assertEquals("等待電腦配對（尚未模擬定位）", LocationService.summary);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
    @Test public void withoutLocationPermissionStopsAndOpensNoPort() throws Exception {
        service = Robolectric.buildService(LocationService.class);
        // Makes startForeground throw as Android does when the service may not run; the service is
        // then expected to stop itself and leave the port closed.
        shadowOf(service.get()).setThrowInStartForeground(new SecurityException());
        service.create();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy(); service = null;
        assertEquals("缺少定位權限，請回助手重新授權", LocationService.summary);
        try { new Socket("127.0.0.1", 18765).close(); fail("port open"); } catch (ConnectException expected) { }
    }
    @Test public void helloIsUnsigned() throws Exception {
        start();
        JSONObject hello = send("GET /fw/v1/hello HTTP/1.1\r\n\r\n");
        assertEquals(200, status); assertEquals("FREEWAY_ANDROID_ASSISTANT", hello.getString("product")); assertEquals(1, hello.getInt("protocol"));
        assertEquals(MainActivity.identity(app), hello.getString("id")); assertEquals(MainActivity.deviceName(app), hello.getString("name"));
        // The hello time is milliseconds on the phone's wall clock, checked within 5 s of the
        // test's.
        assertTrue(Math.abs(System.currentTimeMillis() - hello.getLong("time")) < 5000);
    }
    @Test public void statusReportsReadiness() throws Exception {
        start();
        JSONObject reply = post("/fw/v1/status", "{}");
        assertEquals(200, status); assertTrue(reply.getBoolean("ready")); assertFalse(reply.getBoolean("active")); assertEquals(MainActivity.identity(app), reply.getString("id"));
        // Setting the mock-location app op to MODE_ERRORED turns ready false without touching the
        // permission.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        reply = post("/fw/v1/status", "{}");
        assertFalse(reply.getBoolean("ready")); assertEquals("請授予精確定位，並選擇 FreeWay 為模擬位置應用程式", reply.getString("message"));
    }
    @Test public void locationFeedsBothProvidersAndRefusesBadCommands() throws Exception {
        start();
        JSONObject reply = locate(CONTROLLER, 1, 25.0330, 121.5654);
        // One command sets both providers to the same fix, so both halves of fixes() match.
        assertEquals(200, status); assertTrue(reply.getBoolean("active")); assertEquals("25.033,121.5654 25.033,121.5654", fixes());
        assertEquals("正在接收 FreeWay 位置（遊戲效果請實際確認）", LocationService.summary);
        long published = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER).getElapsedRealtimeNanos();
        // After one simulated second and a real 1.2 s wait the gps fix must carry a later
        // elapsed-realtime stamp, showing the last fix is published again without a new command.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); Thread.sleep(1200);
        assertTrue("republished", locations.getLastKnownLocation(LocationManager.GPS_PROVIDER).getElapsedRealtimeNanos() > published);
        // The order matters: sequence 2 is refused for the out-of-range latitude, and the next
        // line expects that refused command to have used up sequence 2 anyway.
        assertRefused(409, "座標超出範圍", locate(CONTROLLER, 2, 91, 0));
        assertRefused(409, "過期指令已忽略", locate(CONTROLLER, 2, 24, 120));
        // OTHER is refused by ownership even with a sequence of 1 the owner has already passed.
        assertRefused(409, "另一台電腦正在使用此助手，請先停止原連線", locate(OTHER, 1, 24, 120));
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertRefused(409, "請將 FreeWay 助手設為模擬位置應用程式，並允許精確定位", locate(CONTROLLER, 5, 24, 120));
        // None of the refused commands changed either fix.
        assertEquals("25.033,121.5654 25.033,121.5654", fixes());
    }
    @Test public void clearRemovesTheMock() throws Exception {
        start(); locate(CONTROLLER, 1, 25, 121);
        JSONObject reply = command("/fw/v1/clear", CONTROLLER, 2);
        // Clearing removes both providers' fixes, so each reports none.
        assertEquals(200, status); assertFalse(reply.getBoolean("active")); assertEquals("無 無", fixes());
        assertEquals("已清除模擬定位；請在手機確認 GPS 恢復", LocationService.summary);
    }
    @Test public void leaseKeepsOwnerUntil30sWithoutOne() throws Exception {
        start(); locate(CONTROLLER, 1, 25, 121);
        // Times in this test: location at 0 s, lease at 20 s, still owned at 40 s (20 s after the
        // lease), expired at 51 s (31 s after it).
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        assertTrue(command("/fw/v1/lease", CONTROLLER, 2).getBoolean("active"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20)); Thread.sleep(1200);
        assertEquals("正在接收 FreeWay 位置（遊戲效果請實際確認）", LocationService.summary); assertEquals("25.0,121.0 25.0,121.0", fixes());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11)); Thread.sleep(1200);
        assertEquals("電腦連線逾時，已清除模擬定位", LocationService.summary); assertEquals("無 無", fixes());
        // Once the owner has timed out another controller may take over, starting again at
        // sequence 1.
        locate(OTHER, 1, 24, 120);
        assertEquals(200, status); assertEquals("24.0,120.0 24.0,120.0", fixes());
    }
    /** Auth's rules are AuthTest's; here the 401 reply, and one Auth for every connection. */
    @Test public void refusesUnsignedReplayedAndUnknown() throws Exception {
        start();
        String message = "配對金鑰不符、時鐘不同步或指令已使用", request = signed("/fw/v1/status", "{}");
        // Carries no X-FW headers, so it fails the signature check and gets 401.
        assertRefused(401, message, send("POST /fw/v1/status HTTP/1.1\r\nContent-Length: 2\r\n\r\n{}"));
        send(request); assertEquals(200, status);
        assertRefused(401, message, send(request));
        // A signed request to an unknown path gets 409 with a message, not an HTTP 404.
        assertRefused(409, "未知指令", command("/fw/v1/unknown", CONTROLLER, 1));
    }
    @Test public void notificationStopRemovesTheMock() throws Exception {
        start(); locate(CONTROLLER, 1, 25, 121);
        // actions[0] is the stop action; its saved intent is delivered as a second start command
        // with start id 2.
        Notification.Action stop = shadowOf(service.get()).getLastForegroundNotification().actions[0];
        assertEquals("停止並清除", stop.title.toString());
        service.withIntent(shadowOf(stop.actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy(); service = null;
        // After destroy both fixes are gone and the summary names the stop.
        assertEquals("無 無", fixes()); assertEquals("已停止服務並清除模擬定位", LocationService.summary);
    }
}
