/*
 * Fetches pages of photos linked to one user for the incremental-loading base class. The user id
 * fixed at construction is added to every load request sent to the API client.
 */
package net.obveno.android.controllers;

import android.content.Context;

import net.obveno.android.rpc.VZApiClient;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.response.VZCommonResponse;

/**
 * Linked Photos Handling. Used in detail view of pictures.
 *  
 *
 */
public class LinkedPhotosController extends CommonIncrementalLoadingController {
    
    private String userID;

    /**
     * @see CommonIncrementalLoadingController#CommonIncrementalLoadingController(android.content.Context)
     */
    public LinkedPhotosController(Context pContext, String pUserID) {
        super(pContext);
        // A null id is rejected here, before the field is set, so this constructor never builds a
        // controller without a user.
        if (pUserID == null) {
            throw new IllegalStateException("userid cannot be null");
        }
        userID = pUserID;
    }

    /**
     * @see CommonIncrementalLoadingController#CommonIncrementalLoadingController(android.content.Context, int)
     */
    public LinkedPhotosController(Context pContext, String pUserID, int pLimitPerLoad) {
        super(pContext, pLimitPerLoad);
        // This constructor stores the id as given, with no null check.
        this.userID = pUserID;
    }
    
    @Override
    public void load(int pLimit, Integer pOffset, VZRpcCallback<VZCommonResponse> pCallback) {
        VZApiClient.getInstance(context).getLinkedPhotos(userID, pLimit, pOffset, pCallback);
    }
    
    public String getUserID() {
        return userID;
    }
}
