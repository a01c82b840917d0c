// Part of the stand-in backend server (see StubServer): speed servers, test files and uploads.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class SpeedApi {
    /** A test file under a server's DownloadUrl: <N>M.test (N x 1024 KB, K for KB), or a zip holding it. */
    private static final Pattern FILE = Pattern.compile("(\\d+)([KM])\\.test(\\.zip)?");

    private SpeedApi() {
    }

    static void register(StubServer server) {
        // What the speed servers served and received while the server runs.
        server.data.add("SpeedTransfers", new JsonArray());
        server.api("/api/config/list-speed-server", call -> speedServers(server));
        server.raw("/speedtest/", exchange -> {
            try {
                serve(server, exchange);
            } finally {
                exchange.close();
            }
        });
    }

    /** The valid speed servers in their No order; a URL given as a path is put under this server's address. */
    static JsonElement speedServers(StubServer server) {
        List<JsonObject> servers = new ArrayList<>();
        for (JsonElement element : server.data.getAsJsonArray("SpeedServers")) {
            JsonObject speed = element.getAsJsonObject();
            if (speed.get("Valid").getAsBoolean()) {
                speed = speed.deepCopy();
                for (String name : new String[]{"DownloadUrl", "UploadUrl"}) {
                    if (speed.get(name).getAsString().startsWith("/")) {
                        speed.addProperty(name, server.baseUrl() + speed.get(name).getAsString());
                    }
                }
                servers.add(speed);
            }
        }
        servers.sort(Comparator.comparingInt(s -> s.get("No").getAsInt()));
        JsonArray array = new JsonArray();
        servers.forEach(array::add);
        return array;
    }

    static void serve(StubServer server, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        for (JsonElement element : server.data.getAsJsonArray("SpeedServers")) {
            JsonObject speed = element.getAsJsonObject();
            String files = speed.get("DownloadUrl").getAsString();
            if ("POST".equals(exchange.getRequestMethod()) && path.equals(speed.get("UploadUrl").getAsString())) {
                upload(server, speed, exchange);
                return;
            }
            Matcher file = FILE.matcher(path.startsWith(files) ? path.substring(files.length()) : "");
            if ("GET".equals(exchange.getRequestMethod()) && file.matches()) {
                long size = Long.parseLong(file.group(1)) * (file.group(2).equals("M") ? 1024 * 1024 : 1024);
                String name = file.group(1) + file.group(2) + ".test";
                if (file.group(3) == null) {
                    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    exchange.sendResponseHeaders(200, size);
                    try (OutputStream out = exchange.getResponseBody()) {
                        generate(out, size);
                    }
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "application/zip");
                    exchange.sendResponseHeaders(200, 0);
                    try (ZipOutputStream zip = new ZipOutputStream(exchange.getResponseBody())) {
                        zip.putNextEntry(new ZipEntry(name));
                        generate(zip, size);
                        zip.closeEntry();
                    }
                }
                record(server, speed, file.group(3) == null ? "DOWNLOAD" : "ZIP", file.group(0), size);
                return;
            }
        }
        StubServer.send(exchange, 404, "text/plain; charset=utf-8", ("Không tìm thấy " + path).getBytes(StandardCharsets.UTF_8));
    }

    /** Reads a multipart upload whole; answers the bytes of its file parts and of the whole body. */
    static void upload(StubServer server, JsonObject speed, HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = StubServer.readAll(exchange.getRequestBody());
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/") || at < 0) {
            StubServer.send(exchange, 400, "application/json; charset=utf-8", "{\"Error\":\"multipart body expected\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] boundary = ("--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        long fileBytes = 0;
        int files = 0;
        int part = indexOf(body, boundary, 0);
        while (part >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), part);
            int next = indexOf(body, boundary, part + boundary.length);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, part, headersEnd - part, StandardCharsets.UTF_8);
            if (headers.contains("filename=")) {
                files++;
                // The content ends with the CRLF that comes before the next boundary.
                fileBytes += next - 2 - (headersEnd + 4);
            }
            part = next;
        }
        record(server, speed, "UPLOAD", files + " file(s)", fileBytes);
        JsonObject reply = new JsonObject();
        reply.addProperty("Files", files);
        reply.addProperty("FileBytes", fileBytes);
        reply.addProperty("BodyBytes", body.length);
        StubServer.send(exchange, 200, "application/json; charset=utf-8", StubServer.gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    /** Writes size bytes that do not compress, the same for every request. */
    private static void generate(OutputStream out, long size) throws IOException {
        Random random = new Random(size);
        byte[] block = new byte[64 * 1024];
        for (long left = size; left > 0; left -= block.length) {
            random.nextBytes(block);
            out.write(block, 0, (int) Math.min(left, block.length));
        }
    }

    private static void record(StubServer server, JsonObject speed, String kind, String file, long bytes) {
        JsonObject transfer = new JsonObject();
        transfer.addProperty("Server", speed.get("Id").getAsInt());
        transfer.addProperty("Kind", kind);
        transfer.addProperty("File", file);
        transfer.addProperty("Bytes", bytes);
        synchronized (server.data) {
            server.data.getAsJsonArray("SpeedTransfers").add(transfer);
        }
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
