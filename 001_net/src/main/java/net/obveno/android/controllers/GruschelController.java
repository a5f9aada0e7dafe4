package net.obveno.android.controllers;

import android.content.Context;
import android.widget.Toast;

import net.obveno.android.R;
import net.obveno.android.dialogs.ProgressDialog;
import net.obveno.android.rpc.VZApiClient;
import net.obveno.android.tools.Omniture;
import net.obveno.android.tools.Utils;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.VZCommonResponse;

/**
 * Gruscheln bzw. Ungruscheln handling.
 *  
 *
 */
public class GruschelController {
    
    private Context context;
    
    public GruschelController(Context pContext) {
        this.context = pContext;
    }
    
    /**
     * Interface to return result state after undoing a Grusch.
     */
    public interface GruschelControllerListener {
        public void onGruschelnFinished(boolean pCancelled);
    }
    
    /**
     * Cancel a grusch - shows optional progress dialog, then contacts api and finally returns success or failure.
     * @param pUserID Userid whose grusch should be cancelled.
     * @param pShowLoadingProgress Show a Progress dialog while grusching
     * @param pListener Result listener which handles successful cancellation 
     */
    public void cancelGruschel(String pUserID, boolean pShowLoadingProgress, final GruschelControllerListener pListener) {
        // The dialog is always created, even when it is not shown, so every callback can dismiss
        // it unconditionally through the safe helper.
        final ProgressDialog progressDialog = new ProgressDialog(context, R.string.progress_cancelling_gruschel);
        if (pShowLoadingProgress) {
            progressDialog.show();
        }
        // Exactly one of the three callbacks runs; each one dismisses the dialog first, so the
        // spinner never outlives the request.
        VZApiClient.getInstance(context).cancelGruschel(pUserID, new VZRpcCallback<VZCommonResponse>() {
            @Override
            public void onRpcException(RpcException pArg0) {
                Utils.safelyDismissProgressDialog(progressDialog);
                ExceptionController.handleRpcException(context, ExceptionController.ERROR_CANCEL_GRUSCHELN_FAILED, pArg0);
            }
            @Override
            public void onSuccess(VZCommonResponse pArg0) {
                Utils.safelyDismissProgressDialog(progressDialog);
                // A reply can arrive without a transport or server error and still carry a false
                // result; that case is reported like a server error and the listener is not
                // called.
                if (!pArg0.getSimpleResultAsBoolean()) {
                    ExceptionController.handleException(context, ExceptionController.ERROR_CANCEL_GRUSCHELN_FAILED);
                } else {
                    if (pListener != null) {
                        // true means the grusch was withdrawn, false is passed by gruschel() after
                        // a new grusch, so one listener can serve both calls.
                        pListener.onGruschelnFinished(true); // cancelled - unsuccessful grusching
                    }
                }
            }
            @Override
            public void onVZServerException(VZServerException pArg0) {
                Utils.safelyDismissProgressDialog(progressDialog);
                ExceptionController.handleException(context, ExceptionController.ERROR_CANCEL_GRUSCHELN_FAILED);
             }
        });
    }
    
    /**
     * Grusch someone - shows progress dialog, then contacts api and finally returns success or failure.
     * @param pUserID Userid who should be grushed 
     * @param pUserFullname Name shown in the success message
     * @param pListener Result listener which handles successful grusching
     */
    public void gruschel(String pUserID, final String pUserFullname, final GruschelControllerListener pListener) {
        final ProgressDialog progressDialog = new ProgressDialog(context, R.string.progress_gruscheling);
        // Unlike cancelGruschel(), the progress dialog is shown unconditionally here.
        progressDialog.show();
        VZApiClient.getInstance(context).doGruschel(pUserID, new VZRpcCallback<VZCommonResponse>() {
            @Override
            public void onRpcException(RpcException pArg0) {
                Utils.safelyDismissProgressDialog(progressDialog);
                ExceptionController.handleRpcException(context, ExceptionController.ERROR_GRUSCHELN_FAILED, pArg0);
            }
            @Override
            public void onSuccess(VZCommonResponse pArg0) {
                // Unlike cancelGruschel(), the simple result of the response is not checked; any
                // successful reply counts as a grusch.
                Utils.safelyDismissProgressDialog(progressDialog);
                // The resource string must contain one format placeholder, which is filled with
                // pUserFullname.
                String gruschMessage = String.format(context.getResources().getString(R.string.done_gruscheling), pUserFullname);
                Toast.makeText(context, gruschMessage, Toast.LENGTH_SHORT).show();
                // The success event is tracked only after the request succeeded, never on failure.
                Omniture.track("Gruscheln","GruschelnSuccess","event16");
                if (pListener != null) {
                    pListener.onGruschelnFinished(false); // not cancelled, successful grusching
                }
            }
            @Override
            public void onVZServerException(VZServerException pArg0) {
                Utils.safelyDismissProgressDialog(progressDialog);
                ExceptionController.handleException(context, ExceptionController.ERROR_GRUSCHELN_FAILED);
            }
        });
    }
    
}
