/*
 * Builds height constraints for text sized by a number of lines. The first computeRange call lays
 * out the one-line and two-line probe texts with the fixed text style and keeps the one-line
 * height and the difference between the two. Later calls reuse those two values, so the probes are
 * measured only once per instance.
 */
package text.layout;

import b1.TextStyle;
import n1.Density;

public final class TextMeasurer {
    public static TextMeasurer cached;
    public final n1.l_2 layout;
    public final TextStyle fontFamily;
    public final Density density;
    public final g1.n_2 fontLoader;
    public final TextStyle textStyle;
    /**
     * Stays NaN until the first measurement; lineSpacing holds the two-line height minus the
     * one-line height, which is what each extra line adds.
     */
    public float lineHeight;
    public float lineSpacing;

    public TextMeasurer(n1.l_2 l, TextStyle font, Density d, g1.n_2 fl) {
        super();
        this.layout = l;
        this.fontFamily = font;
        this.density = d;
        this.fontLoader = fl;
        this.textStyle = W4.d_2.G(font, l);
        this.lineSpacing = Float.NaN;
        this.lineHeight = Float.NaN;
    }

    /** Measures one and two probe lines once, then sizes the height for the given line count. */
    public final long computeRange(int style, long constraints) {
        float lh = this.lineHeight;
        float ls = this.lineSpacing;
        // If either value is unmeasured, both are measured again together.
        if (Float.isNaN(lh) || Float.isNaN(ls)) {
            float h1 = M0.c_2.b(TextProbe.probeLine, this.textStyle, S3.D_2.b(0, 0, 15), this.density, this.fontLoader, null, 1, 96).b();
            lh = h1;
            ls = M0.c_2.b(TextProbe.probeTwoLines, this.textStyle, S3.D_2.b(0, 0, 15), this.density, this.fontLoader, null, 2, 96).b() - h1;
            this.lineHeight = lh;
            this.lineSpacing = ls;
        }
        int desired;
        if (style == 1) {
            desired = n1.a_2.i(constraints);
        } else {
            // For example, with lh 20 and ls 18, style 3 passes 20 + 2 × 18 = 56 to h4.a_2.L.
            // Style 0 gives lh − ls, and any negative result becomes 0.
            int minTarget = h4.a_2.L(lh + ((float) (style - 1)) * ls);
            if (minTarget < 0) {
                minTarget = 0;
            }
            desired = minTarget;
            int hi = n1.a_2.g(constraints);
            // The target is capped by n1.a_2.g(constraints), the same value passed as the fourth
            // argument below.
            if (desired > hi) {
                desired = hi;
            }
        }
        int hiMax = n1.a_2.g(constraints);
        // Style 1 skips the probe sizing and uses n1.a_2.i(constraints) as the third argument.
        return S3.D_2.a(n1.a_2.j(constraints), n1.a_2.h(constraints), desired, hiMax);
    }
}
