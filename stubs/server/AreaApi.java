// Part of the stand-in backend server (see StubServer): benchmark years, area data, region shapes and the area docs page.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class AreaApi {
    private AreaApi() {
    }

    static void register(StubServer server) {
        JsonObject area = server.data.getAsJsonObject("AreaBenchmark");
        server.api("/api/dksc/get-years", call -> area.get("Years"));
        server.api("/api/dksc/area-benchmark", call -> benchmark(server, area, call));
        server.api("/api/util/get-region", call -> region(server, area, call));
        server.raw("/docs/info_area.html", exchange -> StubServer.send(exchange, 200, "text/html; charset=utf-8",
                ("<html><head><meta charset=\"utf-8\"><title>Thông tin</title></head><body>"
                        + "<h3>Đo kiểm theo vùng</h3>"
                        + "<p>Bản đồ tô màu mỗi tỉnh hoặc huyện theo giá trị trung bình của chỉ số đã chọn trong năm đo kiểm.</p>"
                        + "<p>Chạm vào một vùng để xem tên và giá trị trung bình. Nút dữ liệu chọn chỉ số, năm và cấp tỉnh/huyện.</p>"
                        + "</body></html>").getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Averages the measurement rows of the Field and Year per province (Type "0", over the rows of its districts) or
     * per district (Type "1"), within the caller's provinces.
     */
    static JsonElement benchmark(StubServer server, JsonObject area, StubServer.Call call) throws StubServer.Refusal {
        String type = call.text("Type");
        if (!type.equals("0") && !type.equals("1")) {
            throw new StubServer.Refusal(1, "Loại vùng không hợp lệ.");
        }
        JsonArray allowed = call.user.getAsJsonArray("Provinces");
        Map<JsonObject, double[]> sums = new LinkedHashMap<>();
        for (JsonElement element : area.getAsJsonArray("Measurements")) {
            JsonObject row = element.getAsJsonObject();
            if (!row.get("Field").getAsString().equals(call.text("Field")) || !row.get("Year").getAsString().equals(call.text("Year"))) {
                continue;
            }
            JsonObject district = findRegion(area, row.get("Region").getAsLong());
            String province = district.get("ProvinceCode").getAsString();
            if (!allowed.contains(district.get("ProvinceCode"))) {
                continue;
            }
            JsonObject region = type.equals("1") ? district : findProvinceRegion(area, province);
            double[] sum = sums.computeIfAbsent(region, key -> new double[2]);
            sum[0] += row.get("Value").getAsDouble();
            sum[1]++;
        }
        JsonArray result = new JsonArray();
        for (Map.Entry<JsonObject, double[]> entry : sums.entrySet()) {
            JsonObject region = entry.getKey();
            JsonObject info = new JsonObject();
            info.addProperty("ProvinceCode", region.get("ProvinceCode").getAsString());
            info.addProperty("ProvinceName", provinceName(server, region.get("ProvinceCode").getAsString()));
            info.addProperty("District", region.get("District").getAsString());
            info.addProperty("Ward", "");
            info.addProperty("RegionId", region.get("Id").getAsLong());
            info.addProperty("Value", Math.round(entry.getValue()[0] / entry.getValue()[1] * 100) / 100.0);
            result.add(info);
        }
        return result;
    }

    /** The region whose id is the body: its place, centre and rings as the JSON text Coordinates. */
    static JsonElement region(StubServer server, JsonObject area, StubServer.Call call) throws StubServer.Refusal {
        JsonObject region;
        try {
            region = findRegion(area, Long.parseLong(call.value()));
        } catch (NumberFormatException e) {
            region = null;
        }
        if (region == null) {
            throw new StubServer.Refusal(1, "Không tìm thấy vùng " + call.value());
        }
        JsonObject info = new JsonObject();
        info.addProperty("Id", region.get("Id").getAsLong());
        info.addProperty("Province", provinceName(server, region.get("ProvinceCode").getAsString()));
        info.addProperty("District", region.get("District").getAsString());
        info.addProperty("Lat", region.get("Lat").getAsDouble());
        info.addProperty("Lng", region.get("Lng").getAsDouble());
        info.addProperty("Coordinates", StubServer.gson.toJson(region.get("Rings")));
        return info;
    }

    static JsonObject findRegion(JsonObject area, long id) {
        for (JsonElement element : area.getAsJsonArray("Regions")) {
            if (element.getAsJsonObject().get("Id").getAsLong() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** The province's own region: the one of its code with no district. */
    static JsonObject findProvinceRegion(JsonObject area, String provinceCode) {
        for (JsonElement element : area.getAsJsonArray("Regions")) {
            JsonObject region = element.getAsJsonObject();
            if (region.get("ProvinceCode").getAsString().equals(provinceCode) && region.get("District").getAsString().isEmpty()) {
                return region;
            }
        }
        throw new IllegalStateException("no region for province " + provinceCode);
    }

    static String provinceName(StubServer server, String provinceCode) {
        for (JsonElement element : server.data.getAsJsonArray("Provinces")) {
            if (element.getAsJsonObject().get("ProvinceCode").getAsString().equals(provinceCode)) {
                return element.getAsJsonObject().get("ProvinceName").getAsString();
            }
        }
        return "";
    }
}
