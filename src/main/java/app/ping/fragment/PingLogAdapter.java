/*
 * Shows a list of ping log entries, one row per LogDetail, in a RecyclerView. Each row uses the
 * ping-log item layout with its "top" groups hidden and the regular groups shown. Rows hold a
 * ClickableViewHolder that gets whatever listener is set when the row is created. Binding copies
 * the entry's cell name, ping values, time, date and metric label into the row and colors the
 * level text by its value.
 */
package app.ping.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.ClickableViewHolder;
import app.util.AppConfig;
import app.util.NetworkUtils;

import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.data.model.LogDetail;

import java.util.List;

public class PingLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<LogDetail> logs;
    /**
     * Read each time a holder is created, so it must be set before the list first lays out.
     * Holders made earlier keep the listener they were given.
     */
    public ClickableViewHolder.OnItemClickListener listener = null;

    public PingLogAdapter(List<LogDetail> logs) {
        // The list is kept by reference; getItemCount and onBindViewHolder read it directly, so
        // later changes need the matching notify calls to show up.
        this.logs = logs;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_item_ping_logs, parent, false);

        // Hide the *_top groups and show the regular ones
        view.findViewById(R.id.g_time_ping_top).setVisibility(View.GONE);
        view.findViewById(R.id.g_cell_top).setVisibility(View.GONE);
        view.findViewById(R.id.g_min_ping_top).setVisibility(View.GONE);
        view.findViewById(R.id.g_max_ping_top).setVisibility(View.GONE);
        view.findViewById(R.id.g_avg_ping_top).setVisibility(View.GONE);
        view.findViewById(R.id.g_loss_ping_top).setVisibility(View.GONE);
        view.findViewById(R.id.g_time_ping).setVisibility(View.VISIBLE);
        view.findViewById(R.id.g_cell).setVisibility(View.VISIBLE);
        view.findViewById(R.id.g_min_ping).setVisibility(View.VISIBLE);
        view.findViewById(R.id.g_max_ping).setVisibility(View.VISIBLE);
        view.findViewById(R.id.g_avg_ping).setVisibility(View.VISIBLE);
        view.findViewById(R.id.g_loss_ping).setVisibility(View.VISIBLE);

        return new ClickableViewHolder(view, this.listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Position indexes the same list that getItemCount counts.
        LogDetail ping = logs.get(position);
        ((TextView) (holder.itemView.findViewById(R.id.tv_cell_name))).setText(ping.getCellDisplay());

        ((TextView) (holder.itemView.findViewById(R.id.tv_min_ping_value))).setText("" + ping.getPingMin());
        ((TextView) (holder.itemView.findViewById(R.id.tv_max_ping_value))).setText("" + ping.getPingMax());
        ((TextView) (holder.itemView.findViewById(R.id.tv_avg_ping_value))).setText("" + ping.getPingAvg());
        ((TextView) (holder.itemView.findViewById(R.id.tv_loss_value))).setText("" + ping.getPingLoss());

        ((TextView) (holder.itemView.findViewById(R.id.tv_time))).setText(ping.getCreatedTimeOnly());
        ((TextView) (holder.itemView.findViewById(R.id.tv_date))).setText(ping.getCreatedDayOnly());

        ((TextView) (holder.itemView.findViewById(R.id.tv_cell_value_name))).setText(AppConfig.signalMetricNames.get(ping.getCellType()) + " ");

        TextView levelView = holder.itemView.findViewById(R.id.tv_cell_value);
        levelView.setText(ping.getLevel());
        // The level string is parsed as a number to choose the color, so a non-numeric level
        // throws NumberFormatException while binding.
        levelView.setTextColor(NetworkUtils.getRssiColor(Double.parseDouble(ping.getLevel())));
    }

    @Override
    public int getItemCount() {
        return logs.size();
    }

}
