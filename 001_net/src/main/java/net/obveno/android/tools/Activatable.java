package net.obveno.android.tools;

/**
 * Indicates a class that can be activated and deactivated.
 */
public interface Activatable {

    /**
     * Called when the item is activated.
     */
    public void onActivate(boolean wasInBackground);

    /**
     * Called when the item is deactivated.
     */
    public void onDeactivate();
}
