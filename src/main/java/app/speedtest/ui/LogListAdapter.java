/*
 * Shows stored speed-test log records as RecyclerView rows. Rows are inflated from one item
 * layout, and applyRowLayout hides one set of groups and shows another before the holder is made,
 * so each created row already has the log arrangement. onBindViewHolder then fills time, date,
 * cell name and type, the signal metric label, the signal level with a color from
 * NetworkUtils.getRssiColor, and the download and upload figures from the LogDetail at that
 * position. Row taps go to the public listener field, which is handed to each ClickableViewHolder
 * when it is created.
 */
package app.speedtest.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ClickableViewHolder;
import app.util.AppConfig;
import app.util.DoubleUtils;
import app.util.NetworkUtils;

import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.data.model.LogDetail;

import java.util.List;

public class LogListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<LogDetail> logs;
    /**
     * Read only in onCreateViewHolder, so it must be set before the RecyclerView creates its first
     * rows; holders created earlier keep whatever value the field had then.
     */
    public ClickableViewHolder.OnItemClickListener listener = null;

    public LogListAdapter(List<LogDetail> logs) {
        super();
        this.logs = logs;
    }

    /**
     * Runs once per inflated view rather than on every bind, since these visibilities do not
     * depend on the record shown.
     */
    private void applyRowLayout(View logView) {
        logView.findViewById(R.id.g_time_speed_test_top).setVisibility(View.GONE);
        logView.findViewById(R.id.g_cell_top).setVisibility(View.GONE);
        logView.findViewById(R.id.g_download_top).setVisibility(View.GONE);
        logView.findViewById(R.id.g_upload_top).setVisibility(View.GONE);
        logView.findViewById(R.id.g_celltype_speed_test_top).setVisibility(View.GONE);

        logView.findViewById(R.id.g_speed_test_ping).setVisibility(View.VISIBLE);
        logView.findViewById(R.id.g_cell).setVisibility(View.VISIBLE);
        logView.findViewById(R.id.g_download).setVisibility(View.VISIBLE);
        logView.findViewById(R.id.g_upload).setVisibility(View.VISIBLE);
        logView.findViewById(R.id.g_celltype_test_detail).setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        // The adapter keeps the list it was given rather than a copy, so the count follows that
        // list; changes to it need a notify call on this adapter.
        return this.logs.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Download and upload further down are divided by 1000 before DoubleUtils.roundDouble(…,
        // 1), so a stored 12345 is passed in as 12.345.
        LogDetail logDetail = logs.get(position);

        ((TextView)holder.itemView.findViewById(R.id.tv_time)).setText(logDetail.getCreatedTimeOnly());
        ((TextView)holder.itemView.findViewById(R.id.tv_date)).setText(logDetail.getCreatedDayOnly());
        ((TextView)holder.itemView.findViewById(R.id.tv_cell_name)).setText(logDetail.getCellDisplay());
        ((TextView)holder.itemView.findViewById(R.id.tv_celltype)).setText(logDetail.getCellType());

        TextView cellValueName =  holder.itemView.findViewById(R.id.tv_cell_value_name);
        // The label is looked up in AppConfig.signalMetricNames by cell type, with a trailing
        // space added so it does not run into the value shown beside it.
        cellValueName.setText(AppConfig.signalMetricNames.get(logDetail.getCellType()) + " ");

        TextView cellLevel = holder.itemView.findViewById(R.id.tv_cell_value);
        cellLevel.setText(logDetail.getLevel());
        // The level string is parsed as a double only to pick the color; a level that is not a
        // number throws NumberFormatException here.
        cellLevel.setTextColor(NetworkUtils.getRssiColor(Double.parseDouble(logDetail.getLevel())));

        ((TextView)holder.itemView.findViewById(R.id.tv_download_value)).setText("" + DoubleUtils.roundDouble(logDetail.getDownload() / 1000.0, 1));
        ((TextView)holder.itemView.findViewById(R.id.tv_upload_value)).setText("" + DoubleUtils.roundDouble(logDetail.getUpload() / 1000.0, 1));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because the RecyclerView adds the row to itself.
        View speedTestLogView = layoutInflater.inflate(R.layout.layout_item_speed_logs, parent, false);
        applyRowLayout(speedTestLogView);
        return new ClickableViewHolder(speedTestLogView, this.listener);
    }
}
