/*
 * Turns a list of cell records into rows for a list widget, showing each cell's id, a shortened
 * key, its radio type and its azimuth. Rows are inflated once and then recycled: the first getView
 * call for a fresh row finds its four text views and stores them in a holder set as the view's
 * tag, and later calls reuse that holder.
 */
package app.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telnelix.mobiqos.R;
import com.telnelix.mobiqos.data.model.CellDataInfo;

import java.util.ArrayList;

public class CellDataAdapter extends BaseAdapter {

    private ArrayList<CellDataInfo> items;

    Context context;

    public CellDataAdapter(Context context, ArrayList<CellDataInfo> items) {
        this.context = context;
        // The caller's list is kept by reference, not copied, so count and rows follow that list.
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        View rowView = view;
        if(view == null) {
            CellDataViewHolder viewHolder = new CellDataViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            // Passing the parent with attachToRoot false applies its layout params while leaving
            // attachment to the list.
            rowView = inflater.inflate(R.layout.list_siteinfo_row, viewGroup, false);
            viewHolder.cellIdView = rowView.findViewById(R.id.txtSiteInfoRow_CellId);
            viewHolder.cellKeyView = rowView.findViewById(R.id.txtSiteInfoRow_CellKey);
            viewHolder.typeView = rowView.findViewById(R.id.txtSiteInfoRow_Type);
            viewHolder.azimuthView = rowView.findViewById(R.id.txtSiteInfoRow_Azimuth);
            rowView.setTag(viewHolder);
        }
        CellDataViewHolder holder = (CellDataViewHolder)rowView.getTag();
        CellDataInfo row = items.get(position);
        holder.cellIdView.setText(row.CellId);
        String cellKey = row.CellKey;
        // shorten long keys to their first 8 characters plus the last "_" part
        if(cellKey.length() > 15)
        {
            cellKey = cellKey.substring(0, 8) + "...";
            // An "_" inside the first 8 chars does not count, so "AB_CDEFGHIJKLMNOP" becomes
            // "AB_CDEFG...P".
            int lastIdx = row.CellKey.lastIndexOf("_");
            // For example the 16-character key "ABCDEFGHIJ_KLMNO" has its last "_" at index 10, so
            // it shows as "ABCDEFGH..._KLMNO"; a key with no "_" past index 7 gets only its final
            // character.
            if(lastIdx >= 8)
                cellKey += row.CellKey.substring(lastIdx);
            else
                cellKey += row.CellKey.substring(row.CellKey.length() - 1);
        }
        holder.cellKeyView.setText(cellKey);
        holder.typeView.setText(row.Ran);
        holder.azimuthView.setText(String.valueOf(row.Azimuth));
        return rowView;
    }

    private static class CellDataViewHolder {
        TextView cellIdView;
        TextView cellKeyView;
        TextView typeView;
        TextView azimuthView;
    }

}
