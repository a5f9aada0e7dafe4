/*
 * Turns error codes into messages for the user: RPC failures open an error screen, other failures
 * show a long toast, and both are logged. The text for the failed action comes from one shared
 * lookup that maps the integer error types to string resources, with a generic fallback for
 * unknown values. The RPC path adds a second part chosen by the exception's code, or a no-internet
 * text when there is no connection, and joins the two through a template string. Design exceptions
 * are logged and rethrown as unchecked exceptions.
 */
package net.obveno.android.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.widget.Toast;

import net.obveno.android.ErrorActivity;
import net.obveno.android.R;
import net.obveno.android.tools.ApplicationState;
import net.obveno.android.tools.SendMessageToServerHandler;
import net.obveno.android.tools.StyledResources;
import net.obveno.android.tools.Utils;
import net.obveno.api.client.exceptions.RpcException;

/**
 * The ExceptionController class handles GUI-behavior and logging of
 * exceptions to users. We handle errors of two
 * categories: ServerExceptions and RpcExceptions.
 * 
 */
public class ExceptionController {
	/**
	 * The log tag is a fixed string, not the class name, so log filters must use this value.
	 */
	private static final String TAG = "ExceptionHandler";

	// Error types
	public static final int ERROR_LOGIN_BAD_CREDENTIALS = 0;
	/**
	 * Each type, from 0 to 26, has its own case in getMessageForCode. Any new type needs a case
	 * there, or it gets the generic message.
	 */
	public static final int ERROR_LOGIN_FAILED = 1;
	public static final int ERROR_GRUSCHELN_FAILED = 2;
	public static final int ERROR_CANCEL_GRUSCHELN_FAILED = 3;
	public static final int ERROR_LOAD_MESSAGES_FAILED = 4;
	public static final int ERROR_LOAD_FRIENDS_FAILED = 5;
	public static final int ERROR_LOGOUT_FAILED = 6;
	public static final int ERROR_SEND_MESSAGE_FAILED = 7;
	public static final int ERROR_DELETE_MESSAGE_FAILED = 8;
	public static final int ERROR_SET_MESSAGE_READ_FAILED = 9;
	public static final int ERROR_LOAD_FEED_FAILED = 10;
	public static final int ERROR_LOAD_PROFILE_FAILED = 11;
	public static final int ERROR_PHOTO_MOBILE_ALBUM_FAILED = 12;
	public static final int ERROR_PHOTO_UPLOAD_FAILED = 13;
	public static final int ERROR_PHOTO_NOTFOUND = 14;
	public static final int ERROR_LOAD_PHOTO_ALBUMS_FAILED = 15;
	public static final int ERROR_LOAD_PHOTO_LINKS = 16;
	public static final int ERROR_LOAD_PHOTOS = 17;
	public static final int ERROR_LOAD_OUTBOX = 18;
	public static final int ERROR_LOAD_PINBOARD = 19;
	public static final int ERROR_ADD_TO_PINBOARD = 20;
	public static final int ERROR_DELETE_FROM_PINBOARD = 21;
	public static final int ERROR_LOAD_SIGNED_OBJECT_FAILED = 22;
	public static final int ERROR_ACCEPT_INVITATION = 23;
	public static final int ERROR_DECLINE_INVITATION = 24;
	public static final int ERROR_SEND_INVITATION = 25;
	public static final int ERROR_SEARCH_FRIEND = 26;
	

	/**
	 * Handles an RpcException by starting an activity that informs the user
	 * about the failure.
	 * 
	 * @param errorType
	 *            one of the predefined error types of this class.
	 * @param ex
	 */
	public static void handleRpcException(Context context, int errorType, RpcException ex) {
		Resources resources = context.getResources();

		String errorTypeMessage = "";
		// For a failed login the short login text is read directly; getMessageForCode returns the
		// same string for this type.
		if (errorType == ERROR_LOGIN_FAILED) {
			errorTypeMessage = resources.getString(R.string.error_action_login_short);
		} else {
			errorTypeMessage = getMessageForCode(context, errorType);
		}

		// The code chooses the description below and also appears in the log line.
		int code = ex.getCode();

		Log.e(TAG, "RPC Error " + code + ": " + errorTypeMessage, ex);

		int errorDescriptionID;
		String errorDescription;

		// Without a connection the RPC code is ignored, so a timeout while offline still shows the
		// no-internet text.
		if (Utils.isInternetConnectionAvailable(context)) {
			// Only three codes have their own description; any other code gets the generic RPC
			// text.
			switch (code) {
			case RpcException.CODE_BAD_JSON_RESPONSE:
				errorDescriptionID = R.string.error_rpc_bad_response;
				break;

			case RpcException.CODE_TIMEOUT_EXCEPTION:
				errorDescriptionID = R.string.error_rpc_timeout;
				break;

			case RpcException.CODE_UNKNOWN_HOST_EXCEPTION:
				errorDescriptionID = R.string.error_rpc_unreachable;
				break;

			default:
				errorDescriptionID = R.string.error_rpc_generic;
				break;
			}
			// Each description string is a format that takes the product name as its only
			// argument.
			errorDescription = String.format(resources.getString(errorDescriptionID), resources.getString(R.string.config_product_name));
		} else {
			errorDescription = resources.getString(R.string.error_rpc_no_internet);
		}
		

		Intent intent = new Intent(context, ErrorActivity.class);
		// The template gets the action text first and the description second.
		intent.putExtra("error_message", String.format(resources.getString(R.string.error_rpc_template), errorTypeMessage, errorDescription));
		// NEW_TASK lets the activity start from a context that is not an activity, such as the
		// application context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// If the application is not marked as running, no screen is shown; the error has still
		// been logged above.
		if (ApplicationState.isRunning()) {
			try {
				context.startActivity(intent);
			} catch (Exception e) {
				// don't do anything - sometimes it happens that context is dead
				// at this point - but as
				// application is supposed to be running we don't want the
				// application to crash
				// because a usually unimportant exception is not shown
			}
		}
	}
	

	/**
	 * Handles an ServerException by showing a toast that informs the user
	 * whats going on.
	 * 
	 * @param errorType
	 *            one of the predefined error types of this class.
	 */
	public static void handleException(Context context, int errorType) {
		// Unlike the RPC path, there is no connection check and no description; the toast shows
		// only the action text.
		String errorMessage = getMessageForCode(context, errorType);
		Log.e(TAG, "Error " + errorType + ": " + errorMessage);

		// The toast is created here, so this must run on a thread with a Looper, normally the main
		// thread.
		Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
	}

	/**
	 * Helper to get String from resources for action.
	 */
	private static String getMessageForCode(Context context, int errorType) {
		Resources resources = context.getResources();
		// Some messages are looked up by name through StyledResources instead of by R.string ID,
		// so a missing name shows up only at run time.
		StyledResources styledResources = new StyledResources(context);

		String errorTypeMessage;
		switch (errorType) {
		case ERROR_LOGIN_BAD_CREDENTIALS:
			// The bad-credentials text is a format filled with the product name, unlike the short
			// login text used for a failed login.
			errorTypeMessage = String.format(styledResources.getString("error_action_login"), resources.getString(R.string.config_product_name));
			break;
		case ERROR_LOGIN_FAILED:
			errorTypeMessage = resources.getString(R.string.error_action_login_short);
			break;

		case ERROR_GRUSCHELN_FAILED:
			errorTypeMessage = resources.getString(R.string.error_action_gruscheln);
			break;

		case ERROR_CANCEL_GRUSCHELN_FAILED:
			errorTypeMessage = resources.getString(R.string.error_action_cancel_gruscheln);
			break;

		case ERROR_LOAD_MESSAGES_FAILED:
			errorTypeMessage = styledResources.getString("error_action_load_messages");
			break;

		case ERROR_LOAD_FRIENDS_FAILED:
			errorTypeMessage = styledResources.getString("error_action_load_friends");
			break;

		case ERROR_LOGOUT_FAILED:
			errorTypeMessage = resources.getString(R.string.error_action_logout);
			break;

		case ERROR_SEND_MESSAGE_FAILED:
			errorTypeMessage = resources.getString(R.string.error_action_send_message);
			break;

		case ERROR_DELETE_MESSAGE_FAILED:
			errorTypeMessage = resources.getString(R.string.error_action_delete_message);
			break;

		case ERROR_SET_MESSAGE_READ_FAILED:
			errorTypeMessage = resources.getString(R.string.error_action_set_message_read);
			break;

		case ERROR_LOAD_FEED_FAILED:
			errorTypeMessage = resources.getString(R.string.error_action_load_feed);
			break;

		case ERROR_LOAD_PROFILE_FAILED:
			errorTypeMessage = resources.getString(R.string.error_action_load_profile);
			break;
			
		case ERROR_PHOTO_MOBILE_ALBUM_FAILED:
			errorTypeMessage = resources.getString(R.string.error_action_photo_mobilealbum);
			break;
		case ERROR_PHOTO_UPLOAD_FAILED:
			errorTypeMessage = resources.getString(R.string.error_action_photo_upload);
			break;
			
		case ERROR_PHOTO_NOTFOUND:
			errorTypeMessage = resources.getString(R.string.error_action_photo_notfound);
			break;
		
		case ERROR_LOAD_PHOTO_ALBUMS_FAILED:
			errorTypeMessage = resources.getString(R.string.error_action_load_photo_albums);
			break;
			
		case ERROR_LOAD_PHOTO_LINKS:
			errorTypeMessage = resources.getString(R.string.error_action_load_photo_links);
			break;
			
		case ERROR_LOAD_PHOTOS:
			errorTypeMessage = resources.getString(R.string.error_action_load_photos);
			break;
			
		case ERROR_LOAD_OUTBOX:
			errorTypeMessage = resources.getString(R.string.error_action_load_outbox);
			break;
			
		case ERROR_LOAD_PINBOARD:
			errorTypeMessage = resources.getString(R.string.error_action_load_pinboard);
			break;
			
		case ERROR_ADD_TO_PINBOARD:
			errorTypeMessage = resources.getString(R.string.error_action_add_to_pinboard);
			break;
			
		case ERROR_DELETE_FROM_PINBOARD:
			errorTypeMessage = resources.getString(R.string.error_action_delete_from_pinboard);
			break;
			
		case ERROR_LOAD_SIGNED_OBJECT_FAILED:
			errorTypeMessage = resources.getString(R.string.error_action_load_signed_object);
			break;
			
		case ERROR_ACCEPT_INVITATION:
			errorTypeMessage = resources.getString(R.string.error_action_accept_invitation);
			break;
			
		case ERROR_DECLINE_INVITATION:
			errorTypeMessage = resources.getString(R.string.error_action_decline_invitation);
			break;
		
		case ERROR_SEND_INVITATION:
			errorTypeMessage = resources.getString(R.string.error_action_send_invitation);
			break;
			
		case ERROR_SEARCH_FRIEND:
			errorTypeMessage = resources.getString(R.string.error_action_search);
			break;
			
		default:
			// Any type without a case, including negative values, gets the generic action text.
			errorTypeMessage = resources.getString(R.string.error_action_generic);
			break;
		}
		return errorTypeMessage;
	}


	/**
	 * Handles an exception that should have never come due to very foolish or
	 * security related behavior
	 */
	public static void handleDesignException(Context context, Exception ex) {
		// This method logs and then always throws, so code after a call to it does not run.
		Log.e(TAG, "Design Flaw!", ex);
		// The message carries the formatted stack trace of ex as text; ex itself is not set as the
		// cause.
		throw new RuntimeException("Design flaw: " + SendMessageToServerHandler.formatStackTrace(ex));
	}
}
