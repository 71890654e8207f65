package app.bridge3;

import app.webbridge.BridgeRegistry;

/**
 * Captures the arguments for one MainShellKt.WebViewTab call, so that call can be replayed with
 * the composer passed to invoke.
 */
public final class NavigationInvoker implements f4.e_2 {
    public final boolean isEnabled;
    public final String routeName;
    public final BridgeRegistry client;
    public final q4.x_2 host;
    public final String tabName;
    public final String title;
    public final boolean isRoot;
    public final f4.c_2 onShow;
    public final f4.c_2 onHide;
    public final f4.c_2 onBack;
    public final int requestCode;

    public NavigationInvoker(
        boolean isEnabled,
        String routeName,
        BridgeRegistry client,
        h2.a_2 host,
        String tabName,
        String title,
        boolean isRoot,
        f4.c_2 onShow,
        f4.c_2 onHide,
        f4.c_2 onBack,
        int requestCode
    ) {
        this.isEnabled = isEnabled;
        this.routeName = routeName;
        this.client = client;
        // host is stored as q4.x_2, but only an h2.a_2 can reach it here, so the cast back in
        // invoke always holds.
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
        m0.p_2 currentComposer = (m0.p_2) composer;
        MainShellKt.WebViewTab(this.isEnabled,
                this.routeName,
                this.client,
                (h2.a_2) this.host,
                this.tabName,
                this.title,
                this.isRoot,
                this.onShow,
                this.onHide,
                this.onBack,
                currentComposer,
                m0.q_2.V(this.requestCode | 1));
        return R3.v_2.a;
    }
}
