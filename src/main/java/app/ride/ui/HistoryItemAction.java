/*
 * Wraps a one-argument callback and a search-history item as a no-argument action; each call hands
 * the same stored item to the callback and returns Unit.
 */
package app.ride.ui;

import com.valvivio.novuto.feature.ride.search.HistoryItem;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Action that passes a search-history item to a callback.
 */
public final class HistoryItemAction implements Function0 {

    public final int kind;

    public final Function1 callback;

    public final HistoryItem item;

    public HistoryItemAction(Function1 callback, HistoryItem item, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.item = item;
    }

    @Override
    public final Object invoke() {
        // Every kind, including 0, makes the same call, so kind only picks the branch.
        switch (this.kind) {
            case 0: {
                this.callback.invoke(this.item);
                return Unit.INSTANCE;
            }
            default: {
                this.callback.invoke(this.item);
                return Unit.INSTANCE;
            }
        }
    }
}
