// Stand-in for Fast Android Networking's ANRequest and its builders (com.amitshekhar.android:android-networking,
// not served): a POST with a JSON, string or no body, a download to a file, or a multipart upload, run as real
// HTTP over the OkHttpClient handed to AndroidNetworking.initialize. Listener calls (progress, result, error,
// analytics) are delivered on the main looper.
package com.androidnetworking.common;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.AnalyticsListener;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.androidnetworking.internal.InternalNetworking;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class ANRequest {

    private static final MediaType MEDIA_TYPE_JSON = MediaType.get("application/json; charset=utf-8");
    private static final MediaType MEDIA_TYPE_MARKDOWN = MediaType.get("text/x-markdown; charset=utf-8");

    private final String method;
    private final String url;
    private final RequestBody body;
    private final String dirPath;
    private final String fileName;
    private final Map<String, File> multipartFiles;
    private final Map<String, String> multipartParameters;
    /**
     * Priority is only stored here and never orders requests, unlike Fast Android Networking,
     * which runs queued requests with higher priority first.
     */
    private final Priority priority;
    private final Object tag;
    private final boolean doNotCache;

    private AnalyticsListener analyticsListener;
    private DownloadProgressListener downloadProgressListener;
    private UploadProgressListener uploadProgressListener;

    public ANRequest(PostRequestBuilder<?> builder) {
        this.method = "POST";
        this.url = builder.url;
        this.body = builder.body;
        this.dirPath = null;
        this.fileName = null;
        this.multipartFiles = null;
        this.multipartParameters = null;
        // This stub's POST builder has no priority, tag or cache setting, unlike the library's, so
        // every POST is MEDIUM priority, untagged and cacheable.
        this.priority = Priority.MEDIUM;
        this.tag = null;
        this.doNotCache = false;
    }

    public ANRequest(DownloadBuilder<?> builder) {
        this.method = "GET";
        this.url = builder.url;
        this.body = null;
        this.dirPath = builder.dirPath;
        this.fileName = builder.fileName;
        this.multipartFiles = null;
        this.multipartParameters = null;
        this.priority = builder.priority;
        this.tag = builder.tag;
        this.doNotCache = builder.doNotCache;
    }

    public ANRequest(MultiPartBuilder<?> builder) {
        this.method = "POST";
        this.url = builder.url;
        this.body = null;
        this.dirPath = null;
        this.fileName = null;
        this.multipartFiles = builder.multipartFiles;
        this.multipartParameters = builder.multipartParameters;
        this.priority = builder.priority;
        this.tag = null;
        this.doNotCache = builder.doNotCache;
    }

    public ANRequest setAnalyticsListener(AnalyticsListener analyticsListener) {
        this.analyticsListener = analyticsListener;
        return this;
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener downloadProgressListener) {
        this.downloadProgressListener = downloadProgressListener;
        return this;
    }

    public ANRequest setUploadProgressListener(UploadProgressListener uploadProgressListener) {
        this.uploadProgressListener = uploadProgressListener;
        return this;
    }

    /** Builds the OkHttp request this ANRequest stands for. */
    protected Request buildOkHttpRequest() {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        if (tag != null) {
            builder.tag(tag);
        }
        if (doNotCache) {
            builder.cacheControl(new CacheControl.Builder().noStore().build());
        }
        if (multipartFiles != null) {
            MultipartBody.Builder multipart = new MultipartBody.Builder();
            multipart.setType(MultipartBody.FORM);
            for (Map.Entry<String, String> entry : multipartParameters.entrySet()) {
                multipart.addFormDataPart(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, File> entry : multipartFiles.entrySet()) {
                File file = entry.getValue();
                String contentType = URLConnection.guessContentTypeFromName(file.getName());
                if (contentType == null) {
                    contentType = "application/octet-stream";
                }
                multipart.addFormDataPart(entry.getKey(), file.getName(), RequestBody.create(file, MediaType.get(contentType)));
            }
            builder.post(countUploadProgress(multipart.build()));
        } else if ("POST".equals(method)) {
            builder.post(body != null ? body : new FormBody.Builder().build());
        } else {
            builder.get();
        }
        return builder.build();
    }

    public void startDownload(final DownloadListener downloadListener) {
        final long startTime = System.currentTimeMillis();
        final Request request;
        try {
            request = buildOkHttpRequest();
        } catch (RuntimeException e) {
            deliverError(downloadListener, new ANError("connectionError", e));
            return;
        }
        InternalNetworking.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(downloadListener, new ANError("connectionError", e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        deliverError(downloadListener, new ANError(response.code(), response.body().string()));
                        return;
                    }
                    final long totalBytes = response.body().contentLength();
                    File dir = new File(dirPath);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    long bytesDownloaded = 0;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = response.body().byteStream();
                         OutputStream out = new FileOutputStream(new File(dir, fileName))) {
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            bytesDownloaded += read;
                            final long done = bytesDownloaded;
                            final DownloadProgressListener progressListener = downloadProgressListener;
                            if (progressListener != null) {
                                InternalNetworking.runOnMain(() -> progressListener.onProgress(done, totalBytes));
                            }
                        }
                    }
                    reportAnalytics(startTime, 0, bytesDownloaded, response);
                    InternalNetworking.runOnMain(downloadListener::onDownloadComplete);
                } catch (IOException e) {
                    deliverError(downloadListener, new ANError("connectionError", e));
                } finally {
                    response.close();
                }
            }
        });
    }

    public void getAsJSONObject(final JSONObjectRequestListener requestListener) {
        final long startTime = System.currentTimeMillis();
        final Request request;
        try {
            request = buildOkHttpRequest();
        } catch (RuntimeException e) {
            InternalNetworking.runOnMain(() -> requestListener.onError(new ANError("connectionError", e)));
            return;
        }
        InternalNetworking.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                InternalNetworking.runOnMain(() -> requestListener.onError(new ANError("connectionError", e)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    final String reply = response.body().string();
                    long bytesSent = request.body() != null ? request.body().contentLength() : 0;
                    reportAnalytics(startTime, bytesSent, reply.getBytes("UTF-8").length, response);
                    if (!response.isSuccessful()) {
                        final ANError error = new ANError(response.code(), reply);
                        InternalNetworking.runOnMain(() -> requestListener.onError(error));
                        return;
                    }
                    final JSONObject jsonObject = new JSONObject(reply);
                    InternalNetworking.runOnMain(() -> requestListener.onResponse(jsonObject));
                } catch (IOException e) {
                    InternalNetworking.runOnMain(() -> requestListener.onError(new ANError("connectionError", e)));
                } catch (JSONException e) {
                    InternalNetworking.runOnMain(() -> requestListener.onError(new ANError("parseError", e)));
                } finally {
                    response.close();
                }
            }
        });
    }

    private void deliverError(final DownloadListener downloadListener, final ANError error) {
        InternalNetworking.runOnMain(() -> downloadListener.onError(error));
    }

    private void reportAnalytics(long startTime, long bytesSent, long bytesReceived, Response response) {
        final AnalyticsListener listener = analyticsListener;
        if (listener == null) {
            return;
        }
        final long timeTaken = System.currentTimeMillis() - startTime;
        final boolean isFromCache = response.cacheResponse() != null && response.networkResponse() == null;
        InternalNetworking.runOnMain(() -> listener.onReceived(timeTaken, bytesSent, bytesReceived, isFromCache));
    }

    /** Wraps a request body so that the upload progress listener is told of every chunk written. */
    private RequestBody countUploadProgress(final RequestBody requestBody) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return requestBody.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return requestBody.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final long totalBytes = contentLength();
                BufferedSink countingSink = Okio.buffer(new ForwardingSink(sink) {
                    long bytesUploaded = 0;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        bytesUploaded += byteCount;
                        final long done = bytesUploaded;
                        final UploadProgressListener listener = uploadProgressListener;
                        if (listener != null) {
                            InternalNetworking.runOnMain(() -> listener.onProgress(done, totalBytes));
                        }
                    }
                });
                requestBody.writeTo(countingSink);
                countingSink.flush();
            }
        };
    }

    /**
     * Only JSON and string bodies can be set here, unlike the library's POST builder, which also
     * takes headers, body parameters and query and path parameters.
     */
    public static class PostRequestBuilder<T extends PostRequestBuilder<T>> {
        private final String url;
        private RequestBody body;

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        @SuppressWarnings("unchecked")
        public T addJSONObjectBody(JSONObject jsonObject) {
            if (jsonObject != null) {
                body = RequestBody.create(jsonObject.toString(), MEDIA_TYPE_JSON);
            }
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T addStringBody(String stringBody) {
            if (stringBody != null) {
                body = RequestBody.create(stringBody, MEDIA_TYPE_MARKDOWN);
            }
            return (T) this;
        }
    }

    public static class DownloadBuilder<T extends DownloadBuilder<T>> {
        private final String url;
        private final String dirPath;
        private final String fileName;
        private Priority priority = Priority.MEDIUM;
        private Object tag;
        private boolean doNotCache;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        @SuppressWarnings("unchecked")
        public T doNotCacheResponse() {
            doNotCache = true;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setPriority(Priority priority) {
            this.priority = priority;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setTag(Object tag) {
            this.tag = tag;
            return (T) this;
        }
    }

    public static class MultiPartBuilder<T extends MultiPartBuilder<T>> {
        private final String url;
        private final Map<String, File> multipartFiles = new LinkedHashMap<>();
        private final Map<String, String> multipartParameters = new LinkedHashMap<>();
        private Priority priority = Priority.MEDIUM;
        private boolean doNotCache;

        public MultiPartBuilder(String url) {
            this.url = url;
        }

        @SuppressWarnings("unchecked")
        public T doNotCacheResponse() {
            doNotCache = true;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T addMultipartFile(String key, File file) {
            multipartFiles.put(key, file);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T addMultipartParameter(String key, String value) {
            multipartParameters.put(key, value);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setPriority(Priority priority) {
            this.priority = priority;
            return (T) this;
        }
    }
}
