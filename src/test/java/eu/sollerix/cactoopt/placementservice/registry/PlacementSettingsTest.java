/*
 * Starts a Felix framework whose system bundle runs the Activator, fetches the PlacementSettings
 * it registered, and drives it by calling updated directly as Configuration Admin would. The tests
 * register IPlacementService services tagged with placementName and check which one ends up in the
 * static SELECTED_PLACEMENT. They assert that a configured name is followed through later
 * registrations and unregistrations, and that empty or unmatched configurations leave the
 * selection unchanged.
 */
package eu.sollerix.cactoopt.placementservice.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import eu.sollerix.cactoopt.placementservice.IPlacementService;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

/**
 * Runs the activator in Felix and configures the settings as Configuration Admin does.
 */
public class PlacementSettingsTest {

    private Felix framework;

    private BundleContext context;

    private PlacementSettings settings;

    @Before
    public void startFramework() throws Exception {
        // SELECTED_PLACEMENT is static, so it is cleared here to stop one test's selection leaking
        // into the next.
        PlacementSettings.SELECTED_PLACEMENT = null;
        this.framework = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, "target/felix-test-cache",
                "felix.systembundle.activators", List.of(new Activator())));
        this.framework.start();
        this.context = this.framework.getBundleContext();
        // Taking element zero relies on the Activator having registered exactly this pid during
        // framework start.
        this.settings = (PlacementSettings) this.context.getService(this.context.getServiceReferences(
                "org.osgi.service.cm.ManagedService", "(service.pid=cactoopt_placement)")[0]);
    }

    @After
    public void stopFramework() throws Exception {
        this.framework.stop();
        // Waiting lets the next test start a fresh framework on the same storage directory.
        this.framework.waitForStop(10000);
    }

    /**
     * The same one-entry dictionary serves as both service properties and configuration
     * properties.
     */
    private static Dictionary<String, Object> named(final String name) {
        return new Hashtable<>(Map.of("placementName", name));
    }

    private ServiceRegistration<?> register(final String name, final IPlacementService service) {
        return this.context.registerService(IPlacementService.class, service, PlacementSettingsTest.named(name));
    }

    @Test
    public void configurationSelectsNamedServiceAndKeepsItOtherwise() throws Exception {
        final IPlacementService b = new IPlacementService() { };
        register("a", new IPlacementService() { });
        register("b", b);
        this.settings.updated(PlacementSettingsTest.named("b"));
        assertSame(b, PlacementSettings.SELECTED_PLACEMENT);
        assertEquals("b", this.settings.getProperty("placementName"));

        // An empty dictionary, null and a name with no matching service are each expected to keep
        // b selected.
        this.settings.updated(new Hashtable<>());
        this.settings.updated(null);
        this.settings.updated(PlacementSettingsTest.named("none"));
        assertSame(b, PlacementSettings.SELECTED_PLACEMENT);
    }

    @Test
    public void registryChangesOfLatestNameAreFollowed() throws Exception {
        register("a", new IPlacementService() { });
        this.settings.updated(PlacementSettingsTest.named("a"));
        // Naming c before any c service exists is expected to still take effect once c registers.
        this.settings.updated(PlacementSettingsTest.named("c"));
        final IPlacementService c = new IPlacementService() { };
        final ServiceRegistration<?> registration = register("c", c);
        assertSame(c, PlacementSettings.SELECTED_PLACEMENT);

        register("a", new IPlacementService() { });
        assertSame(c, PlacementSettings.SELECTED_PLACEMENT);
        // Removing the selected service is expected to clear the selection rather than fall back
        // to the a services.
        registration.unregister();
        assertNull(PlacementSettings.SELECTED_PLACEMENT);
    }

    @Test
    public void propertiesPutByCallerAreReadBack() {
        this.settings.getProperties().setProperty("key", "value");
        assertEquals("value", this.settings.getProperty("key"));
    }
}
