package net.minecraft;

/**
 * Stand-in for Minecraft 1.20.1's shared constants (class_155): the running game version.
 */
public final class class_155 {
    private class_155() {
    }

    public static GameVersion method_16673() {
        return new GameVersion();
    }

    /** The running game's version; method_48019 gives its name. */
    public static final class GameVersion {
        public String method_48019() {
            return "1.20.1";
        }
    }
}
