package net.obveno.android.melterel;

import android.content.Context;
import android.telephony.TelephonyManager;

import de.melterel.framework.MelterelServiceException;
import de.melterel.framework.beans.Barcode;
import de.melterel.framework.services.RedemtionService;
import de.melterel.framework.session.Coordinate;
import de.melterel.framework.session.MelterelSession;

/**
 * Redeem a coupon.
 */
public class RedeemCouponRequest implements MelterelRequest<Barcode> {

	/**
	 * reference to the service of type {@link RedemtionService}.
	 */
	private RedemtionService service;
	
	/**
	 * reference to the session of a given user of type {@link MelterelSession}.
	 */
	private MelterelSession session;
	
	/**
	 * the actual position of the user as {@link Coordinate}
	 */
	private Coordinate coordinates;
	
	/**
	 * the device id as {@link String}
	 */
	private String deviceId;
	
	/**
	 * the id of the coupon to redeem.
	 */
	private int id;
	
	/**
	 * Stays null until execute() succeeds; a MelterelServiceException leaves it unchanged.
	 */
	Barcode result;
	
	/**
	 * Constructs a request to redeem a coupon.
	 * 
	 * @param service
	 * 		The redemtion service.
	 * @param session
	 *      The session of a given user.
	 * @param context
	 * 		Context of the activity to start this request.
	 * @param coordinates
	 * 		The position of the user.
	 * @param id
	 * 		ID of the coupon to redeem.
	 */
	public RedeemCouponRequest(RedemtionService service, MelterelSession session, Context context,
			Coordinate coordinates, int id) {
		this.service = service;
		this.session = session;
		this.coordinates = coordinates;
		this.id = id;
		
		// The device id is read once here, in the constructor, so later changes are not seen by
		// execute(). The context must reach the telephony service.
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		this.deviceId = manager.getDeviceId();
	}

	@Override
	public void execute() throws MelterelServiceException {
		// Sends the coupon id together with the position and device id captured at construction.
		result = service.redeemCoupon(session, coordinates, id, deviceId);
	}

	@Override
	public Barcode getResult() {
		return result;
	}
	
}
