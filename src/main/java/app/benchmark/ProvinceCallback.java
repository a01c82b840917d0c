/*
 * Handles the asynchronous reply to the province list request made by
 * SiteLossFragment.loadProvinces and writes the parsed list into the fragment's provinces field.
 * On success it puts an all-provinces entry first. Then, on the main executor, it binds the list
 * to the province spinner, selects that entry and starts the first site-loss load. On a non-zero
 * result code or a transport failure it only shows an error message, so no report is requested.
 */
package app.benchmark;

import android.util.Log;
import android.widget.ArrayAdapter;

import app.model.ApiResponse;
import app.util.RestClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telnelix.mobiqos.application.AppMobiQoS;
import com.telnelix.mobiqos.data.model.ProvinceInfo;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;

class ProvinceCallback implements Callback {

    final SiteLossFragment fragment;

    ProvinceCallback(SiteLossFragment _fragment) {
        fragment = _fragment;
    }


    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String retval = response.body().string();
        ApiResponse apiResponse = RestClient.parseRestResult(retval);
        // Only a zero code counts as success; any other code shows the error message and leaves
        // the spinner untouched.
        if (apiResponse.code == 0) {
            JSONArray array = apiResponse.asArray();
            Gson gson = new Gson();
            Type listtype = new TypeToken<ArrayList<ProvinceInfo>>() {
            }.getType();
            fragment.provinces = gson.fromJson(array.toString(), listtype);

            // This entry has an empty first field, and loadSiteLoss treats position 0 as no
            // province filter, so every server entry moves up by one position.
            fragment.provinces.add(0, new ProvinceInfo("", "Tất cả"));
            // Adapter and spinner work must run on the main thread, and loadSiteLoss is chained
            // after it so it reads a spinner that already holds the list.
            AppMobiQoS.executor.getMainExecutor().execute(() -> {
                ArrayAdapter<ProvinceInfo> itemsAdapter =
                        new ArrayAdapter<ProvinceInfo>(fragment.context, android.R.layout.simple_spinner_item, fragment.provinces);
                itemsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                fragment.provinceSpinner.setAdapter(itemsAdapter);
                fragment.provinceSpinner.setSelection(0);
                fragment.loadSiteLoss();
            });
        } else {
            fragment.showMessage("Có lỗi khi lấy danh mục tỉnh.");
        }

    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e(fragment.tag, e.toString());
        fragment.showMessage("Có lỗi khi lấy danh mục tỉnh.");
    }
}
