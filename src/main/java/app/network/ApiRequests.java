/*
 * Builds the app's HTTP calls on Rx2AndroidNetworking. Four methods POST to paths under a base URL
 * and return an Observable that parses the response into a model class. The base URL comes from
 * the "mobiqos.api" system property, with a fixed fallback. These Observables fit
 * SubscriptionHandler, whose methods take an Observable. downloadFile and uploadFile start their
 * transfers directly and report progress, completion and errors through a DownloadCallback or
 * UploadCallback, logging timing and error details under one tag. Nothing is kept between calls.
 */
package app.network;

import android.os.Looper;

import app.util.MathUtils;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.AnalyticsListener;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.rx2androidnetworking.Rx2ANRequest;
import com.rx2androidnetworking.Rx2AndroidNetworking;
import com.telnelix.mobiqos.application.Logger;
import com.telnelix.mobiqos.data.model.ChartResponse;
import com.telnelix.mobiqos.data.model.LogListResponse;
import com.telnelix.mobiqos.data.model.ServerListResponse;

import io.reactivex.Observable;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequests {
    private final static String TAG = "ApiRequests";

    public static Observable<ChartResponse> getHistoryDetails(String logId) {
        // The base URL is read from the system property on every call, so changing the property
        // affects later requests.
        Rx2ANRequest.PostRequestBuilder builder = Rx2AndroidNetworking.post(System.getProperty("mobiqos.api", "https://api.example") + "/api/log-file/get-history-details");
        // The log id string itself is the whole request body; it is not wrapped in a JSON field.
        builder.addStringBody(logId);
        return builder.build().getObjectObservable(ChartResponse.class);
    }

    public static Observable<LogListResponse> getHistory(String userName, String logType, int pageSize, int pageIndex) {
        // pageIndex is sent as pageNumber with no offset.
        JSONObject jsonObject = new JSONObject();
        // A JSONException is caught and ignored, so the body is still sent with whatever fields
        // were put before the failure.
        try {
            jsonObject.put("userName", userName);
            jsonObject.put("type", logType);
            jsonObject.put("pageSize", pageSize);
            jsonObject.put("pageNumber", pageIndex);
        } catch (JSONException e) {
        }
        Rx2ANRequest.PostRequestBuilder builder = Rx2AndroidNetworking.post(System.getProperty("mobiqos.api", "https://api.example") + "/api/log-file/get-history");
        builder.addJSONObjectBody(jsonObject);
        return builder.build().getObjectObservable(LogListResponse.class);
    }

    /**
     * This is a POST with no body. It differs from getSpeedServerList only in its path.
     */
    public static Observable<ServerListResponse> getPingServerList() {
        return Rx2AndroidNetworking.post(System.getProperty("mobiqos.api", "https://api.example") + "/api/config/list-ping-server").build().getObjectObservable(ServerListResponse.class);
    }

    public static Observable<ServerListResponse> getSpeedServerList() {
        return Rx2AndroidNetworking.post(System.getProperty("mobiqos.api", "https://api.example") + "/api/config/list-speed-server").build().getObjectObservable(ServerListResponse.class);
    }

    /**
     * The request skips the response cache, runs at high priority and carries the tag
     * "test_download". Byte progress is forwarded to callback.onProgress unchanged.
     */
    public static void downloadFile(String url, String dirPath, String fileName, final DownloadCallback callback) {
        Rx2AndroidNetworking.download(url, dirPath, fileName).doNotCacheResponse().setPriority(Priority.HIGH).setTag("test_download").build().setAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onReceived(long timeTakenInMillis, long bytesSent, long bytesReceived, boolean isFromCache) {
                Logger.info(TAG, " timeTakenInMillis : " + timeTakenInMillis);
                Logger.info(TAG, " bytesSent : " + bytesSent);
                Logger.info(TAG, " bytesReceived : " + bytesReceived);
                Logger.info(TAG, " isFromCache : " + isFromCache);
                // The speed passes bytesReceived and the elapsed milliseconds to
                // MathUtils.bitrateMbps, and is only logged.
                Logger.info(TAG, " speed : " + MathUtils.bitrateMbps(bytesReceived, timeTakenInMillis) + "mbps");
            }
        }).setDownloadProgressListener((bytesDownloaded, totalBytes) -> {
            Logger.info(TAG, " bytesDownloaded : " + bytesDownloaded + " totalBytes : " + totalBytes);
            callback.onProgress(bytesDownloaded, totalBytes);
        }).startDownload(new DownloadListener() {
            @Override
            public void onDownloadComplete() {
                Logger.info(TAG, "onDownloadComplete isMainThread : " + (Looper.myLooper() == Looper.getMainLooper()));
                callback.onComplete();
            }

            @Override
            public void onError(ANError anError) {
                // Code and body are logged only for a non-zero code; the library leaves the code
                // at 0 when no server response was received.
                if (anError.getErrorCode() != 0) {
                    Logger.info(TAG, "Download onError errorCode : " + anError.getErrorCode());
                    Logger.info(TAG, "Download onError errorBody : " + anError.getErrorBody());
                }
                Logger.info(TAG, "Download onError errorDetail : " + anError.getErrorDetail());
                // The error reaches the callback after logging, whatever its code.
                callback.onError(anError);
            }
        });
    }

    /**
     * Sends a multipart request with the file under the part name "test_upload" plus a fixed
     * key/value parameter, skipping the response cache, at high priority.
     */
    public static void uploadFile(String url, File file, final UploadCallback callback) {
        Rx2AndroidNetworking.upload(url).doNotCacheResponse().addMultipartFile("test_upload", file).addMultipartParameter("key", "value").setPriority(Priority.HIGH).build().setUploadProgressListener(new UploadProgressListener() {
            @Override
            public void onProgress(long bytesUploaded, long totalBytes) {

                Logger.info(TAG, "Upload bytesUploaded/totalBytes: " + bytesUploaded + "/" + totalBytes);
                callback.onProgress(bytesUploaded, totalBytes);
            }
        }).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // The JSON reply is neither logged nor passed on; the callback only learns that
                // the upload finished.
                Logger.info(TAG, "Upload response : ");
                callback.onComplete();
            }

            @Override
            public void onError(ANError anError) {
                // Logging is guarded against a null error, but the error is forwarded to the
                // callback even when null.
                if (anError != null) {
                    if (anError.getErrorCode() != 0) {
                        Logger.info(TAG, "Upload onError errorCode : " + anError.getErrorCode());
                        Logger.info(TAG, "Upload onError errorBody : " + anError.getErrorBody());
                    }
                    Logger.info(TAG, "Upload onError errorDetail : " + anError.getErrorDetail());
                }
                callback.onError(anError);
            }
        });
    }
}
