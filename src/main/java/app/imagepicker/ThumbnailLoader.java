/*
 * Loads a thumbnail for one content Uri as a coroutine body that never suspends, returning the
 * loaded object or null. create copies context and uri into a fresh instance holding the given
 * scope, and invoke runs it at once with Unit. Callers get null in place of any exception.
 */
package app.imagepicker;

import kotlin.Result.Failure;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import android.content.Context;
import android.net.Uri;
import android.util.Size;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ThumbnailLoader extends SuspendLambda implements Function2<Object, Object, Object> {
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
        thumbnailLoader.scope = obj;
        return thumbnailLoader;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        Continuation continuation = (Continuation) obj2;
        ThumbnailLoader thumbnailLoader = (ThumbnailLoader) create(coroutineScope, continuation);
        Unit unit = Unit.INSTANCE;
        return thumbnailLoader.invokeSuspend(unit);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineScope coroutineScope = (CoroutineScope) this.scope;
        CoroutineSingletons coroutinesingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failure passed in on resumption is rethrown before the load starts.
        kotlin.ResultKt.throwOnFailure(obj);
        Context context = this.context;
        Uri uri = this.uri;
        Object failure;
        try {
            // Asks ContentResolver.loadThumbnail for a 320 by 320 size. The null
            // CancellationSignal means the load cannot be cancelled once started.
            failure = context.getContentResolver().loadThumbnail(uri, new Size(320, 320), null);
        } catch (Throwable th) {
            // Any throwable becomes a Failure, which the check below turns into a null return.
            failure = kotlin.ResultKt.createFailure(th);
        }
        if (!(failure instanceof Failure)) {
            return failure;
        }
        return null;
    }
}
