/*
 * Dagger builder for a fragment's component. It takes the fragment only to check that one was
 * given. build() then creates the component from the three parent components held in the public
 * fields.
 */
package app.camera.state;

import androidx.fragment.app.Fragment;

import app.login.ActivityRetainedComponentImpl;
import app.login.ActivityViewModelComponent;
import app.login.ApplicationComponent;
import app.login.SingletonComponentImpl;

import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.internal.Preconditions;

/**
 * Builds a fragment's component under the activity component that fills in these fields.
 */
public final class FragmentComponentBuilderImpl implements FragmentComponentBuilder {
    public SingletonComponentImpl singletonComponent;
    public ActivityRetainedComponentImpl activityRetainedComponent;
    public ApplicationComponent self;
    private Fragment fragment;

    @Override
    public FragmentComponentBuilder fragment(Fragment fragment) {
        // A null fragment throws here, at once, rather than at build().
        this.fragment = Preconditions.checkNotNull(fragment);
        return this;
    }

    @Override
    public FragmentComponent build() {
        // Throws if fragment() was never called. The fragment itself is not passed on, and each
        // build() returns a new component.
        Preconditions.checkBuilderRequirement(fragment, Fragment.class);
        return new ActivityViewModelComponent(singletonComponent, activityRetainedComponent, self);
    }
}
