/*
 * Backs the server picker dialog: each row shows a server's name and IP address and has a
 * favourite icon and a fast-test icon. A tap on either icon goes to the listener with the row's
 * position. A whole-row tap goes through ClickableViewHolder to the same listener, whose interface
 * extends the item-click listener.
 */
package app.ui.serverlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ClickableViewHolder;

import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.data.model.ServerInfo;

import java.util.List;

class ServerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ServerInfo> servers;
    /**
     * Handed to each holder when it is created and read again on every icon tap, so it must be set
     * before rows appear and must not be null when an icon is tapped.
     */
    public ServerItemListener listener = null;

    public ServerListAdapter(List<ServerInfo> servers) {
        super();
        this.servers = servers;
    }

    /**
     * Adds the two icon actions to the plain row-click callback, so one object can receive all
     * three kinds of tap.
     */
    interface ServerItemListener extends ClickableViewHolder.OnItemClickListener {
        void onFavouriteClicked(int position);
        void onFastSpeedTestClicked(int position);
    }

    @Override
    public int getItemCount() {
        return this.servers.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ServerInfo serverInfo = servers.get(position);

        ((TextView)holder.itemView.findViewById(R.id.tv_name_server)).setText(serverInfo.getName());
        ((TextView)holder.itemView.findViewById(R.id.tv_ip_server)).setText(serverInfo.getIpAddress());

        // New click handlers replace the old ones on every bind, so a recycled row reports the
        // position it was last bound to.
        holder.itemView.findViewById(R.id.ico_server_favourite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onFavouriteClicked(position);
            }
        });
        holder.itemView.findViewById(R.id.ico_speed_test_fast).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onFastSpeedTestClicked(position);
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View serverInfoView = layoutInflater.inflate(R.layout.layout_item_server, parent, false);
        return new ClickableViewHolder(serverInfoView, listener);
    }
}
