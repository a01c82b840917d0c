/*
 * Binds log records to rows of a recycler view, each showing when the log was created and its file
 * name. Rows use a layout whose top time and file groups are hidden and whose lower groups are
 * shown once at creation, and each row holder is built with the click listener current at that
 * moment.
 */
package app.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.data.model.LogDetail;

import app.ui.ClickableViewHolder;

import java.util.List;

public class LogDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read only in onCreateViewHolder, so it should be assigned before rows are created; holders
     * made earlier were built with the older value.
     */
    public ClickableViewHolder.OnItemClickListener listener  = null;
    private List<LogDetail> logs;

    public LogDetailAdapter(List<LogDetail> logs) {
        this.logs = logs;
    }

    @Override
    public int getItemCount() {
        return this.logs.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

        LogDetail logDetail = this.logs.get(position);
        View view = viewHolder.itemView;
        TextView timeTextView = view.findViewById(R.id.tv_time);
        // Day and time parts are joined with a single space.
        timeTextView.setText(String.format("%s %s", logDetail.getCreatedDayOnly(), logDetail.getCreatedTimeOnly()));
        TextView fileTextView = view.findViewById(R.id.tv_file);
        fileTextView.setText(logDetail.getFileName());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.layout_items_map_route_logs, parent, false);
        showTimeAndFileColumns(view);
        return new ClickableViewHolder(view, listener);
    }

    private void showTimeAndFileColumns(View view) {
        view.findViewById(R.id.g_time_top).setVisibility(View.GONE);
        view.findViewById(R.id.g_file_top).setVisibility(View.GONE);
        view.findViewById(R.id.g_time).setVisibility(View.VISIBLE);
        view.findViewById(R.id.g_file).setVisibility(View.VISIBLE);
    }
}
