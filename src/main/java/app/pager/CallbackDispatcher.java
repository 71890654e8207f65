package app.pager;

import viewpager.PageChangeCallback;

import com.valvivio.novuto.guide.GuideActivity;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

/**
 * Role is chosen by kind. 0 forwards to a MaxLifecycleEnforcer, 1 fans out to a list of callbacks,
 * and any other kind treats target as a GuideActivity.
 */
public final class CallbackDispatcher extends PageChangeCallback {
    public final Object target;
    public final int kind;

    /**
     * The no-argument form is the fan-out dispatcher (kind 1), starting with an empty list of
     * initial capacity 3.
     */
    public CallbackDispatcher() {
        this.kind = 1;
        this.target = new ArrayList<>(3);
    }

    public CallbackDispatcher(final Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onPageScrollStateChanged(final int n) {
        switch (this.kind) {
            // Passing false lets the enforcer skip the update when the current item is already
            // primary. Reaching idle is what triggers the deferred refresh.
            case 0: {
                ((MaxLifecycleEnforcer) this.target).updateFragmentMaxLifecycle(false);
                return;
            }
            case 1: {
                final ArrayList list = (ArrayList)this.target;
                // The iterator is fail-fast, so a callback that adds or removes callbacks
                // mid-dispatch surfaces as ConcurrentModificationException. It is rethrown as
                // IllegalStateException.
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
        switch (this.kind) {
            default: {
                // Kinds other than 0 and 1 record the selected page and refresh the step UI. These
                // kinds ignore scroll state and offsets.
                final GuideActivity guideActivity = (GuideActivity)this.target;
                guideActivity.currentPage = currentPage;
                guideActivity.updateStepUi();
                return;
            }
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
        // Only kind 1 forwards scroll offsets. Every other kind ignores them.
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
