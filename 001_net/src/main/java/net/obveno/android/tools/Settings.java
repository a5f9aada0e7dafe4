/*
 * Wraps one SharedPreferences file, named by the config_product_identifier string resource, with
 * typed getters and setters for app settings. Every getter reads straight from the preferences and
 * returns a fallback when the key is missing. Setters queue their value in one shared editor. Most
 * then call save(), which commits everything queued so far, but the app-version, login-name,
 * tab-bar and omniture-string setters only queue and need a later save() to be written. Credential
 * and token pairs are written or cleared together, and string arrays are stored in their
 * Arrays.toString form and parsed back on read.
 */
package net.obveno.android.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

import net.obveno.android.R;
import net.obveno.android.SplashActivity;
import net.obveno.android.model.Pair;

public class Settings {

    private final static String SETTING_FRIENDS_LAST_LOADED = "friendLastLoaded";
    private final static String SETTING_CHAT_USERNAME = "chatUsername";
    private final static String SETTING_CHAT_PASSWORD = "chatPassword";
    private final static String SETTING_ACCESS_TOKEN = "accessTokenn";
    private final static String SETTING_ACCESS_TOKEN_SECRET = "accessTokenSecret";
    private static final String SETTING_NETWORK = "vzNetwork";
    private static final String SETTING_MELTEREL_TARGETING = "melterelTargeting";
    private static final String SETTING_FT_USER = "ftguestuser";
    private static final String SETTING_FT_ITEM = "ftitem";
    private static final String SETTING_FT_MAP = "ftmap";
    private static final String SETTING_MELTEREL_LOCATION = "melterelLocation";
    private static final String SETTING_LOGIN_NAMES = "loginNames";
    private static final String SETTING_WHATS_NEW_VERSION = "whatsNewVersion";
    private static final String SETTING_TABBAR_LAYOUT = "tabbarLayout";
    private static final String SETTING_PLACES_LOCATION = "placesLocation";
    private static final String SETTING_PLACES_GEOCODING = "placesGeocoding";
    private static final String SETTING_CHAT_ENABLED = "chatEnabled";
    private static final String SETTING_CHAT_ALIAS = "chatAlias";
    private static final String OMNITURE = "omniture";
    private static final String OMNITURE_GENDER = "omnitureGender";
    private static final String OMNITURE_REGION = "omnitureRegion";
    private static final String OMNITURE_AGE = "omnitureAge";
    private static final String OMNITURE_USER_ID = "omnitureUserID";
    private static final String OMNITURE_REGISTRATION_DATE = "omnitureRegistrationDate";

    private static final String DISPLAY_WIDTH = "DisplayWidth";

    /**
     * Tri-state ints for yes/no settings: -1 means nothing was stored (the getters' fallback), 1
     * means enabled or shown, and 0 means disabled.
     */
    public static final int MELTEREL_TARGETING_UNSET = -1;
    public static final int MELTEREL_TARGETING_ENABLED = 1;
    public static final int MELTEREL_TARGETING_DISABLED = 0;
    public static final int PLACES_LOCATION_ENABLED = 1;
    public static final int PLACES_LOCATION_DISABLED = 0;
    public static final int PLACES_LOCATION_UNSET = -1;
    public static final int MELTEREL_LOCATION_ENABLED = 1;
    public static final int MELTEREL_LOCATION_DISABLED = 0;
    public static final int MELTEREL_LOCATION_UNSET = -1;
    public static final int FT_MAP_INFO_UNSET = -1;
    public static final int FT_ITEM_INFO_UNSET = -1;
    public static final int FT_MAP_INFO_SHOWN = 1;
    public static final int FT_ITEM_INFO_SHOWN = 1;
    public static final int OMNITURE_UNSET = -1;
    public static final int OMNITURE_ENABLED = 1;
    public static final int OMNITURE_DISABLED = 0;

    /**
     * The editor is created once and reused, so values queued by any setter stay pending until a
     * commit, including values from setters that do not save themselves.
     */
    private SharedPreferences prefs;
    private Context context;
    private SharedPreferences.Editor prefsEditor;

    public Settings(Context c) {
        this.context = c;
        // Mode 0 is Context.MODE_PRIVATE; Settings objects built from contexts of the same app
        // open the same named file, so separate instances see each other's committed values.
        prefs = context.getSharedPreferences(c.getResources().getString(R.string.config_product_identifier), 0);
        prefsEditor = prefs.edit();
    }

    public void save(){
        // commit() writes synchronously on the calling thread and flushes every change pending in
        // the shared editor, not only the most recent one.
        prefsEditor.commit();
    }

    public void setMelterelTargeting(int targeting) {
        prefsEditor.putInt(SETTING_MELTEREL_TARGETING, targeting);
        save();
    }

    public int getMelterelTargeting() {
         // Returns MELTEREL_TARGETING_UNSET (-1) until a value has been stored.
         return prefs.getInt(SETTING_MELTEREL_TARGETING, MELTEREL_TARGETING_UNSET);
    }

    public void setCheckFtUser(boolean state){
        prefsEditor.putBoolean(SETTING_FT_USER, state);
        save();
    }

    public boolean getCheckFtUser(){
        // Returns false until a value has been stored.
        return prefs.getBoolean(SETTING_FT_USER, false);
    }

    /**
     * The caller's ID is used directly as the preference key, so getOmniture must be given the
     * same key to read the value back.
     */
    public void setOmniture(String ID, int targeting ){
        prefsEditor.putInt(ID, targeting);
        save();

    }

    public int getOmniture(String ID){
        // Any key that was never stored yields OMNITURE_UNSET (-1).
        return prefs.getInt(ID, OMNITURE_UNSET);
    }


    public void setPlacesLocation(int targeting){
        prefsEditor.putInt(SETTING_PLACES_LOCATION, targeting);
        save();
    }

    public int getPlacesLocation(){
        return prefs.getInt(SETTING_PLACES_LOCATION, PLACES_LOCATION_UNSET);
    }

    public void setPlacesGeocoding(int targeting){
        prefsEditor.putInt(SETTING_PLACES_GEOCODING, targeting);
        save();
    }

    /**
     * Falls back to the melterel-location unset value, which is -1 like the places one.
     */
    public int getPlacesGeocoding(){
        return prefs.getInt(SETTING_PLACES_GEOCODING, MELTEREL_LOCATION_UNSET);
    }

    public void setFtItemInfo(int targeting){
        prefsEditor.putInt(SETTING_FT_ITEM, targeting);
        save();
    }

    public int getFtItemInfo(){
        // Returns -1 until the item info is marked shown.
        return prefs.getInt(SETTING_FT_ITEM, FT_ITEM_INFO_UNSET);
    }

    public void setFtMapInfo(int targeting){
        prefsEditor.putInt(SETTING_FT_MAP, targeting);
        save();
    }

    public int getFtMapInfo(){
        return prefs.getInt(SETTING_FT_MAP, FT_MAP_INFO_UNSET);
    }

    public void setMelterelLocation(int targeting){
        prefsEditor.putInt(SETTING_MELTEREL_LOCATION, targeting);
        save();
    }

    public int getMelterelLocation(){
        return prefs.getInt(SETTING_MELTEREL_LOCATION, MELTEREL_LOCATION_UNSET);
    }

    public void setNetworkAndSave(int network) {
        prefsEditor.putInt(SETTING_NETWORK, network);
        save();
    }

    public int getNetwork() {
        // Defaults to NETWORK_ID_NULL (0), which StyledResources maps to the generic activity
        // theme but to the studi resource prefix.
        return prefs.getInt(SETTING_NETWORK, StyledResources.NETWORK_ID_NULL);
    }

    public long getFriendsLastLoaded() {
        // Returns 0 when nothing has been stored.
        return prefs.getLong(SETTING_FRIENDS_LAST_LOADED, 0L);
    }

    public void setFriendsLastLoaded(long millis) {
        prefsEditor.putLong(SETTING_FRIENDS_LAST_LOADED, millis);
        save();
    }

    public void setChatCredentials(Pair<String, String> credentials) {
        // If the pair or either part is null, both keys are written as null, which
        // SharedPreferences treats as removing them, so a half-set pair is never stored; e.g. a
        // pair of ("user", null) clears both username and password.
        boolean clear = credentials == null || credentials.getValue1() == null || credentials.getValue2() == null;
        prefsEditor.putString(SETTING_CHAT_USERNAME, clear ? null : credentials.getValue1());
        prefsEditor.putString(SETTING_CHAT_PASSWORD, clear ? null : credentials.getValue2());
        save();
    }

    public Pair<String, String> getChatCredentials() {
        String username = prefs.getString(SETTING_CHAT_USERNAME, null);
        String password = prefs.getString(SETTING_CHAT_PASSWORD, null);
        // Returns null unless both parts are present, matching how setChatCredentials writes them.
        return (username != null && password != null) ? Pair.create(username, password) : null;
    }
    
    public void setChatName(String name){
    	
    	prefsEditor.putString(SETTING_CHAT_ALIAS, name);
    	save();
    }
    
    public String getChatName(){
    	
    	// Returns null when no alias has been set.
    	return prefs.getString(SETTING_CHAT_ALIAS, null);
    }

    public void setAccessTokenAndSecret(Pair<String, String> accessTokenAndSecret) {
        // Follows the same all-or-nothing rule as setChatCredentials: a null pair or a null part
        // removes both the token and the secret.
        boolean clear = accessTokenAndSecret == null || accessTokenAndSecret.getValue1() == null || accessTokenAndSecret.getValue2() == null;
        prefsEditor.putString(SETTING_ACCESS_TOKEN, clear ? null : accessTokenAndSecret.getValue1());
        prefsEditor.putString(SETTING_ACCESS_TOKEN_SECRET, clear ? null : accessTokenAndSecret.getValue2());
        save();
    }

    public Pair<String, String> getAccessTokenAndSecret() {
        String accessToken = prefs.getString(SETTING_ACCESS_TOKEN, null);
        String accessTokenSecret = prefs.getString(SETTING_ACCESS_TOKEN_SECRET, null);
        return (accessToken != null && accessTokenSecret != null) ? Pair.create(accessToken, accessTokenSecret) : null;
    }

    public void setAppVersion(int version){

        // The value is only queued in the editor and is written on the next save() from this
        // instance.
        prefsEditor.putInt(SETTING_WHATS_NEW_VERSION, version);
    }

    public int getAppVersion(){

        // Returns 0 when no version has been stored.
        return prefs.getInt(SETTING_WHATS_NEW_VERSION, 0);
    }

    public void setLoginNames(String[] loginNames){

        // Stored as Arrays.toString text, e.g. {"a","b"} becomes "[a, b]", which getLoginNames
        // parses back with Utils.convertStringToStringArray; nothing is committed until save().
        prefsEditor.putString(SETTING_LOGIN_NAMES, Arrays.toString(loginNames));
    }

    public String[] getLoginNames(){

        String names = prefs.getString(SETTING_LOGIN_NAMES, null);
        String[] loginNames = Utils.convertStringToStringArray(names);
        // If the converter returns null, an empty array is returned instead, so this method never
        // returns null.
        if (loginNames == null){
            loginNames = new String[0];
        }
        return loginNames;
    }

    public void setTabbarLayout(String[] layout){

        // Stored in the same Arrays.toString form as the login names and only queued until the
        // next save().
        prefsEditor.putString(SETTING_TABBAR_LAYOUT, Arrays.toString(layout));
    }

    public String [] getTabbarLayout(){

        // The default layout string is used both when the key is missing and, below, when the
        // stored text does not convert to an array.
        String layoutString = prefs.getString(SETTING_TABBAR_LAYOUT, SplashActivity.createDefaultLayoutString());
        String[] layout = Utils.convertStringToStringArray(layoutString);
        if ((layout == null)){
            layout = Utils.convertStringToStringArray(SplashActivity.createDefaultLayoutString());
        }

        return layout;
    }
    
    public void setChatEnabledAndSave(boolean enabled){
    	prefsEditor.putBoolean(SETTING_CHAT_ENABLED, enabled);
    	save();
    }
    
    public boolean getChatEnabled(){
    	// Chat counts as enabled until it is explicitly turned off.
    	return prefs.getBoolean(SETTING_CHAT_ENABLED, true);
    	
    
    }

    public void setOmnitureGender(String omnitureGender){
        // This setter and the other omniture string setters only queue their value; the matching
        // getters return an empty string when nothing was stored.
        prefsEditor.putString(OMNITURE_GENDER, omnitureGender);
    }

    public String getOmnitureGender(){
        return prefs.getString(OMNITURE_GENDER, "");
    }

    public void setOmnitureLocation(String omnitureRegion){
        prefsEditor.putString(OMNITURE_REGION, omnitureRegion);
    }

    public String getOmnitureLocation(){
        return prefs.getString(OMNITURE_REGION, "");
    }

    public void setOmnitureAge(String omnitureAge){
        prefsEditor.putString(OMNITURE_AGE, omnitureAge);
    }

    public String getOmnitureAge(){
        return prefs.getString(OMNITURE_AGE, "");
    }

    public void setOmnitureUserID(String omnitureUserID){
        prefsEditor.putString(OMNITURE_USER_ID, omnitureUserID);
    }

    public String getOmnitureUserID(){
        return prefs.getString(OMNITURE_USER_ID, "");
    }

    public void setOmnitureRegistrationDate(String omnitureRegistrationDate){
        prefsEditor.putString(OMNITURE_REGISTRATION_DATE, omnitureRegistrationDate);
    }

    public String getOmnitureRegistrationDate(){
        return prefs.getString(OMNITURE_REGISTRATION_DATE, "");
    }

    public void setDisplayWidth(int width){
        prefsEditor.putInt(DISPLAY_WIDTH, width);
        save();
    }

    public int getDisplayWidth(){
        // Returns 160 when no width has been stored.
        return prefs.getInt(DISPLAY_WIDTH, 160);
    }
}
