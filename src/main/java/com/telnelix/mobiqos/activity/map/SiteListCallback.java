/*
 * Handles the OkHttp reply for the site list. On code 0 the body is decoded with Gson into
 * SiteDataInfo objects and indexed by SiteKey into a fresh Hashtable on the owning
 * TrackMapFragment, and the owner then redraws sites. Every outcome clears the owner's
 * loadingSites flag and hides the progress view. A nonzero code does this silently, while
 * exceptions and transport failures show a long toast.
 */
package com.telnelix.mobiqos.activity.map;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.model.ApiResponse;

import app.util.RestClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telnelix.mobiqos.data.model.SiteDataInfo;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;

class SiteListCallback implements Callback {

    final TrackMapFragment owner;

    @SuppressWarnings("WeakerAccess")
    SiteListCallback(TrackMapFragment o) {
        owner = o;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            String res = response.body().string();
            ApiResponse apiRes = RestClient.parseRestResult(res);
            if (apiRes.code == 0) {
                // Load result to list site, and show it
                owner.sitesByKey = new Hashtable<>();

                JSONArray rawSites = apiRes.asArray();
                Gson gs = new Gson();
                Type sitesType = new TypeToken<ArrayList<SiteDataInfo>>() {
                }.getType();
                ArrayList<SiteDataInfo> siteInfos = gs.fromJson(rawSites.toString(), sitesType);

                for (SiteDataInfo si : siteInfos) {
                    // Null entries are skipped and the first site with a key wins: keys A, B, A
                    // keep the first A. Hashtable rejects a null key, so a site with a null
                    // SiteKey throws into the catch.
                    if (si != null && !owner.sitesByKey.containsKey(si.SiteKey)) {
                        owner.sitesByKey.put(si.SiteKey, si);
                    }
                }

                // The flag is cleared before redrawing, so it is already false if redrawSites
                // throws.
                owner.loadingSites = false;
                owner.setProgressVisibility(View.GONE);
                owner.redrawSites();

            } else {
                // A nonzero code shows nothing, and the earlier map stays, since it is replaced
                // only on success.
                owner.loadingSites = false;
                owner.setProgressVisibility(View.GONE);
            }
        } catch (Exception ex) {
            owner.loadingSites = false;
            owner.setProgressVisibility(View.GONE);
            owner.showToast("Có lỗi khi hiển thị dữ liệu trạm!", Toast.LENGTH_LONG);
            Log.e("displayListSite", ex.toString());
        }
    }

    @Override
    public void onFailure(Call call, IOException ex) {
        owner.loadingSites = false;
        owner.setProgressVisibility(View.GONE);

        call.cancel();
        owner.showToast("Có lỗi khi truy xuất dữ liệu trạm!", Toast.LENGTH_LONG);
        Log.e(owner.TAG, ex.toString());
    }
}
