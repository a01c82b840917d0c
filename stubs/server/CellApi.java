// Part of the stand-in backend server (see StubServer): cell look-ups.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class CellApi {
    private CellApi() {
    }

    static void register(StubServer server) {
        server.api("/api/cell/search", call -> search(server, call));
    }

    /**
     * {"CellId", "IncludeNearest", "UserId"} → {"CellInfo": the cell whose CellId is the key asked for,
     * "OtherCells": the other cells of its site when IncludeNearest is "1", else none}.
     */
    static JsonElement search(StubServer server, StubServer.Call call) throws StubServer.Refusal {
        String cellId = call.text("CellId");
        for (JsonElement element : server.data.getAsJsonArray("Sites")) {
            JsonObject site = element.getAsJsonObject();
            JsonObject found = null;
            JsonArray others = new JsonArray();
            for (JsonElement cell : site.getAsJsonArray("Cells")) {
                JsonObject info = cellInfo(site, cell.getAsJsonObject());
                if (info.get("CellId").getAsString().equals(cellId)) {
                    found = info;
                } else {
                    others.add(info);
                }
            }
            if (found != null) {
                JsonObject data = new JsonObject();
                data.add("CellInfo", found);
                data.add("OtherCells", "1".equals(call.text("IncludeNearest")) ? others : new JsonArray());
                return data;
            }
        }
        throw new StubServer.Refusal(1, "Không tìm thấy cell " + cellId + ".");
    }

    /** A cell of the seed with the site's SiteKey, Province, District and Precinct. */
    static JsonObject cellInfo(JsonObject site, JsonObject cell) {
        JsonObject info = cell.deepCopy();
        info.addProperty("SiteKey", site.get("SiteKey").getAsString());
        info.addProperty("Province", site.get("Province").getAsString());
        info.addProperty("District", site.get("District").getAsString());
        info.addProperty("Precinct", site.get("Precinct").getAsString());
        return info;
    }
}
