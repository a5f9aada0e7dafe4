package de.melterel.framework.services.html;

import de.melterel.framework.MelterelServiceException;
import de.melterel.framework.session.Coordinate;
import de.melterel.framework.session.MelterelSession;

/**
 * The voucher code id is an int when redeeming but a String when fetching the barcode URL; callers
 * must convert between the two.
 */
public interface HtmlRedemtionService {
	
	/**
	 * 
	 * @param session
	 * @param c
	 * @param voucherCodeId couponID
	 * @param uniqueVoucherCodeId uniqueVoucherCodeId
	 * 
	 * @return Html code to redeem an coupon
	 * @throws MelterelServiceException
	 */
	public String redeemCoupon_html(MelterelSession session, Coordinate c, int voucherCodeId, String uniqueVoucherCodeId) throws MelterelServiceException;
	
	/**
	 * 
	 * @param session
	 * @param voucherCodeId voucherCodeId
	 * 
	 * @return the Barcode of an voucherCode
	 */
	public String getBarcodeImageUrl(MelterelSession session, String voucherCodeId);

}
