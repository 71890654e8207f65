/*
 * service() records the service, rejecting null, and build() requires it before returning a
 * ServiceComponentImpl over singletonComponent.
 */
package app.login;

import android.app.Service;

import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.internal.Preconditions;

/**
 * Builds a service's component under the singleton component.
 */
public final class ServiceComponentBuilderImpl implements ServiceComponentBuilder {
    /**
     * No constructor sets this field, so build() passes on whatever it holds at that moment.
     */
    public SingletonComponentImpl singletonComponent;
    private Service service;

    @Override
    public ServiceComponentBuilder service(Service service) {
        this.service = Preconditions.checkNotNull(service);
        return this;
    }

    @Override
    public ServiceComponent build() {
        Preconditions.checkBuilderRequirement(service, Service.class);
        return new ServiceComponentImpl(singletonComponent);
    }
}
