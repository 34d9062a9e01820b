/*
 * Finds configured external mod dependencies that are absent from the mods folder and walks the
 * user through installing them one at a time. checkAndPromptForMods loads the dependency list and
 * tests each entry against the folder's jars, by SHA-256 or MD5 hash or else by the resolved
 * CurseForge file name, and it collects the entries it cannot find. processNext then shows a
 * StartupPrompt for one missing entry. Its callback either downloads the file on a background
 * thread or skips the entry, and each outcome ends by calling processNext with the next index. A
 * flag carried through these calls decides whether a final restart screen, which can also remove
 * recorded installs, appears.
 */
package org.braretec.downloadbypass;

import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import net.minecraft.class_155;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.braretec.downloadbypass.config.ModDependency;
import org.braretec.downloadbypass.config.ModDependencyConfig;
import org.braretec.downloadbypass.downloader.CurseForgeAPI;
import org.braretec.downloadbypass.downloader.ModDownloader;
import org.braretec.downloadbypass.downloader.ModFile;
import org.braretec.downloadbypass.ui.StartupPrompt;
import org.braretec.downloadbypass.util.HashUtil;
import org.braretec.downloadbypass.util.InstalledManifest;

/**
 * Common (loader-agnostic) core logic for checking and installing external mods.
 */
public final class ModInstallerCore {
    private ModInstallerCore() {
    }

    /**
     * Check installed external mods and, for any missing ones, show UI prompts.
     */
    public static void checkAndPromptForMods() {
        // Returns at once when method_1551 yields null, so an early call does nothing.
        class_310 client = class_310.method_1551();
        if (client == null) return;
    List<ModDependency> deps = ModDependencyConfig.loadDependencies();
        // An empty config ends the check with no prompt and no folder creation.
        if (deps.isEmpty()) return;

        Path modsDir = client.field_1697.toPath().resolve("mods");

        List<ModDependency> missing = new ArrayList<>();

        // One CurseForgeAPI instance serves every fallback lookup in the loop below.
        CurseForgeAPI cf = new CurseForgeAPI();

        // determine running Minecraft version once
    String mcVersion = class_155.method_16673().method_48019();
            // Null entries are skipped outright, so they are counted neither present nor missing.
            for (ModDependency d : deps) {
            if (d == null) continue;

            // Determine presence by hash if available, otherwise by the expected
            // CurseForge filename. Use hashes to avoid matching unrelated
            // mods or different versions of the same mod.
            boolean present = false;
            // Any exception in this block is logged and leaves present false, so a dependency
            // whose check fails is treated as missing and gets a prompt.
            try {
                if (!Files.exists(modsDir)) Files.createDirectories(modsDir);

                // If version doesn't match the running Minecraft version, warn but continue.
                if (d.getVersion() != null && !d.getVersion().isBlank()) {
                    // This is a substring test and only logs a warning. For example, a config
                    // value "1.20.1-1.20.4" with the game running "1.20.1" passes, because the
                    // first string contains the second.
                    if (!d.getVersion().contains(mcVersion)) {
                        Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] Version mismatch for {}: config '{}', current MC '{}'.", d.getName(), d.getVersion(), mcVersion);
                    }
                }

                // Prefer SHA256; fall back to MD5.
                if (d.getSha256Hash() != null && !d.getSha256Hash().isBlank()) {
                    // The listing stream sits in try-with-resources so the directory handle is
                    // closed. Only names ending in ".jar" are hashed, and one match anywhere is
                    // enough. When a SHA-256 is configured, the MD5 is never consulted.
                    try (Stream<Path> files = Files.list(modsDir)) {
                        present = files.filter(p -> p.getFileName().toString().endsWith(".jar"))
                                .anyMatch(p -> HashUtil.matchesSha256(p, d.getSha256Hash()));
                    }
                } else if (d.getMd5Hash() != null && !d.getMd5Hash().isBlank()) {
                    try (Stream<Path> files = Files.list(modsDir)) {
                        present = files.filter(p -> p.getFileName().toString().endsWith(".jar"))
                                .anyMatch(p -> HashUtil.matchesMd5(p, d.getMd5Hash()));
                    }
                }

                // Not found by hash; check presence by resolving the expected
                // CurseForge filename and file existence as a fallback.
                if (!present && d.getFileId() != null && d.getCurseforgeId() != null) {
                    // This is reached only when no hash matched or none was set, and only when
                    // both ids exist. A null ModFile leaves the entry counted as missing.
                    ModFile mf = cf.resolveModFile(d);
                    if (mf != null) {
                        // resolveInModsDir returns null for a blank name or one that escapes the
                        // folder, and that also counts as missing.
                        Path expected = resolveInModsDir(modsDir, mf.getFileName());
                        present = expected != null && Files.exists(expected);
                    }
                }
            } catch (Exception e) {
                Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] Error while checking installed mod {}: {}", d.getName(), e.getMessage());
            }

            if (!present) {
                // The missing list keeps config order, which becomes the order of the prompts.
                missing.add(d);
            }
        }

        if (missing.isEmpty()) return;

        // Process missing dependencies sequentially: show prompt for first, then proceed
        processNext(client, modsDir, missing, 0, false);
    }

    /**
     * Works as a chain of calls rather than a loop. Each prompt's outcome calls back in with index
     * + 1. anyDownloaded becomes true only on the successful download path; skips and declines
     * pass it on unchanged.
     */
    private static void processNext(class_310 client, Path modsDir, List<ModDependency> missing, int index, boolean anyDownloaded) {
        // Past the last entry the chain stops. The restart screen appears only if at least one
        // download succeeded.
        if (index >= missing.size()) {
            if (anyDownloaded) {
                client.execute(() -> client.method_1507(new SimpleMessageScreen(
                        "External Mods Installed",
                        "New mods were installed. Please restart the game.",
                        () -> client.method_1507(null),
                        "Remove Auto-Installed", () -> {
                            try {
                                int removed = InstalledManifest.removeAllInstalledMods(modsDir);
                                client.method_1507(new SimpleMessageScreen("Removal Complete", removed + " files removed. Restart recommended.", () -> client.method_1507(null)));
                            } catch (Exception e) {
                                Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] Failed to remove installed mods: {}", e.getMessage());
                                client.method_1507(new SimpleMessageScreen("Removal Failed", "Could not remove the auto-installed mods: " + e.getMessage(), () -> client.method_1507(null)));
                            }
                        }
                )));
            }
            return;
        }

        ModDependency dep = missing.get(index);

    // Create the prompt first, then set up the completion handler so the
    // handler can safely reference the prompt via a holder (avoids "used before initialized").
    AtomicReference<StartupPrompt> promptHolder = new AtomicReference<>();
        // Each prompt gets its own holder, and that holder is filled before the prompt is queued
        // for display.
        Downloadbypass.LOGGER.info("[EXTERNAL-MODS] Preparing prompt for {}", dep.getName());
        var prompt = new StartupPrompt(dep, accepted -> {
            // Boolean.TRUE.equals treats a null answer the same as a decline.
            if (Boolean.TRUE.equals(accepted)) {
                // start download for this dependency on a background thread
                StartupPrompt p = promptHolder.get();
                // The holder would be empty only if the callback ran before promptHolder.set.
                if (p != null) p.setDownloading(true);
                CurseForgeAPI cf = new CurseForgeAPI();
                ModDownloader downloader = new ModDownloader();
                Thread t = new Thread(() -> {
                    boolean success = false;
                    // Set when a preflight message screen is shown: its OK alone decides what follows.
                    boolean messageShown = false;
                    // Every early return inside this try still reaches the finally block, which
                    // closes the prompt and advances unless a preflight screen has taken over.
                    try {
                        ModFile mf = null;
                        // If either id is missing, mf stays null and the attempt fails through the
                        // next check.
                        if (dep.getCurseforgeId() != null && dep.getFileId() != null) {
                            mf = cf.resolveModFile(dep);
                        }
                        if (mf == null) {
                            Downloadbypass.LOGGER.error("[EXTERNAL-MODS] Unable to resolve download URL for {}", dep.getName());
                            return; // finally will handle UI update
                        }

                        Path target = resolveInModsDir(modsDir, mf.getFileName());
                        if (target == null) {
                            Downloadbypass.LOGGER.error("[EXTERNAL-MODS] Invalid file name '{}' for {}", mf.getFileName(), dep.getName());
                            return; // finally will handle UI update
                        }

                        // Preflight: ensure target dir writable
                        try {
                            // Throwing into the local catch sends both a false result and any I/O
                            // exception to the same error screen.
                            if (!Files.isWritable(modsDir)) throw new AccessDeniedException(modsDir.toString());
                        } catch (Exception e) {
                            String msg = "Cannot write to mods directory: " + modsDir + ". Check permissions.";
                            Downloadbypass.LOGGER.error("[EXTERNAL-MODS] {}", msg);
                            client.execute(() -> client.method_1507(new SimpleMessageScreen("Permission Error", msg, () -> {
                                client.method_1507(null);
                                // The OK button on this screen replaces the finally block's
                                // handling. A required mod leads to client.method_1592(); an
                                // optional one moves on with the flag unchanged.
                                if (dep.isRequired()) client.method_1592(); else processNext(client, modsDir, missing, index + 1, anyDownloaded);
                            })));
                            messageShown = true;
                            return;
                        }

                        // Preflight: check free disk space (best-effort)
                        Long expectedSize = dep.getSizeBytes() != null ? dep.getSizeBytes() : (mf.getFileLength() > 0 ? mf.getFileLength() : null);
                        if (expectedSize != null) {
                            try {
                                long usable = Files.getFileStore(modsDir).getUsableSpace();
                                long needed = expectedSize + (10L * 1024L * 1024L); // add 10MB buffer
                                if (usable < needed) {
                                    Downloadbypass.LOGGER.error("[EXTERNAL-MODS] Insufficient disk space. Needed ~{} bytes, free {} bytes", needed, usable);
                                    client.execute(() -> client.method_1507(new SimpleMessageScreen("Insufficient Disk Space", "Not enough space to install '" + dep.getName() + "'. Free up disk space and retry.", () -> {
                                        client.method_1507(null);
                                        if (dep.isRequired()) client.method_1592(); else processNext(client, modsDir, missing, index + 1, anyDownloaded);
                                    })));
                                    messageShown = true;
                                    return;
                                }
                            } catch (Exception e) {
                                // If reading the file store fails, the code only warns and the
                                // download still runs.
                                Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] Failed to check disk space: {}", e.getMessage());
                            }
                        }

                        // The progress callback runs on the downloader's side and feeds the
                        // fraction into the prompt through the holder.
                        success = downloader.downloadTo(mf.getDownloadUrl(), target, frac -> {
                            StartupPrompt current = promptHolder.get();
                            if (current != null) current.setProgress(frac);
                        });

                        if (success) {
                            // verify size and hashes when available
                            boolean verified = downloader.verify(target, dep.getSizeBytes(), dep.getMd5Hash(), dep.getSha256Hash());
                            if (!verified) {
                                // Deleting the rejected file stops the next launch from counting
                                // it as present through the file-name fallback.
                                try { Files.deleteIfExists(target); } catch (Exception ignored) {}
                                success = false;
                            } else {
                                try {
                                    long size = Files.size(target);
                                    // A manifest write failure is only logged, and the install
                                    // still counts as a success.
                                    InstalledManifest.recordInstall(dep.getName(), mf.getFileName(), size, dep.getMd5Hash(), dep.getSha256Hash(), mf.getDownloadUrl(), System.currentTimeMillis());
                                } catch (Exception e) {
                                    Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] Failed to update install manifest: {}", e.getMessage());
                                }
                            }
                        }
                    } finally {
                        // Update the UI and process next on the client thread
                        boolean finalSuccess = success;
                        // This is skipped when a preflight screen was shown, so exactly one screen
                        // decides what happens next.
                        if (!messageShown) client.execute(() -> {
                            client.method_1507(null);
                            if (!finalSuccess) {
                                if (dep.isRequired()) {
                                    client.method_1592();
                                    return;
                                }
                                // skip to continue other prompts
                                processNext(client, modsDir, missing, index + 1, anyDownloaded);
                                return;
                            }

                            // Only this path passes true, which marks that something was
                            // installed.
                            processNext(client, modsDir, missing, index + 1, true);
                        });
                    }
                }, "external-mod-downloader");
                t.start();
             } else {
                 // declined
                 if (dep.isRequired()) {
                     // a required mod was declined: stop the game
                     client.method_1592();
                 } else {
                     // advance to next (don't mark as anyDownloaded)
                     client.execute(() -> client.method_1507(null));
                     // A declined optional mod keeps the flag unchanged, so on its own it never
                     // brings up the restart screen.
                     processNext(client, modsDir, missing, index + 1, anyDownloaded);
                 }
             }
        });
        // publish the prompt for the handler and then show it
        promptHolder.set(prompt);
        client.execute(() -> {
            Downloadbypass.LOGGER.info("[EXTERNAL-MODS] Showing prompt for {}", dep.getName());
            client.method_1507(prompt);
        });
    }

    /**
     * The check runs on normalized absolute paths. For example, "../x.jar" lands outside the root
     * and returns null, and "a/.." equals the root and also returns null. The path actually
     * returned is the plain, un-normalized resolve against modsDir.
     */
    private static Path resolveInModsDir(Path modsDir, String fileName) {
        if (fileName == null || fileName.isBlank()) return null;
        Path root = modsDir.toAbsolutePath().normalize();
        Path resolved = root.resolve(fileName).normalize();
        if (!resolved.startsWith(root) || resolved.equals(root)) return null;
        return modsDir.resolve(fileName);
    }

    /**
     * A message screen with a required OK action and an optional second button. The caller
     * supplies the callbacks, which decide what happens after the screen closes.
     */
    private static class SimpleMessageScreen extends class_437 {
        private final String message;
        private final Runnable onClose;
        private final String secondaryLabel;
        private final Runnable onSecondary;

    protected SimpleMessageScreen(String title, String message, Runnable onClose) {
        // With a null label and action, only the OK button is built.
        this(title, message, onClose, null, null);
    }

    protected SimpleMessageScreen(String title, String message, Runnable onClose, String secondaryLabel, Runnable onSecondary) {
            super(class_2561.method_43470(title));
            this.message = message;
            this.onClose = onClose;
            this.secondaryLabel = secondaryLabel;
            this.onSecondary = onSecondary;
        }

        @Override
        protected void method_25426() {
            // The OK button is 100 wide, so cx - 50 centers it. The optional button is 150 wide at
            // cx - 75 and sits 25 pixels lower.
            int cx = this.field_22789 / 2;
            this.method_37063(class_4185.method_46430(class_2561.method_43470("OK"), b -> {
                this.onClose.run();
            }).method_46433(cx - 50, this.field_22790 / 2 + 30).method_46437(100, 20).method_46431());
            // Both the label and the action must be present, or the second button is omitted.
            if (secondaryLabel != null && onSecondary != null) {
                this.method_37063(class_4185.method_46430(class_2561.method_43470(secondaryLabel), b -> {
                    this.onSecondary.run();
                }).method_46433(cx - 75, this.field_22790 / 2 + 55).method_46437(150, 20).method_46431());
            }
        }

        @Override
        public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
            this.method_25420(graphics);
            int cx = this.field_22789 / 2;
            // The title is drawn 40 pixels above center and the message 20 above, which keeps both
            // clear of the buttons starting 30 below center.
            int cy = this.field_22790 / 2 - 20;
            graphics.method_27534(this.field_22793, this.method_25440(), cx, cy - 20, 0xFFFFFF);
            graphics.method_25300(this.field_22793, message, cx, cy, 0xAAAAAA);
            // The parent render runs last, drawing the buttons over the background and text.
            super.method_25394(graphics, mouseX, mouseY, delta);
        }
    }
}
