/*
 * Hilt's view component builder: view() stores the required view and rejects null at once, and
 * build() checks that view() was called before it creates the component.
 */
package app.view;

import android.view.View;

import app.login.ViewComponentImpl;

import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.internal.Preconditions;

/**
 * Builds the member-less view component for one view.
 */
public final class ViewComponentBuilderImpl implements ViewComponentBuilder {
    private View view;

    @Override
    public ViewComponentBuilder view(View view) {
        this.view = Preconditions.checkNotNull(view);
        return this;
    }

    @Override
    public ViewComponent build() {
        // Throws IllegalStateException if view() was never called.
        Preconditions.checkBuilderRequirement(view, View.class);
        return new ViewComponentImpl();
    }
}
