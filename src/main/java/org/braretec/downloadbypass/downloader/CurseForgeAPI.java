package org.braretec.downloadbypass.downloader;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.braretec.downloadbypass.Downloadbypass;
import org.braretec.downloadbypass.config.ModDependency;

/**
 * A client for the CurseForge API (v1) with Curse Maven as an alternative source.
 * <p>
 * Without a `CURSEFORGE_API_KEY` environment variable, Curse Maven is tried first and the
 * official CurseForge API second. When a key is set, the official API is tried first and
 * Curse Maven is used as the fallback.
 */
public class CurseForgeAPI {
    // Base URL for the official CurseForge API.
    private static final String API_BASE = "https://api.curseforge.com/v1";

    // Potential base URLs for Curse Maven, tried in order as a best effort.
    private static final String[] CURSE_MAVEN_BASES = new String[] {
            "https://www.cursemaven.com",
            "https://cursemaven.com",
            "https://www.cursemaven.com/api/maven"
    };

    // The system properties downloadbypass.curseforgeApi and downloadbypass.curseMaven, read when
    // this is made, point it at other servers, such as a stand-in on this machine.
    private final String apiBase = System.getProperty("downloadbypass.curseforgeApi", API_BASE);
    private final String[] curseMavenBases = System.getProperty("downloadbypass.curseMaven") != null
            ? new String[] {System.getProperty("downloadbypass.curseMaven")} : CURSE_MAVEN_BASES;

    // A lazy-initialized OkHttpClient for making network requests.
    private OkHttpClient client;

    /**
     * Lazily initializes and returns the HTTP client instance.
     *
     * @return a configured {@link OkHttpClient}.
     */
    private OkHttpClient client() {
        // Built on first use and then shared by the API call and the Curse Maven probes; connect
        // and read timeouts are both 30 seconds.
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    // Standard headers for API requests.
    private static final String USER_AGENT = "downloadbypass/1.0 (Minecraft 1.20.1)";

    // Defines the retry policy for API calls.
    private static final int MAX_RETRIES = 3;
    /**
     * The wait doubles after each failed attempt and is capped at 4000 ms. With 3 attempts the
     * waits are 500 ms and then 1000 ms, and none follows the last attempt.
     */
    private static final long INITIAL_BACKOFF_MS = 500L;

    /**
     * Fetches file details directly from the CurseForge API. The
     * `CURSEFORGE_API_KEY` environment variable is sent as the API key when it is set.
     *
     * @param projectId The CurseForge project ID of the mod.
     * @param fileId The specific file ID to retrieve.
     * @return A {@link ModFile} object with the download URL, or null on failure.
     */
    public ModFile getModFile(int projectId, int fileId) {
        // The IDs are appended as decimal ints, e.g. project 238222 and file 4712345 give
        // ".../mods/238222/files/4712345".
        String endpoint = apiBase + "/mods/" + projectId + "/files/" + fileId;
        Request.Builder reqBuilder = new Request.Builder()
                .url(endpoint)
                .get()
                .header("Accept", "application/json")
                .header("User-Agent", USER_AGENT);

        // Authenticate the request if an API key is available.
        String apiKey = System.getenv("CURSEFORGE_API_KEY");
        // A blank key counts as absent, the same rule resolveModFile uses to pick its order.
        if (apiKey != null && !apiKey.isBlank()) {
            reqBuilder.header("x-api-key", apiKey);
        }
        // Built once and reused unchanged by every retry.
        Request request = reqBuilder.build();

        // Implement exponential backoff for retries.
        long backoff = INITIAL_BACKOFF_MS;
        for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
            // try-with-resources closes the response on every path, including the early returns
            // inside.
            try (Response response = client().newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String json = response.body().string();
                    // Only IOException is caught below, so a body that is not a JSON object
                    // propagates out of this method.
                    JsonObject root = JsonParser.parseString(json).getAsJsonObject();
                    JsonObject data = root.getAsJsonObject("data");
                    if (data == null) {
                        Downloadbypass.LOGGER.error("[EXTERNAL-MODS] CurseForge API response missing data");
                        return null;
                    }
                    // A missing or null fileName becomes "mod-<fileId>.jar", e.g.
                    // "mod-4712345.jar". A missing fileLength gives -1 for an unknown size.
                    String name = data.has("fileName") && !data.get("fileName").isJsonNull() ? data.get("fileName").getAsString() : ("mod-" + fileId + ".jar");
                    String downloadUrl = data.has("downloadUrl") && !data.get("downloadUrl").isJsonNull() ? data.get("downloadUrl").getAsString() : null;
                    long size = data.has("fileLength") && !data.get("fileLength").isJsonNull() ? data.get("fileLength").getAsLong() : -1L;
                    // Not retried: the response succeeded, so null here lets resolveModFile move
                    // on to the other source.
                    if (downloadUrl == null || downloadUrl.isBlank()) {
                        Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] CurseForge API did not provide downloadUrl for file {}. Manual download may be required.", fileId);
                        return null;
                    }
                    return new ModFile(name, downloadUrl, size);
                } else {
                    int code = response.code();
                    // Only 429 and 503 are retried; any other status, such as 403 or 404, returns
                    // null at once.
                    boolean retriable = code == 429 || code == 503;
                    Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] CurseForge API error (attempt {}/{}): {} {}", attempt, MAX_RETRIES, code, response.message());
                    // Returning on the last attempt skips the final sleep.
                    if (!retriable || attempt == MAX_RETRIES) return null;
                }
            } catch (IOException e) {
                Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] API IO error (attempt {}/{}): {}", attempt, MAX_RETRIES, e.getMessage());
                // IO errors are retried on every attempt except the last.
                if (attempt == MAX_RETRIES) return null;
            }
            // An interrupt only cuts the wait short, and the next attempt still runs.
            try { Thread.sleep(backoff); } catch (InterruptedException ignored) {}
            backoff = Math.min(backoff * 2, 4000L);
        }
        // Every branch in the loop returns on the last attempt, so this line only satisfies the
        // compiler.
        return null;
    }

    /**
     * The primary method for resolving a mod file from a {@link ModDependency}.
     * Without an API key, Curse Maven is tried before the official API; with a key, the order is reversed.
     *
     * @param dep The dependency to resolve.
     * @return A {@link ModFile} containing download details, or null if all resolution methods fail.
     */
    public ModFile resolveModFile(ModDependency dep) {
        // Both IDs are required. The slug is optional and only used for Curse Maven.
        if (dep == null) return null;
        Integer projectId = dep.getCurseforgeId();
        Integer fileId = dep.getFileId();
        String slug = dep.getSlug();
        if (projectId == null || fileId == null) return null;

        // Determine the preferred resolution order based on API key availability.
        String apiKey = System.getenv("CURSEFORGE_API_KEY");
        // Same blank-key rule as getModFile, so the order chosen here matches whether the header
        // is sent.
        boolean hasApiKey = apiKey != null && !apiKey.isBlank();
        if (!hasApiKey) {
            // Strategy 1: Prefer Curse Maven for keyless downloads.
            ModFile curseMaven = tryCurseMaven(slug, projectId, fileId);
            // If Curse Maven finds nothing, the official API result is returned as is, including
            // null.
            if (curseMaven != null) return curseMaven;
            // Strategy 2: Fall back to the official API if Curse Maven fails.
            return getModFile(projectId, fileId);
        } else {
            // If an API key is present, Strategy 1 is the direct API call.
            ModFile apiResult = getModFile(projectId, fileId);
            // Null covers HTTP errors, IO failures and a missing downloadUrl alike.
            if (apiResult != null) return apiResult;
            // Fallback to Curse Maven as a secondary option.
            return tryCurseMaven(slug, projectId, fileId);
        }
    }

    /**
     * Attempts to construct a direct download URL for a mod from CurseMaven.
     * It probes a few known maven base URLs.
     *
     * @param slug The mod slug (e.g., "iris").
     * @param projectId The CurseForge project ID.
     * @param fileId The CurseForge file ID.
     * @return A {@link ModFile} if the artifact is found, otherwise null.
     */
    private ModFile tryCurseMaven(String slug, int projectId, int fileId) {
        // Curse Maven paths need the slug, so without one this source is skipped with no request
        // and no warning.
        if (slug == null || slug.isBlank()) return null;
        // Curse Maven convention is <slug>-<projectId>-<fileId>.jar
        String artifactId = slug + "-" + projectId;
        // e.g. slug "iris", project 455508 and file 4646173 give artifact "iris-455508" and file
        // "iris-455508-4646173.jar".
        String fileName = artifactId + "-" + fileId + ".jar";
        String groupPath = groupToPath("curse.maven");
        // Maven layout group/artifact/version/file with the fileId as the version:
        // "/curse/maven/iris-455508/4646173/iris-455508-4646173.jar".
        String relPath = "/" + groupPath + "/" + artifactId + "/" + fileId + "/" + fileName;

        // The first base that answers with success wins, and later bases are not probed.
        for (String base : curseMavenBases) {
            String url = base + relPath;
            try {
                // Use a HEAD request to efficiently check for existence without downloading the body.
                Request head = new Request.Builder()
                        .url(url)
                        .head()
                        .header("User-Agent", USER_AGENT)
                        .build();
                try (Response response = client().newCall(head).execute()) {
                    if (response.isSuccessful()) {
                        long len = -1L;
                        // A missing or unparsable Content-Length leaves -1, the same meaning as in
                        // getModFile.
                        String clen = response.header("Content-Length");
                        if (clen != null) {
                            try { len = Long.parseLong(clen); } catch (NumberFormatException ignored) {}
                        }
                        Downloadbypass.LOGGER.info("[EXTERNAL-MODS] Using Curse Maven artifact: {} from {}", fileName, base);
                        return new ModFile(fileName, url, len);
                    } else {
                        Downloadbypass.LOGGER.debug("[EXTERNAL-MODS] Curse Maven probe failed at {} (HTTP {})", base, response.code());
                    }
                }
            } catch (IOException e) {
                Downloadbypass.LOGGER.debug("[EXTERNAL-MODS] Failed to reach Curse Maven base {}: {}", base, e.getMessage());
            }
        }
        // Reached only after every base failed. Probes get one try each, with no backoff.
        Downloadbypass.LOGGER.warn("[EXTERNAL-MODS] Curse Maven not available for project {} file {}. The mod may have disabled 3rd party sharing.", projectId, fileId);
        return null;
    }

    /**
     * Converts a Maven group ID string to a file system path.
     *
     * @param groupId e.g., "curse.maven".
     * @return The corresponding path, e.g., "curse/maven".
     */
    private String groupToPath(String groupId) {
        return groupId.replace('.', '/');
    }
}
