package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the CurseForge API and Curse Maven, served from a folder on this machine that holds
 * PROJECTID/FILEID/FILENAME, on 127.0.0.1. Usage: java -cp HOST.jar standin.CurseForgeServer PORT FOLDER
 * <ul>
 * <li>GET /v1/mods/{projectId}/files/{fileId}: the file's name, length and a downloadUrl back at
 * this server; 403 without an x-api-key header, 404 when there is no such file.</li>
 * <li>GET and HEAD /curse/maven/{slug}-{projectId}/{fileId}/{slug}-{projectId}-{fileId}.jar: the
 * file's bytes; 404 when absent.</li>
 * <li>GET /files/{projectId}/{fileId}/{fileName}: the file's bytes (the downloadUrl).</li>
 * </ul>
 */
public final class CurseForgeServer {
    private final File folder;
    private final String base;

    private CurseForgeServer(File folder, int port) {
        this.folder = folder;
        this.base = "http://127.0.0.1:" + port;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        CurseForgeServer standIn = new CurseForgeServer(new File(args[1]), port);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                int code = standIn.handle(exchange);
                System.out.println("[curseforge stand-in] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
            }
        });
        server.start();
        System.out.println("[curseforge stand-in] serving " + args[1] + " at " + standIn.base);
    }

    private int handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        if (parts.length == 6 && parts[1].equals("v1") && parts[2].equals("mods") && parts[4].equals("files")) {
            if (exchange.getRequestHeaders().getFirst("x-api-key") == null) {
                exchange.sendResponseHeaders(403, -1);
                return 403;
            }
            File file = find(parts[3], parts[5]);
            if (file == null) return send(exchange, null);
            JsonObject data = new JsonObject();
            data.addProperty("fileName", file.getName());
            data.addProperty("fileLength", file.length());
            data.addProperty("downloadUrl", base + "/files/" + parts[3] + "/" + parts[5] + "/" + file.getName());
            JsonObject root = new JsonObject();
            root.add("data", data);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            byte[] json = root.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, json.length);
            exchange.getResponseBody().write(json);
            return 200;
        }
        if (parts.length == 6 && parts[1].equals("curse") && parts[2].equals("maven")) {
            String projectId = parts[3].substring(parts[3].lastIndexOf('-') + 1);
            boolean named = parts[5].equals(parts[3] + "-" + parts[4] + ".jar");
            return send(exchange, named ? find(projectId, parts[4]) : null);
        }
        if (parts.length == 5 && parts[1].equals("files")) {
            File file = find(parts[2], parts[3]);
            return send(exchange, file != null && file.getName().equals(parts[4]) ? file : null);
        }
        return send(exchange, null);
    }

    /** The file in PROJECTID/FILEID, or null; both ids must be numbers. */
    private File find(String projectId, String fileId) {
        if (!projectId.matches("\\d+") || !fileId.matches("\\d+")) return null;
        File[] files = new File(folder, projectId + "/" + fileId).listFiles(File::isFile);
        return files == null || files.length == 0 ? null : files[0];
    }

    /** Sends the file's bytes (only its length for HEAD), or 404 when it is null. */
    private int send(HttpExchange exchange, File file) throws IOException {
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            return 404;
        }
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
            exchange.sendResponseHeaders(200, -1);
            return 200;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream body = exchange.getResponseBody()) {
            Files.copy(file.toPath(), body);
        }
        return 200;
    }
}
