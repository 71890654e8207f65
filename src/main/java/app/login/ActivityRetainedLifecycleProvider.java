/*
 * Unscoped provider whose every get asks Hilt's lifecycle-module factory for an activity-retained
 * lifecycle; ActivityRetainedComponentImpl wraps it in DoubleCheck so that happens once per
 * component.
 */
package app.login;

import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;

import dagger.internal.Provider;

public final class ActivityRetainedLifecycleProvider implements Provider {
    @Override
    public final Object get() {
        return ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();
    }
}
