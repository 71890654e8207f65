/*
 * Holds the arguments for a RideComposables.PostureVideoPlayer call and replays them when invoked.
 * Both kind branches make the identical call, so kind does not change the output.
 */
package app.download;

public final class OptionalContent implements f4.e_2 {
    public final int kind;
    /**
     * Passed through as it is, null included; this class does not check it.
     */
    public final Integer postureCode;
    public final int position;
    public final boolean selected;
    public final boolean enabled;
    public final y0.l_2 modifier;
    public final int changed;

    public OptionalContent(Integer postureCode, int position, boolean selected, boolean enabled, y0.l_2 modifier, int changed, int kind) {
        this.kind = kind;
        this.postureCode = postureCode;
        this.position = position;
        this.selected = selected;
        this.enabled = enabled;
        this.modifier = modifier;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch(this.kind) {
            case 0:
                // changed goes through with bit 0 set, so 2 becomes 3. The second invoke argument
                // is never read or cast.
                RideComposables.PostureVideoPlayer(this.postureCode, this.position, this.selected, this.enabled, this.modifier, (m0.p_2)obj, m0.q_2.V(this.changed | 1));
                return R3.v_2.a;
            default:
                RideComposables.PostureVideoPlayer(this.postureCode, this.position, this.selected, this.enabled, this.modifier, (m0.p_2)obj, m0.q_2.V(this.changed | 1));
                return R3.v_2.a;
        }
    }
}
