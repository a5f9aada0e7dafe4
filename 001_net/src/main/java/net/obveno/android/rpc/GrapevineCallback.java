/*
 * Base for request callbacks tied to a LoadingActivity: subclasses supply onSuccess, while both
 * failure kinds clear the activity's loading state and report ERROR_LOAD_FEED_FAILED through
 * ExceptionController.
 */
package net.obveno.android.rpc;

import net.obveno.android.controllers.ExceptionController;
import net.obveno.android.tools.LoadingActivity;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;

public abstract class GrapevineCallback<T> implements VZRpcCallback<T> {

    private LoadingActivity activity;


    public GrapevineCallback(LoadingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRpcException(RpcException e) {
        activity.setLoading(false);
        ExceptionController.handleException(activity, ExceptionController.ERROR_LOAD_FEED_FAILED);
    }

    @Override
    public void onVZServerException(VZServerException e) {
        activity.setLoading(false);
        ExceptionController.handleException(activity, ExceptionController.ERROR_LOAD_FEED_FAILED);
    }
}
