/*
 * Fetches a server list for ServerListFragment. loadServers picks the ping or speed-test request
 * and passes it to a SubscriptionHandler. Its success goes to callback.onLoaded, and its finish
 * goes to callback.onLoadFailed. All requests are kept in one CompositeDisposable, which cancel
 * disposes.
 */
package app.ui.serverlist;

import android.content.Context;

import app.network.ApiRequests;
import app.network.SubscriptionHandler;

import com.telnelix.mobiqos.data.model.ServerListResponse;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

public class ServerListLoader {
    public interface LoadCallback {
        void onLoadFailed();

        void onLoaded(ServerListResponse result);
    }

    private CompositeDisposable disposables;
    private LoadCallback callback = null;
    private Context context = null;

    public ServerListLoader(Context context, LoadCallback callback) {
        this.callback = callback;
        this.context = context;
        this.disposables = new CompositeDisposable();
    }

    /**
     * After this the composite is disposed, so a later loadServers call has its subscription
     * disposed as soon as it is added.
     */
    public void cancel() {
        disposables.dispose();
    }

    public void loadServers(boolean isForPing) {
        Observable<ServerListResponse> request =
                isForPing ? ApiRequests.getPingServerList() : ApiRequests.getSpeedServerList();

        disposables.add(new SubscriptionHandler<ServerListResponse>(this.context, new SubscriptionHandler.ResultCallback<ServerListResponse>() {
            @Override
            public void onSuccess(ServerListResponse result) {
                callback.onLoaded(result);
            }

            // The finish callback is forwarded as onLoadFailed; in ServerListFragment that hides
            // the loading indicator that the delayed load showed before calling loadServers.
            @Override
            public void onFinished() {
                callback.onLoadFailed();
            }
        }).subscribeIfConnected(request));
    }
}
