package app.bridge3;

public final class WebViewBoolCallback implements f4.e_2 {
    public final boolean enabled;
    public final f4.c_2 callback;
    public final int mode;

    public WebViewBoolCallback(boolean enabled, f4.c_2 callback, int mode) {
        this.mode = mode;
        this.enabled = enabled;
        this.callback = callback;
    }

    /**
     * Both arguments are ignored. Mode 0 reports TRUE, and any other mode reports FALSE. When
     * disabled, the callback is never called.
     */
    @Override
    public final Object invoke(Object view, Object url) {
        switch (this.mode) {
            case 0:
                if (this.enabled) {
                    this.callback.invoke(Boolean.TRUE);
                }

                return R3.v_2.a;
            default:
                if (this.enabled) {
                    this.callback.invoke(Boolean.FALSE);
                }

                return R3.v_2.a;
        }
    }
}
