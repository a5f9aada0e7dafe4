package net.obveno.android.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.obveno.android.R;
import net.obveno.android.SplashActivity;
import net.obveno.android.chat.NetworkState;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers: intents for the tab container, strings and JSON, dates, images, network and
 * device checks, the soft keyboard and the app version.
 */
public final class Utils {

    /** Action that SplashActivity, the tab container, handles in onNewIntent. */
    private static final String ACTION_MAIN = "net.obveno.android.action.main";
    private static final String PACKAGE = "net.obveno.android";
    /**
     * Milliseconds, as Location.getTime differences are.
     */
    private static final int TWO_MINUTES = 2 * 60 * 1000;

    private Utils() {
    }

    // ========================================
    // Intents for the tab container
    // ========================================

    /**
     * Switches the tab container to the tab with the given tag. The intent names SplashActivity,
     * since an implicit intent only reaches exported components.
     */
    public static Intent getTabSwitchIntent(String tabTag) {
        // Package and class name make the intent explicit.
        return new Intent(ACTION_MAIN).setClassName(PACKAGE, SplashActivity.class.getName())
                .putExtra(SplashActivity.EXTRA_SET_TAB, tabTag);
    }

    public static Intent getViewProfileInTabIntent(String userId) {
        return getTabSwitchIntent("friend_profile").putExtra("userid", userId);
    }

    /**
     * A null subject or body leaves the field empty; repliedMessageId -1 means a new message.
     */
    public static Intent getWriteMessageInTabIntent(Context context, String userId, String userFullname,
            String subject, String body, int repliedMessageId) {
        return getTabSwitchIntent("write_message").putExtra("userID", userId).putExtra("fullname", userFullname)
                .putExtra("subject", subject).putExtra("body", body).putExtra("replyMessageID", repliedMessageId);
    }

    public static Intent getMainTabSwitchToChatIntent(String jid) {
        return getTabSwitchIntent("chat").putExtra("userID", jid);
    }

    public static Intent getMainTabSwitchToCouponRedeemIntent(int couponId) {
        return getTabSwitchIntent("coupons_redeem").putExtra("couponID", couponId);
    }

    public static Intent getMainTabSwitchToMelterelMapIntent(float latitude, float longitude) {
        return getTabSwitchIntent("coupons_map").putExtra("latitude", latitude).putExtra("longitude", longitude);
    }

    public static Intent getMainTabSwitchToGrapevineDetailIntent(JSONObject feedItem, boolean isCommentable) {
        // The item travels as JSON text for the tab to parse back; a null item throws
        // NullPointerException.
        return getTabSwitchIntent("feed_details").putExtra("feedItem", feedItem.toString())
                .putExtra("commentable", isCommentable);
    }

    public static Intent getMainTabSwitchToWriteCommentIntent(String itemGuid, String feed) {
        return getTabSwitchIntent("write_comment").putExtra("itemGuid", itemGuid).putExtra("feed", feed);
    }

    public static Intent getMainTabSwitchToPhotosIntent(String userId, CharSequence headerText) {
        // headerText must not be null; toString on it would throw.
        return getTabSwitchIntent("photo_overview").putExtra("userID", userId)
                .putExtra("headerText", headerText.toString());
    }

    public static Intent getMainTabSwitchToPinboardIntent(String userId, CharSequence headerText, boolean writable) {
        return getTabSwitchIntent("pinboard").putExtra("userID", userId).putExtra("headerText", headerText.toString())
                .putExtra("writable", writable);
    }

    public static Intent getMainTabSwitchToPhotosThumbnailIntent(String userId, String albumId, String albumName) {
        return getTabSwitchIntent("photo_thumbnails").putExtra("userID", userId).putExtra("albumID", albumId)
                .putExtra("headerText", albumName);
    }

    public static Intent getMainTabSwitchToTickerIntent(String userId, String place, boolean guestUser) {
        return getTabSwitchIntent("ticker_details").putExtra("userID", userId).putExtra("place", place)
                .putExtra("guest_user", guestUser);
    }

    /**
     * The address is the array of PlacesLocationManager: formatted, country, zip, state, city,
     * street, number.
     */
    public static Intent getMainTabSwitchToTickerAddIntent(String name, double latitude, double longitude,
            String[] address, boolean guestUser) {
        return getTabSwitchIntent("ticker_add").putExtra("name", name).putExtra("latitude", latitude)
                .putExtra("longitude", longitude).putExtra("address", address).putExtra("guest_user", guestUser);
    }

    public static Intent getMainTabSwitchToTickerCardIntent() {
        return getTabSwitchIntent("ticker_card");
    }

    public static Intent getMainTabSwitchToTickerWebIntent(String url) {
        return getTabSwitchIntent("ticker_web").putExtra("url", url);
    }

    public static Intent getGoBackIntent(Context context) {
        return new Intent(context, SplashActivity.class).putExtra(SplashActivity.EXTRA_GO_BACK, true);
    }

    /** NEW_TASK: an expired session is noticed with the application's context (ApiRequestHandler). */
    public static Intent getRestartAtLoginIntent(Context context) {
        return new Intent(context, SplashActivity.class).putExtra(SplashActivity.EXTRA_RESTART_AT_LOGIN, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    // ========================================
    // Strings and JSON
    // ========================================

    public static boolean isEmpty(CharSequence s) {
        return TextUtils.isEmpty(s);
    }

    /**
     * Joins the values of the keys with the separator, leaving out empty ones; "" for a null
     * object.
     */
    public static String concat(JSONObject o, char separator, String... keys) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; o != null && i < keys.length; i++) {
            // Missing and JSON null values both come back as "", so they are skipped together with
            // their separator: {"a":"x","b":null,"c":"y"} joined with ',' gives "x,y".
            String value = safeGetString(o, keys[i]);
            if (value.length() > 0) {
                if (builder.length() > 0) {
                    builder.append(separator);
                }
                builder.append(value);
            }
        }
        return builder.toString();
    }

    /**
     * Like optString, but "" for a missing key and for JSON null (optString gives "null").
     */
    public static String safeGetString(JSONObject o, String key) {
        // isNull is true for a missing key as well; optString turns a number into text, 5 into
        // "5".
        return o.isNull(key) ? "" : o.optString(key);
    }

    /**
     * Reads the form Arrays.toString writes, e.g. "[a, b]"; null for null or any other form
     * (such as "null").
     */
    public static String[] convertStringToStringArray(String s) {
        if (s == null || !s.startsWith("[") || !s.endsWith("]")) {
            return null;
        }
        String content = s.substring(1, s.length() - 1);
        // "[]" gives an empty array rather than {""}. An element that itself contains ", " is
        // split in two.
        return content.length() == 0 ? new String[0] : content.split(", ");
    }

    public static JSONArray copy(JSONArray a) {
        // Shallow: nested objects and arrays are shared with the original.
        JSONArray copy = new JSONArray();
        for (int i = 0; i < a.length(); i++) {
            copy.put(a.opt(i));
        }
        return copy;
    }

    public static ArrayList<JSONObject> toArrayList(JSONArray a) {
        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < a.length(); i++) {
            // An element that is not an object becomes a null entry, so the list is always as long
            // as the array.
            list.add(a.optJSONObject(i));
        }
        return list;
    }

    /**
     * Image URLs come HTML-escaped ("&amp;" for "&").
     */
    public static String unescape(String url) {
        // Only "&amp;" is replaced; other entities stay as they are.
        return url.replace("&amp;", "&");
    }

    public static String unescapeHTML(String s) {
        return Html.fromHtml(s).toString();
    }

    /**
     * First and last names of the message's recipients, separated by commas.
     */
    public static CharSequence getRecipientsAsString(JSONObject message) {
        JSONArray recipients = message.optJSONArray("recipientData");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; recipients != null && i < recipients.length(); i++) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            // An entry that is not an object adds an empty name, its comma still written.
            builder.append(concat(recipients.optJSONObject(i), ' ', "firstName", "lastName"));
        }
        return builder.toString();
    }

    public static String getMessageReplySubject(String subject) {
        return "AW: " + subject;
    }

    public static String getMessageForwardSubject(String subject) {
        return "WG: " + subject;
    }

    public static String getMessageForwardBody(String from, Date date, String to, String content) {
        return "\n\n-------- Weitergeleitete Nachricht --------\nVon: " + from + "\nDatum: "
                + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(date) + "\nAn: " + to + "\n\n" + content;
    }

    // ========================================
    // Dates (the API sends Unix seconds)
    // ========================================

    /**
     * Time since the given moment in words ("vor 5 Min."); a week and older as a date.
     */
    public static CharSequence getTime(Resources resources, long seconds) {
        // Integer division: 119 seconds ago is 1 minute. A moment in the future gives a negative
        // count and shows as now.
        long minutes = (System.currentTimeMillis() / 1000L - seconds) / 60L;
        long hours = minutes / 60L;
        if (minutes < 1) {
            return resources.getString(R.string.timestamp_now);
        } else if (minutes < 60) {
            return resources.getString(R.string.timestamp_minutes, minutes);
        } else if (hours < 2) {
            return resources.getString(R.string.timestamp_hour);
        } else if (hours < 24) {
            return resources.getString(R.string.timestamp_hours, hours);
        } else if (hours < 48) {
            return resources.getString(R.string.timestamp_yesterday);
        } else if (hours < 7 * 24) {
            // 71 hours gives 2 days; this branch covers 48 to 167 hours.
            return resources.getString(R.string.timestamp_days, hours / 24);
        }
        // Formatted in the device's default time zone.
        return new SimpleDateFormat("dd.MM.yyyy").format(new Date(seconds * 1000L));
    }

    /** "" when the key is missing. */
    public static CharSequence formatTimeStamp(Context context, JSONObject o, String key) {
        // A key holding JSON null or a non-number reads as 0, the start of 1970.
        return o.has(key) ? getTime(context.getResources(), o.optLong(key)) : "";
    }

    /** dd.MM.yyyy, with withTime also HH:mm; "" when the key is missing. */
    public static CharSequence formatDate(JSONObject o, String key, boolean withTime) {
        return format(o, key, withTime ? "dd.MM.yyyy HH:mm" : "dd.MM.yyyy");
    }

    public static CharSequence formatTime(JSONObject o, String key) {
        return format(o, key, "HH:mm");
    }

    private static String format(JSONObject o, String key, String pattern) {
        return o.has(key) ? new SimpleDateFormat(pattern).format(toDate(o, key)) : "";
    }

    public static Date toDate(JSONObject o, String key) {
        // Seconds times 1000 in long arithmetic, so no int overflow.
        return new Date(o.optLong(key) * 1000L);
    }

    /**
     * Whole years since a birthday given as dd.MM.yyyy; 0 if it is empty or not such a date.
     */
    public static int getAge(String birthday) {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        // Non-lenient, so "31.02.2000" is rejected instead of rolling into March.
        format.setLenient(false);
        Calendar born = Calendar.getInstance();
        try {
            born.setTime(format.parse(birthday));
        } catch (ParseException e) {
            return 0;
        }
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        // The birthday moved into this year: if today is still before it, that birthday has not
        // happened yet. Born 10.06.1990, on 01.03.2024 that gives 34 - 1 = 33. A 29.02 in a
        // non-leap year rolls to 1 March.
        born.set(Calendar.YEAR, today.get(Calendar.YEAR));
        if (today.before(born)) {
            age--;
        }
        // A birthday in the future would give a negative age.
        return Math.max(age, 0);
    }

    // ========================================
    // Images
    // ========================================

    /**
     * Loads the image through ImageLoader. The URL is kept as the view's tag, so a recycled row
     * shows an image only if it still stands for that URL.
     */
    public static void setImage(Context context, final ImageView view, final String url) {
        if (isEmpty(url)) {
            clearImage(view);
            return;
        }
        // The view is cleared only when the URL changes, so asking again for the same URL keeps
        // its shown image.
        if (!url.equals(view.getTag())) {
            clearImage(view);
            view.setTag(url);
        }
        ImageLoader.getInstance(context).getImage(url, new ImageLoader.ImageLoaderCallback() {
            public void onSuccess(Drawable drawable) {
                // The row may have been recycled for another URL before this callback runs; the
                // tag check drops the stale image.
                if (url.equals(view.getTag())) {
                    view.setImageDrawable(drawable);
                }
            }

            // On failure the view stays empty.
            public void onFailed() {
            }
        });
    }

    public static void clearImage(ImageView view) {
        view.setImageDrawable(null);
        view.setTag(null);
    }

    /**
     * The URL in the object under key (the "images" object) for the size: small, medium or big.
     */
    public static String getImageUrl(Context context, JSONObject o, String key, String size) {
        JSONObject images = o.optJSONObject(key);
        return images == null ? "" : safeGetString(images, size);
    }

    /**
     * Downloads and decodes an image; blocks, so only for worker threads. Null if it can't be
     * decoded.
     */
    public static Bitmap getBitmapFromUrl(String url) throws IOException {
        // The whole body is held in memory before decoding.
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[2048];
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
        } finally {
            // The stream is closed even when reading throws.
            in.close();
        }
        byte[] bytes = out.toByteArray();
        // decodeByteArray gives null for data it can't decode.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    // ========================================
    // Network, device and location
    // ========================================

    public static boolean isInternetConnectionAvailable(Context context) {
        return NetworkState.getState(context) == NetworkInfo.State.CONNECTED;
    }

    /**
     * A fix more than two minutes newer wins and one more than two minutes older loses; else
     * the more accurate one wins, or a newer one that is not less accurate, or a newer one from
     * the same provider that is at most 200 m less accurate.
     */
    public static boolean isBetterLocation(Location current, Location location) {
        if (current == null) {
            return true;
        }
        long timeDelta = location.getTime() - current.getTime();
        if (timeDelta > TWO_MINUTES) {
            return true;
        } else if (timeDelta < -TWO_MINUTES) {
            return false;
        }
        float accuracyDelta = location.getAccuracy() - current.getAccuracy();
        boolean newer = timeDelta > 0;
        // Accuracy is a radius in metres, so smaller is better. Newer by 30 s from the same
        // provider: 150 m worse wins, 250 m worse loses.
        return accuracyDelta < 0 || (newer && accuracyDelta == 0)
                || (newer && accuracyDelta <= 200 && TextUtils.equals(location.getProvider(), current.getProvider()));
    }

    public static boolean isHoneycomb() {
        // Honeycomb is API level 11.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /** The friend ticker's web pages need Android 2.2 or later. */
    public static boolean isFtWebViewCompatible() {
        // Froyo is API level 8.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    // ========================================
    // Keyboard and dialogs
    // ========================================

    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's token serves whichever view of the window has the focus.
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    public static void showSoftKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With no focused view nothing is shown.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Dismisses the dialog if it is showing; a window that is already gone is ignored.
     */
    public static void safelyDismissProgressDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
            }
        }
    }

    // ========================================
    // App version
    // ========================================

    public static String getVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        // "" when the package info can't be read.
        return info == null ? "" : info.versionName;
    }

    public static boolean isNewAppVersion(Context context) {
        // Compared with the code last stored by writeAppVersionToSettings.
        return getVersionCode(context) > new Settings(context).getAppVersion();
    }

    public static void writeAppVersionToSettings(Context context) {
        Settings settings = new Settings(context);
        settings.setAppVersion(getVersionCode(context));
        settings.save();
    }

    /**
     * versionCode is deprecated on newer API levels in favour of getLongVersionCode.
     */
    @SuppressWarnings("deprecation")
    private static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // 0 when the package info can't be read.
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
