/*
 * Extends v_2 and implements d_2. It stores the given callback and a p_2 built with fixed flags:
 * true for four of them and w.Inherit for the middle one. The provider goes to the v_2
 * constructor.
 */
package app.nav;

import functional.f_2;
import k2.d_2;
import k2.v_2;
import r1.p_2;
import r1.w;
import u0.a_2;

public final class ViewSessionController extends v_2 implements d_2
{
    public final p_2 webSettings;
    public final f_2 callback;

    public ViewSessionController(ViewModelOwner provider, a_2 callback)
    {
        super(provider);

        p_2 settings = new p_2(true, true, w.Inherit, true, true);

        this.webSettings = settings;
        this.callback = callback;
    }

}
