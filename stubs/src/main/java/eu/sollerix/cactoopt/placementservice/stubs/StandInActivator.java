package eu.sollerix.cactoopt.placementservice.stubs;

import eu.sollerix.cactoopt.placementservice.IPlacementService;

import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Stand-in for the placement-algorithm bundles: registers two IPlacementService services that do no
 * placement, named "alpha" and "beta" in placementName and in their toString.
 */
public class StandInActivator implements BundleActivator {

    @Override
    public void start(final BundleContext context) {
        for (final String name : new String[] {"alpha", "beta"}) {
            context.registerService(IPlacementService.class, new IPlacementService() {
                @Override
                public String toString() {
                    return name;
                }
            }, new Hashtable<>(Map.of("placementName", name)));
        }
    }

    @Override
    public void stop(final BundleContext context) {
    }
}
