/*
 * Downloads the same URL count times in a row, streaming each body into a temporary cache file
 * that is deleted afterwards. onDownloadStarted fires once, on the first buffer received by any
 * chunk, and onDownloadFinished fires when a 200/201 transfer ends or the request fails.
 * stopThread clears running, which ends the current read loop after the next buffer and skips the
 * remaining chunks.
 */
package app.network2;

import android.content.Context;
import android.util.Log;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DownloadTask implements Runnable {
    final String tag = DownloadTask.class.getSimpleName();
    Context context;
    String url;
    int count;
    DownloadListener listener;
    /**
     * Cleared by stopThread; checked before each chunk and after each buffer write.
     */
    boolean running = true;
    /**
     * Never reset, so onDownloadStarted fires at most once per task even across several chunks.
     */
    boolean started = false;

    public DownloadTask(Context context, String host, String url, int count) {
        this.context = context;
        this.url = url;
        this.count = count;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    void downloadChunk(int id) {
        Call call;
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        call = client.newCall(request);

        try {
            Response response = call.execute();
            // Only 200 and 201 bodies are read; any other status ends the chunk without a listener
            // call.
            if (response.code() == 200 || response.code() == 201) {
                InputStream input = null;
                File file = null;
                OutputStream output = null;
                try {
                    input = response.body().byteStream();
                    byte[] buffer = new byte[4096];
                    response.body().contentLength();

                    // The id keeps chunk files apart, e.g. the third chunk writes
                    // tempdownload3.test in the app cache directory.
                    file = new File(context.getCacheDir(), "tempdownload"+id+".test");
                    output = new FileOutputStream(file);

                    int bytesRead;
                    // read returns -1 at the end of the body; each buffer is written before
                    // running is checked, so a stop still keeps the buffer already read.
                    while ((bytesRead = input.read(buffer)) != -1) {
                        if (listener != null && !started) {
                            started = true;
                            listener.onDownloadStarted();
                        }

                        output.write(buffer, 0, bytesRead);

                        if (!running) {
                            break;
                        }
                    }

                    output.flush();
                    output.close();

                    // The downloaded bytes are not kept: the file is removed as soon as the
                    // transfer completes.
                    file.delete();
                } catch (IOException ex) {
                    Log.e(tag, ex.toString());
                } finally {
                    // Reported whenever the transfer ends, successful or not
                    if (listener != null) {
                        listener.onDownloadFinished();
                    }
                    if (input != null) {
                        input.close();
                    }
                    // Also reached when the transfer throws, so no stream or partial file is left.
                    if (output != null) {
                        output.close();
                    }
                    if (file != null) {
                        file.delete();
                    }
                }
            }
        } catch (Exception ex) {
            // Reached when execute fails or a close in the finally block throws, so the listener
            // still hears that the chunk ended.
            if (listener != null) {
                listener.onDownloadFinished();
            }
            ex.printStackTrace();
        }
    }

    public void stopThread() {
        Log.e(tag, "stopThread");
        running = false;
    }

    @Override
    public void run() {
        if (!running) return;
        for (int i = 0; i < count; i++) {
            if (running) {
                downloadChunk(i + 1);
            }
        }
        // Clearing running at the end means a second call to run returns immediately at its first
        // check.
        stopThread();
    }
}
