/*
 * Fetches pages of one user's pinboard entries for the incremental-loading base class, sending the
 * user id fixed at construction with each load's limit and offset.
 */
package net.obveno.android.controllers;

import android.content.Context;

import net.obveno.android.rpc.VZApiClient;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.response.VZCommonResponse;

/**
 * Pinboard entries of a specific user.
 *  
 *
 */
public class PinboardController extends CommonIncrementalLoadingController {
    
    private String userID;

    /**
     * @see CommonIncrementalLoadingController#CommonIncrementalLoadingController(android.content.Context)
     */
    public PinboardController(Context pContext, String pUserID) {
        super(pContext);
        // The id is stored without a null check and is not changed afterwards.
        this.userID = pUserID;
    }
    
    @Override
    public void load(int pLimit, Integer pOffset, VZRpcCallback<VZCommonResponse> pCallback) {
        VZApiClient.getInstance(context).getPinboardEntries(userID, pLimit, pOffset, pCallback);
    }
}
