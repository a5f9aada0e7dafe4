/*
 * Stand-in for the coupon vendor's server, which is not served: coupons, locations and partner
 * sessions in memory, loaded from the data file coupons.json beside this class. Distances in metres.
 */
package de.melterel.framework.services;

import de.melterel.framework.MelterelServiceException;
import de.melterel.framework.beans.Barcode;
import de.melterel.framework.beans.Coupon;
import de.melterel.framework.beans.Customer;
import de.melterel.framework.beans.Location;
import de.melterel.framework.beans.User;
import de.melterel.framework.session.Coordinate;
import de.melterel.framework.session.MelterelSession;
import de.melterel.framework.session.PartnerSession;
import de.melterel.framework.session.UserSession;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

class CouponServer {

    /** A partner's session; it keeps the user's targeting data. */
    static class Session implements PartnerSession, UserSession {
        private final String partnerToken;
        private User user = new User();

        Session(String partnerToken) {
            this.partnerToken = partnerToken;
        }

        public String getPartnerToken() {
            return partnerToken;
        }

        public User getUser() {
            return user;
        }

        public String getRememberKey() {
            return null;
        }
    }

    private final JSONObject customers;
    private final Map<Integer, JSONObject> coupons = new LinkedHashMap<>();
    private final List<JSONObject> locations = new ArrayList<>();
    /** Coupons left of each limited coupon; unlimited coupons have no entry. */
    private final Map<Integer, Integer> remaining = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();

    CouponServer() {
        try (InputStream in = CouponServer.class.getResourceAsStream("coupons.json")) {
            JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            customers = data.getJSONObject("customers");
            JSONArray c = data.getJSONArray("coupons");
            for (int i = 0; i < c.length(); i++) {
                JSONObject coupon = c.getJSONObject(i);
                coupons.put(coupon.getInt("id"), coupon);
                if (!coupon.isNull("remaining")) {
                    remaining.put(coupon.getInt("id"), coupon.getInt("remaining"));
                }
            }
            JSONArray l = data.getJSONArray("locations");
            for (int i = 0; i < l.length(); i++) {
                locations.add(l.getJSONObject(i));
            }
        } catch (Exception e) {
            throw new IllegalStateException("coupon data file coupons.json not readable", e);
        }
    }

    synchronized Session createSession(String partnerToken) throws MelterelServiceException {
        if (partnerToken == null || !partnerToken.matches("[0-9A-F]{64}")) {
            throw new MelterelServiceException("invalid partner token");
        }
        Session session = sessions.get(partnerToken);
        if (session == null) {
            session = new Session(partnerToken);
            sessions.put(partnerToken, session);
        }
        return session;
    }

    synchronized void updateUser(MelterelSession session, User user) throws MelterelServiceException {
        check(session).user = user;
    }

    synchronized Coupon getCoupon(MelterelSession session, int id) throws MelterelServiceException {
        check(session);
        return coupon(find(id), "");
    }

    /** Coupons with a location within the radius, nearest first. */
    synchronized List<Coupon> couponsNear(MelterelSession session, Coordinate position, double radius, int limit)
            throws MelterelServiceException {
        check(session);
        return nearestCoupons(position, c -> couponDistance(position, c) <= radius, limit);
    }

    /** Highlighted coupons, wherever they are, nearest first. */
    synchronized List<Coupon> highlights(MelterelSession session, Coordinate position, int limit)
            throws MelterelServiceException {
        check(session);
        return nearestCoupons(position, c -> c.optBoolean("highlight"), limit);
    }

    synchronized List<Coupon> couponsAt(MelterelSession session, Coordinate position, int locationId, int limit)
            throws MelterelServiceException {
        check(session);
        List<Coupon> result = new ArrayList<>();
        for (JSONObject location : locations) {
            if (location.optInt("id") == locationId) {
                String distance = distanceText(distance(position, location));
                JSONArray ids = location.optJSONArray("coupons");
                for (int i = 0; i < ids.length() && result.size() < limit; i++) {
                    result.add(coupon(coupons.get(ids.optInt(i)), distance));
                }
            }
        }
        return result;
    }

    synchronized List<Location> locationsNear(MelterelSession session, Coordinate position, double radius, int limit)
            throws MelterelServiceException {
        check(session);
        return nearestLocations(position, l -> distance(position, l) <= radius, limit);
    }

    synchronized List<Location> locationsOf(MelterelSession session, Coordinate position, int couponId)
            throws MelterelServiceException {
        check(session);
        return nearestLocations(position, l -> offers(l, couponId), Integer.MAX_VALUE);
    }

    /** Counts a limited coupon down; a used-up one is refused. */
    synchronized Barcode redeem(MelterelSession session, int couponId) throws MelterelServiceException {
        check(session);
        JSONObject coupon = find(couponId);
        Integer left = remaining.get(couponId);
        if (left != null) {
            if (left <= 0) {
                throw new MelterelServiceException("coupon " + couponId + " is used up");
            }
            remaining.put(couponId, left - 1);
        }
        return new Barcode(coupon.optString("codeType"), coupon.optString("code"), coupon.optString("barcodeUrl"));
    }

    private Session check(MelterelSession session) throws MelterelServiceException {
        if (session == null || !sessions.containsValue(session)) {
            throw new MelterelServiceException("no valid session");
        }
        return (Session) session;
    }

    private JSONObject find(int couponId) throws MelterelServiceException {
        JSONObject coupon = coupons.get(couponId);
        if (coupon == null) {
            throw new MelterelServiceException("no coupon " + couponId);
        }
        return coupon;
    }

    private List<Coupon> nearestCoupons(Coordinate position, Predicate<JSONObject> filter, int limit) {
        List<JSONObject> found = new ArrayList<>(coupons.values());
        found.removeIf(filter.negate());
        found.sort(Comparator.comparingDouble(c -> couponDistance(position, c)));
        List<Coupon> result = new ArrayList<>();
        for (JSONObject c : found.subList(0, Math.min(limit, found.size()))) {
            result.add(coupon(c, distanceText(couponDistance(position, c))));
        }
        return result;
    }

    private List<Location> nearestLocations(Coordinate position, Predicate<JSONObject> filter, int limit) {
        List<JSONObject> found = new ArrayList<>(locations);
        found.removeIf(filter.negate());
        found.sort(Comparator.comparingDouble(l -> distance(position, l)));
        List<Location> result = new ArrayList<>();
        for (JSONObject l : found.subList(0, Math.min(limit, found.size()))) {
            result.add(new Location(l.optInt("id"), l.optString("title"), l.optString("details"),
                    l.optDouble("latitude"), l.optDouble("longitude"), customer(l),
                    l.optJSONArray("coupons").length(), distanceText(distance(position, l))));
        }
        return result;
    }

    private Coupon coupon(JSONObject c, String distance) {
        Date expires = Date.from(LocalDate.parse(c.optString("expires")).atStartOfDay(ZoneId.systemDefault()).toInstant());
        return new Coupon(c.optInt("id"), c.optString("title"), c.optString("description"), customer(c), remaining.get(c.optInt("id")),
                expires, c.optString("imageUrl"), distance);
    }

    private Customer customer(JSONObject o) {
        JSONObject customer = customers.optJSONObject(o.optString("customer"));
        return new Customer(customer.optString("title"), customer.optString("iconUrl"));
    }

    private boolean offers(JSONObject location, int couponId) {
        JSONArray ids = location.optJSONArray("coupons");
        for (int i = 0; i < ids.length(); i++) {
            if (ids.optInt(i) == couponId) {
                return true;
            }
        }
        return false;
    }

    /** Distance of the coupon's nearest location. */
    private double couponDistance(Coordinate position, JSONObject coupon) {
        double nearest = Double.NaN;
        for (JSONObject location : locations) {
            if (offers(location, coupon.optInt("id"))) {
                double d = distance(position, location);
                nearest = Double.isNaN(nearest) || d < nearest ? d : nearest;
            }
        }
        return nearest;
    }

    /** Great-circle distance in metres; NaN without a position. */
    private static double distance(Coordinate position, JSONObject location) {
        if (position == null || position.getLatitude() == null || position.getLongitude() == null) {
            return Double.NaN;
        }
        double lat1 = Math.toRadians(position.getLatitude());
        double lat2 = Math.toRadians(location.optDouble("latitude"));
        double dLng = Math.toRadians(location.optDouble("longitude") - position.getLongitude());
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** "350 m", "2,4 km"; empty without a position. */
    private static String distanceText(double metres) {
        if (Double.isNaN(metres)) {
            return "";
        }
        return metres < 1000 ? Math.round(metres) + " m" : String.format(Locale.GERMANY, "%.1f km", metres / 1000);
    }
}
