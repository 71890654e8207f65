/*
 * Compose restart lambda for MyLocationMap: it captures that call's arguments plus its changed and
 * default masks, and when the runtime invokes it with a Composer it runs MyLocationMap again with
 * exactly those arguments. This lets the composable be recomposed on its own without its caller.
 */
package app.map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class MapControlsContent implements Function2 {
   public final androidx.compose.ui.Modifier modifier;
   public final boolean compassEnabled;
   public final float zoomLevel;
   public final boolean trafficEnabled;
   public final Function1 onCameraMove;
   public final Function1 onCameraIdle;
   public final kotlin.jvm.functions.Function0 onMapClick;
   public final Function1 onMapLoaded;
   public final int changedBits;
   public final int defaultBits;

   public MapControlsContent(androidx.compose.ui.Modifier modifier, boolean compassEnabled, float zoomLevel,
                      boolean trafficEnabled, Function1 onCameraMove, Function1 onCameraIdle,
                      kotlin.jvm.functions.Function0 onMapClick, Function1 onMapLoaded, int changedBits, int defaultBits) {
      this.modifier = modifier;
      this.compassEnabled = compassEnabled;
      this.zoomLevel = zoomLevel;
      this.trafficEnabled = trafficEnabled;
      this.onCameraMove = onCameraMove;
      this.onCameraIdle = onCameraIdle;
      this.onMapClick = onMapClick;
      this.onMapLoaded = onMapLoaded;
      this.changedBits = changedBits;
      this.defaultBits = defaultBits;
   }

   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer) composerArg;
      ((Integer) changedArg).intValue();
      // OR-ing 1 sets the lowest bit, which forces the restarted call to run, and
      // updateChangedFlags adjusts the captured per-parameter bits before they are reused.
      int updatedChanged = androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1);
      MyLocationMapKt.MyLocationMap(this.modifier, this.compassEnabled, this.zoomLevel, this.trafficEnabled,
            this.onCameraMove, this.onCameraIdle, this.onMapClick, this.onMapLoaded, composer, updatedChanged,
            this.defaultBits);
      // Unit is returned to satisfy the Function2 contract.
      return Unit.INSTANCE;
   }
}
