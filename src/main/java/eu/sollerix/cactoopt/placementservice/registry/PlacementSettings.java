package eu.sollerix.cactoopt.placementservice.registry;

import eu.sollerix.cactoopt.placementservice.IPlacementService;

import java.util.Collections;
import java.util.Dictionary;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class PlacementSettings implements ManagedService, ServiceListener {

    /**
     * Stores the used PlacementService.
     */
    public static volatile IPlacementService SELECTED_PLACEMENT;

    private static final Logger log = Logger.getLogger(PlacementSettings.class.getName());

    public static final String PLACEMENTCONFIGID = "cactoopt_placement";

    private static final String USED_PLACEMENT_ALGORITHM_NAME_KEY = "placementName";

    private Properties properties = new Properties();

    /**
     * Returns the property specified by the given key.
     *
     * @param key the key of the property to return.
     * @return the property with the given key from this configuration.
     */
    public String getProperty(final String key) {
        return this.properties.getProperty(key);
    }

    /**
     * Returns all properties from this configuration.
     *
     * @return all properties from this configuration.
     */
    public Properties getProperties() {
        // This returns the live Properties object rather than a copy, so changes made by callers
        // are visible here.
        return this.properties;
    }

    /**
     * Configures the placement algorithm from the cactoopt_placement configuration.
     *
     * @param properties the configuration properties
     * @throws ConfigurationException
     */
    @Override
    public void updated(final Dictionary<String, ?> properties) throws ConfigurationException {
        // A null dictionary means no configuration exists yet; in that case, as with an empty one,
        // the current selection stays unchanged.
        if (properties != null && !properties.isEmpty()) {
            Collections.list(properties.keys()).forEach(key -> this.properties.put(key, properties.get(key)));

            /*-
             * Update the used placement service.
             */
            this.updateChosenPlacementAlgorithm((String) properties.get(PlacementSettings.USED_PLACEMENT_ALGORITHM_NAME_KEY));
        } else {
            PlacementSettings.log.info(PlacementSettings.PLACEMENTCONFIGID + ".cfg is empty!");
        }
    }

    /**
     * Selects the placement service registered under the given name and listens
     * for registration changes of services with that name.
     *
     * @param name the placement algorithm name
     */
    private void updateChosenPlacementAlgorithm(final String name) {
        // The same filter both looks up the current service and scopes the listener below, so only
        // services registered under this name produce events. For example, the name "foo" gives
        // (&(objectClass=<IPlacementService class name>)(placementName=foo)).
        final String filter = "(&(objectClass=" + IPlacementService.class.getName() + ")("
                + PlacementSettings.USED_PLACEMENT_ALGORITHM_NAME_KEY + "=" + name + "))";
        final ServiceReference[] serviceReferences = getServiceReferences(filter);

        // The lookup yields null when nothing matches or the filter is rejected;
        // SELECTED_PLACEMENT then keeps its previous value until a matching service registers.
        // When several match, only the first reference is used.
        if (serviceReferences != null && serviceReferences.length > 0) {
            setUsedService(serviceReferences[0]);
        }

        try {
            // Adding this listener again replaces its previous filter, so after each update only
            // the latest name is watched.
            Activator.getContext().addServiceListener(this, filter);
        } catch (final InvalidSyntaxException e) {
            PlacementSettings.log.log(Level.SEVERE, "Filter condition for services was not correctly specified. Fix in source code.", e);
        }
    }

    private ServiceReference<IPlacementService>[] getServiceReferences(final String filter) {
        ServiceReference[] serviceReferences = null;
        try {
            serviceReferences = Activator.getContext().getServiceReferences(IPlacementService.class.getName(), filter);
        } catch (final InvalidSyntaxException e) {
            PlacementSettings.log.log(Level.SEVERE, "Filter condition for services was not correctly specified. Fix in source code.", e);
        }
        return serviceReferences;
    }

    /**
     * Check if Service changed.
     *
     * @param event the service event
     */
    @Override
    public void serviceChanged(final ServiceEvent event) {
        final ServiceReference<IPlacementService> serviceReference = (ServiceReference<IPlacementService>) event.getServiceReference();

        // Only registration and unregistration are handled; a modified event leaves the selection
        // as it is.
        if (serviceReference != null && event.getType() == ServiceEvent.REGISTERED) {
            setUsedService(serviceReference);
        } else if (event.getType() == ServiceEvent.UNREGISTERING) {
            // Any unregistering service that passes the filter clears the selection, even when
            // another one with the same name is still registered.
            unregisterUsedService();
        }
    }

    /**
     * Set PlacementService to null, if Service is stopped
     */
    private void unregisterUsedService() {
        PlacementSettings.SELECTED_PLACEMENT = null;
    }

    /**
     * Sets SELECTED_PLACEMENT to the service behind the given reference.
     *
     * @param serviceReference the reference of the service to use
     */
    private void setUsedService(final ServiceReference<IPlacementService> serviceReference) {
        PlacementSettings.SELECTED_PLACEMENT = Activator.getContext().getService(serviceReference);
    }

    /**
     * Posts an event with the given topic and no properties.
     */
    private void triggerEvent(final String topic) {
        final Event event = new Event(topic, (Dictionary) null);
        final BundleContext bc = Activator.getContext();
        final ServiceReference<?> ref = bc.getServiceReference(EventAdmin.class.getName());
        final EventAdmin eventAdmin = (EventAdmin) bc.getService(ref);
        eventAdmin.postEvent(event);
    }

}
