package net.obveno.android.controllers;

import android.content.Context;
import android.os.Handler;

import net.obveno.android.contentproviders.FriendsDAO;
import net.obveno.android.rpc.VZApiClient;
import net.obveno.android.tools.ApplicationState;
import net.obveno.android.tools.SendMessageToServerHandler;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.Utils;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.VZCommonResponse;

import org.json.JSONArray;

/**
 * This Singleton-Class is responsible for the handling of friends.
 * <p>
 * The friends of the logged in user are loaded from the server when the
 * stored list is older than 48h or a reload is forced, otherwise they are
 * taken from memory or the local database.
 */
public class FriendsController {
	private static final String TAG = FriendsController.class.getSimpleName();

	/**
	 * 48 * 60 * 60 * 1000 = 172800000 ms.
	 */
	public static final long FRIENDS_VALIDITY = 48 * 60 * 60 * 1000L; // 48 hours;

	private static FriendsController instance;
	private JSONArray friendsList;
	/**
	 * Created on the thread that first calls getInstance; database results are posted back through
	 * it to that thread.
	 */
	Handler handler = new Handler();

	/**
	 * Gets the single instance of FriendsController.
	 * 
	 * @return single instance of FriendsController
	 */
	public static FriendsController getInstance() {
		// Not synchronized, so the first getInstance call is expected to happen on one thread.
		if (instance == null) {
			instance = new FriendsController();
		}
		return instance;
	}

	/**
	 * FriendsControllerCallback is used as a Callback for asynchronous calls.
	 * onFriendsUnavailable is called when loading the friends failed.
	 * onFriendsAvailable is called when a friendslist is available.
	 */
	public interface FriendsControllerCallback {
		public void onFriendsUnavailable();

		public void onFriendsAvailable(JSONArray friends);
	}

	/**
	 * Wrapper for
	 * {@link #getFriendsForLoggedInUser(Context, boolean, FriendsControllerCallback)}.
	 * This method checks first if the user is configured properly (access
	 * token and secret available), otherwise the login is restarted.
	 * 
	 * @param context
	 *            The calling context.
	 */
	public void getFriends(Context context, boolean force, FriendsControllerCallback callback) {
		if (ApplicationState.isAccessTokenAndSecretStored(context)) {
			getFriendsForLoggedInUser(context, force, callback);
		} else {
			// Without stored access token and secret the login is restarted, and the callback is
			// never called.
			context.startActivity(Utils.getRestartAtLoginIntent(context));
		}
	}

	/**
	 * If a reload is not forced and the last load date stored in
	 * {@link Settings} is at most 48 hours ago, the friends are returned from
	 * {@link #friendsList} or loaded from the data stored in the device.
	 * Otherwise a new list of friends is loaded from the server, stored in
	 * {@link #friendsList} and the device, and the current date (as a
	 * timestamp) is stored in {@link Settings#setFriendsLastLoaded(long)}.
	 * 
	 * @param context
	 *            The calling context.
	 */
	public void getFriendsForLoggedInUser(final Context context, boolean force, final FriendsControllerCallback callback) {
		Settings settings = new Settings(context);
		// A last-loaded value of 0, as set by clearFriends, is far older than 48 hours and forces
		// a server load.
		if (!force && System.currentTimeMillis() - settings.getFriendsLastLoaded() <= FRIENDS_VALIDITY) {
			// After a process restart the memory list is empty while the timestamp is still valid,
			// so the list is read back from the database.
			if (friendsList == null) {
				loadFriendsFromDB(context, callback);
			} else {
				if (callback != null)
					callback.onFriendsAvailable(friendsList);
			}
		} else {
			VZApiClient client = VZApiClient.getInstance(context);

			// load up to 500 friends
			int forever = 500;
			VZRpcCallback<VZCommonResponse> vzRpcCallback = new VZRpcCallback<VZCommonResponse>() {
				@Override
				public void onVZServerException(VZServerException ex) {
					if (callback != null)
						callback.onFriendsUnavailable();
					ExceptionController.handleException(context, ExceptionController.ERROR_LOAD_FRIENDS_FAILED);
				}

				@Override
				public void onSuccess(VZCommonResponse result) {
					JSONArray friends = result.getValues();

					friendsList = friends;
					// The memory list is replaced at once; the database write runs on a background
					// thread and may still be running when the callback fires.
					saveFriendsToDB(context, friends);
					
					Settings settings = new Settings(context);
					// The timestamp is saved when the request returns, not after the database
					// write finishes.
					settings.setFriendsLastLoaded(System.currentTimeMillis());

					if (callback != null)
						callback.onFriendsAvailable(friends);
				}

				@Override
				public void onRpcException(RpcException ex) {
					if (callback != null)
						callback.onFriendsUnavailable();
					ExceptionController.handleRpcException(context, ExceptionController.ERROR_LOAD_FRIENDS_FAILED, ex);
				}
			};
			client.getFriendsList(null, forever, 0, vzRpcCallback);
		}
	}

	private void loadFriendsFromDB(final Context context, final FriendsControllerCallback callback) {
		Thread t = SendMessageToServerHandler.makeUncaughtExceptionHandlingThread(new Runnable() {
			@Override
			public void run() {
				// Reads on a worker thread; the callback is posted to the handler so it runs on
				// the handler's thread.
				friendsList = new FriendsDAO(context).getAll();
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (callback != null)
							callback.onFriendsAvailable(friendsList);
					}
				});
			}
		});
		t.start();
	}

	protected void saveFriendsToDB(final Context context, final JSONArray friends) {
		Thread t = SendMessageToServerHandler.makeUncaughtExceptionHandlingThread(new Runnable() {
			@Override
			public void run() {
				FriendsDAO dao = new FriendsDAO(context);
				// Delete then insert, so the stored list is the latest server result with no
				// leftover entries.
				dao.deleteAll();
				dao.insert(friends);
			}
		});
		t.start();
	}

	/**
	 * Cleans the data of this controller.
	 */
	public void clearFriends(Context context) {
		// Clearing the memory list and resetting the timestamp makes the next call load from the
		// server, not from the database.
		friendsList = null;
		FriendsDAO dao = new FriendsDAO(context);
		dao.deleteAll();
		Settings settings = new Settings(context);
		settings.setFriendsLastLoaded(0);
	}
}
