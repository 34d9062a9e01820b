/*
 * Runs the mod's client start in a temporary game directory against a MockWebServer that answers
 * as both the CurseForge API and Curse Maven. The constructor sets the dispatcher, starts the
 * server and points the mod at it through JVM-wide system properties. Tests fill files, and
 * optionally answers, before calling play. play writes the config, starts the client and feeds
 * typed button labels to its run loop, returning every printed screen.
 */
package org.braretec.downloadbypass;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_310;
import net.minecraft.client.main.Main;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Test helper: starts a game directory through the host stand-in as a player does, with a mock
 * of the CurseForge API and Curse Maven that the mod is pointed at.
 */
final class Game {
    /**
     * Digests the tests treat as those of the content "abc" that they write and serve.
     */
    static final String ABC_SHA256 = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
    static final String ABC_MD5 = "900150983cd24fb0d6963f7d28e17f72";

    final MockWebServer server = new MockWebServer();
    /** File name and content by "projectId/fileId". */
    final Map<String, String[]> files = new HashMap<>();
    /** Answers given, in order, before the files are served. */
    final Deque<MockResponse> answers = new ArrayDeque<>();
    /**
     * When set, every Curse Maven request gets 404, so only the API path can succeed.
     */
    boolean mavenDown;

    Game() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        server.start();
        // System properties are global, so each new Game repoints every later client at its own
        // server.
        System.setProperty("downloadbypass.curseforgeApi", server.url("/v1").toString());
        System.setProperty("downloadbypass.curseMaven", server.url("/maven").toString());
    }

    private synchronized MockResponse answer(RecordedRequest request) {
        if (!answers.isEmpty()) return answers.poll();
        // Paths split on "/" with an empty first part: "/v1/mods/1/files/10" gives p[3] "1" and
        // p[5] "10", the key "1/10".
        String[] p = request.getPath().split("/");
        if (p[1].equals("v1") && files.containsKey(p[3] + "/" + p[5])) {
            String[] file = files.get(p[3] + "/" + p[5]);
            // fileLength is the content length, and downloadUrl points back at /dl here; for
            // "1/10" holding "abc", that is 3 and .../dl/1/10.
            return new MockResponse().setBody("{\"data\":{\"fileName\":\"" + file[0] + "\",\"fileLength\":" + file[1].length()
                    + ",\"downloadUrl\":\"" + server.url("/dl/" + p[3] + "/" + p[5]) + "\"}}");
        }
        if (p[1].equals("dl")) return new MockResponse().setBody(files.get(p[2] + "/" + p[3])[1]);
        if (p[1].equals("maven") && !mavenDown) {
            // In "/maven/curse/maven/alpha-1/10/alpha-1-10.jar", p[4] "alpha-1" gives the project
            // id "1" after its last '-', and p[5] "10" is the file id.
            String[] file = files.get(p[4].substring(p[4].lastIndexOf('-') + 1) + "/" + p[5]);
            // A HEAD request gets only the Content-Length header, with no body.
            if (file != null && request.getMethod().equals("HEAD")) return new MockResponse().setHeader("Content-Length", file[1].length());
            if (file != null) return new MockResponse().setBody(file[1]);
        }
        // Unknown files, unmatched paths and all Maven requests while mavenDown is set get 404.
        return new MockResponse().setResponseCode(404);
    }

    /** Writes the config (none when null), starts the game and types the lines; returns what it printed. */
    static String play(Path dir, String config, String... typed) throws Exception {
        // Null writes nothing, so a config left by an earlier play in the same directory still
        // applies.
        if (config != null) {
            Files.createDirectories(dir.resolve("config"));
            // Single quotes become double quotes, so tests can write JSON inside Java strings.
            Files.writeString(dir.resolve("config/downloadbypass.json"), config.replace('\'', '"'));
        }
        class_310 client = Main.start(dir.toFile(), Game.class.getClassLoader());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each typed line is one button label, and the output stream autoflushes in UTF-8.
        client.run(new BufferedReader(new StringReader(String.join("\n", typed))), new PrintStream(out, true, StandardCharsets.UTF_8));
        return out.toString(StandardCharsets.UTF_8);
    }
}
