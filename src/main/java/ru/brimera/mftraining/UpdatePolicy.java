/*
 * Holds the rules for vetting an update release: size caps, an immutable release record, a
 * validity check on the record and its download address, a single-signer comparison and hex
 * encoding of bytes.
 */
package ru.brimera.mftraining;

import java.net.URI;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

final class UpdatePolicy {
    static final int MAX_MANIFEST_BYTES = 16 * 1024;
    static final long MAX_APK_BYTES = 64L * 1024 * 1024;

    static final class Release {
        final String packageId;
        final String versionName;
        final int code;
        final int minSdk;
        final long bytes;
        final String sha256;
        final String url;

        Release(String packageId, String versionName, int code, int minSdk, long bytes, String sha256, String url) {
            this.packageId = packageId;
            this.versionName = versionName;
            this.code = code;
            this.minSdk = minSdk;
            this.bytes = bytes;
            this.sha256 = sha256;
            this.url = url;
        }
    }

    /**
     * Rejects unless the package matches, the code is newer (installed 5 needs 6 or more), minSdk
     * lies between 24 and the device SDK, the size is 1024 bytes to 64 MiB, the version looks like
     * 1.2.3 and sha256 is 64 lowercase hex characters; any exception, such as a malformed URI or
     * missing scheme, also yields false.
     */
    static boolean valid(Release release, String origin, String installedPackage, int current, int sdk, boolean debug) {
        try {
            if (!installedPackage.equals(release.packageId) ||
                    release.code <= current || release.minSdk < 24 ||
                    release.minSdk > sdk ||
                    release.bytes < 1024 || release.bytes > MAX_APK_BYTES ||
                    release.versionName == null || !release.versionName.matches("[0-9]+\\.[0-9]+\\.[0-9]+") ||
                    release.sha256 == null || !release.sha256.matches("[a-f0-9]{64}")) {
                return false;
            }
            URI source = new URI(origin);
            URI apk = new URI(release.url);
            // The APK address may carry no credentials, query or fragment, and its scheme and raw
            // authority, host and port as written, must equal the origin's.
            if (apk.getUserInfo() != null || apk.getRawQuery() != null || apk.getRawFragment() != null ||
                    !source.getScheme().equals(apk.getScheme()) || !source.getRawAuthority().equals(apk.getRawAuthority())) {
                return false;
            }
            // Production origin needs https, the fixed host and no explicit port.
            boolean production = "https".equals(source.getScheme()) &&
                    "app.vendor.example".equals(source.getHost()) && source.getPort() == -1;
            // Debug builds may also fetch updates from a local development server over plain http.
            boolean emulator = debug && "http".equals(source.getScheme()) &&
                    Arrays.asList("127.0.0.1", "localhost", "10.0.2.2").contains(source.getHost()) &&
                    source.getPort() > 0;
            // The path must match exactly, with the version name embedded, so 1.2.3 must end in
            // "-1.2.3.apk".
            return (production || emulator) && apk.getRawPath().equals("/download/android/releases/Svyazka-Android-" + release.versionName + ".apk");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Only one signer on each side is accepted, so a multi-signer or empty array fails even if its
     * first entries match.
     */
    static boolean sameSigner(byte[][] first, byte[][] second) {
        return first != null && second != null && first.length == 1 && second.length == 1 && MessageDigest.isEqual(first[0], second[0]);
    }

    static String hex(byte[] data) {
        StringBuilder result = new StringBuilder(data.length * 2);
        // Masking with 255 prints negative bytes as two digits, so -1 becomes "ff" rather than a
        // sign-extended value.
        for (byte value : data) result.append(String.format(Locale.ROOT, "%02x", value & 255));
        return result.toString();
    }
}
