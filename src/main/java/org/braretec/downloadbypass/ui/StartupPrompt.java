/*
 * Shows a prompt about one missing mod dependency, with Yes, No and Open Page buttons, and reports
 * the user's choice through a Consumer<Boolean> callback. Yes sends true once and locks Yes and No
 * while the downloading flag is set. Other code then feeds the bar through setProgress and ends
 * the download with setDownloading(false), which unlocks those buttons again. No sends false and
 * then either calls method_1592 for a required mod or passes null to method_1507. method_25394
 * draws the mod details, the question and, while downloading, a progress bar.
 */
package org.braretec.downloadbypass.ui;

import java.awt.Desktop;
import java.net.URI;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.braretec.downloadbypass.Downloadbypass;
import org.braretec.downloadbypass.config.ModDependency;

public class StartupPrompt extends class_437 {
    private final ModDependency mod;
    private final boolean required;
    private final Consumer<Boolean> resultCallback;
    private class_4185 yesButton;
    private class_4185 noButton;
    private class_4185 openButton;
    /**
     * Expected to be a fraction from 0 to 1; it is clamped only when drawn, not when stored.
     */
    private double progress = 0.0;
    private boolean downloading = false;

    public StartupPrompt(ModDependency mod, Consumer<Boolean> resultCallback) {
        super(class_2561.method_43470("Missing External Mod")); // Placeholder title
        this.mod = mod;
        // A null mod is treated as optional, so No only closes the prompt instead of calling
        // method_1592.
        this.required = mod != null && mod.isRequired();
        this.resultCallback = resultCallback;
    }

    @Override
    protected void method_25426() {
        // Yes and No sit side by side, each 150 wide with a 10 px gap: Yes spans centerX-155 to
        // centerX-5 and No spans centerX+5 to centerX+155. Open Page is centred 25 px below them.
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;

        yesButton = class_4185.method_46430(class_2561.method_43470("Yes, Download"), b -> onYes())
                .method_46433(centerX - 155, centerY + 40)
                .method_46437(150, 20)
                .method_46431();

        // The label follows the same required flag that onNo branches on.
        noButton = class_4185.method_46430(class_2561.method_43470(required ? "No, Exit Game" : "No, Skip"), b -> onNo())
                .method_46433(centerX + 5, centerY + 40)
                .method_46437(150, 20)
                .method_46431();

        openButton = class_4185.method_46430(class_2561.method_43470("Open Page"), b -> onOpenPage())
                .method_46433(centerX - 75, centerY + 65)
                .method_46437(150, 20)
                .method_46431();

        // The buttons are also kept in fields so onYes and setDownloading can switch them on and
        // off later.
        this.method_37063(yesButton);
        this.method_37063(noButton);
        this.method_37063(openButton);
    }

    private void onYes() {
        // Repeated clicks during a download are ignored, so the callback receives true only once
        // per download.
        if (downloading) return;
        downloading = true;
        // Only Yes and No are disabled; Open Page stays usable during a download.
        yesButton.field_22763 = false;
        noButton.field_22763 = false;
        if (resultCallback != null) {
            resultCallback.accept(true);
        }
    }

    private void onNo() {
        // The callback always fires before the screen action, for both required and optional mods.
        if (resultCallback != null) resultCallback.accept(false);
        if (required) {
            class_310.method_1551().method_1592();
        } else {
            class_310.method_1551().method_1507(null); // Close this screen
        }
    }

    private void onOpenPage() {
        String url = buildCurseUrl();
        // Without a slug there is no URL, and the button does nothing.
        if (url == null) return;
        // Copy the link to the clipboard, then try to open it with the Desktop API
        try {
            // A clipboard failure is swallowed so the browser attempt below still runs.
            class_310.method_1551().field_1774.method_1455(url);
        } catch (Exception ignored) {}
        try {
            // Where Desktop is unsupported, the clipboard copy is the only effect.
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(new URI(url));
            }
        } catch (Exception e) {
            Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] Failed to open browser: {}", e.getMessage());
        }
    }

    private String buildCurseUrl() {
        if (mod == null) return null;
        String slug = mod.getSlug();
        Integer fileId = mod.getFileId();
        // For example, slug "iris" and fileId 123 give .../mc-mods/iris/files/123; a slug without
        // a file id falls back to the project page.
        if (slug != null && fileId != null) {
            return "https://www.curseforge.com/minecraft/mc-mods/" + slug + "/files/" + fileId;
        }
        if (slug != null) return "https://www.curseforge.com/minecraft/mc-mods/" + slug;
        return null;
    }

    public void setProgress(double p) { this.progress = p; }
    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
        // Ending a download makes Yes and No usable again, so the user can retry or decline.
        if (!downloading && yesButton != null) {
            yesButton.field_22763 = true;
            noButton.field_22763 = true;
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.method_25420(context);

        // Texts
        int centerX = this.field_22789 / 2;
        // The text block starts 40 px above the vertical centre, and each drawn line moves y down
        // by its own step.
        int y = this.field_22790 / 2 - 40;

        String title = required ? "Missing Required Mod" : "Missing Optional Mod";
        context.method_25300(this.field_22793, title, centerX, y, 0xFFFFFF);
        y += 15;

        if (mod != null) {
            context.method_25300(this.field_22793, mod.getName() + (mod.getVersion() != null ? " v" + mod.getVersion() : ""), centerX, y, 0xAAAAAA);
            y += 12;
            // A null reason is shown as the default text rather than "null".
            String reason = mod.getReason() != null ? mod.getReason() : "Unavailable on Modrinth.";
            context.method_25300(this.field_22793, "Reason: " + reason, centerX, y, 0xAAAAAA);
            y += 12;
            if (mod.getSizeBytes() != null && mod.getSizeBytes() > 0) {
                // For example, 5,242,880 bytes divided by 1,048,576 gives 5.0, shown as "Size: 5.0
                // MB".
                double mb = mod.getSizeBytes() / (1024.0 * 1024.0);
                context.method_25300(this.field_22793, String.format("Size: %.1f MB", mb), centerX, y, 0xAAAAAA);
                y += 12;
            }
        }

        y += 8;
        context.method_25300(this.field_22793, "Would you like to auto-install this mod?", centerX, y, 0xFFFFFF);
        y += 18;

        // Progress bar if downloading
        if (downloading) {
            int barWidth = 200;
            int barX = centerX - barWidth / 2;
            int barY = y + 10;
            // For example, progress 0.37 fills 74 of the 200 px; values outside 0 to 1 are clamped
            // so the bar never overflows.
            int filled = (int) (barWidth * Math.max(0, Math.min(1, progress)));
            context.method_25294(barX, barY, barX + barWidth, barY + 8, 0xFF555555);
            context.method_25294(barX, barY, barX + filled, barY + 8, 0xFF22AA22);
            // Math.round uses the unclamped progress, so the percentage text can go outside 0 to
            // 100 even though the bar cannot.
            String pct = String.format("Downloading... %d%%", Math.round(progress * 100));
            context.method_25300(this.field_22793, pct, centerX, barY - 10, 0xFFFFFF);
        }

        super.method_25394(context, mouseX, mouseY, delta);
    }
}
