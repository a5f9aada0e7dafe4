/*
 * Stand-in for the coupon vendor's library (de.melterel.framework), which is not served, and its
 * server in one: the factory's services answer from the coupon data file services/coupons.json.
 */
package de.melterel.framework;

import de.melterel.framework.services.ServiceFactory;

public class MelterelManager {

    /**
     * Each factory keeps its own state (remaining counts, sessions), loaded fresh from the data file.
     */
    public static ServiceFactory createLiveServiceFactory(String apiKey) {
        return new ServiceFactory();
    }
}
