/*
 * Holds the arguments for one of two composable calls and replays them when invoked. Kind 0, set
 * by the String constructor, calls RideComposables.MetricCell, and kind 1, set by the SwipeAxis
 * constructor, calls RideScreenKt.ModeSelector. The four Object fields hold whichever argument
 * types the constructor took, and invoke casts them back.
 */
package app.download;

import app.ride6.PageSwitchSwipeSpec;

import app.ride6.RideScreenKt;

import app.ride6.SwipeAxis;

public final class ActionContent implements f4.e_2 {
    /**
     * Set by the constructor alone, never passed in: 0 or 1.
     */
    public final int kind;
    public final int number;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final y0.l_2 modifier;
    public final int flags;

    public ActionContent(int number, String first, String second, String third, String fourth, y0.l_2 modifier, int flags) {
        this.kind = 0;
        this.number = number;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.modifier = modifier;
        this.flags = flags;
    }

    public ActionContent(SwipeAxis editor, f4.c_2 changes, f4.a_2 commit, PageSwitchSwipeSpec cancel, y0.l_2 modifier, int number, int flags) {
        this.kind = 1;
        this.first = editor;
        this.second = changes;
        this.third = commit;
        this.fourth = cancel;
        this.modifier = modifier;
        this.number = number;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                m0.p_2 composer = (m0.p_2) obj;
                ((Integer) obj2).intValue();
                // flags is passed with bit 0 set, so 4 becomes 5. The second argument is unboxed
                // and discarded, and a non-Integer there throws ClassCastException.
                RideComposables.MetricCell(this.number, (String) this.first, (String) this.second, (String) this.third, (String) this.fourth, this.modifier, composer, m0.q_2.V(this.flags | 1));
                return R3.v_2.a;
            default:
                m0.p_2 composer2 = (m0.p_2) obj;
                ((Integer) obj2).intValue();
                // Here number and flags swap roles: number gets bit 0 set, so 6 becomes 7, and
                // flags goes through unchanged.
                RideScreenKt.ModeSelector((SwipeAxis) this.first, (f4.c_2) this.second, (f4.a_2) this.third, (PageSwitchSwipeSpec) this.fourth, this.modifier, composer2, m0.q_2.V(this.number | 1), this.flags);
                return R3.v_2.a;
        }
    }
}
