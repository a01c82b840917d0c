package com.telnelix.mobiqos.activity.map;

import android.view.View;

import app.model.ApiResponse;

import app.util.RestClient;

import com.google.gson.Gson;
import com.google.gson.e_2;
import com.google.gson.v.a_2;
import com.telnelix.mobiqos.application.Logger;
import com.telnelix.mobiqos.data.model.CellServeInfo;

import h.f_2;
import h.g0;
import h.g_2;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * API callback
 */
class CellServeCallback implements g_2 {
    /**
     * Results are written through holder.owner, and unlike the site and dead-point callbacks no
     * loading flag is reset here, only the progress view.
     */
    final TrackMapFragment.CellServeHolder holder;

    @SuppressWarnings("WeakerAccess")
    CellServeCallback(TrackMapFragment.CellServeHolder h) {
        holder = h;
    }

    @Override
    public void a(f_2 call, g0 response) {
        String respData = response.a().s();
        ApiResponse apiResponse;
        try {
            apiResponse = RestClient.parseRestResult(respData);
            if (apiResponse.code == 0) {
                JSONArray rawPoints = apiResponse.asArray();

                e_2 builder = new e_2();
                builder.e();
                // Timestamps in the response must match this exact pattern, e.g. 05/03/2021
                // 14:07:09; any other form makes parsing throw and ends in the generic error.
                builder.c("dd/MM/yyyy HH:mm:ss");
                Gson gs = builder.b();
                Type serveType = new a_2<ArrayList<CellServeInfo>>() {
                }.e();

                // Dữ liệu các site đo
                holder.owner.cellServeInfos = gs.j(rawPoints.toString(), serveType);

                // Hiển thị điểm đo
                holder.owner.setProgressVisibility(View.GONE);
                holder.owner.showMeasuredPoints();

            } else {
                // Không thành công?
                holder.owner.setProgressVisibility(View.GONE);
                holder.owner.showError(apiResponse.message);
            }
        } catch (Exception ex) {
            Logger.debug(holder.owner.TAG, ex.toString());

            holder.owner.setProgressVisibility(View.GONE);
            holder.owner.showError("Có lỗi khi hiển thị dữ liệu!");
        }
    }

    @Override
    public void b(f_2 call, IOException e) {
        holder.owner.setProgressVisibility(View.GONE);
        holder.owner.showError("Có lỗi khi truy xuất dữ liệu!");
    }
}
