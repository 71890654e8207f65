/*
 * Stores up to three arguments and the changed bits of a composable call so that the call can be
 * replayed. Given a composer, invoke picks by kind one of six composables in MathUtils,
 * OnboardingScreens or RideComposables. Kind 1 has its own constructor, while the general one
 * takes the kind explicitly. Every branch casts the stored fields to the target's parameter types,
 * so the objects given at construction must match the kind, or invoke throws ClassCastException.
 */
package app.ride.ui;

import app.camera.state.MathUtils;
import app.download.RideComposables;
import app.map.GpsSignalStatus;
import com.valvivio.novuto.feature.ride.search.HistoryItem;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import posture.calibration.OnboardingScreens;

/**
 * Restart lambda that re-invokes one of several composables, chosen by kind,
 * with the stored arguments and updated changed flags.
 */
public final class ScreenContentLambda implements Function2 {

    public final int changedBits;

    public final Object thirdArg;

    public final Object firstArg;

    public final Object secondArg;

    public final int kind;

    /**
     * The first parameter is stored in secondArg and the second in firstArg. Every branch except
     * case 1 passes secondArg first, so for those kinds the arguments reach the composable in
     * constructor order.
     */
    public ScreenContentLambda(Object firstArg, Object secondArg, Object thirdArg, int changedBits, int kind) {
        this.kind = kind;
        this.secondArg = firstArg;
        this.firstArg = secondArg;
        this.thirdArg = thirdArg;
        this.changedBits = changedBits;
    }

    /**
     * Fixes kind 1 and stores the item in firstArg, with the two actions in order after it,
     * matching the order case 1 reads them.
     */
    public ScreenContentLambda(HistoryItem item, Function0 firstArg, Function0 secondArg, int changedBits) {
        this.kind = 1;
        this.firstArg = item;
        this.secondArg = firstArg;
        this.thirdArg = secondArg;
        this.changedBits = changedBits;
    }

    @Override
    public final Object invoke(Object composer, Object changedFlags) {
        // Any kind above 4, or below 0, falls to RideComposables.ActionRow.
        switch (this.kind) {
            case 0: {
                m0.p_2 c = (m0.p_2)composer;
                ((Integer)changedFlags).getClass();
                // Each branch ignores the changed flags passed in and applies V to the stored bits
                // with bit 0 set; for example, stored 6 becomes 7.
                int packed = m0.q_2.V(this.changedBits | 0x01);
                MathUtils.searchBar(
                        (Function0)this.secondArg,
                        (f4.g_2)this.firstArg,
                        (PoiSearchViewModel)this.thirdArg,
                        c,
                        packed);
                return Unit.INSTANCE;
            }
            case 1: {
                m0.p_2 c = (m0.p_2)composer;
                ((Integer)changedFlags).intValue();
                int packed = m0.q_2.V(this.changedBits | 0x01);
                MathUtils.historyRow(
                        (HistoryItem)this.firstArg,
                        (Function0)this.secondArg,
                        (Function0)this.thirdArg,
                        c,
                        packed);
                return Unit.INSTANCE;
            }
            case 2: {
                m0.p_2 c = (m0.p_2)composer;
                ((Integer)changedFlags).getClass();
                int packed = m0.q_2.V(this.changedBits | 0x01);
                OnboardingScreens.ContentScaffold(
                        (Function0)this.secondArg,
                        (Function0)this.firstArg,
                        (Function0)this.thirdArg,
                        c,
                        packed);
                return Unit.INSTANCE;
            }
            case 3: {
                m0.p_2 c = (m0.p_2)composer;
                ((Integer)changedFlags).getClass();
                int packed = m0.q_2.V(this.changedBits | 0x01);
                // For this kind the third stored value must be a y0.l_2 rather than an action.
                OnboardingScreens.SkipStartButtons(
                        (Function0)this.secondArg,
                        (Function0)this.firstArg,
                        (y0.l_2)this.thirdArg,
                        c,
                        packed);
                return Unit.INSTANCE;
            }
            case 4: {
                m0.p_2 c = (m0.p_2)composer;
                ((Integer)changedFlags).intValue();
                int packed = m0.q_2.V(this.changedBits | 0x01);
                // All three stored values must be Strings for this kind.
                OnboardingScreens.LabelledText(
                        (String)this.secondArg,
                        (String)this.firstArg,
                        (String)this.thirdArg,
                        c,
                        packed);
                return Unit.INSTANCE;
            }
            default: {
                m0.p_2 c = (m0.p_2)composer;
                ((Integer)changedFlags).intValue();
                int packed = m0.q_2.V(this.changedBits | 0x01);
                RideComposables.ActionRow(
                        (Function0)this.secondArg,
                        (Function0)this.firstArg,
                        (GpsSignalStatus)this.thirdArg,
                        c,
                        packed);
                return Unit.INSTANCE;
            }
        }
    }
}
