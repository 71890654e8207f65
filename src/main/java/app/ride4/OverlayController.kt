/*
 * Mounts a full-screen overlay frame on the content root of the page that holds an anchor view,
 * then places a top action bar and a bottom drag handle in it. mountOverlay reuses the frame while
 * it is still a child of the same root. Otherwise it tears everything down through
 * clearRootContainer(null) and builds a new frame. Identity hashes of the last anchor and root let
 * clearRootContainer ignore clear requests from an anchor that no longer owns the overlay. This
 * class never assigns panelView a view; it only removes the panel and sets the field to null.
 */
package app.ride4

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.ride.DispatchLambda
import app.ride2.SwitchedSupplier
import kotlin.math.roundToInt

class OverlayController {

    /**
     * Overlay frame added to the host root, parent of the top bar and handle; null when nothing is
     * mounted.
     */
    internal var hostFrame: FrameLayout? = null
    var handleView: DragHandleView? = null
    var panelView: RideStatsPanel? = null
    private var topBar: RideButton? = null
    /**
     * Identity hashes of the anchor and its content root at the last mount. They are set together
     * on every mount and reset together when the host frame is removed, and are used only to tell
     * a stale clear from a current one.
     */
    private var anchorIdentity: Int? = null
    private var rootIdentity: Int? = null
    /**
     * Weak, so holding it does not keep the anchor's page alive; set after each mount that finds a
     * root.
     */
    internal var anchorRef: java.lang.ref.WeakReference<View>? = null

    /**
     * Detaches the handle from whatever parent it has and forgets it, so the next mount builds a
     * fresh one.
     */
    private fun clearHandle() {
        handleView?.let { handle ->
            val parent = handle.parent as? ViewGroup
            if (parent != null) {
                parent.removeView(handle)
                "clearHandle: removed parent=${parent.javaClass.simpleName}"
            }
        }
        handleView = null
    }

    /**
     * Removes the panel from its parent and drops the reference. With bringHandleForward the
     * handle is made visible again and raised above its siblings.
     */
    internal fun clearPanel(bringHandleForward: Boolean) {
        val panel = panelView
        val parent = panel?.parent as? ViewGroup
        if (panel != null && parent != null) {
            parent.removeView(panel)
            "clearPanel: removed parent=${parent.javaClass.simpleName}"
        }
        panelView = null
        if (bringHandleForward) {
            handleView?.visibility = View.VISIBLE
            handleView?.bringToFront()
        }
    }

    /**
     * Removes the panel, handle, top bar and host frame. A null anchor forces the teardown; a
     * non-null anchor counts only if it matches the last mount. Returns false when the request is
     * ignored or no host frame existed, and true once a host frame was removed.
     */
    fun clearRootContainer(anchor: View?): Boolean {
        val anchorId = anchor?.let { System.identityHashCode(it) }
        // Uses the same root lookup as mountOverlay (content view, else the root view itself), so
        // the hashes compare like with like.
        val rootId = anchor?.let { value ->
            val rootView = value.rootView
            val hostRoot = rootView?.findViewById<ViewGroup>(android.R.id.content) ?: rootView as? ViewGroup
            hostRoot?.let(System::identityHashCode)
        }

        if (anchor != null) {
            // The two identities are recorded and reset together, so in practice the anchor id
            // decides. A clear from any anchor other than the last mounted one is ignored, even on
            // the same root. With nothing recorded, a non-null anchor is ignored as well.
            val ignoredStaleClear = when {
                anchorIdentity != null && anchorId != null -> anchorIdentity != anchorId
                rootIdentity != null && rootId != null -> rootIdentity != rootId
                else -> true
            }
            if (ignoredStaleClear) {
                "clearRootContainer: ignored for stale anchor=${anchor.javaClass.simpleName}"
                return false
            }
        }

        // Clears the panel without re-raising the handle, because the handle is removed next.
        clearPanel(false)
        clearHandle()

        // 清理顶部操作栏
        topBar?.let { (it.parent as? ViewGroup)?.removeView(it) }
        topBar = null
        val host = hostFrame
        // Without a host frame, the children above are still removed, but the identities and
        // anchorRef are left untouched.
        if (host == null) return false
        (host.parent as? ViewGroup)?.let { parentGroup ->
            parentGroup.removeView(host)
            "clearRootContainer: removed host=${parentGroup.javaClass.simpleName}"
        }
        hostFrame = null
        anchorIdentity = null
        rootIdentity = null
        // A forced clear keeps anchorRef while its view is still alive. It is dropped only when
        // the view is gone or when a real anchor asked for the clear.
        if (anchor == null && anchorRef?.get() != null) {
            return true
        }
        anchorRef = null
        return true
    }

    /**
     * 把顶部操作栏和悬浮手柄挂到 anchor 所在页面的根容器上，
     * 返回宿主容器是否更换。
     */
    fun mountOverlay(anchor: View?): Boolean {
        // Without an anchor there is no page to attach to, so nothing changes and false is
        // returned.
        if (anchor == null) return false

        val rootView = anchor.rootView
        // Prefers the window's content view so the overlay covers the page content, and falls back
        // to the root view when that is a ViewGroup.
        val hostRoot = rootView?.findViewById<ViewGroup>(android.R.id.content) ?: (rootView as? ViewGroup)
        val result = if (hostRoot == null) {
            "mountRootContainer: hostRoot missing anchor=${anchor.javaClass.simpleName}"
            null
        } else {
            val anchorId = System.identityHashCode(anchor)
            val rootId = System.identityHashCode(hostRoot)
            val currentHost = hostFrame
            // Reuses the frame only when it is still a direct child of this same root. Both
            // identities are refreshed, so later clears from this anchor are honoured.
            if (currentHost != null && currentHost.parent == hostRoot) {
                // Raising the frame from both sides puts it above views the page added after it.
                currentHost.bringToFront()
                hostRoot.bringChildToFront(currentHost)
                hostRoot.invalidate()
                anchorIdentity = anchorId
                rootIdentity = rootId
                "mountRootContainer: reuse host=${hostRoot.javaClass.simpleName}"
                MountResult(currentHost, false)
            } else {
                // Computed before the forced clear below resets rootIdentity. Example: on a first
                // mount rootIdentity is null, so the result is false. Moving to another page's
                // root gives true. Rebuilding on the same root gives false.
                val replacingHost = rootIdentity != null && rootIdentity != rootId
                // A null anchor forces removal of any old frame, panel, handle and bar, whatever
                // identities were stored.
                clearRootContainer(null)
                val frameRoot = FrameLayout(anchor.context).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    // The frame is neither clickable nor focusable, so it consumes no touches
                    // itself. keepScreenOn keeps the screen on while the frame is attached.
                    isClickable = false
                    isFocusable = false
                    keepScreenOn = true
                    tag = "ride_stats_overlay_root"
                }

                hostRoot.addView(frameRoot)
                frameRoot.bringToFront()
                hostRoot.bringChildToFront(frameRoot)
                hostRoot.invalidate()
                hostFrame = frameRoot
                anchorIdentity = anchorId
                rootIdentity = rootId
                "mountRootContainer: mounted host=${hostRoot.javaClass.simpleName} childCount=${hostRoot.childCount}"
                MountResult(frameRoot, replacingHost)
            }
        }

        // With no root found, nothing is mounted and anchorRef keeps its old value.
        if (result == null) return false
        anchorRef = java.lang.ref.WeakReference(anchor)
        val container = result.container

        // 添加或复用顶部操作栏
        if (topBar != null && topBar?.parent == container) {
            topBar?.bringToFront()
        } else {
            // Detaches the old bar from its previous container before replacing it, so it does not
            // linger on the old page.
            topBar?.let { (it.parent as? ViewGroup)?.removeView(it) }
            topBar = RideButton(container.context).apply {
                // Sizes are given in dp and multiplied by density. For example, 48 dp at density 3
                // is 144 px.
                val dp = resources.displayMetrics.density
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                isClickable = false
                isFocusable = false
                
                // 左上角退出按钮
                val backBtn = createActionLabel("‹", "退出导航", SwitchedSupplier(10)).apply {
                    // The exit button sits at the top-left as a 48 dp square, 40 dp below the top
                    // and 12 dp in from the left.
                    layoutParams = FrameLayout.LayoutParams((48 * dp).toInt(), (48 * dp).toInt(), Gravity.TOP or Gravity.START).apply {
                        topMargin = (40 * dp).toInt()
                        leftMargin = (12 * dp).toInt()
                    }
                }
                
                // 右上角数据按钮
                val dataBtn = createActionLabel("▦", "打开仪表盘", DispatchLambda(this, 21)).apply {
                    // Mirrors the exit button at the top-right corner.
                    layoutParams = FrameLayout.LayoutParams((48 * dp).toInt(), (48 * dp).toInt(), Gravity.TOP or Gravity.END).apply {
                        topMargin = (40 * dp).toInt()
                        rightMargin = (12 * dp).toInt()
                    }
                }
                
                addView(backBtn)
                addView(dataBtn)
            }
            container.addView(topBar)
            topBar?.bringToFront()
        }

        val currentHandle = handleView
        // A handle already in this container is shown, raised and kept, and the method returns
        // early. A new handle is built only when there is none here.
        if (currentHandle != null && currentHandle.parent == container) {
            currentHandle.visibility = View.VISIBLE
            currentHandle.bringToFront()
            return result.hostChanged
        }

        // Drops any handle still attached to an old container.
        clearHandle()
        val handle = DragHandleView(container.context)

        val dp = container.resources.displayMetrics.density
        // Full width and 44 dp tall, pinned to the bottom and lifted 56 dp. At density 2.625 the
        // height truncates to 115 px while the margin rounds to 147 px.
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (44 * dp).toInt(),
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        )
        params.bottomMargin = (56 * dp).roundToInt()
        handle.layoutParams = params

        container.addView(handle)
        handleView = handle
        
        "showHandle: mounted handle on overlay root bottomMargin=${(56 * dp).roundToInt()}"
        
        // Reports only whether the host frame moved to a new root, not whether the bar or handle
        // were rebuilt.
        return result.hostChanged
    }

    companion object
}
