/*
 * Fetches one coupon by ID through the coupon service, using the session and ID fixed at
 * construction. execute makes the service call and stores the coupon, which getResult then
 * returns, so getResult yields null until execute has succeeded.
 */
package net.obveno.android.melterel;

import de.melterel.framework.MelterelServiceException;
import de.melterel.framework.beans.Coupon;
import de.melterel.framework.services.CouponService;
import de.melterel.framework.session.MelterelSession;

/**
 * Request for retrieving a single {@link Coupon} with a given ID. 
 */
public class GetCouponByIdRequest implements MelterelRequest<Coupon> {

    private CouponService service;
    private MelterelSession session;
    Coupon result;
    private int id;

    public GetCouponByIdRequest(final CouponService service,
            final MelterelSession session, final int id) {
        this.service = service;
        this.session = session;
        this.id = id;
    }

    @Override
    public void execute() throws MelterelServiceException {
        // A thrown service exception skips this assignment and leaves result as it was.
        result = service.getCoupon(session, id);
    }

    @Override
    public Coupon getResult() {
        return result;
    }
}
