/*
 * Stand-in for the coupon vendor's library (de.melterel.framework): makes the services, which all
 * work on this factory's CouponServer.
 */
package de.melterel.framework.services;

public class ServiceFactory {

    private final CouponServer server = new CouponServer();

    public AuthentificationService createAuthentificationService() {
        return new AuthentificationService(server);
    }

    public CouponService createCouponService() {
        return new CouponService(server);
    }

    public LocationService createLocationService() {
        return new LocationService(server);
    }

    public RedemtionService createRedemtionService() {
        return new RedemtionService(server);
    }
}
