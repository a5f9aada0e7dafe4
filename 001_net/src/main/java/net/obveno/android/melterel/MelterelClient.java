package net.obveno.android.melterel;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Handler;

import com.google.gdata.util.common.base.Preconditions;

import de.melterel.framework.MelterelManager;
import de.melterel.framework.MelterelServiceException;
import de.melterel.framework.beans.Barcode;
import de.melterel.framework.beans.Coupon;
import de.melterel.framework.services.AuthentificationService;
import de.melterel.framework.services.CouponService;
import de.melterel.framework.services.LocationService;
import de.melterel.framework.services.RedemtionService;
import de.melterel.framework.services.ServiceFactory;
import de.melterel.framework.session.Coordinate;
import de.melterel.framework.session.CoordinateImpl;
import de.melterel.framework.session.MelterelSession;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import net.obveno.android.R;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.StyledResources;

/**
 * Main client class for interacting with Melterel, e.g. gettings coupons
 */
public class MelterelClient {

    /**
     * Remaining counts above this value read as limited, counts from 2 up to it read as rare.
     */
    public static final int COUPON_LIMITATION_THRESHOLD = 4;

    private static final String API_KEY = "YOUR_MELTEREL_API_KEY";
    public static final String COUPON_TYPE_BARCODE = "ean128";
    public static final String COUPON_TYPE_TEXT = "coupiescode";

    private ServiceFactory serviceFactory;
    private AuthentificationService authService;
    private LocationService locationService;
    private CouponService couponService;
    private RedemtionService redemptionService;
    private MelterelSession melterelSession;
    private String partnerToken;
    private Handler handler;
    private Context context;

    private boolean isTargetingSet = false;

    /**
     * Maximum number of coupons asked for per request.
     */
    static final int LIMIT = 50;
    /**
     * Search radius passed with position-based coupon requests.
     */
    static final int RADIUS = 20000;

    private List<Coupon> currentCoupons;

    private Location currentLocation;

    public MelterelClient(final Context context) {
        this.context = context;
        serviceFactory = MelterelManager.createLiveServiceFactory(API_KEY);
        initialize();
    }

    public ServiceFactory getServiceFactory() {
        return serviceFactory;
    }

    public MelterelSession getMelterelSession() {
        return melterelSession;
    }

    public CouponService getCouponService() {
        return couponService;
    }
    
    /**
     * Order matters: the partner token must exist before the session is created, and the services
     * and handler must exist before targeting is sent. If session creation fails, the exception is
     * printed and creation is tried again before each later request.
     */
    private void initialize() {
        partnerToken = generatePartnerToken();
        try {
            authService = serviceFactory.createAuthentificationService();
            melterelSession = authService.createPartnerSession(partnerToken);
        } catch (MelterelServiceException e) {
            e.printStackTrace();
        }

        couponService = serviceFactory.createCouponService();
        locationService = serviceFactory.createLocationService();
        redemptionService = serviceFactory.createRedemtionService();

        // Created on the constructing thread, so callbacks run on that thread's looper; the client
        // must be built on a thread with a looper, normally the main one.
        handler = new Handler();

        setInitialTargeting();
    }

    private MelterelSession ensureSession() {
        if (melterelSession == null) {
            try {
                if (authService == null) {
                    authService = serviceFactory.createAuthentificationService();
                }
                melterelSession = authService.createPartnerSession(partnerToken);
            } catch (MelterelServiceException e) {
                e.printStackTrace();
            }
        }
        return melterelSession;
    }

    private void setInitialTargeting() {
        final Settings settings = new Settings(context);
        // Network 3 always uses targeting 0; other networks send targeting only when a stored
        // value other than -1 exists.
        if (settings.getNetwork() == StyledResources.NETWORK_ID_SCHUELER) {
            // for SchuelerVZ the targeting is always '0'
            setTargeting(Settings.MELTEREL_TARGETING_DISABLED, null);
        } else {
            // for other networks we have to read the settings first
            int melterelTargeting = settings.getMelterelTargeting();
            if (melterelTargeting != Settings.MELTEREL_TARGETING_UNSET) {
                setTargeting(melterelTargeting, null);
            }
        }
    }

    /**
     * Returns true if targeting has already been set for this session
     */
    public boolean isTargetingSet() {
        return isTargetingSet;
    }

    /**
     * Tells Melterel with what targeting to pull coupons.
     * 
     * @param targetingId
     *            one of the targeting IDs in {@link Settings}
     * @param callback
     */
    public void setTargeting(final int targetingId,
            final MelterelCallback<Object> callback) {
        // Cleared before the request, so while it is in flight and after a failure
        // isTargetingSet() reports false.
        isTargetingSet = false;
        ensureSession();
        final Settings settings = new Settings(context);
        performRequest(new SetTargetingRequest(authService, melterelSession,
                settings, targetingId), new MelterelCallback<Object>() {

            @Override
            public void onSuccess(Object result) {
                // Runs on the main thread, so the flag is set before the caller's own callback
                // runs.
                isTargetingSet = true;
                postOnSuccess(callback, result);
            }

            @Override
            public void onServiceException(Exception e) {
                postOnServiceException(callback, e);
            }
        });
    }

    /**
     * Retrieve a coupon from Melterel for a coupon id.
     * 
     * @param callback
     */
    public void getCouponById(final int id, final MelterelCallback<Coupon> callback) {
        performRequest(new GetCouponByIdRequest(couponService, ensureSession(), id), callback);
    }

    /**
     * Retrieve the locations of a coupon for a coupon id.
     * 
     * @param callback
     */
    public void getLocationsForCoupon(Coordinate current, final int couponId,
            final MelterelCallback<List<de.melterel.framework.beans.Location>> callback) {
        performRequest(new GetLocationsByCouponRequest(locationService, ensureSession(), current, couponId), callback);
    }

    /**
     * Redeem a coupon for the given coupon id and position
     * 
     * @param couponId
     * @param coords
     * @param callback
     */
    public void redeemCoupon(final int couponId, final Coordinate coords,
            final MelterelCallback<Barcode> callback) {
        performRequest(new RedeemCouponRequest(redemptionService, ensureSession(), context, coords, couponId), callback);
    }

    /**
     * Retrieve Melterel coupons for the given current coordiantes.
     * 
     * @param current
     *            the current coodinates
     * @param callback
     *            to call after the coupons have been loaded
     */
    public void getCouponsForCurrentPosition(final Coordinate current, final MelterelCallback<List<Coupon>> callback) {
        performRequest(new GetCouponsByPositionRequest(couponService, ensureSession(), current), callback);

    }

    /**
     * Retrieve Melterel locations for the given current coordiantes.
     * 
     * @param current
     *            the current coodinates
     * @param callback
     *            to call after the locations have been loaded
     */
    public void getLocationsForCurrentPosition(final Coordinate current,
            final MelterelCallback<List<de.melterel.framework.beans.Location>> callback) {
        performRequest(new GetLocationsByPositionRequest(locationService, ensureSession(), current), callback);
    }

    /**
     * Retrieve coupons for a location id and the current coordinates
     * 
     * @param current
     *            current coordinates
     * @param locationId
     *            location id for which to retrieve coupons
     * @param callback
     *            to call after the coupons have been loaded
     */
    public void getCouponsForLocation(final Coordinate current, final int locationId,
            final MelterelCallback<List<Coupon>> callback) {
        performRequest(new GetCouponsByLocationRequest(couponService, ensureSession(), current, locationId), callback);
    }

	/**
	 * Retrieve highlighted coupons for the given current coordinates.
	 * 
	 * @param callback
	 */
	public void getCouponsWithHighlights(final Coordinate current, final MelterelCallback<List<Coupon>> callback){
		performRequest(new GetCouponsWithHighlightsRequest(couponService, ensureSession(), current), callback);
	}
    
    /**
     * Converts a number of remaining melterel to a human readable text. If
     * remaining is <code>null</code> there's no limitation of coupons.
     * 
     * @param resources
     *            Android resources object
     * @param remaining
     *            the number of remaining coupons
     * @return the human readable text
     */
    public static String getTextForRemainingCoupons(Resources resources,
            Integer remaining) {
        // Mapping: null gives unlimited, 5 and above gives limited, 2 to 4 gives rare, 1 gives
        // last coupon, and 0 or negative gives none.
        if (remaining == null) {
            return resources.getString(R.string.melterel_unlimited_coupons);
        }
        if (remaining > COUPON_LIMITATION_THRESHOLD) {
            return resources
                    .getString(R.string.melterel_limited_coupons, remaining);
        }
        if (remaining > 1) {
            return resources.getString(R.string.melterel_rare_coupons,
                    remaining);
        }
        if (remaining == 1) {
            return resources.getString(R.string.melterel_last_coupon);
        }
        return resources.getString(R.string.melterel_no_coupon);
    }

    /**
     * Delegates the request to a background thread and reports back to the
     * given {@link MelterelCallback}.
     * 
     * @param request
     *            the request to execute
     * @param callback
     *            the callback to report to
     */
    private <T> void performRequest(final MelterelRequest<T> request,
            final MelterelCallback<T> callback) {
        // Each call starts a new thread, and nothing orders or cancels concurrent requests. Both
        // success and any exception, including runtime ones, reach the callback on the handler
        // thread.
        Preconditions.checkNotNull(request, "request must not be null");
        Thread requestThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    request.execute();
                    postOnSuccess(callback, request.getResult());
                } catch (Exception e) {
                    postOnServiceException(callback, e);
                }
            }
        });
        requestThread.start();

    }

    private <T> void postOnSuccess(final MelterelCallback<T> callback,
            final T result) {
        // A null callback is allowed; the result is then dropped.
        if (callback != null)
            handler.post(new Runnable() {

                @Override
                public void run() {
                    callback.onSuccess(result);
                }
            });
    }

    private <T> void postOnServiceException(final MelterelCallback<T> callback,
            final Exception e) {
        if (callback != null)
            handler.post(new Runnable() {

                @Override
                public void run() {
                    callback.onServiceException(e);
                }
            });
    }

    /**
     * Set the current coupons
     * 
     * @param result
     */
    public void setCurrentCoupons(List<Coupon> result) {
        // The list is stored as given, so later changes by the caller show through.
        currentCoupons = result;        
    }
    
    /**
     * Get the current coupons
     */
    public List<Coupon> getCurrentCoupons() {
        return currentCoupons;
    }

    public void setCurrentLocation(Location location) {
        currentLocation = location;
    }
    
    public Location getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Returns null until a location has been set; latitude and longitude are narrowed from double
     * to float.
     */
    public Coordinate getCurrentCoodinates() {
        return currentLocation == null ? null
                : new CoordinateImpl(Float.valueOf((float) currentLocation
                        .getLatitude()), Float.valueOf((float) currentLocation
                        .getLongitude()));
    }

    /**
     * Appends the API key and partner token as query parameters; the URL is expected to carry no
     * query string yet.
     */
    public String convertToValidBarcodeUrl(String barcondeUrl) {
        return new StringBuilder(barcondeUrl).append("?key=").append(
                API_KEY).append("&partner_token=").append(partnerToken).toString();
    }

    /**
     * Generates a hex string of a SHA-2 sum of our user ID
     */
    private String generatePartnerToken() {
        Settings settings = new Settings(context);
        // A null user ID makes getBytes throw a NullPointerException here; the platform default
        // charset is used.
        String userID = settings.getOmnitureUserID();

        StringBuilder sb = new StringBuilder();
        try {
            MessageDigest algo;
            algo = MessageDigest.getInstance("SHA-256");
            // SHA-256 yields 32 bytes, so the token is 64 uppercase hex characters.
            byte[] messageDigest = algo.digest(userID.getBytes());
            for (int i = 0; i < messageDigest.length; i++) {
                sb.append(toHexString(messageDigest[i]));
            }
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides SHA-256, so this is not expected to happen.
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    /**
     * Converts a signed byte (SHA-2 yields signed bytes) to a hex sign without
     * the use of any prefix.
     */
    private String toHexString(byte b) {
        // This is the byte's unsigned value, the same as b & 0xFF; for example -1 becomes 0x7F +
        // 0x80 = 255, printed as "FF".
        int value = (b & 0x7F) + (b < 0 ? 0x80 : 0);
        // Pads to two digits, so 10 becomes "0A".
        String prefix = value < 16 ? "0" : "";
        return prefix + Integer.toHexString(value).toUpperCase();
    }

}
