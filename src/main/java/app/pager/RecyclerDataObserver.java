/*
 * Adapter data observer that acts by kind. Kind 0 sends every change, insert, move or remove to
 * its MaxLifecycleEnforcer as a forced update. Any other kind treats the target as a RecyclerView
 * and queues an op on its UpdateQueue, ORing that op's bit into e.flags: change 4, insert 1,
 * remove 2, move 8. Only the op that makes the pending list one long calls scheduleUpdate, so
 * later ops join the same batch.
 */
package app.pager;

import view.ViewCompatHelper;
import view.ViewImpl;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import updates.UpdateQueue;

import recycler.HeartbeatCollector;

public final class RecyclerDataObserver extends HeartbeatCollector
{
    /**
     * Its type must match kind; a mismatch throws ClassCastException at the first callback, not at
     * construction.
     */
    public final Object target;
    public final int kind;

    public RecyclerDataObserver(final Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }
    
    @Override
    public final void onItemRangeChanged(final int n, final int n2) {
        switch (this.kind) {
            case 0: {
                ((MaxLifecycleEnforcer)this.target).updateFragmentMaxLifecycle(true);
                break;
            }
            default: {
                final RecyclerView recyclerView = (RecyclerView)this.target;
                recyclerView.i(null);
                final UpdateQueue e = recyclerView.e;
                // A count below 1 queues nothing; n=3, n2=2 queues a type-4 op covering positions
                // 3 and 4.
                if (n2 < 1) {
                    e.getClass();
                }
                else {
                    ((ArrayList)e.pending).add(e.obtainUpdateOp(4, n, n2));
                    e.flags |= 0x4;
                    // Two changes in a row schedule once: the first makes the list one long, the
                    // second makes it two.
                    if (((ArrayList)e.pending).size() == 1) {
                        this.scheduleUpdate();
                    }
                }
                break;
            }
        }
    }
    
    @Override
    public final void onItemRangeInserted(final int n, final int n2) {
        switch (this.kind) {
            case 0: {
                ((MaxLifecycleEnforcer)this.target).updateFragmentMaxLifecycle(true);
                break;
            }
            default: {
                final RecyclerView recyclerView = (RecyclerView)this.target;
                recyclerView.i(null);
                final UpdateQueue e = recyclerView.e;
                // Inserts with a count below 1 are dropped, as with changes.
                if (n2 < 1) {
                    e.getClass();
                }
                else {
                    ((ArrayList)e.pending).add(e.obtainUpdateOp(1, n, n2));
                    e.flags |= 0x1;
                    if (((ArrayList)e.pending).size() == 1) {
                        this.scheduleUpdate();
                    }
                }
                break;
            }
        }
    }
    
    @Override
    public final void onItemRangeMoved(final int n, final int n2) {
        switch (this.kind) {
            case 0: {
                ((MaxLifecycleEnforcer)this.target).updateFragmentMaxLifecycle(true);
                break;
            }
            default: {
                final RecyclerView recyclerView = (RecyclerView)this.target;
                recyclerView.i(null);
                final UpdateQueue e = recyclerView.e;
                e.getClass();
                // Here n is the source and n2 the target position, so a move from 2 to 2 queues
                // nothing.
                if (n != n2) {
                    ((ArrayList)e.pending).add(e.obtainUpdateOp(8, n, n2));
                    e.flags |= 0x8;
                    if (((ArrayList)e.pending).size() == 1) {
                        this.scheduleUpdate();
                    }
                    break;
                }
                break;
            }
        }
    }
    
    @Override
    public final void onItemRangeRemoved(final int n, final int n2) {
        switch (this.kind) {
            case 0: {
                ((MaxLifecycleEnforcer)this.target).updateFragmentMaxLifecycle(true);
                break;
            }
            default: {
                final RecyclerView recyclerView = (RecyclerView)this.target;
                recyclerView.i(null);
                final UpdateQueue e = recyclerView.e;
                // Removals with a count below 1 are dropped too.
                if (n2 < 1) {
                    e.getClass();
                }
                else {
                    ((ArrayList)e.pending).add(e.obtainUpdateOp(2, n, n2));
                    e.flags |= 0x2;
                    if (((ArrayList)e.pending).size() == 1) {
                        this.scheduleUpdate();
                    }
                }
                break;
            }
        }
    }

    /**
     * When RecyclerView.v1, recyclerView.t and recyclerView.s are all true, recyclerView.i is
     * posted for the next animation frame; otherwise A_3 is set and a layout is requested.
     */
    public void scheduleUpdate() {
        final boolean u1 = RecyclerView.v1;
        final RecyclerView recyclerView = (RecyclerView)this.target;
        if (u1) {
            final boolean t = recyclerView.t;
            if (t) {
                if (recyclerView.s) {
                    final ViewImpl impl = ViewCompatHelper.IMPL;
                    recyclerView.postOnAnimation(recyclerView.i);
                    return;
                }
            }
        }
        recyclerView.A_3 = true;
        recyclerView.requestLayout();
    }
}
