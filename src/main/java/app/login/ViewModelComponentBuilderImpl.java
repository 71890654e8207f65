/*
 * Builder for ViewModelComponentImpl. Both setters must be called with non-null values before
 * build, which then creates a new component from the singleton component, the retained component
 * and the saved state handle. The setters return this so calls chain, and a later call replaces
 * the earlier value.
 */
package app.login;

import androidx.lifecycle.SavedStateHandle;

import java.util.Objects;

import dagger.internal.Preconditions;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;

public final class ViewModelComponentBuilderImpl implements ViewModelComponentBuilder {
    public final SingletonComponentImpl singletonComponent;
    public SavedStateHandle savedStateHandle;
    public final ActivityRetainedComponentImpl activityComponent;
    public ViewModelLifecycle viewModelLifecycle;

    public ViewModelComponentBuilderImpl(SingletonComponentImpl singletonComponent, ActivityRetainedComponentImpl activityComponent) {
        this.singletonComponent = singletonComponent;
        this.activityComponent = activityComponent;
    }

    @Override
    public final ViewModelComponentBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
        // requireNonNull throws NullPointerException at once, so a null is reported at the setter,
        // not later as a missing requirement in build.
        this.viewModelLifecycle = Objects.requireNonNull(viewModelLifecycle);
        return this;
    }

    @Override
    public final ViewModelComponentBuilder savedStateHandle(SavedStateHandle handle) {
        this.savedStateHandle = Objects.requireNonNull(handle);
        return this;
    }

    @Override
    public final ViewModelComponent build() {
        // If neither setter ran, this first check throws, so the error names SavedStateHandle.
        Preconditions.checkBuilderRequirement(this.savedStateHandle, SavedStateHandle.class);
        Preconditions.checkBuilderRequirement(this.viewModelLifecycle, ViewModelLifecycle.class);
        // Each build returns a new component; calling build twice gives two components over the
        // same handle.
        return new ViewModelComponentImpl(this.singletonComponent, this.activityComponent, this.savedStateHandle);
    }
}
