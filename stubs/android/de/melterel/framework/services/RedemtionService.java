/*
 * Stand-in for the coupon vendor's library (de.melterel.framework): redeeming coupons.
 */
package de.melterel.framework.services;

import de.melterel.framework.MelterelServiceException;
import de.melterel.framework.beans.Barcode;
import de.melterel.framework.session.Coordinate;
import de.melterel.framework.session.MelterelSession;

public class RedemtionService {

    private final CouponServer server;

    RedemtionService(CouponServer server) {
        this.server = server;
    }

    /**
     * Gives the coupon's barcode or text code and counts a limited coupon down; a used-up coupon
     * is refused.
     */
    public Barcode redeemCoupon(MelterelSession session, Coordinate position, int couponId, String deviceId)
            throws MelterelServiceException {
        return server.redeem(session, couponId);
    }
}
