/*
 * Shows general information for one site, identified by a key passed in the fragment arguments.
 * newInstance stores the key, onCreate reads it back, and the first onCreateView binds the views
 * and calls loadSiteInfo. That method sends a POST to the site-info endpoint with the session
 * token. Its callback parses the reply into a SiteGeneralInfo and posts the label text and a cell
 * list adapter to the main thread. Progress and error display go through small helpers that post
 * to the main looper, so the network callbacks can call them from whatever thread they run on.
 */
package app.benchmark;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.model.ApiResponse;
import app.ui.list.CellDataAdapter;
import app.util.DialogUtil;
import app.util.RestClient;
import app.util.UserSessionManager;

import com.google.gson.Gson;
import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.data.model.SiteGeneralInfo;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONObject;

public class SiteInfoFragment extends Fragment {

    /**
     * Bundle key shared by newInstance and onCreate; both must use the same key for the site key
     * to reach the fragment.
     */
    private static final String ARG_PARAM1 = "siteKey";

    final String tag = SiteInfoFragment.class.getSimpleName();
    /**
     * Stays empty when the fragment has no arguments, and onCreateView then starts no load.
     */
    String siteKey = "";

    UserSessionManager session;
    ProgressBar progressBar;
    /**
     * Filled by the response callback and read by the runnable it posts; null until a successful
     * reply arrives.
     */
    SiteGeneralInfo siteInfo;

    TextView siteKeyText, provinceText, districtText, wardText, addressText;
    ListView cellList;
    CellDataAdapter cellAdapter;
    View rootView;
    /**
     * Set once setup finishes, so a later onCreateView that returns the cached rootView skips the
     * view lookups and does not start a second load.
     */
    boolean viewCreated = false;

    public SiteInfoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 the site key.
     * @return A new instance of fragment SiteInfoFragment.
     */
    public static SiteInfoFragment newInstance(String param1) {
        // The key goes into the arguments Bundle rather than a constructor parameter because
        // Android recreates fragments through the empty constructor and keeps only the arguments.
        SiteInfoFragment fragment = new SiteInfoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            siteKey = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the first call inflates, looks up views and starts the load. Later calls return
        // that same view, detached from its old parent, with its fields and data still bound.
        if (rootView == null) rootView = inflater.inflate(R.layout.fragment_site_info, container, false);
        else if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        View v = rootView;
        if (viewCreated) return v;

        progressBar = v.findViewById(R.id.siteinfo_ProgressBar);
        session = new UserSessionManager(getActivity());

        // loadSiteInfo only posts its work to the main looper, so the text views looked up below
        // are bound before the request is sent and before any reply touches them.
        if (!siteKey.equals("")) loadSiteInfo();

        siteKeyText = v.findViewById(R.id.siteinfo_txtSiteKey);
        provinceText = v.findViewById(R.id.siteinfo_txtProvince);
        districtText = v.findViewById(R.id.siteinfo_txtDistrict);
        wardText = v.findViewById(R.id.siteinfo_txtWard);
        addressText = v.findViewById(R.id.siteinfo_txtAddress);

        cellList = v.findViewById(R.id.siteinfo_lstCells);

        siteKeyText.setText("Mã trạm: " + siteKey);

        viewCreated = true;

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Posts a runnable to the main looper that shows the progress bar and sends the request; the
     * reply is handled in the callback, and every path ends by hiding the progress bar.
     */
    void loadSiteInfo() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                RestClient restClient = new RestClient();

                setProgressVisibility(View.VISIBLE);
                try {
                    String url = "/api/site/get-info";
                    // The key is sent as a bare JSON string, so a key ABC12 becomes the body
                    // "ABC12" with its quotes.
                    String body = "\"" + siteKey + "\"";
                    restClient.postAsync(url, session.getUserToken(), body, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(tag + " onFailure", e.toString());
                            setProgressVisibility(View.GONE);
                            showError("Có lỗi khi lấy thông tin trạm");
                        }

                        @Override
                        public void onResponse(Call call, final Response r) throws IOException {
                            setProgressVisibility(View.GONE);
                            ApiResponse apiResponse = RestClient.parseRestResult(r.body().string());
                            // A code of 0 marks success; any other code shows the same error
                            // dialog as a network failure.
                            if (apiResponse.code == 0) {
                                JSONObject j = apiResponse.asObject();
                                Gson gson = new Gson();
                                // Gson maps reply fields onto SiteGeneralInfo by field name, so
                                // names such as Province and ListCells must match the reply's
                                // keys.
                                siteInfo = gson.fromJson(j.toString(), SiteGeneralInfo.class);

                                // View updates are posted to the main thread because this callback
                                // may run off it.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        provinceText.setText("Tỉnh: " + siteInfo.Province);
                                        districtText.setText("Huyện/Tp: " + siteInfo.District);
                                        wardText.setText("Xã/Phường: " + siteInfo.Precinct);

                                        // An empty address hides the row instead of showing a
                                        // label with no value.
                                        if (!siteInfo.Address.equals(""))
                                            addressText.setText("Địa chỉ: " + siteInfo.Address);
                                        else
                                            addressText.setVisibility(View.GONE);

                                        cellAdapter = new CellDataAdapter(getContext(), siteInfo.ListCells);
                                        cellList.setAdapter(cellAdapter);
                                    }
                                });
                            }
                            else showError("Có lỗi khi lấy thông tin trạm");
                        }
                    });
                } catch(Exception e) {
                    // Handles exceptions thrown while the request is being set up; failures after
                    // it is sent arrive in onFailure instead.
                    Log.e(tag + " getSiteGeneralInfo", e.toString());
                    setProgressVisibility(View.GONE);
                    showError("Có lỗi khi lấy thông tin trạm");
                }
            }
        });
    }

    void showError(final String message) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The dialog needs an Activity, so nothing is shown if the fragment has been
                // detached by the time this runs.
                if (getActivity() != null) DialogUtil.showNoticeDialog(getActivity(), message);
            }
        });
    }

    /**
     * Posts the change to the main looper so network callbacks can call this directly.
     */
    void setProgressVisibility(final int visibility) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(visibility);
            }
        });
    }
}
