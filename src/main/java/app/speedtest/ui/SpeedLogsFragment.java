/*
 * Shows the user's speed-test history as a paged list. Pages of pageSize entries come from
 * ApiRequests.getHistory and are appended to logs, the list the adapter displays. The first page
 * loads once the view exists, and later pages load when the list can no longer scroll down.
 * Swipe-to-refresh clears everything and starts again at page 1. loadingPage keeps requests from
 * overlapping, and lastPageCount stops paging once a page comes back shorter than pageSize;
 * tapping an entry opens its detail screen.
 */
package app.speedtest.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.network.ApiRequests;
import app.network.SubscriptionHandler;
import app.ui.BaseFragment;
import app.ui.ClickableViewHolder;
import app.util.TaggedValue;

import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.application.AppMobiQoS;
import com.telnelix.mobiqos.data.model.LogDetail;
import com.telnelix.mobiqos.data.model.LogListResponse;

import io.reactivex.disposables.CompositeDisposable;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class SpeedLogsFragment extends BaseFragment implements ClickableViewHolder.OnItemClickListener {

    /**
     * Holds every history request; onDestroy disposes them all so no callback runs on a destroyed
     * fragment.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    private RecyclerView recyclerView = null;
    private LogListAdapter adapter = null;
    private ArrayList<LogDetail> logs = new ArrayList<>();
    private SwipeRefreshLayout refreshLayout = null;

    private int pageSize = 10;
    private int page = 1;
    /**
     * Starts equal to pageSize so the size check in loadNextPage passes before any page has
     * arrived.
     */
    private int lastPageCount = pageSize;
    // Set while a page request is in flight, so scroll state changes meanwhile send no more.
    private boolean loadingPage = false;

    /**
     * appendLogs runs with the response on success; onFinished clears loadingPage and hides both
     * spinners.
     */
    private void loadLogs(String userName, int pageSize, int page) {
        disposables.add(new SubscriptionHandler<>(requireContext(), new SubscriptionHandler.ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                // The cast assumes getHistory delivers a LogListResponse.
                LogListResponse res = (LogListResponse)data;
                appendLogs(res);
            }

            @Override
            public void onFinished() {
                loadingPage = false;
                hideHostLoading();
                hideRefresh();
            }
        }).subscribeIfConnected(ApiRequests.getHistory(userName, "SPEED", pageSize, page)));
    }

    private void loadFirstPage() {
        // A non-empty list means page 1 is already in, so repeat calls do nothing until
        // resetPaging empties it.
        if (logs.size() == 0) {
            loadingPage = true;
            showHostLoading(null);
            loadLogs(AppMobiQoS.getInstance().getUserName(), pageSize, page);
        }
    }

    private void resetPaging() {
        pageSize = 10;
        page = 1;
        // Emptying `logs` is what lets loadFirstPage request page 1 again. The adapter shows this
        // list, so it is told at once.
        logs.clear();
        adapter.notifyDataSetChanged();
    }

    private void setupAdapter() {

        adapter = new LogListAdapter(logs);
        recyclerView.setAdapter(adapter);
        adapter.listener = this;
    }

    private void setupRecycler() {
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false at the bottom of the list; loadNextPage then
                // decides whether a request is due.
                if (!recyclerView.canScrollVertically(1)) {
                    loadNextPage();
                }

                if (newState != RecyclerView.SCROLL_STATE_SETTLING) {
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        EventBus.getDefault().post(new TaggedValue(295, -1, false));
                    } else {
                        EventBus.getDefault().post(new TaggedValue(295, -1, true));
                    }
                }
            }
        });
    }

    private void hideRefresh() {
        refreshLayout.setRefreshing(false);
    }

    private void appendLogs(LogListResponse res) {
        // A short page ends paging: with pageSize 10, a page of 7 leaves 7 < 10, so loadNextPage
        // does nothing until a refresh.
        lastPageCount = res.getData().size();
        page++;
        logs.addAll(res.getData());
        adapter.notifyDataSetChanged();
    }

    public void loadNextPage() {
        if (!loadingPage && lastPageCount >= pageSize) {
            // `page` is the next page to ask for. appendLogs advances it when that page arrives,
            // so a page whose request failed is asked for again on the next scroll.
            loadingPage = true;
            showHostLoading(null);
            loadLogs(AppMobiQoS.getInstance().getUserName(), pageSize, page);
        }
    }

    @Override
    public void onItemClick(int pos) {
        FragmentManager fm = this.requireActivity().getSupportFragmentManager();
        // pos indexes logs directly, the same list the adapter shows.
        SpeedDetailLogFragment fragment = SpeedDetailLogFragment.newInstance(logs.get(pos));
        BaseFragment.pushFragment(fm, fragment, R.id.content_frame);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        showHostLoading(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_speed_logs, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing the composite cancels every pending request added through loadLogs.
        disposables.dispose();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        // resetPaging must come first: loadFirstPage only sends a request when logs is empty.
        refreshLayout.setOnRefreshListener(() -> {
            resetPaging();
            loadFirstPage();
        });

        recyclerView = view.findViewById(R.id.rv_logs_speed);

        // The adapter must exist before loadFirstPage, because appendLogs calls
        // adapter.notifyDataSetChanged; refreshLayout is already bound for hideRefresh.
        setupRecycler();
        setupAdapter();
        loadFirstPage();
    }

}
