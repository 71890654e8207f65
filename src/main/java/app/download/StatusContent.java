/*
 * Holds a title and a subtitle. When invoked, it passes them to RideComposables.TitleSubtitle for
 * kind 0, or to RideScreenKt.LabeledText for any other kind.
 */
package app.download;

import app.ride6.RideScreenKt;

public final class StatusContent implements f4.e_2 {
    public final int kind;
    public final String title;
    public final String subtitle;
    public final int changed;

    /**
     * The argument order differs from the field order: changed comes first and kind second.
     */
    public StatusContent(int changed, int kind, String title, String subtitle) {
        this.kind = kind;
        this.title = title;
        this.subtitle = subtitle;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                m0.p_2 composer = (m0.p_2) obj;
                ((Integer) obj2).intValue();
                // changed is passed with bit 0 set, so 0 becomes 1.
                RideComposables.TitleSubtitle(this.title, this.subtitle, composer, m0.q_2.V(this.changed | 1));
                return R3.v_2.a;
            default:
                m0.p_2 composer2 = (m0.p_2) obj;
                ((Integer) obj2).intValue();
                RideScreenKt.LabeledText(this.title, this.subtitle, composer2, m0.q_2.V(this.changed | 1));
                return R3.v_2.a;
        }
    }
}
