/*
 * Stand-in for the coupon vendor's library (de.melterel.framework): a shop's place where coupons
 * are redeemed, as one answer gives it, with its distance from the asked position.
 */
package de.melterel.framework.beans;

public class Location {

    private final Integer id;
    private final String title;
    private final String details;
    private final Double latitude;
    private final Double longitude;
    private final Customer customer;
    private final Integer couponCount;
    private final String distanceRepresentation;

    public Location(Integer id, String title, String details, Double latitude, Double longitude,
            Customer customer, Integer couponCount, String distanceRepresentation) {
        this.id = id;
        this.title = title;
        this.details = details;
        this.latitude = latitude;
        this.longitude = longitude;
        this.customer = customer;
        this.couponCount = couponCount;
        this.distanceRepresentation = distanceRepresentation;
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDetails() {
        return details;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Customer getCustomer() {
        return customer;
    }

    public Integer getCouponCount() {
        return couponCount;
    }

    public String getDistanceRepresentation() {
        return distanceRepresentation;
    }
}
