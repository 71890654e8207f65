/*
 * Holds the singleton and retained components given at construction and takes the activity through
 * activity(). build() then returns an ApplicationComponent over those two parent components.
 */
package app.login;

import android.app.Activity;

import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.internal.Preconditions;

/**
 * Builds the activity component (ApplicationComponent) under a retained component.
 */
public final class ActivityComponentBuilderImpl implements ActivityComponentBuilder {
    private final SingletonComponentImpl singletonComponent;
    private final ActivityRetainedComponentImpl activityRetainedComponent;
    private Activity activity;

    public ActivityComponentBuilderImpl(SingletonComponentImpl singletonComponent, ActivityRetainedComponentImpl activityRetainedComponent) {
        this.singletonComponent = singletonComponent;
        this.activityRetainedComponent = activityRetainedComponent;
    }

    @Override
    public ActivityComponentBuilder activity(Activity activity) {
        // Null is rejected here, so a missing activity fails at this call rather than inside
        // build().
        this.activity = Preconditions.checkNotNull(activity);
        return this;
    }

    @Override
    public ActivityComponent build() {
        // Throws when activity() was never called before build().
        Preconditions.checkBuilderRequirement(activity, Activity.class);
        return new ApplicationComponent(singletonComponent, activityRetainedComponent);
    }
}
