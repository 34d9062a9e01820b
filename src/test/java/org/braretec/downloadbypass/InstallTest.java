/*
 * Runs install flows end to end through Game.play, and calls the downloader and API classes
 * directly, with a fresh Game and server per test. It runs only when CURSEFORGE_API_KEY is unset,
 * so resolution is keyless and is expected to try Curse Maven before the API. The tests assert on
 * printed screens, on files under the temporary directory and on the server's request count and
 * order.
 */
package org.braretec.downloadbypass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import okhttp3.mockwebserver.MockResponse;
import org.braretec.downloadbypass.config.ModDependency;
import org.braretec.downloadbypass.downloader.CurseForgeAPI;
import org.braretec.downloadbypass.downloader.ModDownloader;
import org.braretec.downloadbypass.downloader.ModFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.Gson;

/**
 * Jobs 7 to 13 against a mock of the CurseForge API and Curse Maven: resolve, download, verify,
 * preflight, manifest, the restart screen and "Remove Auto-Installed".
 */
@DisabledIfEnvironmentVariable(named = "CURSEFORGE_API_KEY", matches = ".+")
class InstallTest {
    /**
     * Project 1, file 10, required, with the SHA-256 of "abc". start() serves "abc" under "1/10",
     * so the hash matches the download. Tests derive variants by replacing parts of this string.
     */
    static final String ALPHA = "{'name':'Alpha','slug':'alpha','curseforge_id':1,'file_id':10,'required':true,'sha256_hash':'" + Game.ABC_SHA256 + "'}";

    @TempDir
    Path dir;
    Game game;

    /**
     * A new Game per test also repoints the system properties at this test's server.
     */
    @BeforeEach
    void start() throws Exception {
        game = new Game();
        game.files.put("1/10", new String[] {"alpha-1.0.jar", "abc"});
    }

    @AfterEach
    void stop() throws Exception {
        game.server.shutdown();
    }

    @Test
    void installsFromCurseMavenRecordsItAndAsksForARestart() throws Exception {
        String out = Game.play(dir, "[" + ALPHA + "]", "Yes, Download", "OK");
        // The first request is the Curse Maven HEAD, showing that keyless resolution starts there.
        assertEquals("HEAD", game.server.takeRequest().getMethod());
        // While downloading, the choice buttons are inactive, so a typed label waits for the next
        // screen.
        assertTrue(out.contains("Downloading... 0%\n  [--------------------]\n  [Yes, Download] (inactive)\n  [No, Exit Game] (inactive)\n  [Open Page]\n"), out);
        assertTrue(out.endsWith("External Mods Installed\n  New mods were installed. Please restart the game.\n  [OK]\n  [Remove Auto-Installed]\n"
                + "> OK\n---- no screen ----\n---- input ended, game closed ----\n"), out);
        // The saved name follows the Curse Maven form slug-project-file, not the API's
        // alpha-1.0.jar.
        assertEquals("abc", Files.readString(dir.resolve("mods/alpha-1-10.jar")));
        assertFalse(Files.exists(dir.resolve("mods/alpha-1-10.jar.part")));
        // Gson's pretty printing puts a space after the colon.
        assertTrue(Files.readString(dir.resolve("config/downloadbypass-installed.json")).contains("\"fileName\": \"alpha-1-10.jar\""));
        // After the restart the mod is found by its hash.
        assertFalse(Game.play(dir, null).contains("---- screen"));
    }

    @Test
    void removeAutoInstalledDeletesTheRecordedFiles() throws Exception {
        Files.createDirectories(dir.resolve("mods"));
        Files.writeString(dir.resolve("mods/other.jar"), "other");
        String out = Game.play(dir, "[" + ALPHA + "]", "Yes, Download", "Remove Auto-Installed", "OK");
        // Only the recorded file is deleted; other.jar was never in the manifest, and the emptied
        // manifest is written as "[]".
        assertTrue(out.contains("Removal Complete\n  1 files removed. Restart recommended.\n"), out);
        assertFalse(Files.exists(dir.resolve("mods/alpha-1-10.jar")));
        assertTrue(Files.exists(dir.resolve("mods/other.jar")));
        assertEquals("[]", Files.readString(dir.resolve("config/downloadbypass-installed.json")));
    }

    @Test
    void fileFailingVerificationIsDeletedAndAFailedRequiredModStopsTheGame() throws Exception {
        game.files.put("2/20", new String[] {"beta.jar", "abcd"});
        // Beta is served as "abcd", 4 bytes against size_bytes 3, and replacing "ba78" breaks
        // Alpha's hash, so both fail verification; one "Yes, Download" answers each prompt.
        String out = Game.play(dir, "[{'name':'Beta','slug':'beta','curseforge_id':2,'file_id':20,'size_bytes':3}," + ALPHA.replace("ba78", "0078") + "]",
                // "OK" never comes: it keeps the game running until the download has ended.
                "Yes, Download", "Yes, Download", "OK");
        assertTrue(out.contains("Missing Required Mod"), out);
        assertTrue(out.endsWith("---- game stopped ----\n"), out);
        assertFalse(Files.exists(dir.resolve("mods/beta-2-20.jar")) || Files.exists(dir.resolve("mods/alpha-1-10.jar")));
    }

    @Test
    void verifyChecksSizeThenSha256ElseMd5() throws Exception {
        Path file = Files.writeString(dir.resolve("a.jar"), "abc");
        ModDownloader downloader = new ModDownloader();
        // The arguments are size, MD5 and SHA-256; a size of 4 against 3 bytes fails on its own.
        assertFalse(downloader.verify(file, 4L, null, null));
        assertTrue(downloader.verify(file, 3L, "00", Game.ABC_SHA256));
        // A matching MD5 does not rescue a wrong SHA-256.
        assertFalse(downloader.verify(file, null, Game.ABC_MD5, "00"));
        assertFalse(downloader.verify(file, null, "00", null));
        // A size of 0 and an empty SHA-256 are expected to count as absent, so the MD5 decides.
        assertTrue(downloader.verify(file, 0L, Game.ABC_MD5, ""));
    }

    @Test
    void insufficientDiskSpaceStaysUntilOk() throws Exception {
        // 1L << 60 bytes, about 1.15e18, exceeds any disk; removing "'required':true" makes Alpha
        // optional.
        String huge = ALPHA.replace("'required':true", "'size_bytes':" + (1L << 60));
        String out = Game.play(dir, "[" + huge + ",{'name':'Beta'}]", "Yes, Download", "OK", "No, Skip");
        int message = out.indexOf("Insufficient Disk Space");
        // The warning appears after Yes and before OK, and Beta is prompted only after OK.
        assertTrue(message > 0 && message < out.indexOf("> OK") && out.indexOf("> OK") < out.indexOf("Beta"), out);
        assertEquals(1, out.split("Missing Optional Mod\n  Beta").length - 1, out);
        // size_bytes is inserted before 'required', so Alpha stays required and OK stops the game.
        out = Game.play(dir, "[" + ALPHA.replace("'required'", "'size_bytes':" + (1L << 60) + ",'required'") + "]", "Yes, Download", "OK");
        assertTrue(out.contains("Not enough space to install 'Alpha'.") && out.endsWith("> OK\n---- game stopped ----\n"), out);
        assertFalse(Files.exists(dir.resolve("mods/alpha-1-10.jar")));
    }

    @Test
    void modFoundByItsExpectedFileNameIsNotPrompted() throws Exception {
        Files.createDirectories(dir.resolve("mods"));
        Files.writeString(dir.resolve("mods/alpha-1-10.jar"), "an older build");
        // With the hash emptied, the existing file named alpha-1-10.jar counts as present whatever
        // its content.
        assertFalse(Game.play(dir, "[" + ALPHA.replace(Game.ABC_SHA256, "") + "]").contains("---- screen"));
    }

    @Test
    void fileNameLeavingTheModsFolderIsRefused() throws Exception {
        // With Maven down, the API's name "../escaped.jar" is used; Alpha is optional, so the
        // refusal lets the game go on to Beta.
        game.mavenDown = true;
        game.files.put("1/10", new String[] {"../escaped.jar", "abc"});
        String out = Game.play(dir, "[" + ALPHA.replace("'required':true", "'required':false") + ",{'name':'Beta'}]", "Yes, Download", "No, Skip");
        assertTrue(out.contains("Beta"), out);
        assertFalse(Files.exists(dir.resolve("escaped.jar")));
    }

    @Test
    void keylessResolveTriesCurseMavenFirstThenTheApi() throws Exception {
        ModDependency alpha = new Gson().fromJson(ALPHA.replace('\'', '"'), ModDependency.class);
        assertTrue(new CurseForgeAPI().resolveModFile(alpha).getDownloadUrl().contains("/maven/curse/maven/alpha-1/10/alpha-1-10.jar"));
        // A single request means the API was not asked once Curse Maven answered.
        assertEquals(1, game.server.getRequestCount());
        game.mavenDown = true;
        ModFile fromApi = new CurseForgeAPI().resolveModFile(alpha);
        assertEquals("alpha-1.0.jar", fromApi.getFileName());
        // The API path gives the API's own file name and its fileLength of 3.
        assertEquals(3, fromApi.getFileLength());
    }

    @Test
    void apiRetries429And503ButNot404() throws Exception {
        game.answers.add(new MockResponse().setResponseCode(429));
        game.answers.add(new MockResponse().setResponseCode(503));
        assertEquals("alpha-1.0.jar", new CurseForgeAPI().getModFile(1, 10).getFileName());
        // 429 and 503 are each retried, so the third request gets the file.
        assertEquals(3, game.server.getRequestCount());
        game.answers.add(new MockResponse().setResponseCode(404));
        assertNull(new CurseForgeAPI().getModFile(1, 10));
        // 404 is not retried, adding exactly one request.
        assertEquals(4, game.server.getRequestCount());
        game.answers.add(new MockResponse().setBody("{\"data\":{\"fileName\":\"a.jar\"}}"));
        // An answer whose data has only a fileName gives null.
        assertNull(new CurseForgeAPI().getModFile(1, 10));
    }

    @Test
    void downloadIsRetriedAfterAFailedAttempt() throws Exception {
        game.answers.add(new MockResponse().setResponseCode(500));
        Path target = dir.resolve("mods/a.jar");
        // The first attempt gets 500, and the retry gets the served "abc".
        assertTrue(new ModDownloader().downloadTo(game.server.url("/dl/1/10").toString(), target, null));
        assertEquals("abc", Files.readString(target));
        assertEquals(2, game.server.getRequestCount());
        assertFalse(Files.exists(dir.resolve("mods/a.jar.part")));
    }
}
