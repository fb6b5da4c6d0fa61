/*
 * Factory that builds a new ContextService on each get(), using the current values of two
 * providers: a CoroutineContext and a ServiceDependency.
 */
package unnamed;

import javax.inject.Provider;

public final class DualProviderFactory implements InstanceFactory {
    public final Provider contextProvider;
    public final Provider dependencyProvider;

    public DualProviderFactory(Provider contextProvider, Provider dependencyProvider) {
        this.contextProvider = contextProvider;
        this.dependencyProvider = dependencyProvider;
    }

    public static DualProviderFactory create(Provider contextProvider, Provider dependencyProvider) {
        return new DualProviderFactory(contextProvider, dependencyProvider);
    }

    /**
     * Static constructor path, so a ContextService can be built without a factory instance.
     */
    public static ContextService newInstance(CoroutineContext context, ServiceDependency dependency) {
        return new ContextService(context, dependency);
    }

    @Override
    public ContextService get() {
        // Both providers are queried on every call, and the results are cast to the expected
        // types.
        return newInstance((CoroutineContext) this.contextProvider.get(), (ServiceDependency) this.dependencyProvider.get());
    }
}
