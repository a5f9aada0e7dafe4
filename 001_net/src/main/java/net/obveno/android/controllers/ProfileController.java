package net.obveno.android.controllers;

import android.content.Context;

import net.obveno.android.rpc.VZApiClient;
import net.obveno.android.tools.ApplicationState;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.Utils;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.UserProfile;
import net.obveno.api.client.response.VZCommonResponse;

/**
 * Profile requests get handled here. There is a cache for the own profile, requesting other profiles always leads to
 * a request to the vz backend.
 * 
 *
 */
public class ProfileController {

    private static final String TAG = ProfileController.class.getSimpleName();

    private static ProfileController instance = null;

    private UserProfile myProfile;

    /**
     * Lazy singleton without synchronization; it relies on being called from one thread.
     */
    public static ProfileController getInstance() {
        if (instance == null) {
            instance = new ProfileController();
        }
        return instance;
    }

    
    /**
     * When the user wants to load any profile, he calls this method. The controller returns an implicit callback
     * either containing a profile or no profile.
     * 
     * @param pContext
     *            context for showing errors.
     * @param pUserID
     *            the userid of a profile which should be loaded - if null is passed the user's own profile will be
     *            returned.
     * @param pForceUpdate
     *            passing true means skipping the local cached object if loading the user's own profile - fetching the
     *            profile of other users always leads to an api request.
     * @param pCallback
     *            the callback containing a profile and possible unavailability
     */
    public void getProfile(final Context pContext, final String pUserID, final boolean pForceUpdate,
            final ProfileControllerCallback pCallback) {
        // Without stored credentials no request is made and the callback is never called; the
        // login screen is started instead.
        if (!ApplicationState.isAccessTokenAndSecretStored(pContext)) {
            pContext.startActivity(Utils.getRestartAtLoginIntent(pContext));
            return;
        } else {
            loadProfile(pContext, pUserID, pForceUpdate, pCallback);
        }
    }

    /**
     * Loads the profile of the passed userid.
     * 
     * @param pContext
     *            context for showing errors
     * @param pUserID
     *            userid of profile to load.
     * @param pForceUpdate
     *            when own profile is being loaded, don't use the cached version
     * @param pCallback
     *            the callback returning success or failure when loading the users profile
     */
    private void loadProfile(final Context pContext, final String pUserID, final boolean pForceUpdate,
            final ProfileControllerCallback pCallback) {
        // a null userid or the own userid means the own profile;
        // for the own profile the cached version is returned if present and the forceupdate flag is not set
        final boolean isMyProfile = pUserID == null || isMyUserID(pContext, pUserID);

        // The cache is only used for the own profile, unforced and already loaded; every other
        // case goes to the api.
        if (isMyProfile && !pForceUpdate && myProfile != null) {
            if (pCallback != null) {
                pCallback.onProfileAvailable(myProfile);
            }
        } else {
            VZApiClient.getInstance(pContext).getUserProfile(pUserID, new VZRpcCallback<VZCommonResponse>() {

                @Override
                public void onSuccess(VZCommonResponse pResult) {
                    // The cast relies on the api client returning a UserProfile for this request.
                    UserProfile loadedProfile = (UserProfile) pResult; // is of this type, guaranteed by vzapiclient
                    // store my own profile in cache
                    if (isMyProfile) {
                        // Only the own profile is cached, so a forced reload also refreshes the
                        // cache.
                        myProfile = loadedProfile;
                    }
                    if (pCallback != null) {
                        pCallback.onProfileAvailable(loadedProfile);
                    }
                }

                @Override
                public void onRpcException(RpcException pException) {
                    // The callback is told the profile is unavailable after the error was handled.
                    ExceptionController.handleRpcException(pContext, ExceptionController.ERROR_LOAD_PROFILE_FAILED, pException);
                    if (pCallback != null) {
                        pCallback.onProfileUnavailable();
                    }
                }

                @Override
                public void onVZServerException(VZServerException pException) {
                    ExceptionController.handleException(pContext, ExceptionController.ERROR_LOAD_PROFILE_FAILED);
                    if (pCallback != null) {
                        pCallback.onProfileUnavailable();
                    }
                }
            });
        }
    }

    public String getMyUserID() {
        // The own id is read from the "ids" field of the account data and is null while no profile
        // is cached.
        return myProfile != null ? myProfile.getAccountData().optString("ids", null) : null;
    }

    public boolean isMyProfileLoaded() {
        return myProfile != null;
    }

    /**
     * Loads the user's own profile - passing true for pForceUpdate cleans cache and reloads everything.
     * 
     * @param pContext
     *            needed for displaying errors.
     * @param pForceUpdate
     *            passing true for forceupdate means ignoring the cache - (parameterized encapsulation for getProfile).
     * @param pCallback
     *            the callback containing the executed results.
     */
    public void getMyProfile(final Context pContext, boolean pForceUpdate, final ProfileControllerCallback pCallback) {
        getProfile(pContext, null, pForceUpdate, pCallback);
    }

    /**
     * Clears the cached profile.
     */
    public void clearCachedMyProfile() {
        myProfile = null;
    }

    /**
     * Checks whether the user id belongs to the own account. Compares with the cache data if there is any, otherwise
     * loads the user's account out of preferences (checks out of the last saved omniture data).
     * 
     * @param pContext
     *            the context to access preferences with.
     * @param pUserID
     *            the provided userid to check whether it equals to my own userid.
     */
    public boolean isMyUserID(Context pContext, String pUserID) {
        boolean isMyUserID = false;

        // A null id is never reported as the own id here; loadProfile handles null separately.
        if (pUserID != null) {
            // Without a cached profile the id stored with the tracking data is used, so the check
            // works before the first profile load.
            if (!isMyProfileLoaded()) {
                Settings settings = new Settings(pContext);
                String storedMyUserID = settings.getOmnitureUserID();
                isMyUserID = storedMyUserID != null && pUserID.equals(storedMyUserID);
            } else {
                isMyUserID = pUserID.equals(getMyUserID());
            }
        }
        return isMyUserID;
    }

    /**
     * Interface which defines whether onProfileAvailable() or onProfileUnavailable() gets called - these are the
     * different possibilities to continue at caller site.
     */
    public interface ProfileControllerCallback {
        public void onProfileAvailable(UserProfile pUserProfile);

        public void onProfileUnavailable();
    }
}
