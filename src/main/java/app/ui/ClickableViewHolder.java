/*
 * RecyclerView holder that reports clicks on its whole item view by adapter position. On each
 * click it sets the view's foreground to the current theme's selectableItemBackground drawable.
 */
package app.ui;

import android.content.res.TypedArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.content.res.AppCompatResources;

import com.telnelix.mobiqos.R;

/**
 * Universal ViewHolder class with onClick listener
 */
public class ClickableViewHolder extends RecyclerView.ViewHolder {

    /**
     * ClickableViewHolder Constructor
     *
     * @param view     - view to attach listener
     * @param listener - a listener calls onItemClick method
     */
    public ClickableViewHolder(final View view, final OnItemClickListener listener) {
        super(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while an update is
                // pending, and the listener receives it unchanged.
                listener.onItemClick(getAdapterPosition());
                // The attribute is resolved from the theme on every click. getResourceId falls
                // back to 0 when the theme does not define it.
                int[] attrs = new int[]{R.attr.selectableItemBackground};
                TypedArray typedArray = view.getContext().getTheme().obtainStyledAttributes(attrs);
                int backgroundResource = typedArray.getResourceId(0, 0);
                typedArray.recycle();
                // View.setForeground is available from API 23.
                view.setForeground(AppCompatResources.getDrawable(view.getContext(), backgroundResource));
            }
        });
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

}
