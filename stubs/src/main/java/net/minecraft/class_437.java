package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Minecraft 1.20.1's screen (class_437): a title, a size, a text renderer and the
 * buttons that method_25426 adds; method_25394 draws the buttons.
 */
public abstract class class_437 {
    private final class_2561 title;
    protected int field_22789;
    protected int field_22790;
    protected class_327 field_22793;
    private final List<class_4185> buttons = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.title = title;
    }

    /** Called by the client when it opens this screen. */
    void open(int width, int height, class_327 renderer) {
        field_22789 = width;
        field_22790 = height;
        field_22793 = renderer;
        buttons.clear();
        method_25426();
    }

    protected void method_25426() {
    }

    protected <T extends class_4185> T method_37063(T button) {
        buttons.add(button);
        return button;
    }

    public void method_25420(class_332 context) {
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.buttons.addAll(buttons);
    }

    public class_2561 method_25440() {
        return title;
    }
}
