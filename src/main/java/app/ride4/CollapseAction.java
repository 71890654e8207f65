/*
 * Runs one of three sheet actions, chosen by the mode given at construction. Modes 0 and 1 both
 * expand the sheet. Any other mode hides the overlay panel and shows and raises its handle, then
 * collapses the sheet. The result is always Unit.
 */
package app.ride4;

import android.view.View;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CollapseAction implements Function0<Object>
{
    public final int mode;
    public final SheetController sheet;

    public CollapseAction(SheetController state, int type)
    {
        this.mode = type;
        this.sheet = state;
    }

    @Override
    public final Object invoke()
    {
        int mode = this.mode;

        SheetController sheet = this.sheet;

        switch(mode)
        {
            case 0:
            {
                sheet.setState(SheetState.EXPANDED);

                return Unit.INSTANCE;
            }

            case 1:
            {
                sheet.setState(SheetState.EXPANDED);

                return Unit.INSTANCE;
            }

            // Any mode other than 0 or 1 lands here, including negative values.
            default:
            {
                OverlayController overlay = sheet.getOverlayController();

                // Each view may be null, for example before the overlay has built it. A null view
                // is skipped, and the sheet state is still set at the end.
                View panel = overlay.getPanelView();

                if(panel != null)
                {
                    // INVISIBLE hides the panel but keeps its layout space, so views around it do
                    // not shift.
                    panel.setVisibility(View.INVISIBLE);
                }

                View handle = overlay.getHandleView();

                if(handle != null)
                {
                    handle.setVisibility(View.VISIBLE);
                }

                // The handle is fetched a second time rather than reusing the value from above.
                // bringToFront places it above its siblings so it can receive touches over the
                // hidden panel.
                View view = overlay.getHandleView();

                if(view != null)
                {
                    view.bringToFront();
                }

                sheet.setState(SheetState.COLLAPSED);

                return Unit.INSTANCE;
            }
        }
    }
}
