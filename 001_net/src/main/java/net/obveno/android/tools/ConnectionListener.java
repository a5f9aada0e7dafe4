package net.obveno.android.tools;

/**
 * Listen for changes to the connection to the API.
 */
public interface ConnectionListener {

    /**
     * Called when the connection to the API is established.
     */
    public void onConnect();
    public void onDisconnect();
    /**
     * errorCode is passed through unchanged from the failed attempt.
     */
    public void onConnectionFailed(int errorCode);
}
