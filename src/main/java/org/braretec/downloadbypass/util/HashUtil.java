package org.braretec.downloadbypass.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * File digests compared with expected hex strings in either letter case. Nothing checked is
 * thrown, so the checks can run inside stream lambdas; a file that can't be read matches nothing.
 */
public final class HashUtil {
    private HashUtil() {
    }

    public static boolean matchesSha256(Path file, String expectedHex) {
        return matches(file, "SHA-256", expectedHex);
    }

    public static boolean matchesMd5(Path file, String expectedHex) {
        return matches(file, "MD5", expectedHex);
    }

    private static boolean matches(Path file, String algorithm, String expectedHex) {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] buf = new byte[8192];
            for (int read; (read = in.read(buf)) != -1; ) digest.update(buf, 0, read);
            return HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(expectedHex);
        } catch (IOException | NoSuchAlgorithmException e) {
            return false;
        }
    }
}
