/*
 * Turns a list of cell serving events into rows showing time, event, cell id, signal level, cell
 * type, serving time and quality. A row view is inflated only when the list offers none to
 * recycle; its seven text views are looked up once, kept in a holder stored as the view's tag, and
 * refilled from the item at each position on every call.
 */
package app.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.data.model.CellServeInfo;

import java.util.ArrayList;

public class CellServeAdapter extends BaseAdapter {

    private ArrayList<CellServeInfo> cells;
    Context context;

    public CellServeAdapter(Context context, ArrayList<CellServeInfo> cells) {
        this.context = context;
        // The list is held by reference, so changes to it appear after the adapter is told to
        // refresh.
        this.cells = cells;
    }

    @Override
    public int getCount() {
        return this.cells.size();
    }

    @Override
    public Object getItem(int i) {
        return this.cells.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View rowView = view;
        if(view==null) {
            CellServeViewHolder viewHolder = new CellServeViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.list_cellserve_row, viewGroup, false);
            viewHolder.timeView = rowView.findViewById(R.id.txtCellServe_Time);
            viewHolder.eventView = rowView.findViewById(R.id.txtCellServe_Event);
            viewHolder.cellIdView = rowView.findViewById(R.id.txtCellServe_CellId);
            viewHolder.levelView = rowView.findViewById(R.id.txtCellServe_Level);
            viewHolder.typeView = rowView.findViewById(R.id.txtCellServe_Type);
            viewHolder.serveView = rowView.findViewById(R.id.txtCellServe_Serv);
            viewHolder.qualityView = rowView.findViewById(R.id.txtCellServe_Qual);
            rowView.setTag(viewHolder);
        }
        CellServeViewHolder holder = (CellServeViewHolder)rowView.getTag();
        CellServeInfo row = cells.get(position);
        holder.timeView.setText(row.getTime());
        holder.eventView.setText(row.Event);
        holder.cellIdView.setText(row.CellId);
        // String.valueOf turns the level into text; an integer passed straight to setText would be
        // looked up as a string resource id.
        holder.levelView.setText(String.valueOf(row.Level));
        holder.qualityView.setText(row.Quality);
        holder.typeView.setText(row.CellType);
        // A serving time of zero or less leaves the cell blank instead of showing a number.
        holder.serveView.setText(row.ServeTime > 0 ? String.valueOf(row.ServeTime) : "");
        return rowView;
    }

    private static class CellServeViewHolder {
        TextView timeView;
        TextView eventView;
        TextView cellIdView;
        TextView levelView;
        TextView typeView;
        TextView serveView;
        TextView qualityView;
    }
}
