package app.ride;

import layout.AttachCounter;
import app.map.MapController;
import map.MapViewController;
import app.map.OverlayManager;
import nav.NavRouter;
import dispatch.CleanupRegistry;
import view.ViewCompatHelper;
import view.ViewImpl;
import view.ViewInsetsHelper;

import session.Listener;
import session.ListenerHolder;
import session.Registry;
import session.Session;
import session.SessionValue;
import session.StateHolder;

import platform.ConfigListener;

import device.DeviceChangedEvent;
import device.DeviceClearedEvent;
import device.DeviceListener;

import runtime.CleanupAction;
import runtime.MutableState;
import runtime.ReadOnlyState;

import com.amap.api.maps.MapView;

import java.lang.ref.Reference;
import java.util.Iterator;
import java.util.List;

import android.content.Context;
import android.view.View;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import routing.NavDestinationRecord;

/**
 * A disposal step chosen by kind. Each case casts first and second to the types it expects, so a
 * mismatched pair throws ClassCastException only when run.
 */
public final class CleanupTask implements CleanupAction {
    public final Object first;
    public final Object second;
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
                final MapController mapController = (MapController)mutableState.getValue();
                if (mapController != null) {
                    final BleSessionHolder bleSessionHolder = (BleSessionHolder)second;
                    bleSessionHolder.getClass();
                    final OverlayManager overlayManager = (OverlayManager)bleSessionHolder.overlays;
                    overlayManager.getClass();
                    final Reference mapViewRef = overlayManager.mapViewRef;
                    // A missing or already cleared reference both read as no map view.
                    final MapView mapView = mapViewRef != null ? (MapView)mapViewRef.get() : null;
                    final MapViewController mapViewController;
                    if (mapController instanceof MapViewController) {
                        mapViewController = (MapViewController)mapController;
                    }
                    else {
                        mapViewController = null;
                    }
                    // Only release when the manager is still bound to this controller's map view
                    if (mapView == (mapViewController != null ? mapViewController.mapView : null)) {
                        overlayManager.release();
                        final Reference boundRef = overlayManager.mapViewRef;
                        if (boundRef != null) {
                            boundRef.clear();
                        }
                        // Clearing and nulling unbinds the manager, so a second run compares
                        // against null.
                        overlayManager.mapViewRef = null;
                    }
                }
                // The state is cleared whether or not release ran, so a later run sees no
                // controller.
                mutableState.setValue(null);
                break;
            }
            case 9: {
                // Removes every record currently in the list from the router's registry. The list
                // value must not be null.
                final Iterator<NavDestinationRecord> iterator = ((List<NavDestinationRecord>)((ReadOnlyState)first).getValue()).iterator();
                while (iterator.hasNext()) {
                    ((NavRouter)second).registry().remove(iterator.next());
                }
                break;
            }
            case 8: {
                ((NavDestinationRecord)first).observers.b((LifecycleObserver)second);
                break;
            }
            case 7: {
                final MutableState mutableState2 = (MutableState)first;
                final DeviceChangedEvent deviceChangedEvent = (DeviceChangedEvent)mutableState2.getValue();
                if (deviceChangedEvent != null) {
                    // A cleared event is built only if a device event is held. The state is then
                    // reset, so the event is sent at most once.
                    final DeviceClearedEvent deviceClearedEvent = new DeviceClearedEvent(deviceChangedEvent);
                    final DeviceListener deviceListener = (DeviceListener)second;
                    // A null listener still lets the state be reset.
                    if (deviceListener != null) {
                        deviceListener.onCleared(deviceClearedEvent);
                    }
                    mutableState2.setValue(null);
                    break;
                }
                break;
            }
            case 6: {
                ((CleanupRegistry)first).entries.add(second);
                break;
            }
            case 5: {
                final AttachCounter attachCounter = (AttachCounter)first;
                // This is a reference count of attachments, and listeners come off only when it
                // reaches zero. Two attaches and one run leave count 1 with the listeners in
                // place.
                attachCounter.count -= 1;
                if (attachCounter.count == 0) {
                    final ViewImpl impl = ViewCompatHelper.IMPL;
                    final View view = (View)second;
                    ViewInsetsHelper.setInsetsListener(view, null);
                    ViewCompatHelper.setInsetsListener(view, null);
                    view.removeOnAttachStateChangeListener(attachCounter.listener);
                    break;
                }
                break;
            }
            case 4: {
                ((Context)first).getApplicationContext().unregisterComponentCallbacks((ConfigListener)second);
                break;
            }
            case 3: {
                final Registry registry = (Registry)first;
                registry.getClass();
                // Nothing is removed when the holder has no value or the value has no session.
                final SessionValue sessionValue = (SessionValue)((StateHolder)second).state.getValue();
                if (sessionValue != null) {
                    final Session session = sessionValue.session;
                    if (session != null) {
                        registry.sessions.remove(session);
                        break;
                    }
                }
                break;
            }
            case 2: {
                ((Registry)first).children.remove((Registry)second);
                break;
            }
            case 1: {
                ((ListenerHolder)first).registry.remove((Listener)second);
                break;
            }
            // Covers every kind not listed above, including negative values.
            default: {
                ((LifecycleOwner)first).getLifecycle().b((LifecycleObserver)second);
                break;
            }
        }
    }
}
