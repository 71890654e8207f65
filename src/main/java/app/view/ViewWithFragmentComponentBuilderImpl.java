/*
 * Hilt's builder for the view-with-fragment component: view() must receive a non-null view before
 * build(), which checks the view and returns a ViewComponentImpl as the component.
 */
package app.view;

import android.view.View;

import app.login.ViewComponentImpl;

import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.internal.Preconditions;

/**
 * Builds the member-less view component for one view.
 */
public final class ViewWithFragmentComponentBuilderImpl implements ViewWithFragmentComponentBuilder {
    private View view;

    @Override
    public ViewWithFragmentComponentBuilder view(View view) {
        // checkNotNull rejects a null view here with a NullPointerException, not later at build
        // time.
        this.view = Preconditions.checkNotNull(view);
        return this;
    }

    @Override
    public ViewWithFragmentComponent build() {
        // Fails with IllegalStateException when view() was skipped.
        Preconditions.checkBuilderRequirement(view, View.class);
        return new ViewComponentImpl();
    }
}
