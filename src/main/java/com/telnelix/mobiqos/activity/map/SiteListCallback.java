package com.telnelix.mobiqos.activity.map;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.model.ApiResponse;

import app.util.RestClient;

import com.google.gson.Gson;
import com.google.gson.v.a_2;
import com.telnelix.mobiqos.data.model.SiteDataInfo;

import h.f_2;
import h.g0;
import h.g_2;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;

/**
 * Fills the owner's sitesByKey map from the site list response and redraws; every outcome clears
 * loadingSites and hides the progress view.
 */
class SiteListCallback implements g_2 {

    final TrackMapFragment owner;

    @SuppressWarnings("WeakerAccess")
    SiteListCallback(TrackMapFragment o) {
        owner = o;
    }

    @Override
    public void a(f_2 call, g0 response) {
        String res = response.a().s();

        try {
            ApiResponse apiRes = RestClient.parseRestResult(res);
            if (apiRes.code == 0) {
                // Load result to list site, and show it
                owner.sitesByKey = new Hashtable<>();

                JSONArray rawSites = apiRes.asArray();
                Gson gs = new Gson();
                Type sitesType = new a_2<ArrayList<SiteDataInfo>>() {
                }.e();
                ArrayList<SiteDataInfo> siteInfos = gs.j(rawSites.toString(), sitesType);

                for (SiteDataInfo si : siteInfos) {
                    // Null entries are skipped, and when a SiteKey repeats the first entry wins.
                    if (si != null && !owner.sitesByKey.containsKey(si.SiteKey)) {
                        owner.sitesByKey.put(si.SiteKey, si);
                    }
                }

                owner.loadingSites = false;
                owner.setProgressVisibility(View.GONE);
                owner.redrawSites();

            } else {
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
    public void b(f_2 call, IOException ex) {
        owner.loadingSites = false;
        owner.setProgressVisibility(View.GONE);

        call.cancel();
        owner.showToast("Có lỗi khi truy xuất dữ liệu trạm!", Toast.LENGTH_LONG);
        Log.e(owner.TAG, ex.toString());
    }
}
