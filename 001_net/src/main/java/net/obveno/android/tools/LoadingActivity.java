package net.obveno.android.tools;

/**
 * An Activity that shows progress while loading.
 */
public abstract class LoadingActivity extends StyledActivity {

    /**
     * Nested load counter; the progress indicator is shown while it is above zero.
     */
    private int loadingCount = 0;

    /**
     * Increases the loading count, if the loading count > 0, then loading occurs.
     */
    public void incLoading() {
        // Only the first increment shows the indicator.
        if (loadingCount == 0) {
            setLoading(true);
        }
        loadingCount++;
    }

    /**
     * Decreases the loading count, if the loading count = 0, then loading stops.
     */
    public void decLoading() {
        // Never goes below zero, so extra calls just hide the indicator again.
        if (loadingCount > 0) {
            loadingCount--;
        }

        if (loadingCount == 0) {
            setLoading(false);
        }
    }

    public int getLoadingCount() {
        return loadingCount;
    }

    /**
     * Sets whether or not the activity is loading. If set to true, progress bar is displayed.
     * 
     * @param isLoading If true, progress bar is shown.
     */
    public abstract void setLoading(boolean isLoading);

}
