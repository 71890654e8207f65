package app.pager;

import android.view.View;

import recycler.ItemViewHolder;

public final class PlaceholderViewHolder extends ItemViewHolder
{
    /**
     * View type for placeholder rows; always 0.
     */
    public static final int ITEM_TYPE;

    static {
        ITEM_TYPE = 0;
    }

    public PlaceholderViewHolder(final View view) {
        super(view);
    }
}
