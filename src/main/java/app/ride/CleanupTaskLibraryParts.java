// Kinds 1 to 9 of CleanupTask: library dispose steps R8 merged into the same class (Compose's
// saveable-state and snapshot registries, window-insets and configuration listeners, hover
// interactions, and navigation-compose's back-stack entries). The app uses the real libraries, so
// this file stays out of the build (held-out.txt); CleanupTask keeps the app's kinds.
package app.ride;

import layout.AttachCounter;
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
import runtime.ReadOnlyState;
import java.util.Iterator;
import java.util.List;
import android.content.Context;
import android.view.View;
import routing.NavDestinationRecord;
import runtime.CleanupAction;
import runtime.MutableState;

import androidx.lifecycle.LifecycleObserver;

/**
 * Runs one dispose step, chosen by kind, on the two objects given at construction. run casts first
 * and second to the types its kind expects, so a mismatched pair fails with a ClassCastException.
 * A kind outside 1 to 9 does nothing.
 */
public final class CleanupTaskLibraryParts implements CleanupAction {
    public final Object first;
    public final Object second;
    public final int kind;

    /**
     * The arguments are stored without any check; their types are only tested when run casts them.
     */
    public CleanupTaskLibraryParts(final int kind, final Object first, final Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        final Object second = this.second;
        final Object first = this.first;
        // Both fields are read into locals once, before the switch.
        switch (this.kind) {
            case 9: {
                // The state's list is read once and each record in it is removed from the router's
                // registry in turn.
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
            // The listener is told only when the state holds an event. It gets a cleared event
            // that wraps the old one, and the listener itself may be null. The state is then reset
            // to null, so a second run finds nothing and notifies nobody.
            case 7: {
                final MutableState mutableState2 = (MutableState)first;
                final DeviceChangedEvent deviceChangedEvent = (DeviceChangedEvent)mutableState2.getValue();
                if (deviceChangedEvent != null) {
                    final DeviceClearedEvent deviceClearedEvent = new DeviceClearedEvent(deviceChangedEvent);
                    final DeviceListener deviceListener = (DeviceListener)second;
                    if (deviceListener != null) {
                        deviceListener.onCleared(deviceClearedEvent);
                    }
                    mutableState2.setValue(null);
                    break;
                }
                break;
            }
            // Unlike the other kinds, this one adds second to the registry's entries instead of
            // removing something.
            case 6: {
                ((CleanupRegistry)first).entries.add(second);
                break;
            }
            case 5: {
                // Each run counts one detach. Only when the count reaches zero are both insets
                // listeners cleared and the attach listener removed. For example, with a count of
                // 2 the first run just leaves 1.
                final AttachCounter attachCounter = (AttachCounter)first;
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
            // The callbacks are unregistered from the application context of first, not from first
            // itself.
            case 4: {
                ((Context)first).getApplicationContext().unregisterComponentCallbacks((ConfigListener)second);
                break;
            }
            case 3: {
                final Registry registry = (Registry)first;
                // getClass throws a NullPointerException when the registry is null, before the
                // holder is read.
                registry.getClass();
                final SessionValue sessionValue = (SessionValue)((StateHolder)second).state.getValue();
                // The session is removed only when both the holder's value and its session are
                // non-null; otherwise nothing changes.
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
        }
    }
}
