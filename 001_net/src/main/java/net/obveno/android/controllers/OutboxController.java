/*
 * Fetches pages of outbox messages for the shared incremental-loading base class. Both
 * constructors pass their arguments straight up, and load forwards the requested limit, offset and
 * callback to the API client's outbox call.
 */
package net.obveno.android.controllers;

import android.content.Context;

import net.obveno.android.rpc.VZApiClient;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.response.VZCommonResponse;

/**
 * Outbox handling. 
 *  
 *
 */
public class OutboxController extends CommonIncrementalLoadingController {

    /**
     * @see CommonIncrementalLoadingController#CommonIncrementalLoadingController(android.content.Context, int)
     */
    public OutboxController(Context pContext, int pLimit) {
        super(pContext, pLimit);
    }

    /**
     * @see CommonIncrementalLoadingController#CommonIncrementalLoadingController(android.content.Context)
     */
    public OutboxController(Context pContext) {
        super(pContext);
    }
    
    @Override
    public void load(int pLimit, Integer pOffset, VZRpcCallback<VZCommonResponse> pCallback) {
        // The offset goes through unchanged, null included, and the raw response reaches the
        // callback with no processing here.
        VZApiClient.getInstance(context).getOutboxMessages(pLimit, pOffset, pCallback);
    }
}
