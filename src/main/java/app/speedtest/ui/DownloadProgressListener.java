/*
 * Turns the progress callbacks of one download speed test into live readings for SpeedRunFragment.
 * Each accepted report computes a speed from the bytes so far and the time since construction. It
 * hands that speed to the owner's chart, gauge and download text on the UI thread, and adds
 * download CellServeInfo entries to owner.cellInfoList at a throttled rate. Both error and
 * completion delete the file at filePath and call owner.stopDownloadTest; completion then
 * schedules the finish animation.
 */
package app.speedtest.ui;

import android.os.Handler;

import com.androidnetworking.error.ANError;
import app.network.DownloadCallback;
import app.util.AppConfig;
import app.util.FileUtil;
import app.util.MathUtils;
import app.util.StringUtils;

import com.telnelix.mobiqos.application.Logger;
import com.telnelix.mobiqos.data.model.CellServeInfo;

import java.util.Date;

class DownloadProgressListener implements DownloadCallback {
    long startTime;
    long elapsedMs;
    double speedMbps, speedKbps;
    /**
     * lastUiUpdate is read and written only inside the runnable posted to the UI thread;
     * lastLogTime only on the callback's thread.
     */
    long lastLogTime, lastUiUpdate;
    /**
     * Minimum gap between log entries: 200 ms while elapsed time is at most 1000 ms, 1000 ms after
     * that.
     */
    long updateIntervalMs;
    final SpeedRunFragment owner;
    final String url;
    final String filePath;

    DownloadProgressListener(SpeedRunFragment owner, String filePath, String url) {
        this.owner = owner;
        this.filePath = filePath;
        this.url = url;

        startTime = System.currentTimeMillis();
        elapsedMs = 0;
        speedMbps = 0;
        speedKbps = 0;
        lastUiUpdate = lastLogTime = System.currentTimeMillis();
        updateIntervalMs = 1000;
    }

    @Override
    public void onError(ANError error) {
        FileUtil.deleteFile(filePath);
        owner.stopDownloadTest();
        // show error
        Logger.debug("SpeedRunFragment", "runSpeedTestDownload error : " + error.getErrorDetail() + ". ");
        Logger.debug("SpeedRunFragment", "runSpeedTestDownload getErrorBody : " + error.getErrorBody());
        Logger.debug("SpeedRunFragment", "runSpeedTestDownload url : " + url);
        owner.showMessage("Có lỗi kết nối đến máy chủ đo tốc độ: " + StringUtils.extractHost(url));
    }

    @Override
    public void onProgress(long bytesDownloaded, long totalBytes) {
        long progress = (100 * bytesDownloaded) / totalBytes;

        // Keep track of elapsed time
        elapsedMs = System.currentTimeMillis() - startTime;
        // Reports in the first 200 ms are dropped unless they mark the end (bytesDownloaded >=
        // totalBytes), so the final speed is always computed.
        if (elapsedMs < 200 && bytesDownloaded < totalBytes) {
            return;
        }

        speedKbps = MathUtils.bitrateKbps(bytesDownloaded, elapsedMs);
        // Set before the UI and log checks, so the owner holds the latest speed even when both are
        // skipped.
        owner.downloadSpeed = speedKbps;
        // For example, 12345 kbps becomes 12.345 Mbps here, before roundTo with precision 1.
        speedMbps = MathUtils.roundTo(speedKbps / 1000, 1);

        if (speedKbps > 0 && owner.speedTestRunning) {
            owner.requireActivity().runOnUiThread(() -> {
                // Tested when the runnable runs, so the display changes at most once per 200 ms,
                // plus the final report.
                if ( (System.currentTimeMillis() - lastUiUpdate >= 200) || (bytesDownloaded >= totalBytes) ) {
                    // Series 0 is download; the upload callback in ZipDownloadListener uses series
                    // 1.
                    owner.addChartEntry(speedMbps, 0);
                    owner.targetGaugeValue = (float) speedMbps;
                    owner.startGaugeAnimation();
                    owner.downloadValueText.setText(speedMbps + "");
                    lastUiUpdate = System.currentTimeMillis();
                }
            });
        }

        // E.g. at 600 ms elapsed, entries may be 200 ms apart; at 1500 ms, 1000 ms apart.
        if (elapsedMs <= 1000) {
            updateIntervalMs = 200;
        } else {
            updateIntervalMs = 1000;
        }
        if (speedKbps > 0 && owner.speedTestRunning) {
            if ( (System.currentTimeMillis() - lastLogTime >= updateIntervalMs) || (bytesDownloaded >= totalBytes) ) {
                CellServeInfo log = owner.buildCellInfo();
                if (log != null) {
                    log.DateTime = new Date();
                    log.Download = speedKbps;
                    log.Upload = 0;
                    log.TransportType = owner.currentNetworkType;
                    log.LogType = AppConfig.TestType.download;
                    log.IpAddress = owner.serverInfo.getIpAddress();
                    log.LogName = "DOWNLOAD_1";

                    owner.cellInfoList.add(log);
                    Logger.info("SpeedRunFragment", "runSpeedTestDownload AddToLog: " + speedMbps + " mbps , kbps = " + speedKbps);
                }

                // Advanced even when buildCellInfo returned null, so the next attempt waits a full
                // interval.
                lastLogTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void onComplete() {
        FileUtil.deleteFile(filePath);
        owner.stopDownloadTest();

        if (owner.speedTestRunning) {
            owner.requireActivity().runOnUiThread(() -> {
                // The Handler is built inside the UI-thread runnable, so it uses the main looper
                // and finishDownloadAnimation runs there 500 ms later.
                new Handler().postDelayed(
                        () -> owner.finishDownloadAnimation(), 500L);
            });
        }
    }
}
