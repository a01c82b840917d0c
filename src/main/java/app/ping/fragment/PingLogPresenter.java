/*
 * Loads ping history for the logs page. It requests paged log lists and single-log chart details
 * through ApiRequests and SubscriptionHandler, then passes the results back to a PingLogsView.
 */
package app.ping.fragment;

import android.content.Context;

import app.network.ApiRequests;
import app.network.SubscriptionHandler;

import com.telnelix.mobiqos.data.model.ChartResponse;
import com.telnelix.mobiqos.data.model.LogListResponse;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Presenter for the ping history tab. Every subscription it makes is added to disposables, and
 * cancel() delegates to it.
 */
public class PingLogPresenter {

    private Context context = null;
    private CompositeDisposable disposables = null;
    private PingLogsView view = null;

    public PingLogPresenter(Context context, PingLogsView view) {
        this.view = view;
        this.context = context;
        this.disposables = new CompositeDisposable();
    }

    public void loadLogs(String userId, int pageSize, int pageNumber) {
        SubscriptionHandler<LogListResponse> handler = new SubscriptionHandler<>(context, new SubscriptionHandler.ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // The handler passes an untyped result, which is cast here to this request's
                // response type.
                view.onLogsLoaded((LogListResponse) result);
            }
            @Override
            public void onFinished() {
                // The handler's finish callback is routed to onError, which the logs view uses to
                // clear its loading state.
                view.onError();
            }
        });

        // History is filtered to the "PING" type and paged by the caller's pageSize and
        // pageNumber.
        disposables.add(handler.subscribeIfConnected(ApiRequests.getHistory(userId, "PING", pageSize, pageNumber)));
    }

    public void loadChart(String logId) {
        SubscriptionHandler<ChartResponse> handler = new SubscriptionHandler<>(context, new SubscriptionHandler.ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                view.onChartLoaded((ChartResponse) result);
            }
            @Override
            public void onFinished() {
                view.onError();
            }
        });

        disposables.add(handler.subscribeIfConnected(ApiRequests.getHistoryDetails(logId)));
    }

    public void cancel() {
        // After dispose, an RxJava CompositeDisposable disposes anything added to it immediately.
        // Requests made after cancel() are therefore dropped, and a new presenter is needed to
        // load again.
        disposables.dispose();
    }

    public interface PingLogsView {
        void onError();
        void onLogsLoaded(LogListResponse response);
        void onChartLoaded(ChartResponse response);
    }
}
