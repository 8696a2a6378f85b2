/*
 * Holds process-wide SDK state behind one lazily created instance: display flags, the popup link,
 * the news URL, the game configuration, the signed-in user and character, and the app key and
 * access token. The app key and access token are also written to shared preferences through
 * Preference and read back lazily when the in-memory copy is missing, so they outlive the process;
 * the other fields live only in memory. Setting the game configuration normalizes its language
 * code and then runs third-party setup steps in a fixed order. clearLogin resets the user, the
 * character and the token together.
 */
package com.belrito.zsdk.component;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;
import com.belrito.zsdk.Library;
import com.belrito.zsdk.model.CharacterInfo;
import com.belrito.zsdk.model.Game;
import com.belrito.zsdk.model.UserInfo;
import com.belrito.zsdk.utils.Preference;

public final class GameConfigManager {

    /**
     * Created on the first getInstance call; nothing in this class resets it, so the same object,
     * with its cached key and token, lasts for the process.
     */
    private static GameConfigManager INSTANCE = null;
    /**
     * The constructor starts these wrapper flags at false, but the setters accept null, so a
     * caller that unboxes a getter result must allow for null once one was set.
     */
    private Boolean isShowAd;
    private Boolean isShowPopup;
    private Boolean isShowPayButton;
    private String linkShowPopup;
    private String newsEventUrl="";
    private Game gameConfig;
    private String appkey;
    private String accessToken;
    private UserInfo userInfo;
    private CharacterInfo characterInfo;
    private boolean hasUnreadNotifications;
    /**
     * Public preference keys; changing their text orphans any values already saved under the old
     * key.
     */
    public final static String SHARED_PREF_APPKEY="shared_pref_appkey";
    public final static String SHARED_PREF_MACCESS_TOKEN="shared_pref_maccess_token";
    private final static String TAG = GameConfigManager.class.getSimpleName();
    public GameConfigManager() {
        isShowAd = isShowPopup = isShowAd = isShowPayButton = false;
    }


    public static GameConfigManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GameConfigManager();
        }
        return INSTANCE;
    }


    public Boolean getShowAd() {
        return isShowAd;
    }



    public void setShowAd(Boolean showAd) {
        isShowAd = showAd;
    }

    public Boolean getShowPopup() {
        return isShowPopup;
    }

    public void setShowPopup(Boolean showPopup) {
        isShowPopup = showPopup;
    }


    /**
     * The concatenation never returns null: a link that was never set comes back as the
     * four-character text "null".
     */
    public String getLinkShowPopup() {
        return linkShowPopup+"";
    }



    public void setLinkShowPopup(String linkShowPopup) {
        this.linkShowPopup = linkShowPopup;
    }

    public String getAppKey() {
        return appkey;
    }
    /**
     * Returns the cached key, or, when it is null or empty, loads it from preferences and caches
     * it; a failed load is printed and leaves the previous null or empty value in place.
     */
    public String getAppKey(Context context) {
        if(appkey==null||appkey.isEmpty())
        try {
            appkey= Preference.getString(context,SHARED_PREF_APPKEY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appkey;
    }

    /**
     * Changes only the in-memory key, so after a restart getAppKey(Context) will not see it unless
     * the two-argument setter persisted it.
     */
    public void setAppKey(String appkey) {
        this.appkey = appkey;
    }
    /**
     * Memory is updated before the save, so the key is set in this process even when persisting
     * throws.
     */
    public void setAppKey(Context context,String appkey) {
        this.appkey = appkey;
            try {
                Preference.save(context,GameConfigManager.SHARED_PREF_APPKEY,appkey);
            } catch (Exception e) {
                e.printStackTrace();
            }

    }


    public String getNewsEventUrl() {
        return newsEventUrl;
    }

    public void setNewsEventUrl(String newsEventUrl) {
        this.newsEventUrl = newsEventUrl;
    }

    public Game getGameConfig() {
        return gameConfig;
    }

    /**
     * The field is assigned first because initLang writes the normalized code back into
     * gameConfig. All steps share one try, so an exception here, such as a null config failing at
     * getLang, skips every later step; steps that catch their own exceptions do not stop the
     * chain.
     */
    public void setGameConfig(Game gameConfig) {
        try {
            this.gameConfig= gameConfig;
            initLang(gameConfig.getLang());
            initGoogleAuth();
            initFacebook(gameConfig.getFacebookId());
            initGoogleAnalytics(new String[]{gameConfig.getGoogleAnalyticsId(),gameConfig.getGoogleAnalyticsIdTotal(),gameConfig.getGoogleAnalyticsIdLocal()});
            initAdwords(gameConfig.getAdwordsConfig());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
    public void clearUserInfo() {
        this.userInfo = null;
    }
    /**
     * Lazily creates an empty CharacterInfo, so this getter never returns null even after
     * clearCharacterInfo.
     */
    public CharacterInfo getCharacterInfo() {
        if (this.characterInfo==null)
            characterInfo=new CharacterInfo();
        return characterInfo;
    }

    public void setCharacterInfo(CharacterInfo characterInfo) {
        this.characterInfo = characterInfo;
    }

    public void clearCharacterInfo() {
        this.characterInfo = null;
    }

    public String getAccessToken() {
        if(this.accessToken==null){
            // Set to empty before loading so that a failed or absent read still yields a non-null
            // value; after that, preferences are not read again until clearAccessToken resets the
            // field to null.
            accessToken="";
            try {
                // Prefers the current activity as the context and falls back to the application
                // context when no activity is set.
                if(Library.activity!=null){
                    accessToken=Preference.getString(Library.activity,SHARED_PREF_MACCESS_TOKEN);
                }else{
                    accessToken=Preference.getString(Library.getApplicationContext(),SHARED_PREF_MACCESS_TOKEN);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return accessToken;
    }

    /**
     * Persists first, then updates the field whether or not the save threw.
     */
    public void setAccessToken(String accessToken) {
        Activity activity = Library.activity;
        try {
            if(activity!=null){
                Preference.save(activity,SHARED_PREF_MACCESS_TOKEN,accessToken);
            }else{
                Preference.save(Library.getApplicationContext(),SHARED_PREF_MACCESS_TOKEN,accessToken);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        this.accessToken = accessToken;
    }
    public void clearAccessToken() {
        Activity activity = Library.activity;
        try {
            if(activity!=null){
                Preference.remove(activity,SHARED_PREF_MACCESS_TOKEN);
            }else{
                Preference.remove(Library.getApplicationContext(),SHARED_PREF_MACCESS_TOKEN);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null rather than empty, so the next getAccessToken goes back to preferences.
        this.accessToken = null;
    }

    /**
     * Clears the user and character from memory and removes the token both from memory and from
     * preferences.
     */
    public void clearLogin(){
        clearUserInfo();
        clearCharacterInfo();
        clearAccessToken();
    }

    public boolean isHasUnreadNotifications() {
        return hasUnreadNotifications;
    }

    public void setHasUnreadNotifications(boolean hasUnreadNotifications) {
        this.hasUnreadNotifications = hasUnreadNotifications;
    }
    public void clearUnreadNotifications(){
        this.hasUnreadNotifications = false;
    }

    /**
     * Requires setGameConfig to have stored a config first; with none, this call throws.
     */
    public String getFacebookId(){
        return gameConfig.getFacebookId();
    }


    /**
     * Uses Library.activity without a null check; with no activity, the resulting exception is
     * printed, Facebook is left uninitialized and setGameConfig carries on.
     */
    private void initFacebook(String appKey) {
        try {
            Log.i(TAG,"initFacebook"+appKey);
            Activity activity = Library.activity;
            FacebookManager.getInstance().init(activity.getApplicationContext(),appKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void initGoogleAuth() {
        try {
            Activity activity = Library.activity;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    private void initGoogleAnalytics(final String gaId) {
        initGoogleAnalytics(new String[]{gaId});
    }
    private void initGoogleAnalytics(String[] gaIds) {
    }

    /**
     * A null config only logs. Otherwise reporting is enabled with the conversion id, using the
     * activity's application context when an activity is set and Library's application context
     * otherwise.
     */
    private void initAdwords(Game.AdwordsConfig adwordsConfig) {
        try{
            if (adwordsConfig!=null){
                Activity activity = Library.activity;
                String conversionId=adwordsConfig.getConversionId();
                if (activity!=null){
                    AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(activity.getApplicationContext(), conversionId);
                }else{
                    AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(Library.getApplicationContext(), conversionId);
                }
            }else{
                Log.d(TAG, "initAdwords: config null");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Maps aliases to one canonical code, case-insensitively: "vi" becomes "vie", "EN" becomes
     * "eng", and "zh" or "zh_tw" become "zh_cn". Any other value, including null, matches no
     * branch and is left unchanged.
     */
    private void initLang(String lang) {
        try{
            if ("vie".equalsIgnoreCase(lang)||"vi".equalsIgnoreCase(lang)){
                gameConfig.setLang("vie");
            }else if ("eng".equalsIgnoreCase(lang)||"en".equalsIgnoreCase(lang)){
                gameConfig.setLang("eng");
            }else if ("es_es".equalsIgnoreCase(lang)){
                gameConfig.setLang("es_es");

            }else if ("zh".equalsIgnoreCase(lang)||"zh_cn".equalsIgnoreCase(lang)||"zh_tw".equalsIgnoreCase(lang)){
                gameConfig.setLang("zh_cn");

            }else if ("th".equalsIgnoreCase(lang)||"tha".equalsIgnoreCase(lang)){
                gameConfig.setLang("tha");

            }else if ("ind".equalsIgnoreCase(lang)||"id".equalsIgnoreCase(lang)){
                gameConfig.setLang("ind");

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public Boolean getShowPayButton() {
        return isShowPayButton;
    }

    public void setShowPayButton(Boolean showPayButton) {
        isShowPayButton = showPayButton;
    }
}
