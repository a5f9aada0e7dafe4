package net.obveno.android.melterel;

/**
 * Interface for getting callbacks for Melterel calls
 */
public interface MelterelCallback<T> {
    /**
     * Called on the main thread through the client's handler, never on the request thread.
     */
    public void onSuccess(T result);
    public void onServiceException(Exception e);
}
