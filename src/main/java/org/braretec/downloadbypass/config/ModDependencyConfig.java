package org.braretec.downloadbypass.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import net.minecraft.class_310;

import org.braretec.downloadbypass.Downloadbypass;

/**
 * Reads the external mods from config/downloadbypass.json in the game directory: a JSON array of
 * objects keyed as ModDependency's fields. A null element stays null for the caller to skip.
 */
public final class ModDependencyConfig {
    private ModDependencyConfig() {
    }

    /**
     * Never null: no file, an empty file or one that is not such JSON gives an empty list.
     */
    public static List<ModDependency> loadDependencies() {
        Path file = class_310.method_1551().field_1697.toPath().resolve("config").resolve("downloadbypass.json");
        if (!Files.exists(file)) return new ArrayList<>();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            List<ModDependency> deps = new Gson().fromJson(reader, new TypeToken<List<ModDependency>>() { }.getType());
            return deps != null ? deps : new ArrayList<>();
        } catch (IOException | JsonParseException e) {
            Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] Could not read {}: {}", file, e.getMessage());
            return new ArrayList<>();
        }
    }
}
