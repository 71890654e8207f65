package app.imagepicker;

import core.Failure;
import core.Unit;
import coroutines.Continuation;
import intrinsics.CoroutineSingletons;
import app.ui.util.ComposeViewUtils;
import suspending.SuspendLambda;
import android.content.Context;
import android.net.Uri;
import android.util.Size;
import functional.SuspendFunction2;
import async.CoroutineScope;

/**
 * Loads a thumbnail for one URI. Any failure yields null instead of propagating.
 */
public final class ThumbnailLoader extends SuspendLambda implements SuspendFunction2 {
    public final Context context;
    public Object scope;
    public final Uri uri;

    public ThumbnailLoader(Context context, Uri uri, Continuation continuation) {
        super(2, continuation);
        this.context = context;
        this.uri = uri;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        ThumbnailLoader thumbnailLoader = new ThumbnailLoader(this.context, this.uri, continuation);
        // The scope is set on the new instance because invokeSuspend reads it from there.
        thumbnailLoader.scope = obj;
        return thumbnailLoader;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        Continuation continuation = (Continuation) obj2;
        ThumbnailLoader thumbnailLoader = (ThumbnailLoader) create(coroutineScope, continuation);
        Unit unit = Unit.a;
        return thumbnailLoader.invokeSuspend(unit);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineScope coroutineScope = (CoroutineScope) this.scope;
        CoroutineSingletons coroutinesingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows if the coroutine was resumed with a failure.
        ComposeViewUtils.throwOnFailure(obj);
        Context context = this.context;
        Uri uri = this.uri;
        Object failure;
        try {
            // ContentResolver.loadThumbnail exists from API 29 onward. The null cancellation
            // signal means this load cannot be cancelled through a signal.
            failure = context.getContentResolver().loadThumbnail(uri, new Size(320, 320), null);
        } catch (Throwable th) {
            failure = ComposeViewUtils.createFailure(th);
        }
        // There is no suspension point, so this never returns COROUTINE_SUSPENDED.
        if (!(failure instanceof Failure)) {
            return failure;
        }
        return null;
    }
}
