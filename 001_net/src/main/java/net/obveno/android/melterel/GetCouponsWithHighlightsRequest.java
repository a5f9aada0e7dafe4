/*
 * Loads highlighted coupons for a coordinate. execute runs the service call with the session and
 * coordinate given at construction and stores the list, and getResult hands back that list, or
 * null if execute has not yet succeeded.
 */
package net.obveno.android.melterel;

import de.melterel.framework.MelterelServiceException;
import de.melterel.framework.beans.Coupon;
import de.melterel.framework.services.CouponService;
import de.melterel.framework.session.Coordinate;
import de.melterel.framework.session.MelterelSession;

import java.util.List;

/**
 * Request for retrieving highlighted coupons for a given {@link Coordinate}.
 */
public class GetCouponsWithHighlightsRequest implements MelterelRequest<List<Coupon>> {

    private CouponService service;
    private MelterelSession session;
    private Coordinate coordinates;
    List<Coupon> result;

    public GetCouponsWithHighlightsRequest(final CouponService service, final MelterelSession session, final Coordinate coordinates) {
        this.service = service;
        this.session = session;
        this.coordinates = coordinates;
    }

    @Override
    public void execute() throws MelterelServiceException {
        // Unlike the position and location requests, this call passes a fixed value of 2 instead
        // of the client's LIMIT or RADIUS constants.
        result = service.getCouponsWithHighlights(session,
                coordinates, Integer.valueOf(2));
    }

    @Override
    public List<Coupon> getResult() {
        return result;
    }

}
