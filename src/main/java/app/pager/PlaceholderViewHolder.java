/*
 * Bare RecyclerView holder for a given view; ITEM_TYPE is always 0.
 */
package app.pager;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class PlaceholderViewHolder extends RecyclerView.ViewHolder
{
    public static final int ITEM_TYPE;

    static {
        ITEM_TYPE = 0;
    }

    public PlaceholderViewHolder(final View view) {
        super(view);
    }
}
