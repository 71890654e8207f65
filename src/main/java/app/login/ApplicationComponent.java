/*
 * Implements the activity-level component. It keeps the singleton and activity-retained components
 * it was created with and passes them down to each builder it returns. Fragment builders receive
 * both parents plus this object, while view model builders receive only the two parents, so view
 * models are built without this activity component. getViewModelKeys lists the view model class
 * names, and getHiltInternalFactoryFactory pairs that list with a fresh view model builder.
 */
package app.login;

import app.camera.state.FragmentComponentBuilderImpl;
import app.view.ViewComponentBuilderImpl;
import posture.calibration.GuidePages;

import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.internal.LazyClassKeyMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ApplicationComponent extends ActivityComponentHolder {

    public final SingletonComponentImpl singletonComponent;
    /**
     * Holds this same instance and is copied into the fragment builder's self field by
     * fragmentComponentBuilder.
     */
    public final ApplicationComponent self = this;
    public final ActivityRetainedComponentImpl activityRetainedComponent;

    public ApplicationComponent(SingletonComponentImpl singletonComponent, ActivityRetainedComponentImpl activityRetainedComponent) {
        this.singletonComponent = singletonComponent;
        this.activityRetainedComponent = activityRetainedComponent;
    }

    @Override
    public final FragmentComponentBuilder fragmentComponentBuilder() {
        // The builder's fields are assigned after construction rather than through a constructor,
        // and all three are copied before the builder is returned, so the fragment component it
        // builds shares this activity's parents.
        FragmentComponentBuilderImpl builder = new FragmentComponentBuilderImpl();
        builder.singletonComponent = this.singletonComponent;
        builder.activityRetainedComponent = this.activityRetainedComponent;
        builder.self = this.self;
        return builder;
    }

    @Override
    public final DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
        // getViewModelKeys allocates a new map each time, so every factory made here gets its own
        // key map.
        Map keys = getViewModelKeys();
        ActivityRetainedComponentImpl retained = this.activityRetainedComponent;
        SingletonComponentImpl singleton = this.singletonComponent;
        // newInstance pairs the allowed keys with a builder for new view model components.
        return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(keys, new ViewModelComponentBuilderImpl(singleton, retained));
    }

    @Override
    public final ViewModelComponentBuilder getViewModelComponentBuilder() {
        ActivityRetainedComponentImpl retained = this.activityRetainedComponent;
        SingletonComponentImpl singleton = this.singletonComponent;
        return new ViewModelComponentBuilderImpl(singleton, retained);
    }

    @Override
    public final Map getViewModelKeys() {
        // Keys are the class names of the Hilt view models.
        Map map = new HashMap();
        // Every value is Boolean.TRUE, so only the presence of a key carries meaning; a view model
        // class absent from this list has no entry.
        map.put("auth.login.SmsLoginViewModel", Boolean.TRUE);
        map.put("auth.login.BindPhoneViewModel", Boolean.TRUE);
        map.put("auth.login.EmailRegisterViewModel", Boolean.TRUE);
        map.put("auth.login.PasswordSetViewModel", Boolean.TRUE);
        map.put("auth.login.AuthViewModel", Boolean.TRUE);
        map.put("auth.login.LoginViewModel", Boolean.TRUE);
        map.put("auth.login.LoginViewModel2", Boolean.TRUE);
        map.put("auth.login.EmailLoginViewModel", Boolean.TRUE);
        map.put("app.navigation2.HomeCalibrationRecoveryViewModel", Boolean.TRUE);
        map.put("app.ride2.OverlayViewModel", Boolean.TRUE);
        map.put("app.ride5.RideDashboardViewModel", Boolean.TRUE);
        map.put("app.device.DeviceViewModel", Boolean.TRUE);
        map.put("app.download.RidingViewModel", Boolean.TRUE);
        int flagV = GuidePages.flags;
        map.put("posture.calibration.CalibrationViewModel", Boolean.TRUE);
        map.put("app.ble.debug.BleDebugViewModel", Boolean.TRUE);
        map.put("app.ride.ui.PoiSearchViewModel", Boolean.TRUE);
        map.put("app.ride.RideViewModel", Boolean.TRUE);
        map.put("app.ride.RideDetailViewModel", Boolean.TRUE);
        map.put("app.ride6.FreeRideStartViewModel", Boolean.TRUE);
        map.put("app.ride6.RideViewModel", Boolean.TRUE);
        map.put("app.bridge3.MainViewModel", Boolean.TRUE);
        map.put("app.injection.ProfileViewModel", Boolean.TRUE);
        map.put("com.valvivio.novuto.DefaultActionsViewModel", Boolean.TRUE);
        map.put("app.route.NavigationViewModel", Boolean.TRUE);
        // The HashMap is wrapped as unmodifiable before it goes to Dagger's LazyClassKeyMap.of, so
        // the map cannot be changed through that reference.
        return LazyClassKeyMap.of(map.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(map));
    }

    @Override
    public final ViewComponentBuilder viewComponentBuilder() {
        // The builder is made with no arguments, so nothing from this activity component is handed
        // to it here.
        return new ViewComponentBuilderImpl();
    }
}
