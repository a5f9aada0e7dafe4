/*
 * Reports whether an AdditionAd request ended with the ad shown or with a failure.
 */
package net.obveno.android.adition;

public interface AditionCallback<T> {
	public void onSuccess();
	public void onAditionException();
}
