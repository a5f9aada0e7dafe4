package net.obveno.android.tools;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obveno.android.controllers.ExceptionController;

/**
 * Loads images from disk or web, with disk caching. Use the
 * getImage(String, ImageLoader.ImageLoaderCallback) method to get the image via a callback.
 */
public class ImageLoader {

    private static final String TAG = ImageLoader.class.getSimpleName();

    /**
     * Callbacks run on the handler's thread, the one that built the loader, except in the test
     * methods.
     */
    public interface ImageLoaderCallback {
        /**
         * Called when the image is loaded.
         * 
         * @param drawable The loaded drawable.
         */
        public void onSuccess(Drawable drawable);

        /**
         * Called when the image fails to load.
         */
        public void onFailed();
    }
    

    public static ImageLoader instance;

    /**
     * Lazy singleton without locking; if construction throws, null is returned and the next call
     * tries again.
     */
    public static ImageLoader getInstance(Context context) {
        if (instance == null) {
            try {
                instance = new ImageLoader(context);
            } catch (IOException e) {
                ExceptionController.handleDesignException(context, e);
            }
        }
        return instance;
    }

    private static final String IMAGE_CACHE_DIR = "images";
    private static final int BUF_SIZE = 2048;
    private static final int DEFAULT_CACHE_SIZE = 100;
    private static final int DEFAULT_CLEANUP_COUNT = 10;
    
    private Context context;
    private int cacheSize = DEFAULT_CACHE_SIZE;
    private int cleanUpCount = DEFAULT_CLEANUP_COUNT;
    private int imageCount;
    private Handler handler;
    private boolean testing;

    // TRUE while an image is loading, FALSE if it failed for good
    private Map<String, Boolean> imagesLoading = Collections.synchronizedMap(new HashMap<String, Boolean>());
    /**
     * Orders files oldest first by last modification, which disk loads refresh, so cleanUp drops
     * the least recently used.
     */
    private static Comparator<File> cacheFileComparator = new Comparator<File>() {
        @Override
        public int compare(File object1, File object2) {
            long l1 = object1.lastModified(), l2 = object2.lastModified();
            return l1 < l2 ? -1 : l1 > l2 ? 1 : 0;
        }
    };
    private final String referrer;

    public ImageLoader(Context context) throws IOException {
        this.context = context;
        getCacheDir(context);
        handler = new Handler();
        // Sent as the Referer header on every image download.
        referrer = "http://" + new StyledResources(context).getString("config_platform_url") + "/Image/Get";
        cleanUp();
    }

    private File getCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), IMAGE_CACHE_DIR);
        if (!dir.exists()) {
            // If the subdirectory cannot be created, the whole app cache directory is used, so
            // cleanUp and clear would then act on all its files.
            if (!dir.mkdir()) {
                dir = context.getCacheDir();
            }
        }
        return dir;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
        cleanUp();
    }

    public void setCleanUpCount(int cleanUpCount) {
        // Checked against the current cacheSize only; a later smaller setCacheSize is not checked.
        if (cleanUpCount > cacheSize) {
            throw new IllegalArgumentException("cleanupCount cannot be greater than cahce size");
        }
        this.cleanUpCount = cleanUpCount;
        cleanUp();
    }

    /**
     * Retrieves an image from disk cache or web depending on availability, and calls back.
     * 
     * @param url The url of the image, is cached with filename encoded as UTF-8.
     * @param callback The ImageLoaderCallback to be called on success or failure.
     */
    public void getImage(String url, ImageLoaderCallback callback) {
        getImage(url, true, callback);
    }

    /**
     * Gets an image either from the disk or web, then calls back.
     * 
     * @param url The url of the image.
     * @param isCached If true, the image is cached with filename encoded as UTF-8.
     * @param callback The ImageLoaderCallback to be called on success or failure.
     */
    public void getImage(final String url, final boolean isCached, final ImageLoaderCallback callback) {
        // Null-path state in imagesLoading: absent means not loading or retryable, TRUE means a
        // download in progress, FALSE means it failed permanently.
        if (url == null) {
            throw new NullPointerException("getImage: url is null");
        }

        // The map is keyed by the unescaped URL; downloads and failure marks use this same key.
        final String unEscapedUrl = Utils.unescape(url);
        final String filename = getFilename(unEscapedUrl);

        // Couldn't get a filename for the image URL
        if (filename == null) {
            fireOnFailed(callback);

            // Successfully got filename, determine whether to load from disk or web
        } else {
            // Check if the image is already loading
            Boolean loading = imagesLoading.get(unEscapedUrl);

            File cachedFile = new File(getCacheDir(context), filename);

            // A cached file is served only when no download of it is running, so a half-written
            // file is not read.
            if (isCached && cachedFile.exists() && loading == null) {
                loadImageFromDisk(unEscapedUrl, cachedFile, callback);

                // Not cached or doesn't exist so load from web in a thread
            } else {

                // Not loading, so go ahead and load
                if (loading == null) {
                    // Mark the image as loading
                    if (isCached) {
                        imagesLoading.put(unEscapedUrl, true);
                    }

                    // Start the thread for loading
                    SendMessageToServerHandler.makeUncaughtExceptionHandlingThread(new Runnable() {
                        public void run() {
                            loadImageFromWeb(unEscapedUrl, filename, isCached, callback);
                        }
                    }).start();

                    // The image is loading, so wait for it to load then try again
                } else if (loading) {
                    // Polls every 200 ms until the first download clears or fails, then retries
                    // the whole lookup from the start.
                    SendMessageToServerHandler.makeUncaughtExceptionHandlingThread(new Runnable() {
                        public void run() {
                            // get() returns null once the entry is removed, ending the wait.
                            while (imagesLoading.get(unEscapedUrl) != null
                                    && imagesLoading.get(unEscapedUrl) == Boolean.TRUE) {
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            getImage(url, isCached, callback);
                        }
                    }).start();

                    // The image failed to load before so fire onFailed
                } else {
                    fireOnFailed(callback);
                }
            }
        }
    }

    /**
     * Makes sure the number of images in the cache is below the specified cache size, if not then can cleanup based on
     * specified cleanup count.
     */
    public synchronized void cleanUp() {
        File[] cachedFileArr = getCacheDir(context).listFiles();
        // listFiles gives null if the directory cannot be read; treated as empty.
        List<File> cachedFiles = cachedFileArr == null ? new ArrayList<File>() : Arrays.asList(cachedFileArr);

        int size = cachedFiles.size();
        if (size > cacheSize) {
            // Sort the cached files from oldest to newest
            Collections.sort(cachedFiles, cacheFileComparator);

            // Delete oldest cached images
            int max = Math.min(cachedFiles.size(), cleanUpCount + (size - cacheSize));
            for (int i = 0; i < max; i++) {
                cachedFiles.get(i).delete();
            }
        }
        // Recounts from disk, since deletes may fail.
        imageCount = getCacheDir(context).list().length;
    }

    /**
     * Retrieves a file from the file system and fires a callback.
     * 
     * @param url The url of the image from the web.
     * @param file The image file to retrieve.
     * @param callback The callback to be fired on success or failure.
     */
    protected void loadImageFromDisk(String url, File file, ImageLoaderCallback callback) {
        // Attempts to turn the file into a drawable
        Drawable d = null;
        try {
            d = Drawable.createFromPath(file.getPath());
            // Touching the file marks it recently used for the cleanup order.
            file.setLastModified(System.currentTimeMillis());
        } catch (Exception e) {
        }

        // Was able to create a drawable from loaded data
        if (d != null) {
            fireOnSuccess(callback, d);
        } else {
            fireOnFailed(callback);
        }
    }

    /**
     * Failures that look permanent, such as a 404 surfacing as FileNotFoundException, are marked
     * so the URL is not fetched again; others stay retryable.
     */
    protected void loadImageFromWeb(String url, String filename, boolean isCached, ImageLoaderCallback callback) {
        File cachedFile;

        try {
            InputStream inputStream = loadImage(url);

            cachedFile = writeInputStreamToFile(inputStream, filename);

            // Download success
            if (cachedFile != null) {
                // Fire a callback
                loadImageFromDisk(url, cachedFile, callback);

                // Increase the cache size if should cache
                if (isCached) {
                    incCacheSize();
                    // Clearing the mark releases any threads waiting on this URL.
                    imagesLoading.remove(url);
                    // Otherwise delete the file so it is not cached
                } else {
                    // The callback already has the decoded drawable, so the temporary file can go.
                    cachedFile.delete();
                }
                // The file is already cached, so an uncached request serves it as it is
            } else if (!isCached && new File(getCacheDir(context), filename).exists()) {
                loadImageFromDisk(url, new File(getCacheDir(context), filename), callback);
                // Write failed
            } else {
                loadImageFailed(url, filename, false, callback);
            }

            inputStream.close();

        } catch (FileNotFoundException e) {
            loadImageFailed(url, filename, false, callback);
        } catch (Exception e) {
            // Possibly a temporary server error.
            loadImageFailed(url, filename, true, callback);
        }
    }

    private File writeInputStreamToFile(InputStream inputStream, String filename) throws IOException,
            FileNotFoundException {
        File cachedFile = new File(getCacheDir(context), filename);

        // If the file already exists nothing is written and null is returned, which counts as a
        // permanent failure unless an uncached request can serve the existing file.
        if (cachedFile.createNewFile()) { // createNewFile returns false if file
                                          // exists
            FileOutputStream outputStream = new FileOutputStream(cachedFile);

            byte[] buf = new byte[BUF_SIZE];
            int bytesRead = 0;
            while (bytesRead != -1) {
                bytesRead = inputStream.read(buf, 0, BUF_SIZE);
                if (bytesRead != -1) {
                    outputStream.write(buf, 0, bytesRead);
                }
            }
            outputStream.close();
            return cachedFile;
        } else {
            return null;
        }
    }

    private InputStream loadImage(String url) throws IOException, MalformedURLException {
        URL destination = new URL(url);
        URLConnection connection = destination.openConnection();
        connection.setRequestProperty("Referer", referrer);
        return connection.getInputStream();
    }

    private synchronized void incCacheSize() {
        // If the cache hasn't maxed out yet, increment
        if (imageCount < cacheSize) {
            imageCount++;
            // Otherwise the cache has maxed out, cleanup
        } else {
            cleanUp();
        }
    }

    /**
     * Putting null for a retryable error leaves the URL as if never tried, also releasing waiters.
     */
    private void loadImageFailed(String url, String fileName, boolean canTryAgain, ImageLoaderCallback callback) {
        // Prevents our application from repeatedly trying to load a
        // file that isn't there.
        imagesLoading.put(url, canTryAgain ? null : false);

        // The partial file is removed so a later call does not serve it from disk.
        if (getCacheDir(context) != null) {
            File toRemove = new File(getCacheDir(context), fileName);
            toRemove.delete();
        }

        fireOnFailed(callback);
    }

    /**
     * Uses the last path segment, or the whole URL when there is no slash or it ends in one; the
     * result is URL-encoded so it is a valid filename.
     */
    private String getFilename(String url) {
        int i = url.lastIndexOf("/");
        String filename;
        if (i != -1 && i != url.length() - 1) {
            filename = url.substring(i + 1);
        } else {
            filename = url;
        }

        String encodedFilename = null;
        try {
            encodedFilename = URLEncoder.encode(filename, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ExceptionController.handleDesignException(context, e);
        }

        return encodedFilename;
    }

    /**
     * In testing mode the callback runs on the caller's thread; otherwise it is posted to the
     * handler.
     */
    protected void fireOnFailed(final ImageLoaderCallback callback) {
        if (testing) {
            callback.onFailed();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailed();
                }
            });
        }
    }

    protected void fireOnSuccess(final ImageLoaderCallback callback, final Drawable drawable) {
        if (testing) {
            callback.onSuccess(drawable);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(drawable);
                }
            });
        }
    }

    /**
     * Deletes all files in the cache directory.
     */
    public void clear() {
        // Does not reset imageCount or imagesLoading.
        File[] files = getCacheDir(context).listFiles();
        for (int i = 0, n = files.length; i < n; i++) {
            files[i].delete();
        }
    }

    /**
     * Gets the number of images known to be in the cache.
     * 
     * @return Number of images known to be in the cache.
     */
    public int getImageCount() {
        return imageCount;
    }

    /**
     * Synchronously loads the image from disk for the given image url. Callback is called directly on the calling
     * thread.
     * 
     * @param imgUrl
     * @param callback
     */
    public void testLoadImageFromDisk(String imgUrl, ImageLoaderCallback callback) {
        // testing is an unsynchronized field, so concurrent non-test loads during this call also
        // fire callbacks directly.
        testing = true;

        String filename = getFilename(imgUrl);
        File file = new File(getCacheDir(context), filename);
        loadImageFromDisk(imgUrl, file, callback);

        testing = false;
    }

    /**
     * Synchronously loads the image from web for the given image url. Callback is called directly on the calling
     * thread.
     * 
     * @param imgUrl
     * @param callback
     */
    public void testLoadImageFromWeb(String imgUrl, ImageLoaderCallback callback) {
        testing = true;

        String filename = getFilename(imgUrl);
        loadImageFromWeb(imgUrl, filename, true, callback);

        testing = false;
    }
}
