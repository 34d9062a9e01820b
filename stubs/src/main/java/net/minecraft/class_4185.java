package net.minecraft;

/**
 * Stand-in for Minecraft 1.20.1's button (class_4185): a label, a press action and whether it is
 * active (field_22763). Position and size are kept only as given.
 */
public class class_4185 {
    private final String message;
    private final PressAction onPress;
    public boolean field_22763 = true;

    private class_4185(String message, PressAction onPress) {
        this.message = message;
        this.onPress = onPress;
    }

    public static Builder method_46430(class_2561 message, PressAction onPress) {
        return new Builder(new class_4185(message.getString(), onPress));
    }

    public String getMessage() {
        return message;
    }

    public void press() {
        onPress.onPress(this);
    }

    /** What a press does. */
    public interface PressAction {
        void onPress(class_4185 button);
    }

    /** Builds a button; method_46433 places it, method_46437 sizes it, method_46431 builds it. */
    public static final class Builder {
        private final class_4185 button;

        private Builder(class_4185 button) {
            this.button = button;
        }

        public Builder method_46433(int x, int y) {
            return this;
        }

        public Builder method_46437(int width, int height) {
            return this;
        }

        public class_4185 method_46431() {
            return button;
        }
    }
}
