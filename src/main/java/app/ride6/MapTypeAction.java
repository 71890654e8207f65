/*
 * Click handler whose behaviour is chosen by kind. Kind 0 sets flag to false and stops the ride
 * through stopRide(false). Any other kind flips the map between types 2 and 1 and writes into flag
 * whether type 2 is now set.
 */
package app.ride6;

import app.map.MapController;
import app.map.MapOverlayManager;
import com.amap.api.maps.AMap;
import kotlin.jvm.functions.Function0;
import androidx.compose.runtime.MutableState;
import kotlin.Unit;

public final class MapTypeAction implements Function0 {
	public final int kind;
	public final RideViewModel controller;
	public final MutableState flag;

	public MapTypeAction(RideViewModel controller, MutableState showConfirmDialog, int kind) {
		this.kind = kind;
		this.controller = controller;
		this.flag = showConfirmDialog;
	}

	public final Object invoke() {
		switch(this.kind) {
			case 0:
				MutableState dialogFlag = this.flag;
				Boolean shown = false;
				dialogFlag.setValue(shown);
				this.controller.stopRide(false);
				return Unit.INSTANCE;
			default:
				MapController mapView = this.controller.mapView;
				boolean isSatellite = false;
				// With no map view or no map, the map type is left unchanged and flag ends up
				// false.
				if(mapView != null) {
					AMap map = ((MapOverlayManager)mapView).getMapView$novuto().getMap();
					if(map != null) {
						int currentType = map.getMapType();
						int normalType = 1;
						// Toggle between the satellite (2) and normal (1) map types
						if(currentType != 2) {
							isSatellite = true;
						}
						map.setMapType(isSatellite ? 2 : normalType);
					}
				}

				MutableState satelliteFlag = this.flag;
				Boolean value = isSatellite;
				satelliteFlag.setValue(value);
				return Unit.INSTANCE;
		}
	}
}
