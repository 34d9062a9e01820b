/*
 * Covers the client start through Game.play: the init log line, config parsing, presence detection
 * by hash, the prompt text, its buttons and the platform. Each test has its own temporary
 * directory. Several tests call play more than once there, so configs, mods and the last client
 * carry over between runs.
 */
package org.braretec.downloadbypass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import architectury_inject_downloadbypass_common_154f852d504d46208f7d4f2abbf75683_2854a0826467697a2d80da6ded3d10a505d79f465d3615b8600068735b9ea968downloadbypasscommon10SNAPSHOTdevjar.PlatformMethods;
import net.minecraft.class_310;
import org.braretec.downloadbypass.util.HashUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 1 to 6 and 14: the start, the config, presence, the prompt and its buttons.
 */
class StartupTest {
    @TempDir
    Path dir;

    @Test
    void hostRunsBothEntrypointsAndTheCheckAtClientStart() throws Exception {
        // The init line is expected on standard error, so the test captures it there and restores
        // it in finally even if play throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        String out;
        try {
            out = Game.play(dir, "[{'name':'Alpha'}]");
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("[EXTERNAL-MODS] downloadbypass initialized"), log.toString());
        // An entry without 'required' is shown as optional.
        assertTrue(out.contains("Missing Optional Mod"));
    }

    @Test
    void noConfigEmptyListOrMalformedFileGivesNoPrompt() throws Exception {
        // The cases are a missing file, an empty array, an empty file, an object instead of an
        // array and truncated JSON. null comes first because it writes no config and would
        // otherwise leave the previous one in place.
        for (String config : new String[] {null, "[]", "", "{'name':'Alpha'}", "[{'name':"}) {
            assertFalse(Game.play(dir, config).contains("---- screen"), String.valueOf(config));
        }
    }

    @Test
    void nullEntriesAreSkipped() throws Exception {
        // The two null elements are skipped, so one "No, Skip" answers the only prompt before the
        // input ends.
        String out = Game.play(dir, "[null, {'name':'Alpha'}, null]", "No, Skip");
        // Splitting counts occurrences: one match gives two parts.
        assertEquals(1, out.split("Missing Optional Mod").length - 1);
        assertTrue(out.endsWith("---- no screen ----\n---- input ended, game closed ----\n"));
    }

    @Test
    void modFoundBySha256ElseMd5IsNotPrompted() throws Exception {
        Files.createDirectories(dir.resolve("mods"));
        Files.writeString(dir.resolve("mods/a.jar"), "abc");
        Files.writeString(dir.resolve("mods/b.txt"), "xyz");
        // a.jar holds "abc". Alpha's upper-case SHA-256 and Beta's MD5 match it, so only Gamma and
        // Delta are prompted, each answered by one "No, Skip".
        String out = Game.play(dir, "[{'name':'Alpha','version':'1.19.2','sha256_hash':'" + Game.ABC_SHA256.toUpperCase() + "'},"
                + "{'name':'Beta','md5_hash':'" + Game.ABC_MD5 + "'},"
                // SHA-256 is preferred: a wrong one is not saved by a matching MD5.
                + "{'name':'Gamma','sha256_hash':'00','md5_hash':'" + Game.ABC_MD5 + "'},"
                // Only .jar files count.
                + "{'name':'Delta','md5_hash':'d16fb36f0911f878998c136191af705e'}]", "No, Skip", "No, Skip");
        assertFalse(out.contains("Alpha") || out.contains("Beta"));
        assertTrue(out.contains("Gamma") && out.contains("Delta"));
    }

    @Test
    void hashChecksIgnoreLetterCaseAndFailOnUnreadableFiles() throws Exception {
        Path file = Files.writeString(dir.resolve("a.jar"), "abc");
        // Upper-case hex still matches, and a SHA-256 string never equals an MD5 digest.
        assertTrue(HashUtil.matchesMd5(file, Game.ABC_MD5.toUpperCase()));
        assertFalse(HashUtil.matchesMd5(file, Game.ABC_SHA256));
        // A missing file gives false instead of an exception.
        assertFalse(HashUtil.matchesSha256(dir.resolve("missing.jar"), Game.ABC_SHA256));
    }

    @Test
    void promptShowsTheModAndItsButtons() throws Exception {
        String out = Game.play(dir, "[{'name':'Alpha','version':'1.20.1','required':true,'size_bytes':5242880}]");
        // 5242880 bytes is 5 × 1024 × 1024, shown as "5.0 MB"; with no reason given, the default
        // text appears.
        assertTrue(out.contains("Missing Required Mod\n  Alpha v1.20.1\n  Reason: Unavailable on Modrinth.\n  Size: 5.0 MB\n"), out);
        assertTrue(out.contains("[Yes, Download]\n  [No, Exit Game]\n  [Open Page]\n"), out);
        out = Game.play(dir, "[{'name':'Beta','reason':'Gone.'}]");
        // A given reason replaces the default, and an optional mod offers "No, Skip" instead of
        // exit.
        assertTrue(out.contains("Missing Optional Mod\n  Beta\n  Reason: Gone.\n  Would"), out);
        assertTrue(out.contains("[No, Skip]"), out);
    }

    @Test
    void openPageCopiesTheModsPageAddress() throws Exception {
        Game.play(dir, "[{'name':'Alpha','slug':'alpha','file_id':42}]", "Open Page", "No, Skip");
        // With both a slug and a file_id, the address names the file page; with the slug alone, it
        // names the mod page.
        assertEquals("https://www.curseforge.com/minecraft/mc-mods/alpha/files/42", class_310.method_1551().field_1774.getClipboard());
        Game.play(dir, "[{'name':'Alpha','slug':'alpha'}]", "Open Page", "No, Skip");
        assertEquals("https://www.curseforge.com/minecraft/mc-mods/alpha", class_310.method_1551().field_1774.getClipboard());
        Game.play(dir, "[{'name':'Alpha','file_id':42}]", "Open Page", "No, Skip");
        // Without a slug nothing is copied, so the clipboard reads null.
        assertNull(class_310.method_1551().field_1774.getClipboard());
    }

    @Test
    void declinedOptionalModGoesOnAndDeclinedRequiredModStopsTheGame() throws Exception {
        // Skipping optional Alpha moves on to Beta. Declining required Beta stops the game, so
        // Gamma is never shown and the loop prints "game stopped" instead of "input ended".
        String out = Game.play(dir, "[{'name':'Alpha'},{'name':'Beta','required':true},{'name':'Gamma'}]", "No, Skip", "No, Exit Game");
        assertTrue(out.contains("Beta"));
        assertFalse(out.contains("Gamma"));
        assertTrue(out.endsWith("> No, Exit Game\n---- game stopped ----\n"), out);
    }

    @Test
    void platformIsFabric() {
        // The host must report fabric as the current target.
        assertEquals("fabric", PlatformMethods.getCurrentTarget());
    }
}
