/*
 * Receives the site-loss report reply requested by SiteLossFragment.loadSiteLoss. Both the
 * response path and the failure path first hide the progress bar and clear the fragment's
 * isLoading flag, which lets the next search run. A zero result code stores the parsed list in
 * siteLossList and renders it through showSiteLossTable; otherwise a message is shown.
 */
package app.benchmark;

import android.util.Log;
import android.view.View;

import app.model.ApiResponse;
import app.util.RestClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telnelix.mobiqos.application.Logger;
import com.telnelix.mobiqos.data.model.SiteLossInfo;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;

class SiteLossCallback implements Callback {

    final SiteLossFragment fragment;

    SiteLossCallback(SiteLossFragment _fragment) {
        this.fragment = _fragment;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // These are cleared before the body is read or parsed, so an error code or a parse
        // exception still leaves the fragment able to start another search.
        fragment.setProgressVisibility(View.GONE);
        fragment.isLoading = false;
        String retval = response.body().string();
        Logger.debug(fragment.tag, retval);
        ApiResponse apiResponse = RestClient.parseRestResult(retval);
        if (apiResponse.code == 0) {
            JSONArray array = apiResponse.asArray();
            Gson gson = new Gson();
            Type listtype = new TypeToken<ArrayList<SiteLossInfo>>() {
            }.getType();
            fragment.siteLossList = gson.fromJson(array.toString(), listtype);

            fragment.showSiteLossTable();
        } else {
            // A server-supplied message takes priority; an empty one falls back to the same fixed
            // text that onFailure uses.
            if (!apiResponse.message.equals(""))
                fragment.showMessage(apiResponse.message);
            else
                fragment.showMessage("Có lỗi khi lấy thông tin của trạm");
        }
    }


    @Override
    public void onFailure(Call call, IOException e) {
        Log.e(fragment.tag + " onFailure", e.toString());
        fragment.setProgressVisibility(View.GONE);
        fragment.isLoading = false;
        fragment.showMessage("Có lỗi khi lấy thông tin của trạm");
    }
}
