/*
 * Handles the OkHttp reply for dead-point data. The body is logged and parsed into an ApiResponse;
 * on code 0 it is decoded with Gson into DeadPointInfo objects, stored on the owning
 * TrackMapFragment, which then draws them. Every path clears the owner's loadingDeadPoints flag
 * and hides the progress view: success, server error, exception and transport failure alike.
 */
package com.telnelix.mobiqos.activity.map;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.model.ApiResponse;

import app.util.RestClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telnelix.mobiqos.data.model.DeadPointInfo;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;

class DeadPointCallback implements Callback {

    final TrackMapFragment owner;

    @SuppressWarnings("WeakerAccess")
    DeadPointCallback(TrackMapFragment o) {
        owner = o;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            String res = response.body().string();
            // Logs the status code followed directly by the whole body, e.g. "onResponse 200" then
            // the JSON, on every response.
            Log.e(owner.TAG, "onResponse " + response.code() + res);

            ApiResponse apiRes = RestClient.parseRestResult(res);
            if (apiRes.code == 0) {
                JSONArray pointsData = apiRes.asArray();
                Gson gs = new Gson();
                Type pointsType = new TypeToken<ArrayList<DeadPointInfo>>() {
                }.getType();
                owner.deadPoints = gs.fromJson(pointsData.toString(), pointsType);

                // The flag is cleared before drawing, so it is already false if drawDeadPoints
                // throws; the catch clears it again.
                owner.loadingDeadPoints = false;
                owner.setProgressVisibility(View.GONE);

                // Hiển thị các điểm vùng tối
                owner.drawDeadPoints();

            } else {
                owner.loadingDeadPoints = false;
                owner.setProgressVisibility(View.GONE);
                owner.showError(apiRes.message);
            }
        } catch (Exception ex) {
            // Parse or draw failures are shown as a long toast, while a nonzero code goes through
            // showError with the server message.
            owner.loadingDeadPoints = false;
            owner.setProgressVisibility(View.GONE);
            owner.showToast("Có lỗi khi hiển thị dữ liệu!", Toast.LENGTH_LONG);
            Log.e("showDeadPoint", ex.toString());
        }
    }

    @Override
    public void onFailure(Call call, IOException ex) {
        // Transport failure: the same reset as the other branches, followed by a toast and the
        // logged exception.
        owner.loadingDeadPoints = false;
        owner.setProgressVisibility(View.GONE);
        owner.showToast("Có lỗi khi truy xuất dữ liệu!", Toast.LENGTH_LONG);
        Log.e("showDeadPoint", ex.toString());
    }
}
