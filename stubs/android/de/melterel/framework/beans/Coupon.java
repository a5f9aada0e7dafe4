/*
 * Stand-in for the coupon vendor's library (de.melterel.framework): a coupon as one answer gives it,
 * with its distance from the asked position.
 */
package de.melterel.framework.beans;

import java.util.Date;

public class Coupon {

    private final Integer id;
    private final String title;
    private final String description;
    private final Customer customer;
    private final Integer remaining;
    private final Date expireDate;
    private final String imageUrl;
    private final String distanceRepresentation;

    public Coupon(Integer id, String title, String description, Customer customer, Integer remaining, Date expireDate,
            String imageUrl, String distanceRepresentation) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.customer = customer;
        this.remaining = remaining;
        this.expireDate = expireDate;
        this.imageUrl = imageUrl;
        this.distanceRepresentation = distanceRepresentation;
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Customer getCustomer() {
        return customer;
    }

    /**
     * null for a coupon without limit.
     */
    public Integer getRemaining() {
        return remaining;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDistanceRepresentation() {
        return distanceRepresentation;
    }
}
