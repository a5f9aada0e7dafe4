/*
 * Loads coupons around a coordinate. execute calls the coupon service with the stored session and
 * coordinate plus MelterelClient's radius and limit constants, and getResult returns the list
 * saved by the last successful execute, or null before one.
 */
package net.obveno.android.melterel;

import de.melterel.framework.MelterelServiceException;
import de.melterel.framework.beans.Coupon;
import de.melterel.framework.services.CouponService;
import de.melterel.framework.session.Coordinate;
import de.melterel.framework.session.MelterelSession;

import java.util.List;

/**
 * Request for retrieving coupons for a given {@link Coordinate}.
 */
public class GetCouponsByPositionRequest implements MelterelRequest<List<Coupon>> {

    private CouponService service;
    private MelterelSession session;
    private Coordinate coordinates;
    List<Coupon> result;

    public GetCouponsByPositionRequest(final CouponService service, final MelterelSession session, final Coordinate coordinates) {
        this.service = service;
        this.session = session;
        this.coordinates = coordinates;
    }

    @Override
    public void execute() throws MelterelServiceException {
        // Passes MelterelClient.RADIUS (20000) and LIMIT (50). LIMIT is shared with the
        // location-based coupon request, so changing it changes both queries.
        result = service.getCouponsWithPosition(session,
                coordinates, MelterelClient.RADIUS, MelterelClient.LIMIT);
    }

    @Override
    public List<Coupon> getResult() {
        return result;
    }

}
