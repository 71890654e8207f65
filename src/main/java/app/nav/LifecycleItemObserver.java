/*
 * Keeps one item in a shared list in step with lifecycle events. The item is added when the owner
 * starts and removed when it stops. If addOnCreate is set, the item is also re-added on any event
 * where it is missing.
 */
package app.nav;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.List;
import k2.k_2;
import app.cache.q_2;

public final class LifecycleItemObserver implements LifecycleEventObserver
{
    public final boolean addOnCreate;
    public final List items;
    public final k_2 item;

    public LifecycleItemObserver(k_2 item, q_2 items, boolean addOnCreate)
    {
        this.addOnCreate = addOnCreate;
        this.items = items;
        this.item = item;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event)
    {
        boolean addOnCreate = this.addOnCreate;

        k_2 item = this.item;

        List items = this.items;

        // This check runs on every event, not only on creation. With addOnCreate set, even an
        // ON_STOP event first re-adds the item, and the later branch then removes it. The contains
        // checks keep this observer from adding the item twice.
        if(addOnCreate && !items.contains(item))
        {
            items.add(item);
        }

        if(event == Lifecycle.Event.ON_START && !items.contains(item))
        {
            items.add(item);
        }

        // remove drops one matching entry, and it does nothing when the item is absent.
        if(event == Lifecycle.Event.ON_STOP)
        {
            items.remove(item);
        }
    }

}
