/*
 * Receives a fix together with its address parts, or a failure message.
 */
package net.obveno.android.places;

import android.location.Location;

public interface LocationCallback<T> {
	void onSuccess(Location location, String[] result);

	void onServiceException(String exception);
}
