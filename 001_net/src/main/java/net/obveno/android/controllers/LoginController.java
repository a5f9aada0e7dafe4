package net.obveno.android.controllers;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import net.obveno.android.R;
import net.obveno.android.chat.ChatManager;
import net.obveno.android.model.Pair;
import net.obveno.android.rpc.VZApiClient;
import net.obveno.android.tools.ApplicationState;
import net.obveno.android.tools.Omniture;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.Utils;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.UserProfile;
import net.obveno.api.client.response.VZCommonResponse;

/**
 * Login handling, used by various activities.
 * 
 *
 */
public class LoginController {
  
    public static final String TAG = LoginController.class.getSimpleName();

    /**
     * Invalidates the stored access tokens and secrets, if the passed context has both of them stored in shared
     * preferences.
     * If both are empty the account is presumably logged out and nothing needs to be done.
     * 
     * @param pContext
     *            the context to get access to the preferences and to start the LoginActivity with.
     */
    public static synchronized void invalidateAuthTokensAndGotoLoginActivity(Context pContext) {
        // Only acts when both token and secret are stored, so repeated calls after logout neither
        // toast nor restart the login screen again.
        if (ApplicationState.isAccessTokenAndSecretStored(pContext)) {
            Toast.makeText(pContext, R.string.error_session_expired, Toast.LENGTH_SHORT).show();
            // Passing null clears the stored token and secret, and chat credentials are cleared
            // the same way.
            storeAuthorizationTokens(pContext, null);
            LoginController.storeChatCredentials(pContext, null);
            pContext.startActivity(Utils.getRestartAtLoginIntent(pContext));
        }
    }

    /**
     * Interface which defines the success callback after successful login.
     */
    public interface LoginListener {
        public void onLoggedIn();
    }

    /**
     * Interface which delas with the invalid credential callback after unsuccessful login.
     */
    public interface ExtendedLoginListener extends LoginListener {
        public void onInvalidCredentials();

        public void onError();
    }

    /**
     * Login with email and password.
     * 
     * @param pContext
     *            the context is used for storing login data, fetching the user profile and handling error cases.
     * @param pEmail
     *            the user's email.
     * @param pPassword
     *            the user's password.
     * @param pListener
     *            the callback after successful login.
     */
    public static void loginWithCredentials(final Context pContext, final String pEmail, final String pPassword,
            final ExtendedLoginListener pListener) {
        VZApiClient.getInstance(pContext).authenticate(pEmail, pPassword, new VZRpcCallback<VZCommonResponse>() {
            @Override
            public void onSuccess(VZCommonResponse pResult) {
                // Chat credentials are stored before the tokens, both before any follow-up request
                // is made.
                LoginController.storeChatCredentials(pContext, ChatManager.createChatCredentials(pContext, pEmail,
                        pPassword));

                // The token and secret are read from the first array item of the response
                LoginController.storeAuthorizationTokens(pContext, Pair.create(pResult.getArrayItemValue(0, "token"),
                        pResult.getArrayItemValue(0, "secret")));

                // Cached data of a previous account is cleared before new user data is loaded, so
                // nothing of another login leaks into this session.
                clearCachedUserData(pContext);
                loadSignedObjects(pContext);
                // The login listener fires only from the profile callback, so callers see
                // onLoggedIn after the profile request has finished, successfully or not.
                loadMyUserProfile(pContext, pListener);
            }

            @Override
            public void onVZServerException(VZServerException pException) {
                // When the login is wrong, no tokens should be stored
                LoginController.storeAuthorizationTokens(pContext, null);
                // A server rejection of the login, and a transport failure below, each end in a
                // different listener method.
                ExceptionController.handleException(pContext, ExceptionController.ERROR_LOGIN_BAD_CREDENTIALS);
                pListener.onInvalidCredentials();
            }

            @Override
            public void onRpcException(RpcException pException) {
                ExceptionController.handleRpcException(pContext, ExceptionController.ERROR_LOGIN_FAILED, pException);
                pListener.onError();
            }
        });
    }

    /**
     * Prefetches the SignedUserObject and the UserMapping after login. There is no callback; the results are kept in
     * the SignedObjectController.
     * 
     * @param pContext
     *            the context to access VZApiClient
     */
    protected static void loadSignedObjects(Context pContext) {
        // Sequence is important here! First resetUser() should be called to invalidate the cache.
        // Then call get user and get mapping
        SignedObjectController signedObjectController = SignedObjectController.getInstance();
        // resetUser() clears only the cached user object, not the mapping; a mapping already
        // cached is kept.
        signedObjectController.resetUser();
        // Null callbacks make these pure prefetches whose results stay in the controller cache.
        signedObjectController.getUser(pContext, null);
        signedObjectController.getMapping(pContext, null, null);
    }

    /**
     * Loads own profile after login - before executing the login listener.
     * 
     * @param pContext
     *            the context to access ApiClient with.
     * @param pPendingListener
     *            the listener to execute after successful login.
     */
    protected static void loadMyUserProfile(final Context pContext, final ExtendedLoginListener pPendingListener) {
        // Load my profile after login and execute listener inside callback
        ProfileController.getInstance().getMyProfile(pContext, true, new ProfileController.ProfileControllerCallback() {
            @Override
            public void onProfileAvailable(UserProfile pProfile) {
                initOmniture(pContext, pProfile);
                // Missing names fall back to "", so the chat name may become a single space.
                String firstName = pProfile.getAccountData().optString("firstName", "");
                String lastName = pProfile.getAccountData().optString("lastName", "");
                new Settings(pContext).setChatName(firstName + " " + lastName);
                Omniture.track("Login", null, "event9");
                pPendingListener.onLoggedIn();
            }

            @Override
            public void onProfileUnavailable() {
                // onLoggedIn is called even when the profile fails to load, so a failed profile
                // request never blocks login.
                pPendingListener.onLoggedIn(); // don't set omniture data when not available - possibly still available
            }

            private void initOmniture(final Context pContext, final UserProfile pProfile) {
                // Gender and age default to 0, which is passed on as "" rather than "0".
                int userGender = pProfile.getAccountData().optInt("sex", 0);
                int userAge = Utils.getAge(pProfile.getGeneralData().optString("bdayDate"));
                String locationId = getLocationId(pProfile);
                String userId = pProfile.getUserID();
                String createDate = dateOnly(pProfile.getAccountData().optString("memberSince", null));
                Omniture.createInstance((Application) (pContext.getApplicationContext()),
                        userGender == 0 ? "" : String.valueOf(userGender), userAge == 0 ? "" : String.valueOf(userAge),
                        userId, createDate, locationId);
            }

            private String getLocationId(final UserProfile pProfile) {
                String locationId = pProfile.getGeneralData().optString("locationId", "");
                // Fallback example: uniName "TU" and uniCityName "Berlin" give "TU/Berlin";
                // without a city only the uni name is used.
                if (Utils.isEmpty(locationId)) {
                    // create it using shorthand uniname/city
                    locationId = pProfile.getGeneralData().optString("uniName", "");
                    String shorthandCity = pProfile.getGeneralData().optString("uniCityName", "");
                    if (!Utils.isEmpty(shorthandCity)) {
                        locationId += "/" + shorthandCity;
                    }
                }
                return locationId;
            }

            private String dateOnly(String pDateTime) {
                if (Utils.isEmpty(pDateTime)) {
                    return "";
                } else {
                    // Keeps the part before the first space, e.g. "2008-05-01 12:00:00" gives
                    // "2008-05-01"; split never returns null.
                    String[] datetimeParts = pDateTime.split(" ");
                    if (datetimeParts == null) {
                        return "";
                    } else {
                        return datetimeParts[0];
                    }
                }
            }
        });
    }

    protected static void clearCachedUserData(final Context pContext) {
        // Clear the cached own profile, which is kept in a singleton instance, and the cached friends
        ProfileController.getInstance().clearCachedMyProfile();
        // Friends are cleared through the context, the own profile only in memory.
        FriendsController.getInstance().clearFriends(pContext);
    }

    private static void storeChatCredentials(Context pContext, Pair<String, String> pChatCredentials) {
        Settings settings = new Settings(pContext);
        settings.setChatCredentials(pChatCredentials);
    }

    protected static void storeAuthorizationTokens(Context pContext, Pair<String, String> pTokenAndSecret) {
        Settings settings = new Settings(pContext);
        settings.setAccessTokenAndSecret(pTokenAndSecret);
    }
}
