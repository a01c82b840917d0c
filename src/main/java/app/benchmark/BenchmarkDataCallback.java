package app.benchmark;

import android.util.Log;
import android.view.View;

import app.model.ApiResponse;
import app.util.RestClient;

import com.google.android.gms.maps.model.Polygon;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telnelix.mobiqos.application.AppMobiQoS;
import com.telnelix.mobiqos.data.model.DkscAreaBMInfo;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;

/**
 * On code 0 with rows, it clears the previous polygons and loads each region's shape. Rows with a
 * null or 0 RegionId are reported at once under key 0, so progress can still finish. An empty
 * result clears the polygons, hides progress and shows a notice. Any other code hides progress,
 * clears loading and shows the error notice, as a failed request does.
 */
class BenchmarkDataCallback implements Callback {
    final BenchmarkAreaFragment fragment;

    BenchmarkDataCallback(BenchmarkAreaFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        ApiResponse apiResponse = RestClient.parseRestResult(response.body().string());
        if (apiResponse.code == 0) {
            JSONArray jsonArray = apiResponse.asArray();

            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<DkscAreaBMInfo>>() {
            }.getType();

            fragment.areaInfos = gson.fromJson(jsonArray.toString(), type);

            if (fragment.areaInfos.size() == 0) {
                fragment.loading = false;
                fragment.setProgressVisibility(View.GONE);

                AppMobiQoS.executor.getMainExecutor().execute(() -> {
                    // Polygon work runs on the main-thread executor. After remove() is called on each
                    // old polygon, mapPolygons is replaced with a new list.
                    if (fragment.mapPolygons.size() > 0) {
                        for (Polygon polygon : fragment.mapPolygons) {
                            polygon.remove();
                        }

                        fragment.mapPolygons = new ArrayList<>();
                    }
                });

                fragment.showMessage("Không tìm thấy dữ liệu đo kiểm.");
            } else {
                // Replaced before the main-thread task starts, so ids from the previous load never
                // count toward this one.
                fragment.loadedRegions = new Hashtable<>();

                AppMobiQoS.executor.getMainExecutor().execute(() -> {
                    if (fragment.mapPolygons.size() > 0) {
                        for (Polygon polygon : fragment.mapPolygons) {
                            polygon.remove();
                        }

                        fragment.mapPolygons = new ArrayList<>();
                    }

                    for (DkscAreaBMInfo areaInfo : fragment.areaInfos) {
                        if (areaInfo.RegionId != null && areaInfo.RegionId != 0) {
                            fragment.loadRegion(areaInfo);
                        } else {
                            fragment.onRegionLoaded(areaInfo.RegionId != null ? areaInfo.RegionId : 0L);
                        }
                    }
                });
            }
        } else {
            fragment.loading = false;
            fragment.setProgressVisibility(View.GONE);

            fragment.showMessage("Có lỗi khi lấy dữ liệu đo kiểm.");
        }
    }

    /**
     * Hides progress and clears loading, so the user can request data again.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        Log.e(fragment.tag, e.toString());

        fragment.setProgressVisibility(View.GONE);
        fragment.loading = false;

        fragment.showMessage("Có lỗi khi lấy dữ liệu đo kiểm.");
    }
}
