/*
 * Runs one disposal step picked by kind. For kind 0 it reads a map controller from a MutableState
 * and releases the OverlayManager only while that manager is still bound to the same map view. It
 * then always empties the state. Any other kind passes second to first.getLifecycle().b.
 */
package app.ride;

import app.map.MapController;
import map.MapViewController;
import app.map.OverlayManager;

import runtime.CleanupAction;
import runtime.MutableState;

import com.amap.api.maps.MapView;

import java.lang.ref.Reference;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * A disposal step chosen by kind. Each case casts first and second to the types it expects, so a
 * mismatched pair throws ClassCastException only when run. Kinds 1 to 9 are library dispose
 * steps; they stand in CleanupTaskLibraryParts.
 */
public final class CleanupTask implements CleanupAction {
    public final Object first;
    public final Object second;
    /**
     * Only 0 has its own branch; every other value takes the default branch.
     */
    public final int kind;

    public CleanupTask(final int kind, final Object first, final Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        final Object second = this.second;
        final Object first = this.first;
        switch (this.kind) {
            case 0: {
                final MutableState mutableState = (MutableState)first;
                // With no controller, the overlay step is skipped and the state is still cleared
                // below.
                final MapController mapController = (MapController)mutableState.getValue();
                if (mapController != null) {
                    final BleSessionHolder bleSessionHolder = (BleSessionHolder)second;
                    bleSessionHolder.getClass();
                    final OverlayManager overlayManager = (OverlayManager)bleSessionHolder.overlays;
                    overlayManager.getClass();
                    final Reference mapViewRef = overlayManager.mapViewRef;
                    // A missing reference or a collected view both give null here.
                    final MapView mapView = mapViewRef != null ? (MapView)mapViewRef.get() : null;
                    final MapViewController mapViewController;
                    // A controller that is not a MapViewController is compared as null, so release
                    // then runs only if the manager's view is also null.
                    if (mapController instanceof MapViewController) {
                        mapViewController = (MapViewController)mapController;
                    }
                    else {
                        mapViewController = null;
                    }
                    // Only release when the manager is still bound to this controller's map view
                    if (mapView == (mapViewController != null ? mapViewController.mapView : null)) {
                        overlayManager.release();
                        // The reference is cleared and dropped after release, so a later kind-0
                        // run reads a null view.
                        final Reference boundRef = overlayManager.mapViewRef;
                        if (boundRef != null) {
                            boundRef.clear();
                        }
                        overlayManager.mapViewRef = null;
                    }
                }
                // Cleared on every kind-0 run, so a second run finds null and only sets null
                // again.
                mutableState.setValue(null);
                break;
            }
            default: {
                ((LifecycleOwner)first).getLifecycle().b((LifecycleObserver)second);
                break;
            }
        }
    }
}
