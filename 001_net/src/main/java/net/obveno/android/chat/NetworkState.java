package net.obveno.android.chat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * State of the active network connection.
 */
public class NetworkState {

	/**
	 * DISCONNECTED when there is no active network.
	 */
	public static NetworkInfo.State getState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo() returns null when no network is active; callers get DISCONNECTED
		// instead, never null.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info == null ? NetworkInfo.State.DISCONNECTED : info.getState();
	}
}
