/*
 * Fragment-level component holder that forwards view-model factory lookups to the
 * ApplicationComponent given to its constructor, and answers each request for a view-with-fragment
 * builder with a newly created ViewWithFragmentComponentBuilderImpl.
 */
package app.login;

import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

import app.view.ViewWithFragmentComponentBuilderImpl;

public final class ActivityViewModelComponent extends FragmentComponentHolder {
    public final ApplicationComponent activityComponent;

    public ActivityViewModelComponent(SingletonComponentImpl singletonComponent, ActivityRetainedComponentImpl activityRetainedComponent, ApplicationComponent activityComponent) {
        this.activityComponent = activityComponent;
    }

    @Override
    public final DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
        // Pure delegation, so the result is exactly what activityComponent supplies; a null
        // activityComponent fails here with NullPointerException, not at construction.
        return this.activityComponent.getHiltInternalFactoryFactory();
    }

    @Override
    public final ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
        // A separate builder per call; nothing is cached or shared.
        return new ViewWithFragmentComponentBuilderImpl();
    }
}
