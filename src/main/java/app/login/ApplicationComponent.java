package app.login;

import app.camera.state.FragmentComponentBuilderImpl;
import app.view.ViewComponentBuilderImpl;
import app.ride.RideScreen;
import posture.calibration.GuidePages;

import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;

import java.util.Collections;
import java.util.Map;

/**
 * This is the concrete activity component. It keeps the singleton and retained components it was
 * built from and hands both to every child builder.
 */
public final class ApplicationComponent extends ActivityComponentHolder {

    public final SingletonComponentImpl singletonComponent;
    /**
     * Child builders receive this reference so their components can reach this activity component.
     */
    public final ApplicationComponent self = this;
    public final ActivityRetainedComponentImpl activityRetainedComponent;

    public ApplicationComponent(SingletonComponentImpl singletonComponent, ActivityRetainedComponentImpl activityRetainedComponent) {
        this.singletonComponent = singletonComponent;
        this.activityRetainedComponent = activityRetainedComponent;
    }

    @Override
    public final FragmentComponentBuilder fragmentComponentBuilder() {
        // Fragment components get all three parents, so they resolve bindings from the same
        // singleton, retained and activity components.
        FragmentComponentBuilderImpl builder = new FragmentComponentBuilderImpl();
        builder.singletonComponent = this.singletonComponent;
        builder.activityRetainedComponent = this.activityRetainedComponent;
        builder.self = this.self;
        return builder;
    }

    @Override
    public final DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
        // Builds a new key map and a new view model component builder on every call.
        Map keys = getViewModelKeys();
        ActivityRetainedComponentImpl retained = this.activityRetainedComponent;
        SingletonComponentImpl singleton = this.singletonComponent;
        return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(keys, new ViewModelComponentBuilderImpl(singleton, retained));
    }

    @Override
    public final ViewModelComponentBuilder getViewModelComponentBuilder() {
        ActivityRetainedComponentImpl retained = this.activityRetainedComponent;
        SingletonComponentImpl singleton = this.singletonComponent;
        return new ViewModelComponentBuilderImpl(singleton, retained);
    }

    /**
     * Returns a fresh map on every call, and callers cannot modify it. Every value is TRUE. A new
     * Hilt view model needs its key added here.
     */
    @Override
    public final Map getViewModelKeys() {
        // Keys are the class names of the Hilt view models.
        F4.w builder = new F4.w(1);
        Map map = builder.a;
        map.put("V2.m", Boolean.TRUE);
        map.put("y3.l", Boolean.TRUE);
        map.put("F3.y0", Boolean.TRUE);
        map.put("V2.z", Boolean.TRUE);
        map.put("V2.I", Boolean.TRUE);
        map.put("V2.V", Boolean.TRUE);
        map.put("V2.f0", Boolean.TRUE);
        map.put("z3.T", Boolean.TRUE);
        map.put("z3.Y0", Boolean.TRUE);
        map.put("H3.s", Boolean.TRUE);
        map.put("K3.f", Boolean.TRUE);
        map.put("V2.t0", Boolean.TRUE);
        map.put("t3.b", Boolean.TRUE);
        map.put("t3.v", Boolean.TRUE);
        int flagV = GuidePages.flags;
        map.put("v3.d0", Boolean.TRUE);
        map.put("V2.G0", Boolean.TRUE);
        int flagD = RideScreen.flagD;
        map.put("A3.k", Boolean.TRUE);
        int flagD2 = RideScreen.flagD;
        map.put("A3.u", Boolean.TRUE);
        map.put("w3.T", Boolean.TRUE);
        map.put("x3.X", Boolean.TRUE);
        map.put("D3.x", Boolean.TRUE);
        map.put("V2.P0", Boolean.TRUE);
        map.put("E3.J", Boolean.TRUE);
        return new P3.b_2(map.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(map));
    }

    @Override
    public final ViewComponentBuilder viewComponentBuilder() {
        // This builder gets no component references, unlike the fragment builder.
        return new ViewComponentBuilderImpl();
    }
}
