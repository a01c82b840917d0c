/*
 * Downloads baseUrl + fileName + ".zip" into the app cache directory and extracts it there with
 * ZipExtractor. It then POSTs the extracted file named fileName to uploadUrl repeatCount times as
 * a multipart form, and finally deletes both files. The running flag is shared between run and
 * stop: run checks it at entry and before each upload, and stop clears it. run also calls stop
 * when it finishes, so a second run on the same instance returns at once. The listener's
 * onDownloadStarted and onDownloadFinished fire around each upload, not around the download.
 */
package app.network2;

import android.content.Context;
import android.util.Log;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.util.ZipExtractor;

public class NetworkTestTask implements Runnable{
    final String tag = NetworkTestTask.class.getSimpleName();
    /**
     * Cleared by stop; once false, run returns at entry and skips any remaining uploads.
     */
    boolean running = true;
    Context context;
    String baseUrl;
    String uploadUrl;
    int repeatCount;
    String fileName;
    /**
     * Set by run after extraction and read by uploadFile, so uploads only work after run has set
     * it.
     */
    String extractedPath;
    DownloadListener listener;

    public NetworkTestTask(Context ctx, String serverName, String baseUrl, String uploadUrl, String fileName, int repeat) {
        this.context = ctx;
        this.baseUrl = baseUrl;
        this.uploadUrl = uploadUrl;
        this.repeatCount = repeat;
        this.fileName = fileName;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void stop() {
        Log.e(tag, "stopThread");
        running = false;
    }

    /**
     * Sends the extracted file as one form part with an empty name and filename and type
     * application/octet-stream, using a new OkHttpClient per call. The response status is not
     * checked, so only an exception counts as a failure.
     */
    void uploadFile(int num){

        try {
            MediaType MEDIA_TYPE = MediaType.get("application/octet-stream");
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
            bodyBuilder.setType(MultipartBody.FORM);
            bodyBuilder.addFormDataPart("", "", RequestBody.create(new File(extractedPath), MEDIA_TYPE));
            MultipartBody requestBody = bodyBuilder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(uploadUrl);
            requestBuilder.post(requestBody);
            Request request = requestBuilder.build();

            OkHttpClient client = new OkHttpClient();
            if (listener != null) listener.onDownloadStarted();
            client.newCall(request).execute();
            if (listener != null) listener.onDownloadFinished();
        } catch (Exception e) {
            // onDownloadFinished also fires when building or sending the request throws, even if
            // that happened before onDownloadStarted was called.
            if (listener != null) listener.onDownloadFinished();
            Log.e(tag, e.toString());
        }
    }

    @Override
    public void run() {
        if (!running) return;
        try {
            // Plain concatenation, so baseUrl needs its trailing separator: with fileName "f" this
            // requests baseUrl + "f.zip", saves cache/f.zip and later uploads cache/f.
            String url = baseUrl + fileName + ".zip";
            OkHttpClient client = new OkHttpClient();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            Response response = client.newCall(requestBuilder.build()).execute();
            if (response.isSuccessful()) {
                File newFile = new File(context.getCacheDir(), fileName + ".zip");
                FileOutputStream fileOutputStream = new FileOutputStream(newFile);
                // The whole body is read into memory before it is written.
                fileOutputStream.write(response.body().bytes());
                fileOutputStream.flush();
                fileOutputStream.close();
                ZipExtractor zipExtractor = new ZipExtractor(newFile.getAbsolutePath(), context.getCacheDir().getAbsolutePath()+"/");
                zipExtractor.extract();
                // Assumes the archive has an entry named exactly fileName at its root; that path
                // is what every upload sends.
                extractedPath = context.getCacheDir().getAbsolutePath() + "/" + fileName;
                for (int i = 0; i < repeatCount; i++) {
                    if (running) uploadFile(i+1);
                }
                try {
                    newFile.delete();
                    new File(extractedPath).delete();
                } catch (Exception e) {
                    Log.e(tag, e.toString());
                }
                // On any exception above, this line is not reached and running stays true.
                this.stop();
            } else {
                throw new IOException("Failed to download file: " + response);
            }
        } catch (Exception e) {
            Log.e(tag, e.toString());
        }
    }
}
