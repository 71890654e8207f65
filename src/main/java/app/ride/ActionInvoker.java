package app.ride;

import kotlin.Unit;

import androidx.navigation.NavController;

import app.map.PoiItem;

import com.valvivio.novuto.core.data.RideEntity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * A deferred action chosen by kind. 0 opens a ride's detail route, 1 hands a POI item to a
 * callback (kind 2, OkHttp's frame-reading loop, is set aside in ActionInvokerLibraryParts).
 */
public final class ActionInvoker implements Function0<Object> {
    public final Object first;
    public final Object second;
    public final int kind;

    public ActionInvoker(final int kind, final Object first, final Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                ((NavController)this.first).navigate("ride_detail/" + ((RideEntity)this.second).getId(), null, null);
                return Unit.INSTANCE;
            case 1:
            default:
                ((Function1)this.first).invoke((PoiItem)this.second);
                return Unit.INSTANCE;
        }
    }
}
