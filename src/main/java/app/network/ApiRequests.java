package app.network;

import android.os.Looper;

import app.util.MathUtils;

import c.b.c.a_2;
import c.b.c.e_2;
import c.b.g.d_2;
import c.b.g.q;

import com.telnelix.mobiqos.application.Logger;
import com.telnelix.mobiqos.data.model.ChartResponse;
import com.telnelix.mobiqos.data.model.LogListResponse;
import com.telnelix.mobiqos.data.model.ServerListResponse;

import e.a.b_2;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequests {
    private final static String TAG = "g";

    public static b_2<ChartResponse> getHistoryDetails(String logId) {
        a_2.l subscriber = c.i.b_2.b("https://api.example/api/log-file/get-history-details");
        subscriber.t(logId);
        return ((c.i.a_2.c_2) subscriber).u().V(ChartResponse.class);
    }

    public static b_2<LogListResponse> getHistory(String depK, String deviceId, int pageSize, int pageIndex) {
        // depK is sent under "userName" and deviceId under "type". pageIndex is sent as pageNumber
        // with no offset.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userName", depK);
            jsonObject.put("type", deviceId);
            jsonObject.put("pageSize", pageSize);
            jsonObject.put("pageNumber", pageIndex);
        } catch (JSONException e) {
        }
        a_2.l subscriber = c.i.b_2.b("https://api.example/api/log-file/get-history");
        subscriber.s(jsonObject);
        return ((c.i.a_2.c_2) subscriber).u().V(LogListResponse.class);
    }

    public static b_2<ServerListResponse> getPingServerList() {
        return c.i.b_2.b("https://api.example/api/config/list-ping-server").u().V(ServerListResponse.class);
    }

    public static b_2<ServerListResponse> getSpeedServerList() {
        return c.i.b_2.b("https://api.example/api/config/list-speed-server").u().V(ServerListResponse.class);
    }

    /**
     * Each progress report is logged and passed to the callback. On error the callback gets the
     * error object.
     */
    public static void downloadFile(String url, String dirPath, String fileName, final DownloadCallback callback) {
        ((c.i.a_2.a_3) ((c.i.a_2.a_3) ((c.i.a_2.a_3) c.i.b_2.a(url, dirPath, fileName).n()).o(e_2.HIGH)).p("test_download")).q().J(new c.b.g.a_2() {
            @Override
            public void a(long timeTakenInMillis, long bytesSent, long bytesReceived, boolean isFromCache) {
                Logger.info(TAG, " timeTakenInMillis : " + timeTakenInMillis);
                Logger.info(TAG, " bytesSent : " + bytesSent);
                Logger.info(TAG, " bytesReceived : " + bytesReceived);
                Logger.info(TAG, " isFromCache : " + isFromCache);
                // Throughput is computed from the bytes received and the elapsed milliseconds, for
                // logging only.
                Logger.info(TAG, " speed : " + MathUtils.bitrateMbps(bytesReceived, timeTakenInMillis) + "mbps");
            }
        }).L((bytesDownloaded, totalBytes) -> {
            Logger.info(TAG, " bytesDownloaded : " + bytesDownloaded + " totalBytes : " + totalBytes);
            callback.onProgress(bytesDownloaded, totalBytes);
        }).T(new d_2() {
            @Override
            public void b() {
                Logger.info(TAG, "onDownloadComplete isMainThread : " + (Looper.myLooper() == Looper.getMainLooper()));
                callback.onComplete();
            }

            @Override
            public void a(c.b.e.a_2 anError) {
                // The code and body are logged only for a non-zero code. The detail is always
                // logged, and the callback always gets the error.
                if (anError.b() != 0) {
                    Logger.info(TAG, "Download onError errorCode : " + anError.b());
                    Logger.info(TAG, "Download onError errorBody : " + anError.a());
                }
                Logger.info(TAG, "Download onError errorDetail : " + anError.c());
                callback.onError(anError);
            }
        });
    }

    public static void uploadFile(String url, File file, final UploadCallback callback) {
        ((c.i.a_2.b_2) ((c.i.a_2.b_2) ((c.i.a_2.b_2) ((c.i.a_2.b_2) c.i.b_2.c(url).q()).o("test_upload", file)).p("key", "value")).r(e_2.HIGH)).s().R(new q() {
            @Override
            public void b(long bytesUploaded, long totalBytes) {

                Logger.info(TAG, "Upload bytesUploaded/totalBytes: " + bytesUploaded + "/" + totalBytes);
                callback.onProgress(bytesUploaded, totalBytes);
            }
        }).p(new c.b.g.g_2() {
            @Override
            public void b(JSONObject jsonObject) {
                // The response JSON is not passed on, so the callback learns only that the upload
                // completed.
                Logger.info(TAG, "Upload response : ");
                callback.onComplete();
            }

            @Override
            public void a(c.b.e.a_2 anError) {
                // The error can be null here, and onError then gets null, so callbacks must handle
                // it.
                if (anError != null) {
                    if (anError.b() != 0) {
                        Logger.info(TAG, "Upload onError errorCode : " + anError.b());
                        Logger.info(TAG, "Upload onError errorBody : " + anError.a());
                    }
                    Logger.info(TAG, "Upload onError errorDetail : " + anError.c());
                }
                callback.onError(anError);
            }
        });
    }
}
