/*
 * Checks keyed resolution against a single Game. With the key set, the first request must be the
 * API file lookup carrying the key. A failing API answer must then fall back to the Curse Maven
 * file name.
 */
package org.braretec.downloadbypass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import org.braretec.downloadbypass.config.ModDependency;
import org.braretec.downloadbypass.downloader.CurseForgeAPI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;

/**
 * Job 7 with CURSEFORGE_API_KEY set (the build runs this class with it): the API first, with the
 * key sent as x-api-key, and Curse Maven second.
 */
@EnabledIfEnvironmentVariable(named = "CURSEFORGE_API_KEY", matches = ".+")
class ResolveWithKeyTest {
    @Test
    void keyedResolveTriesTheApiFirstThenCurseMaven() throws Exception {
        Game game = new Game();
        game.files.put("1/10", new String[] {"alpha-1.0.jar", "abc"});
        ModDependency alpha = new Gson().fromJson(InstallTest.ALPHA.replace('\'', '"'), ModDependency.class);
        // A URL ending in /dl/1/10 comes from the API answer, not from Curse Maven.
        assertTrue(new CurseForgeAPI().resolveModFile(alpha).getDownloadUrl().endsWith("/dl/1/10"));
        RecordedRequest request = game.server.takeRequest();
        assertEquals("/v1/mods/1/files/10", request.getPath());
        assertEquals(System.getenv("CURSEFORGE_API_KEY"), request.getHeader("x-api-key"));
        // The queued 403 fails the API lookup, so the Curse Maven name alpha-1-10.jar is expected.
        game.answers.add(new MockResponse().setResponseCode(403));
        assertEquals("alpha-1-10.jar", new CurseForgeAPI().resolveModFile(alpha).getFileName());
        game.server.shutdown();
    }
}
