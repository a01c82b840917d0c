/*
 * Handles the OkHttp reply for cell-serving data. The body is parsed by RestClient into an
 * ApiResponse, and on code 0 its array is decoded with Gson into a list of CellServeInfo, stored
 * on the owning TrackMapFragment, which is then asked to show measured points. A nonzero code, any
 * exception while parsing or showing, or a transport failure hides the progress view and reports
 * an error through the owner instead.
 */
package com.telnelix.mobiqos.activity.map;

import android.view.View;

import app.model.ApiResponse;

import app.util.RestClient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telnelix.mobiqos.application.Logger;
import com.telnelix.mobiqos.data.model.CellServeInfo;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * API callback
 */
class CellServeCallback implements Callback {
    /**
     * Results are written through owner, and unlike the site and dead-point callbacks no
     * loading flag is reset here, only the progress view.
     */
    final TrackMapFragment owner;

    @SuppressWarnings("WeakerAccess")
    CellServeCallback(TrackMapFragment o) {
        owner = o;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        ApiResponse apiResponse;
        try {
            String respData = response.body().string();
            apiResponse = RestClient.parseRestResult(respData);
            // Only code 0 counts as success; any other code passes the server's own message to
            // showError.
            if (apiResponse.code == 0) {
                JSONArray rawPoints = apiResponse.asArray();

                GsonBuilder builder = new GsonBuilder();
                builder.setPrettyPrinting();
                builder.setDateFormat("dd/MM/yyyy HH:mm:ss");
                Gson gs = builder.create();
                // The anonymous TypeToken subclass keeps ArrayList<CellServeInfo> readable at
                // runtime, so Gson builds CellServeInfo elements rather than generic maps.
                Type serveType = new TypeToken<ArrayList<CellServeInfo>>() {
                }.getType();

                // Dữ liệu các site đo
                owner.cellServeInfos = gs.fromJson(rawPoints.toString(), serveType);

                // Hiển thị điểm đo
                owner.setProgressVisibility(View.GONE);
                // Progress is hidden before drawing. If showMeasuredPoints throws, the catch hides
                // it again and shows a generic error.
                owner.showMeasuredPoints();

            } else {
                // Không thành công?
                owner.setProgressVisibility(View.GONE);
                owner.showError(apiResponse.message);
            }
        } catch (Exception ex) {
            // Failures from reading the body, parsing, asArray or Gson all end here, and only the
            // exception text is logged.
            Logger.debug(owner.TAG, ex.toString());

            owner.setProgressVisibility(View.GONE);
            owner.showError("Có lỗi khi hiển thị dữ liệu!");
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Runs when no response arrived at all, such as on a network error.
        owner.setProgressVisibility(View.GONE);
        owner.showError("Có lỗi khi truy xuất dữ liệu!");
    }
}
