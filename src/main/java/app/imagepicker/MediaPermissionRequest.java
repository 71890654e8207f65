package app.imagepicker;

import core.Unit;
import coroutines.Continuation;
import intrinsics.CoroutineSingletons;
import app.ui.util.ComposeViewUtils;
import suspending.SuspendLambda;
import android.os.Build;
import functional.SuspendFunction2;
import launcher.ResultLauncher;
import compose.MutableState;
import async.CoroutineScope;

/**
 * Requests the media read permission unless permissionState already holds true.
 */
public final class MediaPermissionRequest extends SuspendLambda implements SuspendFunction2 {
    public final ResultLauncher permissionLauncher;
    public final MutableState permissionState;

    public MediaPermissionRequest(ResultLauncher resultLauncher, MutableState mutableState, Continuation continuation) {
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
        // Whatever invokeSuspend returns is discarded; invoke always returns Unit.
        MediaPermissionRequest mediaPermissionRequest = (MediaPermissionRequest) create((CoroutineScope) coroutineScope, (Continuation) continuation);
        Unit unit = Unit.a;
        mediaPermissionRequest.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutinesingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ComposeViewUtils.throwOnFailure(obj);
        // permissionState must hold a non-null Boolean, or this unboxing throws.
        if (!((Boolean) permissionState.getValue())) {
            String[] permissions;
            // From API 33, images need READ_MEDIA_IMAGES. Below that, READ_EXTERNAL_STORAGE covers
            // them.
            if (Build.VERSION.SDK_INT >= 33) {
                permissions = new String[]{"android.permission.READ_MEDIA_IMAGES"};
            } else {
                permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
            }
            permissionLauncher.launch(permissions);
        }
        return Unit.a;
    }
}
