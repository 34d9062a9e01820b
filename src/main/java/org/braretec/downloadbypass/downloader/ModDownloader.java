/*
 * Streams a URL into a ".part" file beside the target and moves it onto the target only after the
 * whole body has been written, so a failed attempt never leaves a half-written target. downloadTo
 * makes up to three attempts. After every failed attempt it deletes the partial file and waits,
 * doubling the wait each time. verify is separate from downloadTo and reads whatever file it is
 * given. It checks the size first and then one hash: SHA-256 when one is given, otherwise MD5.
 */
package org.braretec.downloadbypass.downloader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.braretec.downloadbypass.Downloadbypass;
import org.braretec.downloadbypass.util.HashUtil;

/**
 * Download manager with retries and hash verification.
 * Prioritizes SHA256 over MD5.
 */
public class ModDownloader {
    /**
     * One client is shared by every downloadTo call on this instance; read and write timeouts are
     * longer than the connect timeout because bodies can be large.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * This counts total attempts, not retries after the first, so at most three requests are made.
     */
    private static final int MAX_RETRIES = 3;
    private static final long INITIAL_BACKOFF_MS = 1000L;

    public boolean downloadTo(String url, Path target, Consumer<Double> progress) {
        int attempts = 0;
        long backoff = INITIAL_BACKOFF_MS;
        // For example, mods/foo.jar is written as mods/foo.jar.part in the same directory until it
        // is complete.
        Path part = target.resolveSibling(target.getFileName() + ".part");
        while (attempts < MAX_RETRIES) {
            attempts++;
            Request req = new Request.Builder()
                    .url(url)
                    .get()
                    .header("User-Agent", "downloadbypass/1.0 (Minecraft 1.20.1)")
                    .build();
            try (Response resp = client.newCall(req).execute()) {
                // A non-success status does not return early: it falls through to the cleanup and
                // backoff below, so any status, not only transient ones, gets retried.
                if (!resp.isSuccessful() || resp.body() == null) {
                    Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] Download failed (attempt {}/{}): {} {}", attempts, MAX_RETRIES, resp.code(), resp.message());
                } else {
                    // contentLength is -1 when the size is unknown; the length > 0 check below
                    // then suppresses progress reports but the download still proceeds.
                    long length = resp.body().contentLength();
                    Files.createDirectories(target.getParent());
                    try (InputStream in = resp.body().byteStream();
                         BufferedSink sink = Okio.buffer(Okio.sink(part))) {
                        byte[] buf = new byte[8192];
                        long total = 0;
                        int read;
                        while ((read = in.read(buf)) != -1) {
                            sink.write(buf, 0, read);
                            total += read;
                            if (progress != null && length > 0) {
                                // For example, 4096 of 8192 bytes gives 0.5; the clamp keeps the
                                // value at or below 1.0 if more bytes arrive than were declared.
                                progress.accept(Math.max(0.0, Math.min(1.0, total / (double) length)));
                            }
                        }
                        sink.flush();
                    }
                    // Files.move without options fails if the target exists, so any older file is
                    // removed first.
                    Files.deleteIfExists(target);
                    Files.move(part, target);
                    return true;
                }
            } catch (IOException e) {
                Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] Download IO error (attempt {}/{}): {}", attempts, MAX_RETRIES, e.getMessage());
            }
            // Runs after both bad responses and IO errors, so the next attempt writes a fresh
            // .part file instead of appending to stale bytes.
            try { Files.deleteIfExists(part); } catch (IOException ignored) {}
            // No sleep follows the last attempt; with three attempts the waits are 1000 ms and
            // then 2000 ms, so the 8000 ms cap is never reached.
            if (attempts < MAX_RETRIES) {
                try { Thread.sleep(backoff); } catch (InterruptedException ignored) {}
                backoff = Math.min(backoff * 2, 8000L);
            }
        }
        Downloadbypass.LOGGER.error("[EXTERNAL-MODS] Exhausted retries for {}", target.getFileName());
        return false;
    }

    /**
     * Verifies a downloaded file's integrity.
     * Prioritizes SHA256 checksum over MD5 if both are available.
     */
    public boolean verify(Path file, Long expectedSize, String expectedMd5, String expectedSha256) {
        try {
            // A null or non-positive expected size skips the size check entirely.
            if (expectedSize != null && expectedSize > 0) {
                long size = Files.size(file);
                if (size != expectedSize) {
                    Downloadbypass.LOGGER.error("[EXTERNAL-MODS] Size mismatch for {}. Expected {}, got {}", file.getFileName(), expectedSize, size);
                    return false;
                }
            }

            // --- Prioritize SHA256 over MD5 ---
            if (expectedSha256 != null && !expectedSha256.isBlank()) {
                // A SHA-256 match returns immediately, so a supplied MD5 is never checked when
                // SHA-256 is present.
                if (!HashUtil.matchesSha256(file, expectedSha256)) {
                    Downloadbypass.LOGGER.error("[EXTERNAL-MODS] SHA-256 mismatch for {}", file.getFileName());
                    return false;
                }
                return true; // SHA256 is present and correct, we can stop here.
            }

            if (expectedMd5 != null && !expectedMd5.isBlank()) {
                if (!HashUtil.matchesMd5(file, expectedMd5)) {
                    Downloadbypass.LOGGER.error("[EXTERNAL-MODS] MD5 mismatch for {}", file.getFileName());
                    return false;
                }
            }

            // This is also reached when no size, MD5 or SHA-256 was supplied, so a file with no
            // expectations passes.
            return true; // All checks passed.
        } catch (IOException e) {
            // IO failures from Files.size or the hash helpers count as failed verification rather
            // than propagating.
            Downloadbypass.LOGGER.error("[EXTERNAL-MODS] Verification IO error: {}", e.getMessage());
            return false;
        }
    }
}
