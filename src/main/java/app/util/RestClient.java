/*
 * Sends JSON POST requests with OkHttp to a base URL, read from a system property with a built-in
 * default, plus a path, and parses the service's JSON envelope into an ApiResponse. postSync
 * blocks for the response body, postAsync queues the call for an OkHttp Callback, and
 * postForResult chains postSync into parseRestResult. Every call builds a fresh client with a
 * 30-second connect timeout and 120-second write and read timeouts. An empty token sends the
 * request without an Authorization header.
 */
package app.util;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import app.model.ApiResponse;

public class RestClient {
    public final static MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    private final static String BASE_URL = "https://service.example";
    String TAG = "RestUtility";

    public static ApiResponse parseRestResult(String json) {
        try {
            // Code, Message, Username and Credentials are required, and any missing or mistyped
            // one sends control to the catch, returning null; Data is optional and kept as
            // whatever JSON value it holds.
            JSONObject obj = new JSONObject(json);

            ApiResponse result = new ApiResponse();
            result.code = obj.getInt("Code");
            result.message = obj.getString("Message");
            result.userName = obj.getString("Username");
            obj.getString("Credentials"); // throws when the field is missing


            if (obj.has("Data") && !obj.isNull("Data")) {
                result.payload = obj.get("Data");
            }

            return result;
        } catch (Exception ex) {
            Log.e("ConvertToRestResult", ex.toString());
        }

        return null;
    }

    public String postSync(String url, String token, String json) {
        try {
            String urlApi = System.getProperty("mobiqos.service", BASE_URL) + url;
            final OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();

            RequestBody body = RequestBody.create(json, JSON_MEDIA_TYPE);
            Request.Builder builder = new Request.Builder();
            builder.url(urlApi);
            builder.addHeader("Authorization", "Bearer " + token);
            builder.post(body);
            Request request = builder.build();

            // An empty token rebuilds the request without the Authorization header, reusing the
            // body; a null token throws here and the method returns null.
            if (token.equals("")) {
                builder = new Request.Builder();
                builder.url(urlApi);
                builder.post(body);
                request = builder.build();
            }

            // execute blocks the calling thread; on Android's main thread it fails with
            // NetworkOnMainThreadException, which the catch turns into null.
            return client.newCall(request).execute().body().string();

        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }

        return null;
    }

    public void postAsync(String url, String token, String json, Callback callback) {
        String urlApi = System.getProperty("mobiqos.service", BASE_URL) + url;
        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .build();

        RequestBody body = RequestBody.create(json, JSON_MEDIA_TYPE);
        Request.Builder builder = new Request.Builder();
        builder.url(urlApi);
        builder.addHeader("Content-Type", "application/json");
        builder.addHeader("Authorization", "Bearer " + token);
        builder.post(body);
        Request request = builder.build();

        // There is no catch in this method, so a null token throws NullPointerException to the
        // caller; without a token the explicit Content-Type header is dropped too, leaving only
        // the body's media type.
        if (token.equals("")) {
            builder = new Request.Builder();
            builder.url(urlApi);
            builder.post(body);
            request = builder.build();
        }
        // enqueue returns at once, and the callback runs on an OkHttp worker thread, not the
        // caller's.
        client.newCall(request).enqueue(callback);
    }

    public void postAsync(String url, String token, JSONObject json, Callback callback) {
        postAsync(url, token, json.toString(), callback);
    }

    public ApiResponse postForResult(String url, String token, String json) {
        try {
            String result = postSync(url, token, json);
            // A null body from postSync makes parsing fail inside parseRestResult, which returns
            // null, so callers get null for transport and parse errors alike.
            return parseRestResult(result);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }

        return null;
    }

    public ApiResponse postJsonForResult(String url, String token, JSONObject json) {
        return postForResult(url, token, json.toString());
    }
}
