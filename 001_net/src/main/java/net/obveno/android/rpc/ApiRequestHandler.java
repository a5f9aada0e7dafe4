/*
 * Wraps one API request and stands in as its callback: performRequest hands the request to the
 * client with this object as the callback, and each outcome is forwarded to the original callback.
 * Successful results are first passed to the optional preprocessor, which changes them in place.
 * Server errors whose code marks lost authorization send the user back to login instead, unless
 * the request itself is an authorization request. When queued is set, forwarding is posted to the
 * Handler's thread rather than run on the thread the client calls back on.
 */
package net.obveno.android.rpc;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import net.obveno.android.controllers.LoginController;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.VZRpcClient;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.requests.VZApiRequest;
import net.obveno.api.requests.auth.AccessRequest;
import net.obveno.api.requests.auth.RequestRequest;

/**
 * This class performs RPC requests and handles the results: preprocessing the
 * result and posting the result to the original callback (wrapping it optional
 * to a message queue)
 */
public class ApiRequestHandler<T> implements VZRpcCallback<T> {

    private static final String TAG = ApiRequestHandler.class.getSimpleName();

    /**
     * Codes are matched by prefix, so "403.07" and any code starting with "401" count as lost
     * authorization.
     */
    private static final String ERROR_CODE_INVALID_ACCESS_TOKENS = "403.07";

    private static final String ERROR_CODE_UNAUTHORIZED = "401";

    private Context context;

    private VZRpcClient client;

    private ResultPreprocessor<T> preprocessor;

    private VZRpcCallback<T> originalCallback;

    private VZApiRequest<T> originalRequest;

    private boolean isQueued;

    /**
     * new Handler() binds to the Looper of the thread that constructs this object, and posted
     * runnables run there; constructing it on a thread without a Looper throws.
     */
    Handler handler = new Handler();

    /**
     * preprocessor is the only argument allowed to be null; queued picks between posting to the
     * Handler and calling the original callback directly.
     */
    public ApiRequestHandler(Context context, VZRpcClient client,
            VZRpcCallback<T> originalCallback, VZApiRequest<T> originalRequest,
            ResultPreprocessor<T> preprocessor, boolean queued) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        if (client == null) {
            throw new IllegalArgumentException("client must not be null");
        }
        if (originalCallback == null) {
            throw new IllegalArgumentException("originalCallback must not be null");
        }
        if (originalRequest == null) {
            throw new IllegalArgumentException("originalRequest must not be null");
        }

        this.context = context;
        this.client = client;
        this.originalCallback = originalCallback;
        this.originalRequest = originalRequest;
        this.preprocessor = preprocessor;
        this.isQueued = queued;
    }

    public void performRequest() {
        client.invokeAsync(originalRequest, this);
    }

    @Override
    public void onRpcException(final RpcException e) {
        Log.d(TAG, "onRpcException");
        postOnRpcException(e);
    }

    @Override
    public void onSuccess(final T result) {
        Log.d(TAG, "onSuccess");

        // The result is changed before delivery, on whatever thread the client calls onSuccess
        // from, so the original callback always sees the preprocessed data.
        preprocessResult(result);
        postOnSuccess(result);
    }

    @Override
    public void onVZServerException(final VZServerException e) {
        Log.d(TAG, "onVZServerException");

        // For example, code "401.02" on an ordinary request goes to login, while the same code on
        // a RequestRequest or AccessRequest reaches the original callback so the login flow can
        // handle it.
        if (isSessionAuthorized(e) || isAuthorizationRequest()) {
            postOnVZServerException(e);
        } else {
            postRestartAtLogin();
        }
    }

    private boolean isAuthorizationRequest() {
        return originalRequest instanceof RequestRequest || originalRequest instanceof AccessRequest;
    }

    private boolean isSessionAuthorized(final VZServerException e) {
        return !e.getCode().startsWith(ERROR_CODE_INVALID_ACCESS_TOKENS)
                && !e.getCode().startsWith(ERROR_CODE_UNAUTHORIZED);
    }

    private void preprocessResult(final T result) {
        if (preprocessor != null) {
            preprocessor.preprocess(result);
        }
    }

    private void postRestartAtLogin() {
        // The login restart is always posted to the Handler, whatever isQueued is, and the
        // original callback is never told about this error.
        handler.post(new Runnable() {

            @Override
            public void run() {
                LoginController.invalidateAuthTokensAndGotoLoginActivity(context);
            }
        });
    }

    private void postOnRpcException(final RpcException e) {
        // When not queued, the callback runs synchronously on the client's callback thread.
        if (isQueued) {
            handler.post(new Runnable() {
                public void run() {
                    originalCallback.onRpcException(e);
                }
            });
        } else {
            originalCallback.onRpcException(e);
        }
    }

    private void postOnSuccess(final T result) {
        if (isQueued) {
            handler.post(new Runnable() {
                public void run() {
                    originalCallback.onSuccess(result);
                }
            });
        } else {
            originalCallback.onSuccess(result);
        }
    }

    private void postOnVZServerException(final VZServerException e) {
        if (isQueued) {
            handler.post(new Runnable() {
                public void run() {
                    originalCallback.onVZServerException(e);
                }
            });
        } else {
            originalCallback.onVZServerException(e);
        }
    }
}
