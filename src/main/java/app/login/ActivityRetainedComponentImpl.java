/*
 * Activity-retained component built from a singleton component. It caches one
 * ActivityRetainedLifecycle per instance and passes itself, with the singleton component, to each
 * activity component builder it returns.
 */
package app.login;


import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;

import dagger.internal.DoubleCheck;
import dagger.internal.Provider;

public final class ActivityRetainedComponentImpl extends ActivityRetainedComponentHolder {
    /**
     * Same object as this; activityComponentBuilder passes this field to every builder.
     */
    public final ActivityRetainedComponentImpl activityRetainedComponentImpl = this;
    public final SingletonComponentImpl singletonComponent;
    public final Provider activityRetainedLifecycleProvider;

    public ActivityRetainedComponentImpl(SingletonComponentImpl singletonComponent) {
        this.singletonComponent = singletonComponent;
        // DoubleCheck builds the lifecycle on the first get and then returns that same object, so
        // repeated calls on one instance agree, while another instance gets its own.
        this.activityRetainedLifecycleProvider = DoubleCheck.provider(new ActivityRetainedLifecycleProvider());
    }

    @Override
    public final ActivityRetainedLifecycle getActivityRetainedLifecycle() {
        return (ActivityRetainedLifecycle) this.activityRetainedLifecycleProvider.get();
    }

    @Override
    public final ActivityComponentBuilder activityComponentBuilder() {
        // A new builder on every call; none is cached.
        return new ActivityComponentBuilderImpl(this.singletonComponent, this.activityRetainedComponentImpl);
    }
}
