// Part of the stand-in backend server (see StubServer): site information, VLR, KPI and site-loss reports.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class SiteApi {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private SiteApi() {
    }

    static void register(StubServer server) {
        server.api("/api/site/get-info", call -> info(server, call.value()));
        server.api("/api/site/get-vlr-history", call -> vlrHistory(server, call));
        server.api("/api/report/site-kpi", call -> kpi(server, call));
        server.api("/api/cat/provinces-siteloss", call -> provinces(server, call.user));
        server.api("/api/report/site-loss", call -> siteLoss(server, call));
    }

    /** The site with its names filled in and its cells, each carrying the site's place. */
    static JsonElement info(StubServer server, String key) throws StubServer.Refusal {
        JsonObject site = site(server, key);
        JsonObject info = new JsonObject();
        info.addProperty("SiteKey", key);
        info.addProperty("Province", provinceName(server, site.get("Province").getAsString()));
        info.addProperty("District", site.get("District").getAsString());
        info.addProperty("Precinct", site.get("Precinct").getAsString());
        info.addProperty("Address", site.get("Address").getAsString());
        JsonArray cells = new JsonArray();
        for (JsonElement element : site.getAsJsonArray("Cells")) {
            JsonObject cell = element.getAsJsonObject().deepCopy();
            cell.addProperty("SiteKey", key);
            cell.addProperty("Province", info.get("Province").getAsString());
            cell.addProperty("District", info.get("District").getAsString());
            cell.addProperty("Precinct", info.get("Precinct").getAsString());
            cells.add(cell);
        }
        info.add("ListCells", cells);
        return info;
    }

    /** The site's daily rows between FromDate and ToDate, by date, with the totals summed. */
    static JsonElement vlrHistory(StubServer server, StubServer.Call call) throws StubServer.Refusal {
        String key = call.text("SiteKey");
        site(server, key);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : between(reports(server, "Vlr"), call)) {
            if (row.get("SiteKey").getAsString().equals(key)) {
                row.addProperty("TotalVlr", (int) sum(row, "Vlr2g", "Vlr3g", "Vlr4g"));
                row.addProperty("TotalTraffic", sum(row, "Traffic2g", "Traffic3g"));
                row.addProperty("TotalData", sum(row, "Data2g", "Data3g", "Data4g"));
                rows.add(row);
            }
        }
        return array(rows);
    }

    /** The KPI rows of the KPIType for the site's cells between the dates, by date and cell. */
    static JsonElement kpi(StubServer server, StubServer.Call call) throws StubServer.Refusal {
        Set<String> cells = new HashSet<>();
        for (JsonElement cell : site(server, call.text("SiteKey")).getAsJsonArray("Cells")) {
            cells.add(cell.getAsJsonObject().get("CellKey").getAsString());
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : between(reports(server, "Kpi"), call)) {
            if (cells.contains(row.get("CellKey").getAsString())
                    && row.get("KPIType").getAsString().equals(call.text("KPIType"))) {
                rows.add(row);
            }
        }
        rows.sort(Comparator.comparing(row -> row.get("CellKey").getAsString()));
        rows.sort(Comparator.comparing(row -> date(row.get("DateTime").getAsString())));
        return array(rows);
    }

    /** The provinces of the user's list, as the catalogue names them. */
    static JsonElement provinces(StubServer server, JsonObject user) {
        JsonArray provinces = new JsonArray();
        for (JsonElement code : user.getAsJsonArray("Provinces")) {
            for (JsonElement province : server.data.getAsJsonArray("Provinces")) {
                if (province.getAsJsonObject().get("ProvinceCode").getAsString().equals(code.getAsString())) {
                    provinces.add(province);
                }
            }
        }
        return provinces;
    }

    /** The lost sites in the user's provinces, or in the one named by ProvinceName when it is not "". */
    static JsonElement siteLoss(StubServer server, StubServer.Call call) throws StubServer.Refusal {
        Set<String> names = new HashSet<>();
        for (JsonElement province : provinces(server, call.user).getAsJsonArray()) {
            names.add(province.getAsJsonObject().get("ProvinceName").getAsString());
        }
        String named = call.text("ProvinceName");
        JsonArray rows = new JsonArray();
        for (JsonObject row : reports(server, "SiteLoss")) {
            JsonObject site = site(server, row.get("SiteId").getAsString());
            String province = provinceName(server, site.get("Province").getAsString());
            if (names.contains(province) && (named.equals("") || named.equals(province))) {
                row.addProperty("Province", province);
                row.addProperty("District", site.get("District").getAsString());
                rows.add(row);
            }
        }
        return rows;
    }

    static JsonObject site(StubServer server, String key) throws StubServer.Refusal {
        for (JsonElement site : server.data.getAsJsonArray("Sites")) {
            if (site.getAsJsonObject().get("SiteKey").getAsString().equals(key)) {
                return site.getAsJsonObject();
            }
        }
        throw new StubServer.Refusal(1, "Không tìm thấy trạm " + key + ".");
    }

    static String provinceName(StubServer server, String code) {
        for (JsonElement province : server.data.getAsJsonArray("Provinces")) {
            if (province.getAsJsonObject().get("ProvinceCode").getAsString().equals(code)) {
                return province.getAsJsonObject().get("ProvinceName").getAsString();
            }
        }
        return code;
    }

    /** Copies of the rows of a SiteReports list. */
    static List<JsonObject> reports(StubServer server, String name) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement row : server.data.getAsJsonObject("SiteReports").getAsJsonArray(name)) {
            rows.add(row.getAsJsonObject().deepCopy());
        }
        return rows;
    }

    /** The rows whose DateTime falls from FromDate to ToDate (both "dd/MM/yyyy", inclusive), by date. */
    static List<JsonObject> between(List<JsonObject> rows, StubServer.Call call) throws StubServer.Refusal {
        LocalDate from;
        LocalDate to;
        try {
            from = date(call.text("FromDate"));
            to = date(call.text("ToDate"));
        } catch (DateTimeParseException | StringIndexOutOfBoundsException e) {
            throw new StubServer.Refusal(2, "Ngày không hợp lệ.");
        }
        List<JsonObject> kept = new ArrayList<>();
        for (JsonObject row : rows) {
            LocalDate day = date(row.get("DateTime").getAsString());
            if (!day.isBefore(from) && !day.isAfter(to)) {
                kept.add(row);
            }
        }
        kept.sort(Comparator.comparing(row -> date(row.get("DateTime").getAsString())));
        return kept;
    }

    /** The date of a "dd/MM/yyyy…" text. */
    static LocalDate date(String text) {
        return LocalDate.parse(text.substring(0, 10), DATE);
    }

    static double sum(JsonObject row, String... names) {
        double total = 0;
        for (String name : names) {
            total += row.get(name).getAsDouble();
        }
        return total;
    }

    static JsonArray array(List<JsonObject> rows) {
        JsonArray array = new JsonArray();
        rows.forEach(array::add);
        return array;
    }
}
