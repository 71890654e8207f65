/*
 * Subclass of x_2 that adds no behaviour of its own; it only passes the host up.
 */
package app.nav;

import k2.N_2;
import k2.x_2;

public final class MainSessionScope extends x_2
{
    public MainSessionScope(N_2 host)
    {
        super(host);

    }

}
