package app.nav;

import android.webkit.ValueCallback;

import app.camera.state.MathUtils;
import app.ride6.RideUiUtils;
import m0.D_2;

public final class ActionCallbackHandler implements D_2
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
    public final void a()
    {
        switch(action)
        {
            case 0:
            break;

            case 1:
            {
                // Action 1 clears the pending upload and answers the file callback with null
                // before dropping it.
                MathUtils.pendingUpload = null;

                ValueCallback callback = MathUtils.filePathCallback;

                if(callback != null)
                {
                    callback.onReceiveValue(null);
                }

                MathUtils.filePathCallback = null;

                break;
            }

            // Any action other than 0 or 1 turns reduceMotion off.
            default:
            {
                RideUiUtils.reduceMotion = false;

                return;
            }
        }
    }

}
