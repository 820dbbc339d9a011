/*
 * Runs a foreground service that lets a paired computer set the device's reported position through
 * Android test location providers. A listener thread accepts TCP connections on port 18765 and
 * hands each one to a small pool. There serve parses a minimal HTTP request, Auth checks POST
 * signatures, and command applies the request. A scheduled task resends the current coordinates
 * every 500 ms and clears them when the controller's lease lapses. command, the ticker and
 * onDestroy all change mock state under one lock, and summary carries a readable status between
 * threads.
 */
package dev.freeway.android.assistant;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.location.provider.ProviderProperties;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class LocationService extends Service {
    /**
     * Written by the listener, ticker, command and onDestroy threads; volatile makes each new
     * message visible to readers on other threads.
     */
    public static volatile String summary = "服務尚未啟動";
    private static final int PORT = 18765;
    /**
     * Two to four workers with a 16-slot queue; once both are full, execute rejects and the
     * listener closes the connection unanswered.
     */
    private final ThreadPoolExecutor clients = new ThreadPoolExecutor(2, 4, 20, TimeUnit.SECONDS, new ArrayBlockingQueue<>(16));
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
    private final Object lock = new Object();
    private LocationManager locations;
    /**
     * active is read and written only under lock. running is read outside it by the listener loop.
     */
    private volatile ServerSocket server; private volatile boolean running; private boolean active;
    private final java.util.Set<String> added = new java.util.HashSet<>();
    /**
     * owner is empty until a controller claims the service. lastSequence is the highest sequence
     * accepted from that controller, and lastLease is an elapsedRealtime stamp in milliseconds.
     */
    private String owner = ""; private long lastSequence; private long lastLease;
    private double latitude, longitude; private Auth auth; private PowerManager.WakeLock wake;
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onCreate() {
        super.onCreate(); locations = (LocationManager) getSystemService(LOCATION_SERVICE); auth = new Auth(MainActivity.secret(this));
        NotificationManager notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel("freeway-location", "FreeWay 定位服務", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 2, new Intent(this, LocationService.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this, "freeway-location").setSmallIcon(android.R.drawable.ic_menu_mylocation).setContentTitle("FreeWay 助手已啟動").setContentText("接收電腦指令；點此查看狀態").setContentIntent(open).setOngoing(true).addAction(new Notification.Action.Builder(null, "停止並清除", stop).build()).build();
        // Android 10 and later take the location service type here. If startForeground throws, the
        // summary explains why and the service stops before any socket opens.
        try { if (Build.VERSION.SDK_INT >= 29) startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION); else startForeground(1, notification); }
        catch (Exception e) { summary = "缺少定位權限，請回助手重新授權"; stopSelf(); return; }
        // Not reference counted, so one release frees the lock however many times publish acquired
        // it.
        wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FreeWay:location"); wake.setReferenceCounted(false); running = true;
        new Thread(() -> {
            // An accept failure after onDestroy has cleared running is expected and is not
            // reported. A socket made after onDestroy looked for it is closed here instead.
            try { server = new ServerSocket(); if (!running) server.close(); server.setReuseAddress(true); server.bind(new InetSocketAddress(PORT)); summary = "等待電腦配對（尚未模擬定位）"; while (running) { Socket client = server.accept(); try { clients.execute(() -> serve(client)); } catch (RejectedExecutionException e) { client.close(); } } }
            catch (Exception e) { if (running) { summary = "連線服務無法啟動：" + e.getClass().getSimpleName(); stopSelf(); } }
        }, "FreeWay-listener").start();
        // A fixed delay starts the next run only after the previous one finishes, so slow runs
        // never overlap.
        ticker.scheduleWithFixedDelay(() -> { synchronized (lock) { // Every mock-location API shares this one lock.
            if (!running) return;
            // With lastLease at 100000 ms, a tick at 130001 ms finds 30001 ms elapsed, clears the
            // providers and frees the owner. Otherwise an active position is resent so it stays
            // current.
            try { if (active && SystemClock.elapsedRealtime() - lastLease > 30_000) { clearMock(); owner = ""; summary = "電腦連線逾時，已清除模擬定位"; } else if (active) publish(); }
            catch (Exception e) {
                // Any failure still tries to remove the test providers so a stale mock is not left
                // behind.
                try { clearMock(); } catch (Exception ignored) { }
                summary = "定位服務中斷：請檢查模擬位置應用程式與定位開關";
            } }
        }, 500, 500, TimeUnit.MILLISECONDS);
    }
    /**
     * The notification's stop action arrives here. START_NOT_STICKY keeps the system from
     * recreating the service after it is killed.
     */
    @Override public int onStartCommand(Intent intent, int flags, int id) { if (intent != null && "stop".equals(intent.getAction())) stopSelf(); return START_NOT_STICKY; }
    private boolean ready() {
        AppOpsManager operations = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
        // True only when fine location is granted and the mock-location app op is allowed for this
        // package; command checks this before publishing.
        return checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED && operations.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }
    private void publish() {
        // The timed hold keeps the CPU awake while a position is active; after it lapses, the next
        // publish takes it again.
        if (wake != null && !wake.isHeld()) wake.acquire(35_000);
        for (String name : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Providers are created once and recorded in added, so clearMock removes exactly those
            // that were made.
            if (!added.contains(name)) { locations.addTestProvider(name, false, false, false, false, true, true, true, ProviderProperties.POWER_USAGE_LOW, ProviderProperties.ACCURACY_FINE); added.add(name); locations.setTestProviderEnabled(name, true); }
            // Each fix carries the current wall clock, the elapsed-realtime clock and a 3 m
            // accuracy.
            Location location = new Location(name); location.setLatitude(latitude); location.setLongitude(longitude); location.setAltitude(0); location.setAccuracy(3); location.setTime(System.currentTimeMillis()); location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos()); locations.setTestProviderLocation(name, location);
        }
    }
    /**
     * Called with lock held by command, the ticker and onDestroy.
     */
    private void clearMock() {
        // Clear all state first; report a failure only after every provider was tried, and only remove what was added.
        active = false;
        if (wake != null && wake.isHeld()) wake.release();
        RuntimeException failure = null;
        // Iterates over a copy because successful removals delete from added during the loop. A
        // provider that fails stays in added for a later attempt, and the last failure is
        // rethrown.
        for (String name : new ArrayList<>(added)) {
            try { locations.removeTestProvider(name); added.remove(name); } catch (RuntimeException e) { failure = e; }
        }
        if (failure != null) throw failure;
    }
    /**
     * Requests arrive already authenticated. status answers without touching ownership, while
     * every other path must come from the owning controller with a rising sequence.
     */
    private JSONObject command(String path, JSONObject body) throws Exception {
        synchronized (lock) { // one command is verified, ordered and published atomically
        if (!running) throw new IllegalStateException("服務正在停止");
        if (path.equals("/fw/v1/status")) return new JSONObject().put("ok", true).put("ready", ready()).put("active", active).put("message", ready() ? "助手可接收定位" : "請授予精確定位，並選擇 FreeWay 為模擬位置應用程式").put("id", MainActivity.identity(this));
        String controller = body.optString("controller"); long sequence = body.optLong("sequence", 0); long now = SystemClock.elapsedRealtime();
        if (!controller.matches("[a-f0-9]{32}")) throw new IllegalArgumentException("控制端識別無效");
        // A second controller is refused only while the owner's lease is under 30 seconds old.
        // With lastLease at 100000, a new controller is refused at 125000 and takes over at
        // 130000.
        if (!owner.isEmpty() && !owner.equals(controller) && now - lastLease < 30_000) throw new IllegalStateException("另一台電腦正在使用此助手，請先停止原連線");
        if (!owner.equals(controller)) { owner = controller; lastSequence = 0; }
        // Taking over resets lastSequence to 0, so a missing sequence, which defaults to 0, is
        // never accepted.
        if (sequence <= lastSequence) throw new IllegalStateException("過期指令已忽略");
        // The sequence is recorded before the command runs, so a command that fails afterward has
        // still used it up.
        lastSequence = sequence;
        if (path.equals("/fw/v1/location")) {
            double nextLatitude = body.getDouble("latitude"), nextLongitude = body.getDouble("longitude");
            // NaN and infinities are rejected first, since every comparison with NaN is false and
            // would pass the range test.
            if (!Double.isFinite(nextLatitude) || !Double.isFinite(nextLongitude) || Math.abs(nextLatitude) > 90 || Math.abs(nextLongitude) > 180) throw new IllegalArgumentException("座標超出範圍");
            if (!ready()) throw new SecurityException("請將 FreeWay 助手設為模擬位置應用程式，並允許精確定位");
            latitude = nextLatitude; longitude = nextLongitude;
            // active and the lease change only after publish succeeds. On failure the providers
            // are cleared and the original exception reaches serve, which answers 409.
            try { publish(); active = true; lastLease = now; summary = "正在接收 FreeWay 位置（遊戲效果請實際確認）"; }
            catch (Exception e) { try { clearMock(); } catch (Exception ignored) { } throw e; }
        } else if (path.equals("/fw/v1/clear")) { clearMock(); lastLease = now; summary = "已清除模擬定位；請在手機確認 GPS 恢復"; }
        else if (path.equals("/fw/v1/lease")) lastLease = now;
        else throw new IllegalArgumentException("未知指令");
        // Reports the state after the command and echoes the accepted sequence.
        return new JSONObject().put("ok", true).put("active", active).put("sequence", sequence);
        }
    }
    /**
     * Reads one LF-terminated line a byte at a time so no body bytes are consumed early. CRs are
     * dropped, lines over 4096 bytes fail, and the stream ending before a newline throws
     * EOFException.
     */
    private static String line(InputStream in) throws IOException { ByteArrayOutputStream bytes = new ByteArrayOutputStream(); int b; while ((b = in.read()) != -1) { if (b == '\n') return new String(bytes.toByteArray(), StandardCharsets.US_ASCII).replace("\r", ""); bytes.write(b); if (bytes.size() > 4096) throw new IOException("header too long"); } throw new EOFException(); }
    /**
     * Any parse error, or the 3.5-second read timeout, throws to the outer catch, which closes the
     * socket without replying. The request line needs exactly three space-separated parts, at most
     * 24 headers are read, names are lowercased, and a repeated name is refused.
     */
    private void serve(Socket client) { try (Socket socket = client) { socket.setSoTimeout(3500); InputStream in = socket.getInputStream(); String[] request = line(in).split(" "); if (request.length != 3) throw new IOException("request"); String method = request[0], path = request[1]; java.util.Map<String,String> headers = new java.util.HashMap<>(); for (int count=0; ;) { String header = line(in); if (header.isEmpty()) break; if (++count > 24) throw new IOException("headers"); int separator = header.indexOf(':'); if (separator < 1) throw new IOException("header"); String name = header.substring(0,separator).trim().toLowerCase(java.util.Locale.ROOT), value = header.substring(separator+1).trim(); if (headers.put(name, value) != null) throw new IOException("duplicate header"); }
        // The body must be 0 to 4096 bytes by Content-Length, and any Transfer-Encoding header is
        // refused. The loop keeps reading because one read may return fewer bytes than asked.
        int length = Integer.parseInt(headers.getOrDefault("content-length", "0")); if (length < 0 || length > 4096 || headers.containsKey("transfer-encoding")) throw new IOException("body"); byte[] payload = new byte[length]; int offset = 0; while (offset < length) { int read = in.read(payload, offset, length - offset); if (read < 0) throw new EOFException(); offset += read; } String body = new String(payload, StandardCharsets.UTF_8); JSONObject response; int status;
        // hello is the only route answered without a signature. For POST, verify receives the
        // method and path, so the signature covers them too.
        if (method.equals("GET") && path.equals("/fw/v1/hello")) { response = new JSONObject().put("product", "FREEWAY_ANDROID_ASSISTANT").put("protocol", 1).put("id", MainActivity.identity(this)).put("name", MainActivity.deviceName(this)).put("android", Build.VERSION.RELEASE).put("time", System.currentTimeMillis()); status = 200; }
        else if (method.equals("POST") && auth.verify(headers.get("x-fw-time"), headers.get("x-fw-nonce"), headers.get("x-fw-signature"), method, path, body, System.currentTimeMillis())) { try { response = command(path, new JSONObject(body)); status = 200; } catch (Exception e) { response = new JSONObject().put("ok", false).put("message", e.getMessage() == null ? "定位指令未完成" : e.getMessage()); status = 409; } }
        else { response = new JSONObject().put("ok", false).put("message", "配對金鑰不符、時鐘不同步或指令已使用"); status = 401; }
        // Connection: close with an exact Content-Length tells the client where the single
        // response ends; try-with-resources then closes the socket.
        byte[] output = response.toString().getBytes(StandardCharsets.UTF_8); OutputStream out = socket.getOutputStream(); out.write(("HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Error") + "\r\nContent-Type: application/json; charset=utf-8\r\nCache-Control: no-store\r\nConnection: close\r\nContent-Length: " + output.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII)); out.write(output); out.flush(); } catch (Exception ignored) { }
    }
    /**
     * running is cleared before the socket closes so the listener does not report the close as an
     * error. clearMock runs under the lock so it cannot interleave with a command. A service whose
     * startForeground failed (wake is unset) keeps the summary that says why.
     */
    @Override public void onDestroy() { running = false; try { if (server != null) server.close(); } catch (Exception ignored) { } clients.shutdownNow(); ticker.shutdownNow(); synchronized (lock) { try { clearMock(); if (wake != null) summary = "已停止服務並清除模擬定位"; } catch (Exception e) { summary = "服務已停止，請開啟手機定位並確認 GPS 恢復"; } } stopForeground(true); super.onDestroy(); }
}
