package net.minecraft;

/**
 * Stand-in for Minecraft 1.20.1's keyboard handler (class_309): keeps and logs the clipboard.
 */
public class class_309 {
    private volatile String clipboard;

    public void method_1455(String text) {
        clipboard = text;
        System.out.println("[host] clipboard: " + text);
    }

    public String getClipboard() {
        return clipboard;
    }
}
