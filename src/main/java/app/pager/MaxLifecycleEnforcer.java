/*
 * Keeps the guide pager's current fragment at RESUMED and caps every other added fragment at
 * STARTED, and shows the menu only for the current page's fragment. updateFragmentMaxLifecycle
 * reads the pager's current item and the adapter's fragment map, which is keyed by page position.
 * It stores the chosen key in primaryItemId and sets all the caps in one BackStackRecord. A
 * RecyclerDataObserver of kind 0 calls it with true whenever the adapter reports a change, so
 * those calls run even when the page has not changed.
 */
package app.pager;

import app.injection.GuideAdapter;
import app.tasks.SessionHolder;

import android.view.ViewParent;

import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import hashing.HashMixer;

import adapter.PagerCallback;

import collection.LongSparseMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MaxLifecycleEnforcer
{
    public CallbackDispatcher callback;
    public RecyclerDataObserver dataObserver;
    public PagerCallback pageChangeCallback;
    public ViewPager2 mViewPager;
    /**
     * Supplies the fragmentManager, the fragments map keyed by position, the pages list and the
     * callbacks holder that updateFragmentMaxLifecycle reads.
     */
    public final GuideAdapter mFragmentAdapter;
    /**
     * Key of the fragment last given RESUMED. It starts at -1, and page positions are never
     * negative, so the first call never counts as unchanged.
     */
    public long primaryItemId;

    public MaxLifecycleEnforcer(final GuideAdapter mFragmentAdapter) {
        this.mFragmentAdapter = mFragmentAdapter;
        this.primaryItemId = -1L;
    }

    /**
     * Returns the RecyclerView's direct parent only when it is a ViewPager2; any other parent,
     * null included, throws IllegalStateException.
     */
    public static ViewPager2 parentViewPager(final RecyclerView recyclerView) {
        final ViewParent parent = recyclerView.getParent();
        if (parent instanceof ViewPager2) {
            return (ViewPager2)parent;
        }
        throw new IllegalStateException("Expected ViewPager2 instance. Got: " + parent);
    }

    /**
     * Returns early without change when fragmentManager.J() is true, while the pager is scrolling,
     * when there are no fragments or pages, or when the current item is past the last page; b
     * forces a run for an unchanged page.
     */
    public final void updateFragmentMaxLifecycle(final boolean b) {
        final GuideAdapter mFragmentAdapter = this.mFragmentAdapter;
        if (mFragmentAdapter.fragmentManager.J()) {
            return;
        }
        // Zero is ViewPager2's idle scroll state, so caps are applied only once a page has
        // settled.
        if (this.mViewPager.getScrollState() != 0) {
            return;
        }
        final LongSparseMap fragments = mFragmentAdapter.fragments;
        if (fragments.isEmpty()) {
            return;
        }
        final List pages = mFragmentAdapter.pages;
        if (pages.size() == 0) {
            return;
        }
        final int currentItem = this.mViewPager.getCurrentItem();
        // With 3 pages, a current item of 3 has no page and nothing changes.
        if (currentItem >= pages.size()) {
            return;
        }
        // The position is used directly as the long key of the fragments map.
        final long n = currentItem;
        // If primaryItemId is 2, the current item is 2 and b is false, the call stops here; with b
        // true it goes on.
        if (n == this.primaryItemId && !b) {
            return;
        }
        final Fragment currentFragment = (Fragment)fragments.get(n);
        if (currentFragment == null) {
            return;
        }
        // A fragment that exists but is not added yet gets no caps; a later call handles it.
        if (!currentFragment.isAdded()) {
            return;
        }
        // Recorded before the loop so each key is compared with the new primary.
        this.primaryItemId = n;
        final FragmentManager fragmentManager = mFragmentAdapter.fragmentManager;
        fragmentManager.getClass();
        final BackStackRecord transaction = new BackStackRecord(fragmentManager);
        // Collects one list per capped fragment; these are dispatched in reverse after the
        // transaction is handed on.
        final ArrayList list = new ArrayList();
        Fragment primaryFragment = null;
        // With keys 0, 1, 2 and current item 1, fragments 0 and 2 are capped at STARTED with their
        // menus hidden, and fragment 1 keeps its menu and is set to RESUMED after the loop.
        for (int i = 0; i < fragments.size(); ++i) {
            final long g = fragments.keyAt(i);
            final Fragment fragment = (Fragment)fragments.valueAt(i);
            if (fragment.isAdded()) {
                if (g != this.primaryItemId) {
                    transaction.setMaxLifecycle(fragment, Lifecycle.State.STARTED);
                    final SessionHolder callbacks = mFragmentAdapter.callbacks;
                    callbacks.getClass();
                    final ArrayList list2 = new ArrayList();
                    final Iterator<Object> iterator = ((CopyOnWriteArrayList)callbacks.listeners).iterator();
                    if (iterator.hasNext()) {
                        HashMixer.mix(iterator.next());
                        throw null;
                    }
                    list.add(list2);
                }
                else {
                    primaryFragment = fragment;
                }
                fragment.setMenuVisibility(g == this.primaryItemId);
            }
        }
        // The primary fragment's cap is added last, after every STARTED cap.
        if (primaryFragment != null) {
            transaction.setMaxLifecycle(primaryFragment, Lifecycle.State.RESUMED);
            final SessionHolder callbacks2 = mFragmentAdapter.callbacks;
            callbacks2.getClass();
            final ArrayList list3 = new ArrayList();
            final Iterator<Object> iterator2 = ((CopyOnWriteArrayList)callbacks2.listeners).iterator();
            if (iterator2.hasNext()) {
                HashMixer.mix(iterator2.next());
                throw null;
            }
            list.add(list3);
        }
        if (!transaction.a.isEmpty()) {
            if (transaction.g) {
                throw new IllegalStateException("This transaction is already being added to the back stack");
            }
            transaction.p.y(transaction, false);
            // Reversal puts the primary fragment's list, added last, first in dispatch order.
            Collections.reverse(list);
            final Iterator<Object> iterator3 = list.iterator();
            while (iterator3.hasNext()) {
                final List list4 = (List)iterator3.next();
                mFragmentAdapter.callbacks.getClass();
                SessionHolder.dispatch(list4);
            }
        }
    }
}
