/*
 * Passes one text string to G0_2.b in one of two styles. Kind 0 uses
 * RideComposables.colorGaugeHigh and the primary text size, and any other kind uses a fixed color
 * and the secondary size. Both branches first test the low two bits of the second argument
 * together with composer.G() before drawing.
 */
package app.download;

import androidx.compose.foundation.layout.a_2;

import app.theme.TextSizes;

import k0.G0_2;

public final class TextContent implements f4.e_2 {
    public final int kind;
    public final String text;

    public TextContent(String text, int kind) {
        this.kind = kind;
        this.text = text;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        R3.v_2 unit = R3.v_2.a;
        y0.i base = y0.i.b;
        switch(this.kind) {
            case 0:
                m0.p_2 composer = (m0.p_2)obj;
                // Example: 6 & 3 is 2, so the test can pass; 7 & 3 is 3, so G0_2.b is called.
                if ((((Integer)obj2).intValue() & 3) == 2 && composer.G()) {
                    composer.U();
                    return unit;
                } else {
                    long g = RideComposables.colorGaugeHigh;
                    G0_2.b(this.text, a_2.j(base, 10, 4), g, TextSizes.primary, null, g1.z_2.h, null, 0L, null, null, 0L, 2, false, 1, 0, null, null, composer, 197040, 3120, 120784);
                    return unit;
                }
            default:
                m0.p_2 composer1 = (m0.p_2)obj;
                if ((((Integer)obj2).intValue() & 3) == 2 && composer1.G()) {
                    composer1.U();
                    return unit;
                } else {
                    long b = E0.n_2.c(4279900698L);
                    long b1 = TextSizes.secondary;
                    G0_2.b(this.text, a_2.i(base, 10), b, b1, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer1, 432, 0, 131056);
                    return unit;
                }
        }
    }
}
