/*
 * Shows the user's ping history as a paged list. The presenter is created in onAttach, and the
 * first page is requested once the views are set up. Further pages are requested when the list can
 * no longer scroll down. onLogsLoaded appends each page to logs, which is the same list the
 * adapter shows, and advances the page number. Pull-to-refresh clears the list and starts again
 * from page 1. Tapping a row copies its LogDetail into a PingRecord and opens the ping detail
 * screen.
 */
package app.ping.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.BaseFragment;
import app.ui.ClickableViewHolder;

import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.application.AppMobiQoS;
import com.telnelix.mobiqos.data.local.b.PingRecord;
import com.telnelix.mobiqos.data.model.ChartResponse;
import com.telnelix.mobiqos.data.model.LogDetail;
import com.telnelix.mobiqos.data.model.LogListResponse;

import app.util.TaggedValue;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class PingLogsFragment extends BaseFragment implements ClickableViewHolder.OnItemClickListener, PingLogPresenter.PingLogsView {

    private RecyclerView logsRecycler = null;
    private PingLogAdapter logsAdapter = null;
    private ArrayList<LogDetail> logs = new ArrayList<>();
    private SwipeRefreshLayout refreshLayout = null;
    private int pageSize = 10;
    private int pageNumber = 1;
    /**
     * Holds the size of the last page received. It starts equal to pageSize so the first scroll
     * may load more, and a shorter page ends paging.
     */
    private int lastPageCount = 10;
    // Set while a page request is in flight, so scroll state changes meanwhile send no more.
    private boolean loadingPage = false;
    private PingLogPresenter presenter = null;

    private void loadFirstPage() {
        // Only an empty list loads page 1, so a view recreated while logs still holds rows keeps
        // those rows instead of fetching again.
        if (logs.size() == 0) {
            loadingPage = true;
            showHostLoading(null);
            presenter.loadLogs(AppMobiQoS.getInstance().getUserName(), pageSize, pageNumber);
        }
    }

    /**
     * pageNumber is the next page to ask for. It is advanced only when that page arrives, so a
     * page whose request failed is asked for again on the next scroll.
     */
    private void loadNextPage() {
        // A page shorter than pageSize marks the end. For example, after a 7-row page with
        // pageSize 10, lastPageCount is 7, so 7 < 10 and no more requests are sent.
        if (loadingPage || lastPageCount < pageSize) return;
        loadingPage = true;
        showHostLoading(null);
        presenter.loadLogs(AppMobiQoS.getInstance().getUserName(), pageSize, pageNumber);
    }

    private void resetPaging() {
        pageSize = 10;
        pageNumber = 1;
        logs.clear();
        // The adapter holds this same list, so clearing it and notifying empties the screen before
        // page 1 is fetched.
        logsAdapter.notifyDataSetChanged();
    }

    private void setupAdapter() {
        logsAdapter = new PingLogAdapter(logs);
        logsRecycler.setAdapter(logsAdapter);
        // Row clicks come back to onItemClick with the adapter position, which indexes logs
        // directly.
        logsAdapter.listener = this;
    }

    private void setupRecyclerView() {
        logsRecycler.setHasFixedSize(true);
        logsRecycler.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        logsRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));

        // Implement pagination using scroll events
        logsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // When recyclerview cannot scroll downward, load next page
                if (!recyclerView.canScrollVertically(1)) {
                    // This runs on every scroll state change, not just at the bottom. loadNextPage
                    // itself blocks duplicate requests and requests past the last page.
                    loadNextPage();
                }

                // Post scroll state event: false while dragging, true when idle
                if (newState != RecyclerView.SCROLL_STATE_SETTLING) {
                    // A TaggedValue with tag 680 goes to the default EventBus: false when a drag
                    // starts and true on idle. The settling state posts nothing.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                        EventBus.getDefault().post(new TaggedValue(680, -1, false));
                    else
                        EventBus.getDefault().post(new TaggedValue(680, -1, true));
                }
            }
        });
    }

    private void stopRefreshing() {
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onError() {
        // Clearing loadingPage is what lets loadNextPage send again. This also hides the host
        // spinner and ends any pull-to-refresh.
        loadingPage = false;
        hideHostLoading();
        stopRefreshing();
    }

    @Override
    public void onLogsLoaded(LogListResponse response) {
        // The page size is recorded so loadNextPage can tell a full page from the last one.
        // pageNumber advances only here, once a page has arrived.
        lastPageCount = response.getData().size();
        pageNumber++;
        logs.addAll(response.getData());
        logsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onChartLoaded(ChartResponse response) {

    }

    /******************************
     * OVERRIDE
     * Implementing ClickableViewHolder.OnItemClickListener
     *****************************/
    @Override
    public void onItemClick(int position) {
        // Copies the tapped row's LogDetail into a new PingRecord field by field. The record is
        // then handed to PingDetailFragment with a true flag and pushed into content_frame.
        LogDetail logDetail = logs.get(position);
        PingRecord pingRecord = new PingRecord();
        pingRecord.setUserId(logDetail.getId());
        pingRecord.setDateTime(logDetail.getCreatedDate());
        pingRecord.setFileName(logDetail.getCellId());
        // The operator is the cell key, or the cell id when the key is empty.
        pingRecord.setOperator(!logDetail.getCellKey().equals("") ? logDetail.getCellKey() : logDetail.getCellId());
        pingRecord.setNetworkType(logDetail.getLevel());
        pingRecord.setCellId("");
        pingRecord.setSiteKey("");
        pingRecord.setLac("" + logDetail.getPingMin());
        pingRecord.setCi("" + logDetail.getPingMax());
        pingRecord.setNodeId("" + logDetail.getPingAvg());
        pingRecord.setRsrp("" + logDetail.getPingNumSent());
        pingRecord.setPingMin("" + logDetail.getPingNumReceived());
        pingRecord.setPingMax("" + logDetail.getPingLoss());
        pingRecord.setPingAvg("" + logDetail.getLongitude());
        pingRecord.setPingLoss("" + logDetail.getLatitude());
        pingRecord.setDownload("");
        pingRecord.setUpload("");
        pingRecord.setCellKey("");
        pingRecord.setLatitude(logDetail.getCellType());
        pingRecord.setCellId(logDetail.getIpAddress());
        pingRecord.setAccuracy("");
        pingRecord.setNetworkType(logDetail.getLevel());

        // Show ping detail fragment
        BaseFragment.pushFragment(requireActivity().getSupportFragmentManager(), PingDetailFragment.newInstance(pingRecord, true), R.id.content_frame);
    }




    /******************************
     * Lifecycle
     *****************************/
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The presenter is built here so it exists before onViewCreated makes the first request.
        presenter = new PingLogPresenter(context, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ping_logs, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup swipe refresh
        refreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // Refresh empties the list first, which lets loadFirstPage pass its empty-list check.
        refreshLayout.setOnRefreshListener(() -> {
            resetPaging();
            loadFirstPage();
        });

        // Setup recyclerview
        logsRecycler = view.findViewById(R.id.rv_logs_ping);
        // Both setup calls must come before loadFirstPage, because resetPaging and onLogsLoaded
        // use logsAdapter.
        setupRecyclerView();
        setupAdapter();

        // Start download logs
        loadFirstPage();
    }
}
