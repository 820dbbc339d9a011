/*
 * The tests call Auth directly with an explicit clock and expect a request signed by Auth.sign to
 * pass once, only with the right key, within 60 s of now and with a 32 lowercase-hex nonce, and a
 * refused request not to use up its nonce.
 */
package dev.freeway.android.assistant;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AuthTest {
    private static final String NONCE = "0123456789abcdef0123456789abcdef", KEY = "secret";
    /**
     * Signs with key but verifies with the key auth was built with, and stamps at stamped while
     * auth judges at now, so key and clock skew can be varied separately.
     */
    private static boolean verify(Auth auth, String key, String nonce, long stamped, long now) throws Exception {
        return auth.verify(Long.toString(stamped), nonce, Auth.sign(key, Long.toString(stamped), nonce, "POST", "/fw/v1/lease", "{}"), "POST", "/fw/v1/lease", "{}", now);
    }
    @Test public void signedRequestPassesOnceAndBadOnesAreRefused() throws Exception {
        Auth auth = new Auth(KEY); long now = 1_000_000;
        assertTrue(verify(auth, KEY, NONCE, now, now));
        assertFalse("replayed nonce", verify(auth, KEY, NONCE, now, now));
        // Each refusal case uses its own nonce, e.g. every '0' replaced by '1', so only the named
        // rule can refuse it; 60_001 ms is one past the 60 s window.
        assertFalse("time 60 s behind", verify(auth, KEY, NONCE.replace('0', '1'), now - 60_001, now));
        assertFalse("time 60 s ahead", verify(auth, KEY, NONCE.replace('0', '2'), now + 60_001, now));
        assertFalse("wrong key", verify(auth, "other", NONCE.replace('0', '3'), now, now));
        assertFalse("nonce not 32 lowercase hex", verify(auth, KEY, NONCE.toUpperCase(), now, now));
        String signature = Auth.sign(KEY, Long.toString(now), NONCE.replace('0', '4'), "POST", "/fw/v1/lease", "{}");
        assertFalse("upper-case signature", auth.verify(Long.toString(now), NONCE.replace('0', '4'), signature.toUpperCase(), "POST", "/fw/v1/lease", "{}", now));
        assertFalse("time not a number", auth.verify("soon", NONCE.replace('0', '4'), signature, "POST", "/fw/v1/lease", "{}", now));
        assertTrue("a refused request does not use up its nonce", auth.verify(Long.toString(now), NONCE.replace('0', '4'), signature, "POST", "/fw/v1/lease", "{}", now));
    }
    @Test public void noncesExpireAfter120sAndAFullTableRefuses() throws Exception {
        Auth auth = new Auth(KEY); long now = 1_000_000;
        for (int i = 0; i < 2048; i++) assertTrue(verify(auth, KEY, String.format("%032x", i), now, now));
        // After 2048 accepted nonces a new one is refused; 120_001 ms later every stored entry is
        // older than 120 s, so the table is pruned and even nonce 0 passes again.
        assertFalse("table full", verify(auth, KEY, String.format("%032x", 4096), now, now));
        assertTrue("expired nonces pruned", verify(auth, KEY, String.format("%032x", 4096), now + 120_001, now + 120_001));
        assertTrue("a pruned nonce is accepted again", verify(auth, KEY, String.format("%032x", 0), now + 120_001, now + 120_001));
    }
}
