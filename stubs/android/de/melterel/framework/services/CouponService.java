/*
 * Stand-in for the coupon vendor's library (de.melterel.framework): coupon queries.
 */
package de.melterel.framework.services;

import de.melterel.framework.MelterelServiceException;
import de.melterel.framework.beans.Coupon;
import de.melterel.framework.session.Coordinate;
import de.melterel.framework.session.MelterelSession;

import java.util.List;

public class CouponService {

    private final CouponServer server;

    CouponService(CouponServer server) {
        this.server = server;
    }

    public Coupon getCoupon(MelterelSession session, int id) throws MelterelServiceException {
        return server.getCoupon(session, id);
    }

    /**
     * Coupons offered within radius metres of the position, nearest first, at most limit.
     */
    public List<Coupon> getCouponsWithPosition(MelterelSession session, Coordinate position, int radius, int limit)
            throws MelterelServiceException {
        return server.couponsNear(session, position, radius, limit);
    }

    public List<Coupon> getCouponsWithLocation(MelterelSession session, Coordinate position, int locationId, int limit)
            throws MelterelServiceException {
        return server.couponsAt(session, position, locationId, limit);
    }

    /**
     * The highlighted coupons nearest to the position, at most count.
     */
    public List<Coupon> getCouponsWithHighlights(MelterelSession session, Coordinate position, Integer count)
            throws MelterelServiceException {
        return server.highlights(session, position, count);
    }
}
