/*
 * Stand-in for the coupon vendor's library (de.melterel.framework): a position in degrees.
 */
package de.melterel.framework.session;

public class CoordinateImpl implements Coordinate {

    private final Float latitude;
    private final Float longitude;

    public CoordinateImpl(Float latitude, Float longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Float getLatitude() {
        return latitude;
    }

    public Float getLongitude() {
        return longitude;
    }
}
