/*
 * Keeps the signed user object and the signed user mapping, each loaded from the API client and
 * then served from memory. getUser and getMapping answer from the cached response when it is
 * present. Otherwise they start a request whose callback stores the response in the singleton's
 * field and then answers the caller. Errors go to ExceptionController, and the caller is told the
 * object is unavailable. A null caller callback is allowed throughout, so a load can be started
 * only to fill the cache.
 */
package net.obveno.android.controllers;

import android.content.Context;

import net.obveno.android.rpc.VZApiClient;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.VZCommonResponse;

/**
 * SignedUserObject and SignedUserMapping handling. 
 *  
 *
 */
public class SignedObjectController {

    // Singleton which keeps the loaded SignedUserObject and SignedMapping in memory.

    private static final String TAG = SignedObjectController.class.getSimpleName();

    /**
     * Created lazily on the first getInstance call and held in a static field, so the cached
     * responses outlive any single caller.
     */
    private static SignedObjectController instance = null;

    private VZCommonResponse myUser;

    private VZCommonResponse myMappings;

    public static SignedObjectController getInstance() {
        if (instance == null) {
            instance = new SignedObjectController();
        }
        return instance;
    }

    public boolean isUserLoaded() {
        return myUser != null;
    }

    public boolean isMappingLoaded() {
        return myMappings != null;
    }

    public interface SignedObjectControllerCallback {
        public void onSignedObjectAvailable(String pResult);

        public void onSignedObjectUnavailable();
    }

    public void getUser(final Context pContext, final SignedObjectControllerCallback pCallback) {
        // While a request is still pending, myUser is still null, so a second call starts another
        // request; whichever success arrives last is the one cached.
        if (myUser != null) {
            if (pCallback != null) {
                pCallback.onSignedObjectAvailable(this.myUser.getSimpleResultAsString());
            }
        } else {
            VZApiClient.getInstance(pContext).getSignedUserObject(new SignedUserCallback(pContext, pCallback));
        }
    }

    public void getMapping(final Context pContext, final String pKey, final SignedObjectControllerCallback pCallback) {
        if (myMappings != null) {
            if (pCallback != null) {
                // The key picks one value from the first array item of the cached mapping
                // response. The whole response is cached, not just this key, so later calls with
                // other keys need no request.
                pCallback.onSignedObjectAvailable(this.myMappings.getArrayItemValue(0, pKey));
            }
        } else {
            VZApiClient.getInstance(pContext).getSignedMapping(new SignedMappingCallback(pContext, pKey, pCallback));
        }
    }

    /**
     * Only the user object is dropped; a cached mapping stays and keeps being served.
     */
    public void resetUser() {
        this.myUser = null;
    }

    /**
     * These are inner, non-static classes, so each success handler writes straight into the
     * singleton's cache fields.
     */
    private abstract class SignedObjectCallback implements VZRpcCallback<VZCommonResponse> {
        protected Context context;
        protected SignedObjectControllerCallback callback;

        SignedObjectCallback(Context pContext, SignedObjectControllerCallback pCallback) {
            this.context = pContext;
            this.callback = pCallback;
        }

        @Override
        public void onRpcException(RpcException pException) {
            // One error type covers both signed objects; failures are never cached, so the next
            // call retries.
            ExceptionController.handleRpcException(this.context, ExceptionController.ERROR_LOAD_SIGNED_OBJECT_FAILED, pException);
            if (callback != null) {
                callback.onSignedObjectUnavailable();
            }
        }

        @Override
        public void onVZServerException(VZServerException pException) {
            ExceptionController.handleException(this.context, ExceptionController.ERROR_LOAD_SIGNED_OBJECT_FAILED);
            if (callback != null) {
                callback.onSignedObjectUnavailable();
            }
        }
    }

    private class SignedUserCallback extends SignedObjectCallback {

        SignedUserCallback(Context pContext, SignedObjectControllerCallback pCallback) {
            super(pContext, pCallback);
        }

        @Override
        public void onSuccess(VZCommonResponse pResult) {
            myUser = pResult;
            if (callback != null) {
                callback.onSignedObjectAvailable(myUser.getSimpleResultAsString());
            }
        }
    }

    private class SignedMappingCallback extends SignedObjectCallback {

        private String key;

        SignedMappingCallback(Context pContext, String pKey, SignedObjectControllerCallback pCallback) {
            super(pContext, pCallback);
            this.key = pKey;
        }

        @Override
        public void onSuccess(VZCommonResponse pResult) {
            // The response is stored before the key lookup, so a request started with a null key
            // still fills the cache for later lookups.
            myMappings = pResult;
            if (callback != null) {
                callback.onSignedObjectAvailable(myMappings.getArrayItemValue(0, key));
            }
        }
    }
}
