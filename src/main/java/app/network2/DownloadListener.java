/*
 * Callback pair through which DownloadTask reports that bytes began arriving and that a chunk
 * transfer ended.
 */
package app.network2;

import java.util.EventListener;

public interface DownloadListener extends EventListener {
    void onDownloadStarted();
    void onDownloadFinished();
}
