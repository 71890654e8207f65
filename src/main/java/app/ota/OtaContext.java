/*
 * Holds one Android Context, set in the constructor and final afterwards.
 */
package app.ota;

import android.content.Context;

public final class OtaContext {
    public final Context context;

    public OtaContext(Context context) {
        this.context = context;
    }
}
