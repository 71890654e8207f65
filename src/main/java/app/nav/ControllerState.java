/*
 * Extends v_2 with four callback slots that stay null until a caller assigns them. It also keeps a
 * config value fixed at construction. The factory goes straight to the v_2 constructor.
 */
package app.nav;

import functional.g_2;
import k2.v_2;
import kotlin.jvm.functions.Function1;
import u0.a_2;

public final class ControllerState extends v_2
{
    public Function1 onStartCallback;
    public Function1 onStopCallback;
    public Function1 onClickCallback;
    public Function1 onDismissCallback;

    public final g_2 config;

    public ControllerState(ScreenNavigator factory, a_2 config)
    {
        super(factory);

        this.config = config;
    }

}
