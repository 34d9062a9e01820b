package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Minecraft 1.20.1's draw context (class_332): records what a screen draws as text
 * lines by their height, fills as bars of one character each 10 pixels wide, and its buttons.
 */
public class class_332 {
    private final List<Object[]> lines = new ArrayList<>();
    final List<class_4185> buttons = new ArrayList<>();

    public void method_25300(class_327 renderer, String text, int x, int y, int color) {
        lines.add(new Object[] {y, text});
    }

    public void method_27534(class_327 renderer, class_2561 text, int x, int y, int color) {
        method_25300(renderer, text.getString(), x, y, color);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        for (Object[] line : lines) {
            // A fill over an earlier one at the same height shows as '#' over its '-'.
            if (line[0].equals(y1) && line[1] instanceof StringBuilder bar) {
                for (int i = 0; i < (x2 - x1) / 10 && i < bar.length() - 2; i++) bar.setCharAt(i + 1, '#');
                return;
            }
        }
        lines.add(new Object[] {y1, new StringBuilder("[" + "-".repeat((x2 - x1) / 10) + "]")});
    }

    /** The text lines top to bottom, then the buttons, inactive ones marked. */
    public String toText() {
        lines.sort((a, b) -> Integer.compare((Integer) a[0], (Integer) b[0]));
        StringBuilder out = new StringBuilder();
        for (Object[] line : lines) out.append("  ").append(line[1]).append('\n');
        for (class_4185 button : buttons) {
            out.append("  [").append(button.getMessage()).append(']').append(button.field_22763 ? "" : " (inactive)").append('\n');
        }
        return out.toString();
    }
}
