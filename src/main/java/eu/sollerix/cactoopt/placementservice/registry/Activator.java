package eu.sollerix.cactoopt.placementservice.registry;

import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.cm.ManagedService;

/**
 * Keeps the bundle context and registers the {@link PlacementSettings} for the cactoopt_placement
 * configuration.
 */
public class Activator implements BundleActivator {

    private static BundleContext context;

    /**
     * Returns the context of this bundle.
     *
     * @return the bundle context, or null while the bundle is stopped.
     */
    public static BundleContext getContext() {
        return Activator.context;
    }

    @Override
    public void start(final BundleContext bundleContext) {
        Activator.context = bundleContext;
        // Registering under this PID makes Configuration Admin pass the cactoopt_placement
        // configuration to PlacementSettings.updated.
        bundleContext.registerService(ManagedService.class, new PlacementSettings(),
                new Hashtable<>(Map.of(Constants.SERVICE_PID, PlacementSettings.PLACEMENTCONFIGID)));
    }

    @Override
    public void stop(final BundleContext bundleContext) {
        // After stop, getContext returns null, so callers must not keep using the old context.
        Activator.context = null;
    }
}
