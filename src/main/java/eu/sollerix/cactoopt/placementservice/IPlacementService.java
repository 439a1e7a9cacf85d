package eu.sollerix.cactoopt.placementservice;

/**
 * A placement algorithm. Implementations are registered as OSGi services with a
 * placementName service property that names the algorithm.
 */
public interface IPlacementService {
}
