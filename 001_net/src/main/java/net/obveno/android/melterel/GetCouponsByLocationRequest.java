package net.obveno.android.melterel;

import de.melterel.framework.MelterelServiceException;
import de.melterel.framework.beans.Coupon;
import de.melterel.framework.services.CouponService;
import de.melterel.framework.session.Coordinate;
import de.melterel.framework.session.MelterelSession;

import java.util.List;

/**
 * Request for retrieving coupons for a given {@link Coordinate} and a location ID. 
 */
public class GetCouponsByLocationRequest implements MelterelRequest<List<Coupon>> {
    
    private CouponService service;
    private MelterelSession session;
    private Coordinate coordinates;
    /**
     * Stays null until execute() has completed.
     */
    List<Coupon> result;
    private int locationId;

    public GetCouponsByLocationRequest(final CouponService service,
            final MelterelSession session, final Coordinate coordinates, final int locationId) {
        this.service = service;
        this.session = session;
        this.coordinates = coordinates;
        this.locationId = locationId;
    }

    @Override
    public void execute() throws MelterelServiceException {
        // Returns at most MelterelClient.LIMIT coupons for the given location, ordered relative to
        // the given coordinates.
        result = service.getCouponsWithLocation(session,
                coordinates, locationId, MelterelClient.LIMIT);
    }

    @Override
    public List<Coupon> getResult() {
        return result;
    }

}
