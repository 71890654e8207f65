/*
 * Declares the application-wide component type. It joins Hilt's SingletonComponent with the
 * application and ride entry points and with the entry points Hilt uses to build activity-retained
 * and service components and to read its fragment context setting. It is abstract and empty, so a
 * subclass implements them.
 */
package app.login;

import app.ride2.RideEntryPoint;

import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

public abstract class ApplicationComponentHolder implements
        NovutoSingletonEntryPoint,
        RideEntryPoint,
        FragmentGetContextFix.FragmentGetContextFixEntryPoint,
        HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
        ServiceComponentManager.ServiceComponentBuilderEntryPoint,
        SingletonComponent,
        GeneratedComponent {
}
