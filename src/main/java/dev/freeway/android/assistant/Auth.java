/*
 * Authenticates requests with an HMAC-SHA256 over the time, nonce, method, path and body joined by
 * newlines, and refuses replays by remembering accepted nonces. sign builds the lowercase hex
 * digest. verify checks the clock window and formats, recomputes the digest, and only then records
 * the nonce.
 */
package dev.freeway.android.assistant;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Auth {
    private final String key;
    /** Nonces already accepted, with the time they were accepted. */
    private final LinkedHashMap<String, Long> seen = new LinkedHashMap<>();
    public Auth(String key) { this.key = key; }
    public static String sign(String key, String time, String nonce, String method, String path, String body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] out = mac.doFinal((time + "\n" + nonce + "\n" + method + "\n" + path + "\n" + body).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        // Each of the 32 MAC bytes becomes two lowercase hex digits, giving the 64 characters
        // verify requires.
        for (byte b : out) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }
    public synchronized boolean verify(String time, String nonce, String signature, String method, String path, String body, long now) {
        try {
            long stamped = Long.parseLong(time);
            // A stamp within 60 seconds either side of now passes. A non-numeric time makes
            // parseLong throw, and the catch turns that into false.
            if (stamped < now - 60_000 || stamped > now + 60_000 || nonce == null || !nonce.matches("[a-f0-9]{32}") || signature == null || !signature.matches("[a-f0-9]{64}")) return false;
            // Prune only expired nonces, then refuse (instead of evicting) when full.
            seen.entrySet().removeIf(entry -> now - entry.getValue() > 120_000);
            // Keeping nonces 120 seconds covers the whole window: a request stamped T=0 and
            // accepted at now=-60000 stays replayable until now=+60000, exactly 120000 ms later.
            if (seen.containsKey(nonce)) return false;
            String expected = sign(key, time, nonce, method, path, body);
            // isEqual compares every byte rather than stopping at the first difference.
            if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII), signature.getBytes(StandardCharsets.US_ASCII))) return false;
            if (seen.size() >= 2048) return false;
            seen.put(nonce, now);
            return true;
        } catch (Exception ignored) { return false; }
    }
}
