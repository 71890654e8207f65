/*
 * Stores the RideUiState it is given and a ComponentName for WorkManager's SystemJobService, built
 * from the application context.
 */
package work;

import workutil.Logger;
import workutil.RideUiState;

import android.content.Context;

import androidx.work.impl.background.systemjob.SystemJobService;

public final class SystemJobInfoConverter {
    /**
     * Built once from Logger.tagWithPrefix and shared by all instances.
     */
    public static final String TAG = Logger.tagWithPrefix("SystemJobInfoConverter");
    public final RideUiState mClipData;
    public final android.content.ComponentName mJobServiceComponent;

    public SystemJobInfoConverter(Context context, RideUiState systemJobScheduler) {
        this.mClipData = systemJobScheduler;
        // Uses the application context, so the component is built the same way whatever context is
        // passed in.
        Context applicationContext = context.getApplicationContext();
        this.mJobServiceComponent = new android.content.ComponentName(applicationContext, SystemJobService.class);
    }
}
