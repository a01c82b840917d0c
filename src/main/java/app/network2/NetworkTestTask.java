package app.network2;

import android.content.Context;
import android.util.Log;

import h.a0;
import h.b0;
import h.c0;
import h.e0;
import h.f0;
import h.g0;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.util.ZipExtractor;

public class NetworkTestTask implements Runnable{
    final String tag = NetworkTestTask.class.getSimpleName();
    boolean running = true;
    Context context;
    String baseUrl;
    String uploadUrl;
    int repeatCount;
    String fileName;
    String extractDir;
    DownloadListener listener;

    public NetworkTestTask(Context ctx, String protocol, String serverIP, String portUrl, String filePath, int repeat) {
        this.context = ctx;
        this.baseUrl = serverIP;
        this.uploadUrl = portUrl;
        this.repeatCount = repeat;
        this.fileName = filePath;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void stop() {
        Log.e(tag, "stopThread");
        running = false;
    }

    void uploadFile(int num){

        try {
            a0 MEDIA_TYPE = a0.f("application/octet-stream");
            b0.a_2 bodyBuilder = new b0.a_2();
            bodyBuilder.e(b0.h_4);
            bodyBuilder.a("", "", f0.c(new File(extractDir), MEDIA_TYPE));
            b0 requestBody = bodyBuilder.d();
            e0.a_2 requestBuilder = new e0.a_2();
            requestBuilder.n(uploadUrl);
            requestBuilder.k(requestBody);
            e0 request = requestBuilder.b();

            c0 client = new c0();
            if (listener != null) listener.onDownloadStarted();
            client.D(request).c();
            if (listener != null) listener.onDownloadFailed();
        } catch (Exception e) {
            if (listener != null) listener.onDownloadFailed();
            Log.e(tag, e.toString());
        }
    }

    @Override
    public void run() {
        if (!running) return;
        try {
            String url = baseUrl + fileName + ".zip";
            c0 client = new c0();
            e0.a_2 requestBuilder = new e0.a_2();
            requestBuilder.n(url);
            g0 response = client.D(requestBuilder.b()).c();
            if (response.x()) {
                File newFile = new File(context.getCacheDir(), fileName + ".zip");
                FileOutputStream fileOutputStream = new FileOutputStream(newFile);
                fileOutputStream.write(response.a().c());
                fileOutputStream.flush();
                fileOutputStream.close();
                ZipExtractor zipExtractor = new ZipExtractor(newFile.getAbsolutePath(), context.getCacheDir().getAbsolutePath()+"/");
                zipExtractor.extract();
                extractDir = context.getCacheDir().getAbsolutePath() + "/" + fileName;
                for (int i = 0; i < repeatCount; i++) {
                    if (running) uploadFile(i+1);
                }
                try {
                    newFile.delete();
                    new File(extractDir).delete();
                } catch (Exception e) {
                    Log.e(tag, e.toString());
                }
                this.stop();
            } else {
                throw new IOException("Failed to download file: " + response);
            }
        } catch (Exception e) {
            Log.e(tag, e.toString());
        }
    }
}
