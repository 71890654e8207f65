package app.ride4;

import android.view.View;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CollapseAction implements Function0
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

        // Modes 0 and 1 both expand the sheet; every other mode collapses it.
        switch(mode)
        {
            case 0:
            {
                sheet.sheetState = SheetState.EXPANDED;

                return Unit.INSTANCE;
            }

            case 1:
            {
                sheet.sheetState = SheetState.EXPANDED;

                return Unit.INSTANCE;
            }

            default:
            {
                // Collapse hides the panel but keeps its layout space, then shows the handle above
                // its siblings.
                RideUiState overlay = sheet.overlay;

                View panel = overlay.panelView;

                if(panel != null)
                {
                    panel.setVisibility(View.INVISIBLE);
                }

                View handle = overlay.handleView;

                if(handle != null)
                {
                    handle.setVisibility(View.VISIBLE);
                }

                View view = overlay.handleView;

                if(view != null)
                {
                    view.bringToFront();
                }

                // State is set last, after the views; null views are skipped without failing.
                sheet.sheetState = SheetState.COLLAPSED;

                return Unit.INSTANCE;
            }
        }
    }
}
