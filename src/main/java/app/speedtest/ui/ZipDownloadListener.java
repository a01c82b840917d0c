/*
 * Runs the upload half of a speed test for SpeedRunFragment. When the zip at zipPath finishes
 * downloading, it is unzipped into extractDir and the first extracted file is uploaded to the
 * server's upload URL. The upload callback measures speed the same way DownloadProgressListener
 * does. It feeds chart series 1, the gauge, uploadValueText and upload entries in
 * owner.cellInfoList. Every path ends in owner.finishTest: true only when the upload completes,
 * false after a zip download error, an unzip error, an empty folder or an upload error.
 */
package app.speedtest.ui;

import com.androidnetworking.error.ANError;
import app.network.ApiRequests;
import app.network.DownloadCallback;
import app.network.UploadCallback;
import app.util.AppConfig;
import app.util.FileUtil;
import app.util.MathUtils;
import app.util.StringUtils;

import com.telnelix.mobiqos.application.Logger;
import com.telnelix.mobiqos.data.model.CellServeInfo;

import java.io.File;
import java.io.IOException;
import java.util.Date;

class ZipDownloadListener implements DownloadCallback {
    final SpeedRunFragment owner;
    final String zipPath;
    final File extractDir;
    final String sourceUrl;

    ZipDownloadListener(SpeedRunFragment owner, String zipPath, File extractDir, String sourceUrl) {
        this.owner = owner;
        this.zipPath = zipPath;
        this.extractDir = extractDir;
        this.sourceUrl = sourceUrl;
    }

    @Override
    public void onError(ANError error) {
        // Only the test is ended and the host reported; no files are deleted on this path.
        Logger.info("SpeedRunFragment", "download file zip error : " + error.getErrorDetail());
        owner.finishTest(false);
        owner.showMessage("Có lỗi kết nối đến máy chủ đo tốc độ: " + StringUtils.extractHost(sourceUrl));
    }

    @Override
    public void onProgress(long bytesDownloaded, long totalBytes) {
        // The zip download's progress is only logged; no speed is measured for it.
        Logger.info("SpeedRunFragment", "download file zip bytesDownloaded : " + bytesDownloaded);
    }

    @Override
    public void onComplete() {
        Logger.info("SpeedRunFragment", "download file zip : onComplete");

        File zipFile = FileUtil.getExistingFile(zipPath);

        try {
            // An unzip failure ends the test as failed, so nothing left in extractDir is uploaded.
            FileUtil.unzip(zipFile, extractDir);
        } catch (IOException error) {
            error.printStackTrace();
            owner.finishTest(false);
            return;
        }

        // listFiles returns null when extractDir is not a readable directory, which is treated
        // like an empty folder.
        File[] files = extractDir.listFiles();
        if (files != null && files.length > 0) {
            // Only one file is uploaded, and listFiles gives no order guarantee, so a multi-file
            // archive uploads an arbitrary one.
            File file = files[0];

            Logger.info("FileUpload", file.getAbsolutePath());

            // Cleared right before a new upload starts.
            owner.uploadSamples.clear();

            ApiRequests.uploadFile(owner.serverInfo.getUploadUrl(), file, new UploadCallback() {
                // Timing starts when this callback object is created, just before uploadFile is
                // called.
                long startTime, elapsedMs;
                double speedMbps, speedKbps;
                long lastLogTime;
                long lastUiUpdate;
                long updateIntervalMs;


                {
                    startTime = System.currentTimeMillis();
                    elapsedMs = 0;
                    speedMbps = 0;
                    speedKbps = 0;
                    lastUiUpdate = lastLogTime = System.currentTimeMillis();
                    updateIntervalMs = 1000;
                }

                @Override
                public void onError(ANError error) {
                    FileUtil.deleteFile(zipPath);
                    // Both the zip and the extracted file are removed before the test ends as
                    // failed.
                    FileUtil.deleteFile(file.getPath());

                    Logger.debug("SpeedRunFragment", "Upload file unzip error : " + error.getErrorDetail());
                    owner.finishTest(false);
                }

                @Override
                public void onProgress(long bytesUploaded, long totalBytes) {
                    long progress = (100 * bytesUploaded) / totalBytes;

                    // Keep track of elapsed time
                    elapsedMs = System.currentTimeMillis() - startTime;
                    // Reports in the first 200 ms are dropped unless they mark the end, so the
                    // final speed is always computed.
                    if (elapsedMs < 200 && bytesUploaded < totalBytes) {
                        return;
                    }

                    speedKbps = MathUtils.bitrateKbps(bytesUploaded, elapsedMs);
                    // Set before the UI and log checks, so the owner always holds the latest
                    // upload speed.
                    owner.uploadSpeed = speedKbps;
                    // E.g. 8000 kbps gives 8.0 Mbps here, before roundTo with precision 1.
                    speedMbps = MathUtils.roundTo(speedKbps / 1000, 1);

                    if (speedKbps > 0 && owner.speedTestRunning) {
                        owner.requireActivity().runOnUiThread(() -> {
                            // Tested on the UI thread when the runnable runs: one redraw per 200
                            // ms at most, plus the final report.
                            if ( (System.currentTimeMillis() - lastUiUpdate >= 200) || (bytesUploaded >= totalBytes) ) {
                                // Series 1 is upload; the download listener uses series 0.
                                owner.addChartEntry(speedMbps, 1);
                                owner.targetGaugeValue = (float) speedMbps;
                                owner.startGaugeAnimation();
                                owner.uploadValueText.setText(speedMbps + "");
                                lastUiUpdate = System.currentTimeMillis();
                            }
                        });
                    }

                    // E.g. at 600 ms elapsed, entries may be 200 ms apart; at 1500 ms, 1000 ms
                    // apart.
                    if (elapsedMs <= 1000) {
                        updateIntervalMs = 200;
                    } else {
                        updateIntervalMs = 1000;
                    }
                    if (speedKbps > 0 && owner.speedTestRunning) {
                        if ( (System.currentTimeMillis() - lastLogTime >= updateIntervalMs) || (bytesUploaded >= totalBytes) ) {
                            CellServeInfo log = owner.buildCellInfo();
                            if (log != null) {
                                log.DateTime = new Date();
                                // Upload entries carry 0 for Download, mirroring the download
                                // entries.
                                log.Download = 0;
                                log.Upload = speedKbps;
                                log.TransportType = owner.currentNetworkType;
                                log.LogType = AppConfig.TestType.upload;
                                log.IpAddress = owner.serverInfo.getIpAddress();
                                log.LogName = "UPLOAD_1";

                                owner.cellInfoList.add(log);
                                Logger.info("SpeedRunFragment", "runSpeedTestUpload AddToLog: " + speedMbps + " mbps , kbps = " + speedKbps);

                            }

                            // Advanced even when buildCellInfo returned null, so the next attempt
                            // waits a full interval.
                            lastLogTime = System.currentTimeMillis();
                        }
                    }
                }

                @Override
                public void onComplete() {
                    Logger.info("SpeedRunFragment", "Upload file unzip : onComplete");

                    // Both files are deleted before the owner is told the test succeeded.
                    FileUtil.deleteFile(zipPath);
                    FileUtil.deleteFile(file.getPath());

                    owner.finishTest(true);
                }
            });
        } else {
            // Nothing to upload: the test ends as failed.
            owner.finishTest(false);
        }
    }
}
