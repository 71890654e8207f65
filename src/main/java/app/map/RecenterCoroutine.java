/*
 * Kotlin suspend lambda that starts location tracking through TrackingController.start when
 * animated and enabled are both true. When enabled is false, it reports an Unavailable
 * GpsSignalStatus to onFinish. create copies the captured values into a fresh instance for each
 * launch, and invoke builds that instance and runs its body at once. The body never suspends, so
 * it finishes in one invokeSuspend call.
 */
package app.map;

import android.content.Context;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class RecenterCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
   public final boolean animated;
   public final boolean enabled;
   public final Context context;
   public final MapView mapView;
   public final BitmapDescriptor icon;
   public final float rotation;
   public final Function1 onStart;
   public final Function1 onFinish;

   public RecenterCoroutine(boolean animated, boolean enabled, Context context, MapView mapView,
                     BitmapDescriptor icon, float rotation, Function1 onStart, Function1 onFinish,
                     Continuation completion) {
      // Arity 2 matches invoke's scope and continuation arguments.
      super(2, completion);
      this.animated = animated;
      this.enabled = enabled;
      this.context = context;
      this.mapView = mapView;
      this.icon = icon;
      this.rotation = rotation;
      this.onStart = onStart;
      this.onFinish = onFinish;
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      Function1 onStart = this.onStart;
      Function1 onFinish = this.onFinish;
      // The scope passed as value is not kept because the body never uses it.
      return new RecenterCoroutine(this.animated, this.enabled, this.context, this.mapView, this.icon, this.rotation, onStart, onFinish, completion);
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      RecenterCoroutine coroutine = (RecenterCoroutine) this.create((kotlinx.coroutines.CoroutineScope) scope, (Continuation) completion);
      Unit unit = Unit.INSTANCE;
      // The result of invokeSuspend is dropped and Unit returned, which holds because this body
      // never returns COROUTINE_SUSPENDED.
      coroutine.invokeSuspend(unit);
      return unit;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
      // A failed resume result is rethrown here, before any work is done.
      kotlin.ResultKt.throwOnFailure(result);
      boolean animated = this.animated;
      boolean enabled = this.enabled;
      // When enabled but not animated, neither branch runs and nothing is reported.
      if (animated && enabled) {
         BitmapDescriptor icon = this.icon;
         float rotation = this.rotation;
         TrackingController.start(this.context, this.mapView, icon, rotation, this.onStart, this.onFinish);
      } else if (!enabled) {
         Function1 onFinish = this.onFinish;
         // With a null onFinish, the disabled case stays silent; otherwise the status carries
         // level Unavailable, 0 and null.
         if (onFinish != null) {
            onFinish.invoke(new GpsSignalStatus(GpsSignalLevel.Unavailable, 0, null));
         }
      }

      return Unit.INSTANCE;
   }
}
