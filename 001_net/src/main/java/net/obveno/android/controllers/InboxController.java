/*
 * Fetches pages of inbox messages for the shared incremental-loading base class. Both constructors
 * pass their arguments straight up, and load forwards the requested limit, offset and callback to
 * the API client's inbox call.
 */
package net.obveno.android.controllers;

import android.content.Context;

import net.obveno.android.rpc.VZApiClient;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.response.VZCommonResponse;

/**
 * Inbox handling. 
 *  
 *
 */
public class InboxController extends CommonIncrementalLoadingController {

    /**
     * @see CommonIncrementalLoadingController#CommonIncrementalLoadingController(android.content.Context, int)
     */
    public InboxController(Context pContext, int pLimit) {
        super(pContext, pLimit);
    }

    /**
     * @see CommonIncrementalLoadingController#CommonIncrementalLoadingController(android.content.Context)
     */
    public InboxController(Context pContext) {
        super(pContext);
    }
    
    @Override
    public void load(int pLimit, Integer pOffset, VZRpcCallback<VZCommonResponse> pCallback) {
        // The offset goes through unchanged, null included, and the raw response reaches the
        // callback with no processing here.
        VZApiClient.getInstance(context).getInboxMessages(pLimit, pOffset, pCallback);
    }
}
