/*
 * Read-only geographic position given as latitude and longitude, used by the HTML service calls.
 */
package de.melterel.framework.session;

public interface Coordinate {
	public Float getLatitude();
	public Float getLongitude();
}
