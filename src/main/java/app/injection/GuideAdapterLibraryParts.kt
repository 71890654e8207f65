// ViewPager2's FragmentStateAdapter, which R8 had merged into GuideAdapter (its only subclass):
// fragment bookkeeping by item id, placing fragment views in the pager's containers, removing
// stale fragments and capping their lifecycle. GuideAdapter now extends the real
// androidx.viewpager2.adapter.FragmentStateAdapter, so this file stays out of the build
// (held-out.txt); GuideAdapter keeps the pages and the fragment each page type gets.
package app.injection

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.N_2
import androidx.fragment.app.a_2
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView

import callbacks.CallbackInvoker
import checks.Requirements
import com.amap.api.col._3nsl.l6
import com.valvivio.novuto.guide.GuideResult
import app.tasks.SessionHolder
import observers.EventObserver
import app.pager.CallbackDispatcher
import app.pager.MaxLifecycleEnforcer
import pageradapter.PendingPlacementObserver
import app.pager.PlaceholderViewHolder
import app.pager.RecyclerDataObserver
import recycler.RecyclerAdapter
import sparse.GuideSet
import sparse.StateArray
import sparse.WeakListIterator

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps one Fragment per page, keyed by item id, and shows each one inside a FrameLayout container
 * made for each view holder. holderItemIds maps each item id to its container's view id. A
 * fragment is removed when its container is rebound to another item or recycled. For ids still in
 * range its state is kept in savedStates, so the fragment recreated for that position starts from
 * it.
 */
class GuideAdapterLibraryParts(
    activity: FragmentActivity,
    val pages: List<GuidePage>,
    val result: GuideResult
) : RecyclerAdapter<PlaceholderViewHolder>() {

    /**
     * Set only while the adapter is attached to a RecyclerView. onAttachedToRecyclerView requires
     * it to be null, and onDetachedFromRecyclerView dereferences it with !!, so detaching without
     * attaching throws.
     */
    var pageMediator: MaxLifecycleEnforcer? = null
    /**
     * Item id to the fragment created for it; an entry stays until removeFragment drops it.
     */
    val fragments = StateArray<Fragment>(null)
    /**
     * Item id to the state saved when its fragment was removed, handed to setInitialSavedState
     * when that position's fragment is created again.
     */
    val savedStates = StateArray<Fragment.SavedState>(null)
    /**
     * Item id to the view id of the container it is bound to; at most one item may map to any
     * container.
     */
    val holderItemIds = StateArray<Int>(null)
    val fragmentManager = activity.supportFragmentManager
    val lifecycle = activity.lifecycle
    /**
     * While true, removeStaleFragments removes only fragments with out-of-range ids and leaves
     * pendingUpdate set.
     */
    var stateSaved = false
    /**
     * Set when removeFragment had to stop because the FragmentManager state was saved;
     * removeStaleFragments returns at once until it is set.
     */
    var pendingUpdate = false
    val callbacks = SessionHolder(2, false).also { it.listeners = CopyOnWriteArrayList<Any>() }

    /**
     * Stable ids must be switched on before any observer is registered, so this is done in init
     * and throws if observers already exist.
     */
    init {
        if (observable.hasObservers()) throw IllegalStateException("Cannot change whether this adapter has stable IDs while the adapter has registered observers.")
        hasStableIds = true
    }

    override fun getItemCount() = pages.size

    /**
     * Item ids equal positions, so isValidItemId's range matches the positions. With 5 pages the
     * ids are 0..4, and a fragment left under id 5 after the list shrinks counts as stale.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Creates the enforcer and wires its page-change callback, its data observer on this adapter
     * and its lifecycle observer on the activity lifecycle. onDetachedFromRecyclerView takes the
     * same three back off through the enforcer's fields.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        Requirements.requireTrue(pageMediator == null)
        val enforcer = MaxLifecycleEnforcer(this)
        pageMediator = enforcer
        val vp = MaxLifecycleEnforcer.findViewPager(recyclerView)
        enforcer.viewPager = vp
        val cb = CallbackDispatcher(enforcer, 0)
        enforcer.pageChangeCallback = cb
        (vp.c.b as ArrayList<Any>).add(cb)
        val observer = RecyclerDataObserver(enforcer, 0)
        enforcer.dataObserver = observer
        observable.registerObserver(observer)
        val lifecycleObserver = EventObserver(enforcer, 1)
        enforcer.lifecycleObserver = lifecycleObserver
        lifecycle.addObserver(lifecycleObserver)
    }

    /**
     * Frees the container's previous binding before binding the new id. It then creates the
     * position's fragment if none exists and places it only when the container is in a window;
     * otherwise onViewAttachedToWindow places it. Stale fragments are cleaned up last.
     */
    override fun onBindViewHolder(holder: PlaceholderViewHolder, position: Int) {
        val itemId = holder.primaryItemId
        val container = holder.itemView as FrameLayout
        val containerId = container.id
        val oldItemId = findItemIdForView(containerId)
        // For example, if container 17 was bound to item 2 and now binds item 4, fragment 2 is
        // removed, the 2 to 17 entry is dropped and 4 to 17 is put.
        if (oldItemId != null && oldItemId != itemId) {
            removeFragment(oldItemId)
            holderItemIds.remove(oldItemId)
        }
        holderItemIds.put(itemId, containerId)
        val key = position.toLong()
        if (!fragments.containsKey(key)) {
            val page = pages[position]
            // Each fragment gets its page and the same result object, so the answers from every
            // page collect in one GuideResult.
            val fragment: Fragment = when (page.type) {
                GuideUiType.TIME_PICKER -> TimePickerFragment().also { it.page = page; it.result = result }
                GuideUiType.TEXT_INPUT -> TextInputFragment().also { it.page = page; it.result = result }
                GuideUiType.OPTION_PICKER -> OptionPickerFragment().also { it.page = page; it.result = result }
                GuideUiType.LIST_SELECTOR -> ListSelectorFragment().also { it.page = page; it.result = result }
                GuideUiType.GUIDE_CONTENT -> GuideContentFragment().also { it.page = page; it.result = result }
                GuideUiType.DETAIL_INPUT -> DetailInputFragment().also { it.page = page; it.result = result }
            }
            // For a position whose fragment was never removed, get returns null and the fragment
            // starts without saved state.
            fragment.setInitialSavedState(savedStates.get(key))
            fragments.put(key, fragment)
        }
        if (container.isAttachedToWindow) {
            placeFragment(holder)
        }
        removeStaleFragments()
    }

    /**
     * -1 fills the parent in both directions. The generated id is what holderItemIds and
     * findItemIdForView match on. The container saves no view state itself; the fragment's state
     * is kept in savedStates instead.
     */
    override fun onCreateViewHolder(parent: ViewGroup): PlaceholderViewHolder {
        val container = FrameLayout(parent.context)
        container.layoutParams = ViewGroup.LayoutParams(-1, -1)
        container.id = View.generateViewId()
        container.isSaveEnabled = false
        return PlaceholderViewHolder(container)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        val enforcer = pageMediator!!
        val vp = MaxLifecycleEnforcer.findViewPager(recyclerView)
        val cb = enforcer.pageChangeCallback
        (vp.c.b as ArrayList<Any>).remove(cb)
        val observer = enforcer.dataObserver
        val adapter = enforcer.adapter
        adapter.observable.unregisterObserver(observer)
        val lifecycleObserver = enforcer.lifecycleObserver
        adapter.lifecycle.removeObserver(lifecycleObserver)
        enforcer.viewPager = null
        pageMediator = null
    }

    /**
     * Returning true lets the holder be recycled even with transient view state; onViewRecycled
     * then removes its fragment.
     */
    override fun onFailedToRecycleView(holder: PlaceholderViewHolder): Boolean = true

    override fun onViewAttachedToWindow(holder: PlaceholderViewHolder) {
        placeFragment(holder)
        removeStaleFragments()
    }

    override fun onViewRecycled(holder: PlaceholderViewHolder) {
        val container = holder.itemView as FrameLayout
        val id = container.id
        // Recycling removes the page fragment, keeping its state for in-range ids, and
        // frees the container binding.
        val itemId = findItemIdForView(id)
        if (itemId != null) {
            removeFragment(itemId)
            holderItemIds.remove(itemId)
        }
    }

    /**
     * With 3 pages, ids 0, 1 and 2 are valid, while -1 and 3 are not.
     */
    fun isValidItemId(itemId: Long): Boolean = itemId in 0..pages.size - 1.toLong()

    /**
     * The first pass collects fragments with out-of-range ids and drops their container bindings.
     * The second pass, run only when stateSaved is false, also collects in-range fragments that
     * have no binding and whose view is missing or has no parent. pendingUpdate is cleared before
     * the second pass.
     */
    fun removeStaleFragments() {
        if (!pendingUpdate || fragmentManager.isStateSaved) return
        val toRemove = GuideSet()
        var i = 0
        while (i < fragments.size()) { val key = fragments.keyAt(i); if (!isValidItemId(key)) { toRemove.add(key); holderItemIds.remove(key) }; i++ }
        if (!stateSaved) {
            pendingUpdate = false
            var j = 0
            while (j < fragments.size()) {
                val itemId = fragments.keyAt(j)
                // Fragments still bound to a container, or whose view still sits in a parent, are
                // kept.
                if (!holderItemIds.containsKey(itemId)) {
                    val fragment = fragments.get(itemId)
                    if (fragment?.view == null || fragment.view!!.parent == null) {
                        toRemove.add(itemId)
                    }
                }
                j++
            }
        }
        // Removal happens after both loops because removeFragment deletes entries from fragments
        // while the loops walk it by index.
        val it = WeakListIterator(toRemove)
        while (it.hasNext()) {
            val key = it.next()
            removeFragment(key as Long)
        }
    }

    /**
     * Scans every binding; returns null when no item is bound to the container, and throws if two
     * items map to the same container id.
     */
    fun findItemIdForView(viewId: Int): Long? {
        var i = 0
        var result: Long? = null
        while (i < holderItemIds.size()) {
            val id = holderItemIds.valueAt(i) as Int
            if (id == viewId) {
                if (result != null) {
                    throw IllegalStateException("Design assumption violated: a ViewHolder can only be bound to one item at a time.")
                }
                result = holderItemIds.keyAt(i)
            }
            i++
        }
        return result
    }

    /**
     * If the fragment is already added, its view is moved into this container, or, when it has no
     * view yet, an entry is registered with the FragmentManager and the method returns. If it is
     * not added, a transaction is committed while the manager state is not saved. Once the state
     * is saved, placement is handed to a lifecycle observer instead, unless the manager is
     * destroyed.
     */
    fun placeFragment(holder: PlaceholderViewHolder) {
        val itemId = holder.primaryItemId
        // Called only after onBindViewHolder has put a fragment for the holder's id, so a missing
        // one throws.
        val fragment = fragments.get(itemId) ?: throw IllegalStateException("Design assumption violated.")
        val container = holder.itemView as FrameLayout
        val view = fragment.view
        // A fragment that is not added yet has a view is an inconsistent state, so it throws.
        if (!fragment.isAdded && view != null) {
            throw IllegalStateException("Design assumption violated.")
        }
        val fm = fragmentManager
        if (fragment.isAdded && view == null) {
            val listener = l6(this, fragment, container, 1)
            (fm.l.a as CopyOnWriteArrayList<Any>).add(N_2(listener))
            return
        }
        if (fragment.isAdded && view!!.parent != null) {
            if (view.parent != container) {
                attachViewToLayout(view, container)
            }
            return
        }
        if (fragment.isAdded) {
            attachViewToLayout(view!!, container)
            return
        }
        if (!fm.isStateSaved) {
            val listener = l6(this, fragment, container, 1)
            (fm.l.a as CopyOnWriteArrayList<Any>).add(N_2(listener))
            val list = ArrayList<Any>()
            // Fails as soon as a fragment event callback is registered.
            val iterator = (callbacks.listeners as CopyOnWriteArrayList<*>).iterator()
            if (iterator.hasNext()) {
                CallbackInvoker.call(iterator.next())
                throw NullPointerException()
            }
            try {
                fragment.setMenuVisibility(false)
                val transaction = a_2(fm)
                transaction.c(0, fragment, "f" + holder.primaryItemId)
                transaction.h(fragment, Lifecycle.State.STARTED)
                if (transaction.g) {
                    throw IllegalStateException("This transaction is already being added to the back stack")
                }
                transaction.p.y(transaction, false)
                // Requires the adapter to be attached to a RecyclerView, because pageMediator is
                // dereferenced here.
                pageMediator!!.updateMaxLifecycle(false)
            } finally {
                SessionHolder.dispatchAll(list)
            }
        } else {
            if (fm.isDestroyed) return
            // Lets the activity lifecycle bring this holder back to placement later instead of
            // committing while the state is saved.
            val observer = PendingPlacementObserver(this, holder)
            lifecycle.addObserver(observer)
        }
    }

    /**
     * Steps in order: detach the view, drop saved state for an out-of-range id, forget a fragment
     * that was never added, defer if the manager state is saved, save state for an in-range id,
     * then commit a transaction for the fragment and forget it.
     */
    fun removeFragment(itemId: Long): Unit {
        val fragment = fragments.get(itemId) ?: return
        if (fragment.view != null) {
            val parent = fragment.view!!.parent
            // The parent's views are all cleared because attachViewToLayout leaves at most one
            // child in a container.
            if (parent != null) {
                (parent as FrameLayout).removeAllViews()
            }
        }
        // An out-of-range id can no longer be bound, so its state is discarded. For example, after
        // the pages shrink to 3, id 4's state is dropped.
        if (!isValidItemId(itemId)) {
            savedStates.remove(itemId)
        }
        if (!fragment.isAdded) {
            fragments.remove(itemId)
            return
        }
        val fm = fragmentManager
        // The fragment stays in fragments, and pendingUpdate makes the next removeStaleFragments
        // run try again.
        if (fm.isStateSaved) {
            pendingUpdate = true
            return
        }
        // Only in-range ids keep their state, so rebinding the same position later restores it.
        if (fragment.isAdded && isValidItemId(itemId)) {
            val list = ArrayList<Any>()
            val iterator = (callbacks.listeners as CopyOnWriteArrayList<*>).iterator()
            if (iterator.hasNext()) {
                CallbackInvoker.call(iterator.next())
                throw NullPointerException()
            }
            val state = fm.saveFragmentInstanceState(fragment)
            SessionHolder.dispatchAll(list)
            savedStates.put(itemId, state)
        }
        val list = ArrayList<Any>()
        val iterator = (callbacks.listeners as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            CallbackInvoker.call(iterator.next())
            throw NullPointerException()
        }
        try {
            val transaction = a_2(fm)
            transaction.g(fragment)
            if (transaction.g) {
                throw IllegalStateException("This transaction is already being added to the back stack")
            }
            transaction.p.y(transaction, false)
            // The entry is dropped only after the commit call returns; if it throws, the fragment
            // stays mapped.
            fragments.remove(itemId)
        } finally {
            SessionHolder.dispatchAll(list)
        }
    }

    companion object {
        @JvmStatic
        fun attachViewToLayout(view: View, container: FrameLayout) {
            // A container holds at most one child. The view is left alone if already there;
            // otherwise the container is cleared, the view is taken out of its old parent and
            // added.
            if (container.childCount > 1) {
                throw IllegalStateException("Design assumption violated.")
            }
            if (view.parent == container) {
                return
            }
            if (container.childCount > 0) {
                container.removeAllViews()
            }
            if (view.parent != null) {
                (view.parent as ViewGroup).removeView(view)
            }
            container.addView(view)
        }
    }
}
