/*
 * Stand-in for the coupon vendor's library (de.melterel.framework): location queries.
 */
package de.melterel.framework.services;

import de.melterel.framework.MelterelServiceException;
import de.melterel.framework.beans.Location;
import de.melterel.framework.session.Coordinate;
import de.melterel.framework.session.MelterelSession;

import java.util.List;

public class LocationService {

    private final CouponServer server;

    LocationService(CouponServer server) {
        this.server = server;
    }

    /**
     * Locations within radius metres of the position, nearest first, at most limit.
     */
    public List<Location> getLocationWithPosition(MelterelSession session, Coordinate position, int radius, int limit)
            throws MelterelServiceException {
        return server.locationsNear(session, position, radius, limit);
    }

    /**
     * All locations of the coupon, nearest first.
     */
    public List<Location> getLocationsWithCoupon(MelterelSession session, Coordinate position, int couponId)
            throws MelterelServiceException {
        return server.locationsOf(session, position, couponId);
    }
}
