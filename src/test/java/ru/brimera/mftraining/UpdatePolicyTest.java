/*
 * Pins UpdatePolicy's rules with plain JUnit. The helpers build a release for this package and
 * check it against versionCode 2 and SDK 35. Each assertion changes one field of an otherwise
 * valid release, so that field alone decides the result. The last test covers signer comparison
 * and hex encoding.
 */
package ru.brimera.mftraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdatePolicyTest {
    static final String PACKAGE = "ru.brimera.mftraining";
    /**
     * 64 lowercase hex characters, the form a SHA-256 digest takes. The uppercase and 62-character
     * variants below are refused.
     */
    static final String SHA = "ab".repeat(32);
    /**
     * The file name carries the versionName. The same path with 1.2.4 fails against a release
     * named 1.2.3.
     */
    static final String PATH = "/download/android/releases/Svyazka-Android-1.2.3.apk";
    static final String ORIGIN = "https://app.vendor.example";
    static final String LOCAL = "http://localhost:8080";

    static UpdatePolicy.Release release(String name, int code, int minSdk, long bytes, String sha256, String url) {
        return new UpdatePolicy.Release(PACKAGE, name, code, minSdk, bytes, sha256, url);
    }

    static boolean valid(UpdatePolicy.Release release, String origin, boolean debug) {
        return UpdatePolicy.valid(release, origin, PACKAGE, 2, 35, debug);
    }

    static boolean valid(String url) {
        return valid(release("1.2.3", 3, 24, 4096, SHA, url), ORIGIN, false);
    }

    @Test
    public void originAndPathRules() {
        assertTrue(valid(ORIGIN + PATH));
        // A plain-http localhost origin passes only in debug builds, and here only with its port.
        // The same URL without debug, or without the port, is refused.
        assertTrue(valid(release("1.2.3", 3, 24, 4096, SHA, LOCAL + PATH), LOCAL, true));
        assertFalse(valid(release("1.2.3", 3, 24, 4096, SHA, LOCAL + PATH), LOCAL, false));
        assertFalse(valid(release("1.2.3", 3, 24, 4096, SHA, "http://localhost" + PATH), "http://localhost", true));
        // The URL matches the origin argument here and is still refused, so a matching argument
        // alone doesn't admit another host or a port.
        assertFalse(valid(release("1.2.3", 3, 24, 4096, SHA, "https://other.example" + PATH), "https://other.example", false));
        assertFalse(valid(release("1.2.3", 3, 24, 4096, SHA, ORIGIN + ":8443" + PATH), ORIGIN + ":8443", false));
        assertFalse(valid("https://other.example" + PATH));
        // A query string or user info in an otherwise correct URL is enough for refusal.
        assertFalse(valid(ORIGIN + PATH + "?v=1"));
        assertFalse(valid("https://user@app.vendor.example" + PATH));
        assertFalse(valid(ORIGIN + "/download/android/releases/Svyazka-Android-1.2.4.apk"));
        // A null URL gives false rather than an exception.
        assertFalse(valid(release("1.2.3", 3, 24, 4096, SHA, null), ORIGIN, false));
        assertFalse(UpdatePolicy.valid(release("1.2.3", 3, 24, 4096, SHA, ORIGIN + PATH), ORIGIN, "other.app", 2, 35, false));
    }

    @Test
    public void boundsOnVersionSdkSizeAndFormats() {
        String url = ORIGIN + PATH;
        // A versionCode equal to the current 2 is refused, so a release must be strictly newer.
        assertFalse(valid(release("1.2.3", 2, 24, 4096, SHA, url), ORIGIN, false));
        // minSdk is accepted from 24 up to the given SDK 35, inclusive at both ends.
        assertFalse(valid(release("1.2.3", 3, 23, 4096, SHA, url), ORIGIN, false));
        assertFalse(valid(release("1.2.3", 3, 36, 4096, SHA, url), ORIGIN, false));
        // Size bounds are inclusive: 1024 passes and 1023 fails; MAX_APK_BYTES passes and one more
        // fails.
        assertTrue(valid(release("1.2.3", 3, 35, 1024, SHA, url), ORIGIN, false));
        assertFalse(valid(release("1.2.3", 3, 24, 1023, SHA, url), ORIGIN, false));
        assertTrue(valid(release("1.2.3", 3, 24, UpdatePolicy.MAX_APK_BYTES, SHA, url), ORIGIN, false));
        assertFalse(valid(release("1.2.3", 3, 24, UpdatePolicy.MAX_APK_BYTES + 1, SHA, url), ORIGIN, false));
        // A name with two parts instead of three is refused.
        assertFalse(valid(release("1.2", 3, 24, 4096, SHA, url), ORIGIN, false));
        assertFalse(valid(release("1.2.3", 3, 24, 4096, SHA.toUpperCase(), url), ORIGIN, false));
        assertFalse(valid(release("1.2.3", 3, 24, 4096, SHA.substring(2), url), ORIGIN, false));
    }

    @Test
    public void signersMustBeOneAndTheSame() {
        byte[] key = {1, 2, 3};
        assertTrue(UpdatePolicy.sameSigner(new byte[][] {key}, new byte[][] {{1, 2, 3}}));
        assertFalse(UpdatePolicy.sameSigner(new byte[][] {key}, new byte[][] {{1, 2, 4}}));
        // Two signers are refused even when both sides are identical, so exactly one signer is
        // required.
        assertFalse(UpdatePolicy.sameSigner(new byte[][] {key, key}, new byte[][] {key, key}));
        // A null signer array gives false rather than an exception.
        assertFalse(UpdatePolicy.sameSigner(null, new byte[][] {key}));
        // Each byte becomes two lowercase digits read as unsigned: -1 gives ff and -128 gives 80.
        assertEquals("00ff7f80", UpdatePolicy.hex(new byte[] {0, -1, 127, -128}));
    }
}
