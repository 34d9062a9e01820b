package org.braretec.downloadbypass.util;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import net.minecraft.class_310;

/**
 * The mods this mod installed, kept in config/downloadbypass-installed.json in the game directory
 * (made on first use), so that "Remove Auto-Installed" can delete them again.
 */
public final class InstalledManifest {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private InstalledManifest() {
    }

    /** One installed file. */
    private static final class Entry {
        String name;
        String fileName;
        long size;
        String md5;
        String sha256;
        String url;
        long installedAt;
    }

    /** Adds an entry, replacing any entry for the same file name. */
    public static synchronized void recordInstall(String name, String fileName, long size, String md5, String sha256, String url, long installedAtMillis) throws IOException {
        List<Entry> entries = read();
        entries.removeIf(e -> fileName.equals(e.fileName));
        Entry entry = new Entry();
        entry.name = name;
        entry.fileName = fileName;
        entry.size = size;
        entry.md5 = md5;
        entry.sha256 = sha256;
        entry.url = url;
        entry.installedAt = installedAtMillis;
        entries.add(entry);
        write(entries);
    }

    /** Deletes each recorded file from modsDir, empties the manifest and returns how many were deleted. */
    public static synchronized int removeAllInstalledMods(Path modsDir) throws IOException {
        int removed = 0;
        for (Entry entry : read()) {
            if (Files.deleteIfExists(modsDir.resolve(entry.fileName))) removed++;
        }
        write(new ArrayList<>());
        return removed;
    }

    private static Path file() {
        return class_310.method_1551().field_1697.toPath().resolve("config").resolve("downloadbypass-installed.json");
    }

    private static List<Entry> read() throws IOException {
        if (!Files.exists(file())) return new ArrayList<>();
        try (Reader reader = Files.newBufferedReader(file(), StandardCharsets.UTF_8)) {
            List<Entry> entries = GSON.fromJson(reader, new TypeToken<List<Entry>>() { }.getType());
            return entries != null ? entries : new ArrayList<>();
        }
    }

    private static void write(List<Entry> entries) throws IOException {
        Files.createDirectories(file().getParent());
        Files.writeString(file(), GSON.toJson(entries), StandardCharsets.UTF_8);
    }
}
