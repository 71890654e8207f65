// Kinds 0 and 1 of CallbackDispatcher: ViewPager2 internals R8 merged into the same class
// (FragmentStateAdapter's lifecycle enforcer callback and the pager's composite callback).
// The guide pager uses the real androidx.viewpager2 classes, so this file stays out of the build
// (held-out.txt); CallbackDispatcher keeps the guide kind.
package app.pager;

import viewpager.PageChangeCallback;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

/**
 * The kind chosen at construction decides what each callback does. Kind 0 answers scroll-state and
 * selection changes by calling the enforcer's updateFragmentMaxLifecycle(false). Kind 1 forwards
 * every event, in list order, to each callback in its list. Any other kind ignores all events.
 */
public final class CallbackDispatcherLibraryParts extends PageChangeCallback {
    /**
     * target is cast according to kind, so an enforcer for kind 0 or an ArrayList of callbacks for
     * kind 1. A mismatched pair throws ClassCastException on the first event.
     */
    public final Object target;
    public final int kind;

    /**
     * The no-argument form is the composite, kind 1, with an empty list; 3 is only the initial
     * capacity, not a limit.
     */
    public CallbackDispatcherLibraryParts() {
        this.kind = 1;
        this.target = new ArrayList<>(3);
    }

    public CallbackDispatcherLibraryParts(final Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onPageScrollStateChanged(final int n) {
        switch (this.kind) {
            case 0: {
                ((MaxLifecycleEnforcer) this.target).updateFragmentMaxLifecycle(false);
                return;
            }
            case 1: {
                // The list is iterated directly. A callback that adds or removes a callback during
                // dispatch can make the iterator throw ConcurrentModificationException, which is
                // rethrown as the IllegalStateException below.
                final ArrayList list = (ArrayList)this.target;
                try {
                    final Iterator<PageChangeCallback> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().onPageScrollStateChanged(n);
                    }
                    return;
                }
                catch (final ConcurrentModificationException ex) {
                    throw new IllegalStateException("Adding and removing callbacks during dispatch to callbacks is not supported", ex);
                }
            }
            default: {
                return;
            }
        }
    }
    
    @Override
    public final void onPageSelected(final int currentPage) {
        // Same dispatch as onPageScrollStateChanged with the cases in the other order; kinds other
        // than 0 and 1 leave the switch and do nothing.
        switch (this.kind) {
            case 1: {
                final ArrayList list = (ArrayList)this.target;
                try {
                    final Iterator<PageChangeCallback> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().onPageSelected(currentPage);
                    }
                    return;
                }
                catch (final ConcurrentModificationException ex) {
                    throw new IllegalStateException("Adding and removing callbacks during dispatch to callbacks is not supported", ex);
                }
            }
            case 0: {
                ((MaxLifecycleEnforcer) this.target).updateFragmentMaxLifecycle(false);
                return;
            }
        }
    }

    @Override
    public void onPageScrolled(int n, final float n2, final int n3) {
        // Only kind 1 reacts to scroll offsets; kind 0 does not call the enforcer here, so its
        // update depends on state and selection changes alone.
        switch (this.kind) {
            case 1: {
                final ArrayList list = (ArrayList)this.target;
                try {
                    final Iterator<PageChangeCallback> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().onPageScrolled(n, n2, n3);
                    }
                    return;
                }
                catch (final ConcurrentModificationException ex) {
                    throw new IllegalStateException("Adding and removing callbacks during dispatch to callbacks is not supported", ex);
                }
            }
            default: {
                return;
            }
        }
    }
}
