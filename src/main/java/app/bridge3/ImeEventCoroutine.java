package app.bridge3;

import android.webkit.WebView;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public final class ImeEventCoroutine extends X3.i implements f4.e_2 {
    public final int bottomInset;
    public final Map views;

    public ImeEventCoroutine(int bottomInset, Map views, V3.c_2 completion) {
        super(2, completion);
        this.bottomInset = bottomInset;
        this.views = views;
    }

    @Override
    public final V3.c_2 create(Object value, V3.c_2 completion) {
        return new ImeEventCoroutine(this.bottomInset, this.views, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        ImeEventCoroutine coroutine = (ImeEventCoroutine) this.create((q4.x_2) scope, (V3.c_2) completion);
        coroutine.invokeSuspend(R3.v_2.a);
        return R3.v_2.a;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object suspended = W3.a_2.COROUTINE_SUSPENDED;
        W4.l_2.I(result);

        // The script is built once, with bottomInset placed between its two halves, and the same
        // text goes to every view.
        String js = r.s_2.g(new StringBuilder("(function(){try{window.dispatchEvent(new CustomEvent('novuto:ime',{detail:{bottom:"),
                this.bottomInset, "}}));}catch(e){}})();");

        // An empty map sends nothing. Every WebView in the map gets the event, whichever tab it
        // belongs to.
        Iterator<WebView> it = ((Collection<WebView>) this.views.values()).iterator();
        while (true) {
            WebView webView;
            boolean hasNext = it.hasNext();
            if (!hasNext) return R3.v_2.a;
            webView = it.next();

            webView.evaluateJavascript(js, null);
        }
    }
}
