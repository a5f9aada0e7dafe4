/*
 * Stand-in for the coupon vendor's library (de.melterel.framework): the shop that offers coupons.
 */
package de.melterel.framework.beans;

public class Customer {

    private final String title;
    private final String iconUrl;

    public Customer(String title, String iconUrl) {
        this.title = title;
        this.iconUrl = iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
