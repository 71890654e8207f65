/*
 * Captures the arguments and changed bits of one of three composable calls so that it can be
 * replayed with a composer: MathUtils.searchField, RideComposables.RideScreen or
 * RideScreenKt.TurnInstruction. Each constructor fixes the kind and spreads its arguments over the
 * shared fields, and invoke casts them back in the order the chosen composable takes them. The
 * fields are loosely typed, so only the constructors keep each kind's field types consistent.
 */
package app.ride.ui;

import android.graphics.Bitmap;

import app.camera.state.MathUtils;
import app.download.RideComposables;
import app.download.RidingViewModel;
import app.navigation.RouteAnchorState;
import app.ride5.RideDashboardViewModel;
import app.ride6.RideScreenKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Restart lambda for ride screen composables taking five arguments;
 * the constructor used selects the composable.
 */
public final class ThreeWayLambda implements Function2 {

    public final int changedBits;

    public final Object fourth;

    public final Function0 first;

    public final Object thirdArg;

    public final Object fifth;

    public final Object second;

    public final int kind;

    /**
     * Kind 1 keeps the three actions in first, second and thirdArg and the two view models in
     * fourth and fifth, and passes them to RideScreen in that order.
     */
    public ThreeWayLambda(Function0 first, Function0 second, Function0 thirdArg, RideDashboardViewModel fourth,
                          RidingViewModel fifth, int changedBits) {
        this.kind = 1;
        this.first = first;
        this.second = second;
        this.thirdArg = thirdArg;
        this.fourth = fourth;
        this.fifth = fifth;
        this.changedBits = changedBits;
    }

    /**
     * Kind 2 takes its parameters in a different order from the call. TurnInstruction receives
     * fourth, fifth, second, first and then thirdArg, so the String leads and the Bitmap comes
     * third.
     */
    public ThreeWayLambda(String fourth, RouteAnchorState fifth, Bitmap second, Function0 first, y0.l_2 thirdArg,
                          int changedBits) {
        this.kind = 2;
        this.fourth = fourth;
        this.fifth = fifth;
        this.second = second;
        this.first = first;
        this.thirdArg = thirdArg;
        this.changedBits = changedBits;
    }

    /**
     * Kind 0 puts the String and the one-argument callback first, followed by the three actions,
     * matching searchField's parameter order.
     */
    public ThreeWayLambda(String fourth, Function1 fifth, Function0 first, Function0 second, Function0 thirdArg,
                          int changedBits) {
        this.kind = 0;
        this.fourth = fourth;
        this.fifth = fifth;
        this.first = first;
        this.second = second;
        this.thirdArg = thirdArg;
        this.changedBits = changedBits;
    }

    @Override
    public final Object invoke(Object composer, Object changedFlags) {
        // Kind 2 is served by the default branch.
        switch (this.kind) {
            case 0: {
                m0.p_2 c = (m0.p_2)composer;
                ((Integer)changedFlags).intValue();
                // The changed flags argument is ignored; V receives the stored bits with bit 0
                // set, so 0x10 becomes 0x11.
                int packed = m0.q_2.V(this.changedBits | 0x01);
                MathUtils.searchField(
                        (String)this.fourth,
                        (Function1)this.fifth,
                        this.first,
                        (Function0)this.second,
                        (Function0)this.thirdArg,
                        c,
                        packed);
                return Unit.INSTANCE;
            }
            case 1: {
                m0.p_2 c = (m0.p_2)composer;
                ((Integer)changedFlags).getClass();
                int packed = m0.q_2.V(this.changedBits | 0x01);
                RideDashboardViewModel dashboard = (RideDashboardViewModel)this.fourth;
                RidingViewModel riding = (RidingViewModel)this.fifth;
                RideComposables.RideScreen(
                        this.first,
                        (Function0)this.second,
                        (Function0)this.thirdArg,
                        dashboard,
                        riding,
                        c,
                        packed);
                return Unit.INSTANCE;
            }
            default: {
                m0.p_2 c = (m0.p_2)composer;
                ((Integer)changedFlags).getClass();
                int packed = m0.q_2.V(this.changedBits | 0x01);
                Function0 action = this.first;
                y0.l_2 modifier = (y0.l_2)this.thirdArg;
                RideScreenKt.TurnInstruction(
                        (String)this.fourth,
                        (RouteAnchorState)this.fifth,
                        (Bitmap)this.second,
                        action,
                        modifier,
                        c,
                        packed);
                return Unit.INSTANCE;
            }
        }
    }
}
