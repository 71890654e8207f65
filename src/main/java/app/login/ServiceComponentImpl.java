package app.login;

import app.ride2.RideServiceInjector;
import service.ServiceInjector;

import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.internal.GeneratedComponent;

/**
 * Service-scoped component; it holds only the singleton component and declares no members of its
 * own.
 */
public final class ServiceComponentImpl implements ServiceInjector, RideServiceInjector, ServiceComponent, GeneratedComponent {
    public final SingletonComponentImpl singletonComponent;

    public ServiceComponentImpl(SingletonComponentImpl singletonComponent) {
        this.singletonComponent = singletonComponent;
    }
}
