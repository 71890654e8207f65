/*
 * Creates the activity-retained component under the singleton component. The saved-state holder
 * must be set before build, which checks for it and then makes the component from the singleton
 * component.
 */
package builders;

import app.login.ActivityRetainedComponentImpl;
import app.login.SingletonComponentImpl;

import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.internal.Preconditions;

/**
 * Builds the retained component for one activity's ViewModelStore, under the singleton component.
 */
public final class RetainedComponentBuilder implements ActivityRetainedComponentBuilder {
    private final SingletonComponentImpl singletonComponent;
    private SavedStateHandleHolder savedStateHandleHolder;

    public RetainedComponentBuilder(SingletonComponentImpl singletonComponent) {
        this.singletonComponent = singletonComponent;
    }

    @Override
    public ActivityRetainedComponentBuilder savedStateHandleHolder(SavedStateHandleHolder savedStateHandleHolder) {
        // A null holder is rejected here, at the setter.
        this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
        return this;
    }

    @Override
    public ActivityRetainedComponent build() {
        // Throws IllegalStateException if the holder was never set.
        Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
        // Only the singleton component is passed to the new component.
        return new ActivityRetainedComponentImpl(singletonComponent);
    }
}
