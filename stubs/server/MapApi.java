// Part of the stand-in backend server (see StubServer): sites, site search, cell locations and dead points on the map.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class MapApi {
    // A cell's sector: this far from the site, this many degrees to each side of its azimuth.
    private static final double SECTOR_METERS = 300;
    private static final double SECTOR_HALF_DEGREES = 30;
    private static final double EARTH_METERS = 6371009;

    private MapApi() {
    }

    static void register(StubServer server) {
        server.api("/api/site/search-nearest", call -> nearest(server, call));
        server.api("/api/site/search-sitekey-prefix", call -> keysWithPrefix(server, call.value()));
        server.api("/api/site/search-location", call -> location(server, call.value()));
        server.api("/api/cell/get-location", call -> cellLocation(server, call.value()));
        server.api("/api/cat/provinces-deadpoint", call -> SiteApi.provinces(server, self(call)));
        server.api("/api/dksc/dead-point", call -> deadPoints(server, call));
        server.raw("/docs/info_map.html", exchange -> StubServer.send(exchange, 200, "text/html; charset=utf-8",
                ("<html><head><meta charset=\"utf-8\"><title>Thông tin</title></head><body>"
                        + "<h3>Bản đồ đo kiểm</h3>"
                        + "<p>Bản đồ hiện vị trí của bạn, đường nối tới trạm phục vụ và các điểm đo, tô màu theo mức tín hiệu.</p>"
                        + "<p>Các nút bên phải: vị trí của tôi, tìm trạm/tọa độ/địa chỉ, menu (vẽ lại, loại bản đồ, lưu vết, cánh cell, điểm đen), "
                        + "chụp màn hình, lưu log, mở log đã lưu, xóa điểm đo. Nhấn giữ trên bản đồ để vẽ các trạm quanh điểm đó.</p>"
                        + "</body></html>").getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * {"Lat", "Lng", "NumBTS", "IsFull", "UserId"} → the NumBTS sites nearest to the point, nearest first, as
     * SiteDataInfo; with IsFull "1" each carries its cell names and, per cell, the sector drawn from its azimuth.
     */
    static JsonElement nearest(StubServer server, StubServer.Call call) throws StubServer.Refusal {
        double lat;
        double lng;
        int count;
        try {
            lat = Double.parseDouble(call.text("Lat"));
            lng = Double.parseDouble(call.text("Lng"));
            count = Integer.parseInt(call.text("NumBTS"));
        } catch (NumberFormatException e) {
            throw new StubServer.Refusal(2, "Lat, Lng và NumBTS phải là số.");
        }
        List<JsonObject> sites = new ArrayList<>();
        for (JsonElement site : server.data.getAsJsonArray("Sites")) {
            sites.add(site.getAsJsonObject());
        }
        sites.sort(Comparator.comparingDouble(site -> meters(lat, lng, site.get("Latitude").getAsDouble(), site.get("Longitude").getAsDouble())));
        boolean full = "1".equals(call.text("IsFull"));
        JsonArray result = new JsonArray();
        for (JsonObject site : sites.subList(0, Math.max(0, Math.min(count, sites.size())))) {
            JsonObject info = new JsonObject();
            info.addProperty("SiteKey", site.get("SiteKey").getAsString());
            info.addProperty("Latitude", site.get("Latitude").getAsString());
            info.addProperty("Longitude", site.get("Longitude").getAsString());
            info.addProperty("Is4g", site.get("Is4g").getAsString());
            List<String> names = new ArrayList<>();
            List<String> shapes = new ArrayList<>();
            for (JsonElement element : site.getAsJsonArray("Cells")) {
                JsonObject cell = element.getAsJsonObject();
                names.add(cell.get("CellKey").getAsString());
                List<String> numbers = new ArrayList<>();
                for (double[] point : sector(site, cell)) {
                    numbers.add(number(point[1]));
                    numbers.add(number(point[0]));
                }
                shapes.add(String.join(",", numbers));
            }
            info.addProperty("Cells", full ? String.join("@", names) : "");
            info.addProperty("Coordinates", full ? String.join("@", shapes) : "");
            result.add(info);
        }
        return result;
    }

    /** The site keys that start with the prefix, in order. */
    static JsonElement keysWithPrefix(StubServer server, String prefix) {
        List<String> keys = new ArrayList<>();
        for (JsonElement site : server.data.getAsJsonArray("Sites")) {
            String key = site.getAsJsonObject().get("SiteKey").getAsString();
            if (!prefix.isEmpty() && key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        keys.sort(null);
        JsonArray result = new JsonArray();
        keys.forEach(result::add);
        return result;
    }

    /** {"Latitude", "Longitude"} of the site, as text. */
    static JsonElement location(StubServer server, String key) throws StubServer.Refusal {
        JsonObject site = SiteApi.site(server, key);
        JsonObject info = new JsonObject();
        info.addProperty("Latitude", site.get("Latitude").getAsString());
        info.addProperty("Longitude", site.get("Longitude").getAsString());
        return info;
    }

    /** {"CellLocation": {CellKey, CellLat, CellLng (the tip of its sector), SiteLat, SiteLng}} of a cell key. */
    static JsonElement cellLocation(StubServer server, String cellKey) throws StubServer.Refusal {
        for (JsonElement element : server.data.getAsJsonArray("Sites")) {
            JsonObject site = element.getAsJsonObject();
            for (JsonElement cell : site.getAsJsonArray("Cells")) {
                if (cell.getAsJsonObject().get("CellKey").getAsString().equals(cellKey)) {
                    double[] tip = sector(site, cell.getAsJsonObject()).get(2);
                    JsonObject location = new JsonObject();
                    location.addProperty("CellKey", cellKey);
                    location.addProperty("CellLat", number(tip[0]));
                    location.addProperty("CellLng", number(tip[1]));
                    location.addProperty("SiteLat", site.get("Latitude").getAsString());
                    location.addProperty("SiteLng", site.get("Longitude").getAsString());
                    JsonObject data = new JsonObject();
                    data.add("CellLocation", location);
                    return data;
                }
            }
        }
        throw new StubServer.Refusal(1, "Không tìm thấy cell " + cellKey + ".");
    }

    /**
     * {"Year", "ProvinceCode", "Field" ("RXLEV" for 2G, "RSCP" for 3G), "UserId"} → the dead points of the user's
     * provinces that match, "" matching all, as DeadPointInfo.
     */
    static JsonElement deadPoints(StubServer server, StubServer.Call call) throws StubServer.Refusal {
        String field = call.text("Field");
        String ran = field.equals("RXLEV") ? "2G" : field.equals("RSCP") ? "3G" : "";
        if (ran.isEmpty() && !field.isEmpty()) {
            throw new StubServer.Refusal(2, "Chỉ số " + field + " không hợp lệ.");
        }
        JsonArray allowed = self(call).getAsJsonArray("Provinces");
        JsonArray result = new JsonArray();
        for (JsonElement element : server.data.getAsJsonArray("DeadPoints")) {
            JsonObject point = element.getAsJsonObject();
            String province = point.get("ProvinceCode").getAsString();
            if (allowed.contains(point.get("ProvinceCode")) && matches(call.text("Year"), point.get("Year").getAsString())
                    && matches(call.text("ProvinceCode"), province) && matches(ran, point.get("Ran").getAsString())) {
                JsonObject info = new JsonObject();
                for (String name : new String[]{"IdPoint", "Year", "Operator", "Ran", "LatPoint", "LongPoint", "AvgValue"}) {
                    info.addProperty(name, point.get(name).getAsString());
                }
                info.addProperty("Province", SiteApi.provinceName(server, province));
                result.add(info);
            }
        }
        return result;
    }

    /** The caller, who must be the user the body names (a JSON string or a UserId member). */
    static JsonObject self(StubServer.Call call) throws StubServer.Refusal {
        String id = call.body.isJsonObject() ? call.text("UserId") : call.value();
        if (!call.user.get("Id").getAsString().equals(id)) {
            throw new StubServer.Refusal(3, "Người dùng không hợp lệ.");
        }
        return call.user;
    }

    private static boolean matches(String wanted, String value) {
        return wanted.isEmpty() || wanted.equals(value);
    }

    /**
     * The cell's sector as {lat, lng} points: the site, then the points at its radius 30° left of, on and right of
     * its azimuth (the third point is the one the map labels).
     */
    static List<double[]> sector(JsonObject site, JsonObject cell) {
        double lat = site.get("Latitude").getAsDouble();
        double lng = site.get("Longitude").getAsDouble();
        double azimuth = cell.get("Azimuth").getAsDouble();
        List<double[]> points = new ArrayList<>();
        points.add(new double[]{lat, lng});
        for (double heading : new double[]{azimuth - SECTOR_HALF_DEGREES, azimuth, azimuth + SECTOR_HALF_DEGREES}) {
            points.add(offset(lat, lng, SECTOR_METERS, heading));
        }
        return points;
    }

    /** The point the distance away from (lat, lng) along the heading (degrees clockwise from north), on a sphere. */
    static double[] offset(double lat, double lng, double meters, double heading) {
        double d = meters / EARTH_METERS;
        double h = Math.toRadians(heading);
        double p1 = Math.toRadians(lat);
        double p2 = Math.asin(Math.sin(p1) * Math.cos(d) + Math.cos(p1) * Math.sin(d) * Math.cos(h));
        double l2 = Math.toRadians(lng) + Math.atan2(Math.sin(h) * Math.sin(d) * Math.cos(p1), Math.cos(d) - Math.sin(p1) * Math.sin(p2));
        return new double[]{Math.toDegrees(p2), Math.toDegrees(l2)};
    }

    /** Great-circle distance in metres. */
    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * EARTH_METERS * Math.asin(Math.sqrt(a));
    }

    private static String number(double value) {
        return String.format(Locale.ROOT, "%.6f", value);
    }
}
