/*
 * Handles the years response for BenchmarkAreaFragment. On code 0 it replaces the fragment's years
 * list; if the list has entries it selects the first year and starts a data load, and if it is
 * empty it clears year. Any other code leaves the fragment unchanged, and a failed request is only
 * logged.
 */
package app.benchmark;

import android.util.Log;

import app.model.ApiResponse;
import app.util.RestClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;

class RegionYearsCallback implements Callback {
    final BenchmarkAreaFragment fragment;

    RegionYearsCallback(BenchmarkAreaFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        ApiResponse apiResponse = RestClient.parseRestResult(response.body().string());
        if (apiResponse.code == 0) {
            JSONArray jsonArray = apiResponse.asArray();

            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<String>>() {
            }.getType();

            fragment.years = gson.fromJson(jsonArray.toString(), type);
            if (fragment.years.size() > 0) {
                // Resetting yearIndex keeps the dialog's year selection inside the new list's
                // range.
                fragment.yearIndex = 0;
                fragment.year = fragment.years.get(0);

                // Runs on the HTTP callback thread. loadBenchmarkData only checks loading and
                // queues network work, so it touches no views here.
                fragment.loadBenchmarkData();
            } else {
                fragment.year = "";
            }
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e(fragment.tag, e.toString());
    }
}
