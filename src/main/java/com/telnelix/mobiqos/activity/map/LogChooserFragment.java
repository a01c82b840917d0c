/*
 * Shows a full-screen dialog that lists the user's route logs page by page and reports the one
 * tapped. onViewCreated wires the swipe layout, close button and recycler, then requests page 1
 * after 300 ms. Each response is appended on the UI thread, and reaching the bottom requests the
 * next page while the last page was full. A tap stores the row and dismisses; the listener is
 * called only from onDestroy, which then disposes pending requests. The hosting activity is cast
 * to LoadingBaseActivity to show and hide loading.
 */
package com.telnelix.mobiqos.activity.map;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.network.ApiRequests;
import app.network.SubscriptionHandler;
import app.ui.ClickableViewHolder;
import app.ui.list.LogDetailAdapter;

import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.activity.LoadingBaseActivity;
import com.telnelix.mobiqos.application.AppMobiQoS;
import com.telnelix.mobiqos.application.Logger;
import com.telnelix.mobiqos.data.model.LogDetail;
import com.telnelix.mobiqos.data.model.LogListResponse;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;

public class LogChooserFragment extends DialogFragment implements ClickableViewHolder.OnItemClickListener {
    /**
     * Set only through newInstance, and called from onDestroy when a row was picked.
     */
    private LogSelectListener listener;

    public interface LogSelectListener {
        void onLogSelected(LogDetail log);
    }

    /**
     * Holds every request subscription so onDestroy can dispose any still pending.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    // UI
    private RecyclerView recyclerView = null;
    private LogDetailAdapter adapter = null;
    /**
     * The same list object is handed to the adapter, so appending here and notifying is enough to
     * show new rows.
     */
    private ArrayList<LogDetail> logs = new ArrayList<>();

    private SwipeRefreshLayout swipeRefresh;

    // Pagination
    private int pageSize = 15;
    /**
     * Page numbers start at 1; loadNextPage increments this before each request.
     */
    private int page = 1;
    /**
     * Size of the most recent page. Starting at pageSize lets the first scroll check pass, and a
     * short page such as 7 of 15 stops further paging.
     */
    private int lastPageCount = 15;
    /**
     * True while a page request is pending, and from the start for the delayed first load, so a
     * scroll then asks for no other page.
     */
    private boolean loading = true;

    // Trạng thái chọn
    private LogDetail selectedLog = null;

    /**
     * Tạo fragment với listener nhận log được chọn
     */
    public static LogChooserFragment newInstance(LogSelectListener l) {
        LogChooserFragment f = new LogChooserFragment();
        f.listener = l;
        return f;
    }

    /**
     * Gọi hàm tải thông tin
     */
    private void loadLogs(String userName, int pageSize, int pageIndex) {
        // Each call adds one subscription; subscribeIfConnected decides whether the request is
        // sent. The loading flag is cleared only in onFinished, so paging stays blocked until
        // then.
        disposables.add(
                new SubscriptionHandler<LogListResponse>(requireContext(), new SubscriptionHandler.ResultCallback<LogListResponse>() {

                    @Override
                    public void onSuccess(LogListResponse r) {
                        // Rows are appended through appendLogs, which moves the work to the UI
                        // thread.
                        appendLogs(r);
                    }

                    @Override
                    public void onFinished() {
                        Logger.debug("getLogs", "OnComplete");
                        loading = false;
                        ((LoadingBaseActivity) getActivity()).hideLoading();
                        // Also ends any pull-to-refresh spinner when the request finishes.
                        stopRefreshing();
                    }
                }).subscribeIfConnected(ApiRequests.getHistory(userName, "ROUTE_MAP,AUTO_ROUTE", pageSize, pageIndex)));
    }

    /**
     * Gọi tải lần đầu
     */
    private void loadInitialLogs() {
        // Loads only while the list is empty, so rows already present are never requested twice;
        // page is still 1 here.
        if (logs.size() == 0) {
            ((LoadingBaseActivity) getActivity()).showLoading(null);
            loadLogs(AppMobiQoS.getInstance().getUserName(), pageSize, page);
        }
    }

    // Cấu hình recycler-view
    private void setupAdapter() {
        adapter = new LogDetailAdapter(this.logs);
        this.recyclerView.setAdapter(adapter);

        // Click
        adapter.listener = this;
    }

    // Cấu hình recycler-view
    private void setupRecycler() {
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        // Layout
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(requireContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        // Tải dần
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // canScrollVertically(1) is false at the bottom, and also when the rows fit on
                // screen. It is checked on every scroll-state change, and loadNextPage filters out
                // repeats.
                if (!recyclerView.canScrollVertically(1)) {
                    loadNextPage();
                }
            }
        });

    }

    private void stopRefreshing() {
        this.swipeRefresh.setRefreshing(false);
    }

    /**
     * Thêm log
     */
    private void appendLogs(LogListResponse response) {
        // lastPageCount takes this page's size: 15 keeps paging open and anything smaller closes
        // it.
        requireActivity().runOnUiThread(() -> {
            lastPageCount = response.getData().size();
            logs.addAll(response.getData());
            adapter.notifyDataSetChanged();
        });
    }

    public void loadNextPage() {
        // Needs no request pending and a full previous page. With pageSize 15, a page of 15 moves
        // page from 1 to 2; a page of 14 makes no request.
        if (!loading && lastPageCount >= pageSize) {
            loading = true;
            page++;
            ((LoadingBaseActivity) getActivity()).showLoading(null);
            loadLogs(AppMobiQoS.getInstance().getUserName(), pageSize, page);
        }
    }

    @Override
    public void onItemClick(int position) {
        // The position indexes the same list the adapter displays.
        selectedLog = this.logs.get(position);

        // Dismiss callback
        dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_map_chooselog_dialog, container, true);

        // Tắt tiêu đề
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Back and outside touches do nothing, so the close icon or a row tap is the only way
            // out.
            getDialog().setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
        }

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The choice is delivered only after destruction and only if a row was tapped; closing
        // with the icon reports nothing.
        if (selectedLog != null) {
            listener.onLogSelected(selectedLog);
        }

        disposables.dispose();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh only stops the spinner; no data is reloaded.
        this.swipeRefresh.setOnRefreshListener(() -> {
            this.stopRefreshing();
        });

        // Button đóng
        view.findViewById(R.id.ico_close).setOnClickListener(btn -> {
            dismiss();
        });

        TextView title = view.findViewById(R.id.tv_title_type_1);
        title.setText("Chọn File");

        this.recyclerView = view.findViewById(R.id.rv_logs_route);

        // Thiếp lập adapter, recycler
        setupRecycler();
        setupAdapter();

        // Tải lần đầu
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Until this runs, loading is already true, so a scroll cannot request page 2
                // before page 1.
                loadInitialLogs();
            }
        }, 300);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = new Dialog(requireContext(), R.style.DialogDimThemeFullScreen);
        return d;
    }

}
