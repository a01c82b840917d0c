/*
 * Shows pairs from picker items as two-column rows in a list widget. Each row is inflated once,
 * its two text views are found and kept in a holder set as the view's tag, and recycled rows reuse
 * that holder so only the texts are replaced.
 */
package app.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telnelix.mobiqos.R;

import app.model.PickerItem;

import java.util.ArrayList;

public class GeneralInfoAdapter extends BaseAdapter {

    Context context;
    private ArrayList<PickerItem> items;

    public GeneralInfoAdapter(Context context, ArrayList<PickerItem> items) {
        this.context = context;
        // Items are held by reference; the adapter reads them on each call.
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View rowView = view;
        if(view==null) {
            GeneralInfoViewHolder viewHolder = new GeneralInfoViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.list_generalinfo_item, viewGroup, false);
            viewHolder.titleView = rowView.findViewById(R.id.txt_Text1);
            viewHolder.valueView = rowView.findViewById(R.id.txt_Text2);
            rowView.setTag(viewHolder);
        }
        GeneralInfoViewHolder holder = (GeneralInfoViewHolder)rowView.getTag();
        // The first text view (txt_Text1) is filled from the item's value field and the second
        // from its label.
        holder.titleView.setText(items.get(i).value);
        holder.valueView.setText(items.get(i).label);
        return rowView;
    }

    private static class GeneralInfoViewHolder {
        TextView titleView;
        TextView valueView;
    }
}
