// Part of the stand-in backend server (see StubServer): ping servers and the measurement logs the app posts.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

final class LogApi {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    // Text fields of a history row that the app reads as non-null strings.
    private static final List<String> TEXTS = Arrays.asList("FileName", "CellId", "CellKey", "CellType", "SiteKey", "IpAddress");

    private LogApi() {
    }

    static void register(StubServer server) {
        server.api("/api/config/list-ping-server", call -> pingServers(server));
        server.api("/api/log-file/add", call -> add(server, call));
        server.api("/api/log-file/get-history", call -> history(server, call));
        server.api("/api/log-file/get-history-details", call -> details(server, call.value()));
    }

    /** The valid ping servers, in their No order. */
    static JsonElement pingServers(StubServer server) {
        List<JsonObject> servers = new ArrayList<>();
        for (JsonElement element : server.data.getAsJsonArray("PingServers")) {
            if (element.getAsJsonObject().get("Valid").getAsBoolean()) {
                servers.add(element.getAsJsonObject());
            }
        }
        servers.sort(Comparator.comparingInt(s -> s.get("No").getAsInt()));
        return array(servers);
    }

    /** Stores a posted LogFileInfo with its points under the caller; answers the new log's Id. */
    static JsonElement add(StubServer server, StubServer.Call call) throws StubServer.Refusal {
        if (!call.body.isJsonObject()) {
            throw new StubServer.Refusal(2, "Dữ liệu log không hợp lệ.");
        }
        JsonObject log = call.body.getAsJsonObject().deepCopy();
        if (text(log, "Type").isEmpty() || text(log, "FileName").isEmpty()
                || !log.has("ListLogDetails") || !log.get("ListLogDetails").isJsonArray()) {
            throw new StubServer.Refusal(2, "Dữ liệu log không hợp lệ.");
        }
        if (log.has("CreatedDate")) {
            time(log);
        } else {
            log.addProperty("CreatedDate", TIME.format(LocalDateTime.now()));
        }
        for (JsonElement point : log.getAsJsonArray("ListLogDetails")) {
            if (!point.isJsonObject()) {
                throw new StubServer.Refusal(2, "Dữ liệu log không hợp lệ.");
            }
        }
        log.addProperty("UserName", call.user.get("Username").getAsString());
        synchronized (server.data) {
            JsonArray logs = server.data.getAsJsonArray("Logs");
            int id = 1;
            for (JsonElement element : logs) {
                id = Math.max(id, element.getAsJsonObject().get("Id").getAsInt() + 1);
            }
            log.addProperty("Id", id);
            logs.add(log);
            return log.get("Id");
        }
    }

    /** One page of the user's logs of the given types (one or a comma list), newest first, without their points. */
    static JsonElement history(StubServer server, StubServer.Call call) throws StubServer.Refusal {
        String user = call.text("userName").isEmpty() ? call.user.get("Username").getAsString() : call.text("userName");
        List<String> types = new ArrayList<>();
        for (String type : call.text("type").split(",")) {
            types.add(type.trim().toUpperCase());
        }
        int pageSize;
        int pageNumber;
        try {
            pageSize = Integer.parseInt(call.text("pageSize"));
            pageNumber = Integer.parseInt(call.text("pageNumber"));
        } catch (NumberFormatException e) {
            throw new StubServer.Refusal(2, "pageSize và pageNumber phải là số.");
        }
        if (pageSize < 1 || pageNumber < 1) {
            throw new StubServer.Refusal(2, "pageSize và pageNumber phải lớn hơn 0.");
        }
        List<JsonObject> logs = new ArrayList<>();
        synchronized (server.data) {
            for (JsonElement element : server.data.getAsJsonArray("Logs")) {
                JsonObject log = element.getAsJsonObject();
                if (text(log, "UserName").equalsIgnoreCase(user) && types.contains(text(log, "Type").toUpperCase())) {
                    logs.add(log);
                }
            }
        }
        Comparator<JsonObject> byTime = Comparator.comparing(LogApi::timeOf);
        logs.sort(byTime.thenComparingInt(log -> log.get("Id").getAsInt()).reversed());
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject log : logs.subList(Math.min(logs.size(), (pageNumber - 1) * pageSize), Math.min(logs.size(), pageNumber * pageSize))) {
            JsonObject row = log.deepCopy();
            row.remove("ListLogDetails");
            for (String name : TEXTS) {
                row.addProperty(name, text(log, name));
            }
            rows.add(row);
        }
        return array(rows);
    }

    /** The points of a log, each with its own Id and the LogFileId of the log. */
    static JsonElement details(StubServer server, String id) throws StubServer.Refusal {
        synchronized (server.data) {
            for (JsonElement element : server.data.getAsJsonArray("Logs")) {
                JsonObject log = element.getAsJsonObject();
                if (log.get("Id").getAsString().equals(id)) {
                    JsonArray points = new JsonArray();
                    int n = 0;
                    for (JsonElement point : log.getAsJsonArray("ListLogDetails")) {
                        JsonObject row = point.getAsJsonObject().deepCopy();
                        row.addProperty("Id", id + "_" + (++n));
                        row.addProperty("LogFileId", log.get("Id").getAsInt());
                        points.add(row);
                    }
                    return points;
                }
            }
        }
        throw new StubServer.Refusal(3, "Không tìm thấy log " + id + ".");
    }

    private static LocalDateTime time(JsonObject log) throws StubServer.Refusal {
        try {
            return LocalDateTime.parse(text(log, "CreatedDate"), TIME);
        } catch (DateTimeParseException e) {
            throw new StubServer.Refusal(2, "CreatedDate phải có dạng dd/MM/yyyy HH:mm:ss.");
        }
    }

    private static LocalDateTime timeOf(JsonObject log) {
        return LocalDateTime.parse(text(log, "CreatedDate"), TIME);
    }

    private static String text(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "";
    }

    private static JsonArray array(List<JsonObject> rows) {
        JsonArray array = new JsonArray();
        rows.forEach(array::add);
        return array;
    }
}
