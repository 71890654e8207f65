/*
 * Broadcasts the current bottom inset to every WebView held as a value in the given map, by
 * evaluating a script that fires a custom 'ime' window event whose detail.bottom is the inset.
 * Nothing here suspends. invoke builds a fresh copy through create, runs invokeSuspend once and
 * returns Unit, and invokeSuspend walks the map's values in iteration order.
 */
package app.bridge3;

import android.webkit.WebView;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ImeEventCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int bottomInset;
    public final Map views;

    public ImeEventCoroutine(int bottomInset, Map views, Continuation completion) {
        super(2, completion);
        this.bottomInset = bottomInset;
        this.views = views;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ImeEventCoroutine(this.bottomInset, this.views, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        ImeEventCoroutine coroutine = (ImeEventCoroutine) this.create((CoroutineScope) scope, (Continuation) completion);
        coroutine.invokeSuspend(kotlin.Unit.INSTANCE);
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(result);

        // The script is built once per run and reused for each view. With an inset of 120 it
        // dispatches detail {bottom:120}, and the try/catch swallows any error thrown inside the
        // page.
        String js = "(function(){try{window.dispatchEvent(new CustomEvent('novuto:ime',{detail:{bottom:"
                + this.bottomInset + "}}));}catch(e){}})();";

        Iterator<WebView> it = ((Collection<WebView>) this.views.values()).iterator();
        while (true) {
            WebView webView;
            boolean hasNext = it.hasNext();
            if (!hasNext) return kotlin.Unit.INSTANCE;
            webView = it.next();

            // No result callback is given, so whatever the script evaluates to is ignored.
            webView.evaluateJavascript(js, null);
        }
    }
}
