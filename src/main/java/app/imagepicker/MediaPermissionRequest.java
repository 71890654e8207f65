/*
 * Requests permission to read images, as a coroutine body that runs once and never suspends. It
 * reads the Boolean in permissionState and, only when that is false, launches permissionLauncher
 * with the image-reading permission for the running Android version. create ignores the scope it
 * is given. invoke always returns Unit and discards whatever invokeSuspend returns.
 */
package app.imagepicker;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import android.os.Build;
import kotlin.jvm.functions.Function2;
import androidx.activity.result.ActivityResultLauncher;
import androidx.compose.runtime.MutableState;
import kotlinx.coroutines.CoroutineScope;

public final class MediaPermissionRequest extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ActivityResultLauncher permissionLauncher;
    public final MutableState permissionState;

    public MediaPermissionRequest(ActivityResultLauncher resultLauncher, MutableState mutableState, Continuation continuation) {
        super(2, continuation);
        permissionLauncher = resultLauncher;
        permissionState = mutableState;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new MediaPermissionRequest(permissionLauncher, permissionState, continuation);
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        MediaPermissionRequest mediaPermissionRequest = (MediaPermissionRequest) create((CoroutineScope) coroutineScope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        mediaPermissionRequest.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutinesingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(obj);
        // The state must hold a non-null Boolean, since unboxing null throws. A true value skips
        // the request entirely.
        if (!((Boolean) permissionState.getValue())) {
            String[] permissions;
            // API 33 and above ask for READ_MEDIA_IMAGES. Older versions ask for
            // READ_EXTERNAL_STORAGE; for example, an API 32 device gets READ_EXTERNAL_STORAGE.
            if (Build.VERSION.SDK_INT >= 33) {
                permissions = new String[]{"android.permission.READ_MEDIA_IMAGES"};
            } else {
                permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
            }
            // The launcher receives a one-element array, so it must accept a String array input.
            permissionLauncher.launch(permissions);
        }
        return Unit.INSTANCE;
    }
}
