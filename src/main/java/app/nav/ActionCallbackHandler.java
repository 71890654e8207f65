package app.nav;

import android.webkit.ValueCallback;

import androidx.compose.runtime.DisposableEffectResult;
import app.ride6.RideUiUtils;
import app.webbridge.FileChooser;

public final class ActionCallbackHandler implements DisposableEffectResult
{
    public final int action;

    public ActionCallbackHandler(int type)
    {
        this.action = type;
    }

    private final void resetCallbacks()
    {
    }

    @Override
    public final void dispose()
    {
        switch(action)
        {
            case 0:
            break;

            case 1:
            {
                // Action 1 drops the picker launcher and answers the file callback with null
                // before dropping it.
                FileChooser.INSTANCE.setChooserCallback(null);

                ValueCallback callback = FileChooser.INSTANCE.getFilePathCallback();

                if(callback != null)
                {
                    callback.onReceiveValue(null);
                }

                FileChooser.INSTANCE.setFilePathCallback(null);

                break;
            }

            // Any action other than 0 or 1 turns the swipe zone off.
            default:
            {
                RideUiUtils.INSTANCE.setSwipeZoneEnabled(false);

                return;
            }
        }
    }

}
