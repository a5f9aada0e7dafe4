package net.obveno.android.controllers;

import android.content.Context;

import net.obveno.android.R;
import net.obveno.android.dialogs.ProgressDialog;
import net.obveno.android.rpc.VZApiClient;
import net.obveno.android.tools.Utils;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.VZCommonResponse;

/**
 * Accepting or declining an invitation handling.
 *  
 *
 */
public class InvitationController {
    
    private Context context;
    
    public InvitationController(Context pContext) {
        this.context = pContext;
    }
    
    /**
     * Interface to return result states after accepting or declining an invitation.
     */
    public interface InvitationControllerListener {
        public void onInvitationFinished(boolean pCancelled);
    }
    
    /**
     * Cancel an invitation: shows optional progress dialog, then contacts api and finally returns success or failure.
     * @param pUserID Userid whose invitation should be declined.
     * @param pShowLoadingProgress Show a Progress dialog while declining the invitation
     * @param pListener Result listener which handles successful declination 
     */
    public void decline_invitation(String pUserID, boolean pShowLoadingProgress, final InvitationControllerListener pListener) {
        // The dialog is always created so all callbacks can dismiss it, whether or not it was
        // shown.
        final ProgressDialog progressDialog = new ProgressDialog(context, R.string.decline_invitation);
        if (pShowLoadingProgress) {
            progressDialog.show();
        }
        VZApiClient.getInstance(context).DeclineInvitation(pUserID, new VZRpcCallback<VZCommonResponse>() {
            @Override
            public void onRpcException(RpcException pArg0) {
                Utils.safelyDismissProgressDialog(progressDialog);
                ExceptionController.handleRpcException(context, ExceptionController.ERROR_DECLINE_INVITATION, pArg0);
            }
            @Override
            public void onSuccess(VZCommonResponse pArg0) {
                Utils.safelyDismissProgressDialog(progressDialog);
                // A reply without error but with a false result is still treated as failure and
                // the listener is not notified.
                if (!pArg0.getSimpleResultAsBoolean()) {
                    ExceptionController.handleException(context, ExceptionController.ERROR_DECLINE_INVITATION);
                } else {
                    if (pListener != null) {
                        // true is reported for a decline.
                        pListener.onInvitationFinished(true); // cancelled - unsuccessful invitation
                    }
                }
            }
            @Override
            public void onVZServerException(VZServerException pArg0) {
                Utils.safelyDismissProgressDialog(progressDialog);
                ExceptionController.handleException(context, ExceptionController.ERROR_DECLINE_INVITATION);
             }
        });
    }
    
    /**
     * Accept an invitation - shows optional progress dialog, then contacts api and finally returns success or failure.
     * @param pUserID Userid who should be confirmed
     * @param pShowLoadingProgress Show a Progress dialog while accepting the invitation
     * @param pListener Result listener which handles successful invitation
     */
    public void accept_invitation(String pUserID, final boolean pShowLoadingProgress, final InvitationControllerListener pListener) {
        final ProgressDialog progressDialog = new ProgressDialog(context, R.string.accept_invitation);
        if (pShowLoadingProgress) {
            progressDialog.show();
        }
        VZApiClient.getInstance(context).ConfirmInvitation(pUserID, new VZRpcCallback<VZCommonResponse>() {
            @Override
            public void onRpcException(RpcException pArg0) {
                Utils.safelyDismissProgressDialog(progressDialog);
                ExceptionController.handleRpcException(context, ExceptionController.ERROR_ACCEPT_INVITATION, pArg0);
            }
            @Override
            public void onSuccess(VZCommonResponse pArg0) {
                Utils.safelyDismissProgressDialog(progressDialog);
                if (!pArg0.getSimpleResultAsBoolean()) {
                    ExceptionController.handleException(context, ExceptionController.ERROR_ACCEPT_INVITATION);
                } else {
                    if (pListener != null) {
                        // false is reported for an accepted invitation.
                        pListener.onInvitationFinished(false);
                    }
                }
            }
            @Override
            public void onVZServerException(VZServerException pArg0) {
                Utils.safelyDismissProgressDialog(progressDialog);
                ExceptionController.handleException(context, ExceptionController.ERROR_ACCEPT_INVITATION);
            }
        });
    }

}
