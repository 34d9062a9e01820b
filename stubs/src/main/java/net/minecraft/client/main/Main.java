package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.class_310;

/**
 * Stand-in for the game's start with Fabric Loader: a text host. It loads every jar in
 * GAMEDIR/mods that holds a fabric.mod.json, creates and calls their "main" entrypoints, then their
 * "client" entrypoints, makes the client, fires CLIENT_STARTED and runs the client thread on
 * standard input and output. Usage: java -jar HOST.jar --gameDir GAMEDIR
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        File gameDir = new File(".");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) gameDir = new File(args[i + 1]);
        }
        List<URL> jars = new ArrayList<>();
        File[] files = new File(gameDir, "mods").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File file : files == null ? new File[0] : files) {
            try (JarFile jar = new JarFile(file)) {
                if (jar.getEntry("fabric.mod.json") != null) jars.add(file.toURI().toURL());
            }
        }
        ClassLoader mods = new URLClassLoader(jars.toArray(new URL[0]), Main.class.getClassLoader());
        class_310 client = start(gameDir, mods);
        client.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
        System.exit(0);
    }

    /** Loads the mods that loader finds, calls their entrypoints, makes the client and starts it. */
    public static class_310 start(File gameDir, ClassLoader loader) throws Exception {
        ClientLifecycleEvents.CLIENT_STARTED.clear();
        List<JsonObject> entrypoints = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                System.out.println("[host] loading mod " + mod.get("id").getAsString());
                if (mod.has("entrypoints")) entrypoints.add(mod.getAsJsonObject("entrypoints"));
            }
        }
        for (Object entrypoint : create(entrypoints, "main", loader)) ((ModInitializer) entrypoint).onInitialize();
        for (Object entrypoint : create(entrypoints, "client", loader)) ((ClientModInitializer) entrypoint).onInitializeClient();
        class_310 client = new class_310(gameDir);
        ClientLifecycleEvents.CLIENT_STARTED.fire(client);
        return client;
    }

    private static List<Object> create(List<JsonObject> entrypoints, String kind, ClassLoader loader) throws Exception {
        List<Object> created = new ArrayList<>();
        for (JsonObject points : entrypoints) {
            if (!points.has(kind)) continue;
            for (JsonElement name : points.getAsJsonArray(kind)) {
                created.add(Class.forName(name.getAsString(), true, loader).getDeclaredConstructor().newInstance());
            }
        }
        return created;
    }
}
