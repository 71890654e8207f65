/*
 * Holds every argument of one MainShellKt.WebViewTab call so that the composable can be run again.
 * When Compose invokes it with a Composer, the stored values are passed back unchanged. Only the
 * composer argument is used, and the second parameter of invoke is ignored.
 */
package app.bridge3;

import app.webbridge.BridgeRegistry;
import androidx.lifecycle.viewmodel.internal.CloseableCoroutineScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class NavigationInvoker implements Function2 {
    public final boolean isEnabled;
    public final String routeName;
    public final BridgeRegistry client;
    public final CoroutineScope host;
    public final String tabName;
    public final String title;
    public final boolean isRoot;
    public final Function1 onShow;
    public final Function1 onHide;
    public final Function1 onBack;
    /**
     * Changed-flags mask from the original call. invoke ORs in the low bit before Compose's
     * updateChangedFlags adjusts it.
     */
    public final int requestCode;

    public NavigationInvoker(
        boolean isEnabled,
        String routeName,
        BridgeRegistry client,
        CloseableCoroutineScope host,
        String tabName,
        String title,
        boolean isRoot,
        Function1 onShow,
        Function1 onHide,
        Function1 onBack,
        int requestCode
    ) {
        this.isEnabled = isEnabled;
        this.routeName = routeName;
        this.client = client;
        // host is stored as CoroutineScope, but only a view model scope (lifecycle's
        // CloseableCoroutineScope) can reach it here, so the cast back in invoke always holds.
        this.host = host;
        this.tabName = tabName;
        this.title = title;
        this.isRoot = isRoot;
        this.onShow = onShow;
        this.onHide = onHide;
        this.onBack = onBack;
        this.requestCode = requestCode;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        Composer currentComposer = (Composer) composer;
        // The argument order must match WebViewTab's parameters exactly. The tenth slot is passed
        // null and the two trailing ints 0, so whatever those parameters take is not carried by
        // this object.
        MainShellKt.WebViewTab(this.isEnabled,
                this.routeName,
                this.client,
                (CloseableCoroutineScope) this.host,
                this.tabName,
                this.title,
                this.isRoot,
                this.onShow,
                this.onHide,
                null,
                this.onBack,
                currentComposer,
                RecomposeScopeImplKt.updateChangedFlags(this.requestCode | 1),
                0,
                0);
        // Returns Unit to satisfy the Function2 shape that Compose calls.
        return kotlin.Unit.INSTANCE;
    }
}
