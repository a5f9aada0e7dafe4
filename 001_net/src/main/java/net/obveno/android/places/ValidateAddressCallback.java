/*
 * Receives validated address parts, or a failure message that may be null.
 */
package net.obveno.android.places;

public interface ValidateAddressCallback<T> {
	void onSuccess(String[] result);

	void onServiceException(String exception);
}
