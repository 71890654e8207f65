/*
 * Encodes a list of image Uris into PickedImage values as a coroutine body that runs to completion
 * without suspending. create copies the list and context into a fresh instance and stores the
 * scope; invoke builds that instance and runs invokeSuspend with Unit. Images that fail to encode
 * are dropped, so the returned list can be shorter than the input, or empty.
 */
package app.imagepicker;

import kotlin.Result.Failure;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import android.content.Context;
import android.net.Uri;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import java.util.ArrayList;
import java.util.List;

public final class LoadImagesCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context context;
    public Object scope;
    public final List uris;

    public LoadImagesCoroutine(List list, Context context, Continuation continuation) {
        super(2, continuation);
        this.uris = list;
        this.context = context;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        LoadImagesCoroutine loadImagesCoroutine = new LoadImagesCoroutine(this.uris, this.context, continuation);
        loadImagesCoroutine.scope = obj;
        return loadImagesCoroutine;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        Continuation continuation = (Continuation) obj2;
        LoadImagesCoroutine loadImagesCoroutine = (LoadImagesCoroutine) create(coroutineScope, continuation);
        Unit unit = Unit.INSTANCE;
        return loadImagesCoroutine.invokeSuspend(unit);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineScope coroutineScope = (CoroutineScope) this.scope;
        CoroutineSingletons coroutinesingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failure passed in on resumption is rethrown here, before any image is touched.
        kotlin.ResultKt.throwOnFailure(obj);
        Context context = this.context;
        ArrayList arrayList = new ArrayList();
        // Uris are handled in list order, so the output keeps that order minus the failures. Any
        // element that is not a Uri throws ClassCastException.
        for (Uri uri : (List<Uri>) this.uris) {
            Object pickedImage;
            try {
                pickedImage = ImagePicker.encodeUriImage(context, uri);
            } catch (Throwable th) {
                // Any throwable becomes a Failure and then null, so one bad Uri does not stop the
                // rest.
                pickedImage = kotlin.ResultKt.createFailure(th);
            }
            if (pickedImage instanceof Failure) {
                pickedImage = null;
            }
            PickedImage pickedImage2 = (PickedImage) pickedImage;
            // A null returned by encodeUriImage itself is skipped in the same way.
            if (pickedImage2 != null) {
                arrayList.add(pickedImage2);
            }
        }
        return arrayList;
    }
}
