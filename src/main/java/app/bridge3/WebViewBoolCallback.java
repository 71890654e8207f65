/*
 * Two-argument callback that ignores both of its arguments. When enabled, it forwards a fixed
 * Boolean to callback: true for mode 0 and false for any other mode. When disabled, it does
 * nothing.
 */
package app.bridge3;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class WebViewBoolCallback implements Function2 {
    public final boolean enabled;
    public final Function1 callback;
    public final int mode;

    public WebViewBoolCallback(boolean enabled, Function1 callback, int mode) {
        this.mode = mode;
        this.enabled = enabled;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object view, Object url) {
        switch (this.mode) {
            case 0:
                if (this.enabled) {
                    this.callback.invoke(Boolean.TRUE);
                }

                return kotlin.Unit.INSTANCE;
            default:
                if (this.enabled) {
                    this.callback.invoke(Boolean.FALSE);
                }

                return kotlin.Unit.INSTANCE;
        }
    }
}
