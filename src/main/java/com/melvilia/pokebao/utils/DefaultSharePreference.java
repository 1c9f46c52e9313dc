/*
 * Wraps one private SharedPreferences file behind a lazily created singleton and keeps app state
 * in it. Several values are packed into single strings joined by ':' or '::' and split back on
 * read, so each writer's layout and each reader's indexes must stay in step. User and car info are
 * Base64-encoded before storing and decoded on read. Search history is one ':'-joined string,
 * newest first. It is cached in a static field, and every history step holds a lock on the class:
 * formatSearchHistoryData edits a builder and updateSearchHistoryData writes the result. The user
 * token is also cached statically once it has been read or set.
 */
package com.melvilia.pokebao.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class DefaultSharePreference {

    private static final String PREFS_NAME = "default_sharedpreference";
    private static final String SEARCH_HISTORY_DATA = "SEARCH_HISTORY_DATA";
    private static final String USER_INFO = "USER_INFO";
    private static final String CAR_INFO = "CAR_INFO";
    private static final String SEARCH_TYPE = "SEARCH_TYPE";
    private static final String PAY_CHANNEL = "PAY_CHANNEL";
    private static final String LAST_PAY_COUNT = "LAST_PAY_COUNT";
    private static final String SMARTKEY = "SMART_KEY";
    private static final String USER_CITY_INFO = "USER_CITY_INFO";
    private static final String USER_CITY_LALNG = "USER_CITY_LALNG";
    private static final String USER_CITY_RESULT = "USER_CITY_RESULT";
    private static final String USER_DEVICES_IMEI = "USER_DEVICES_IMEI";
    private static final String USER_FIRST_BOOT = "USER_FIRST_BOOT";
    private static final String TAG = DefaultSharePreference.class.getSimpleName();

    /**
     * Created on the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    private static DefaultSharePreference mInstance;
    /**
     * Token cache, filled by getUserToken on first read or set directly by updateUserInfo(mobile,
     * token).
     */
    private static String UserToken = null;
    /**
     * In-memory copy of the stored history string; empty means not loaded, so getHistoryData reads
     * preferences whenever this is empty.
     */
    private static String sHistoryDataString = "";


    private final Context mContext;
    private final SharedPreferences.Editor mEditor;
    private final SharedPreferences mSharedPreference;
    private final String mSharedPreferenceName;

    private DefaultSharePreference(Context context, String s) {
        // Keeps the application context rather than the one passed in, so the long-lived singleton
        // does not hold on to an Activity.
        mContext = context.getApplicationContext();
        mSharedPreferenceName = s;
        mSharedPreference = context.getSharedPreferences(mSharedPreferenceName, Context.MODE_PRIVATE);
        // One editor is shared by every setter; each write ends with apply, which saves
        // asynchronously.
        mEditor = mSharedPreference.edit();
    }

    public static DefaultSharePreference getInstance(Context context){
        if (mInstance == null){
            mInstance = new DefaultSharePreference(context, PREFS_NAME);
        }

        return mInstance;
    }

    public SharedPreferences.Editor getEditor(){
        return mEditor;
    }

    public DefaultSharePreference setCityInfo(boolean result, String cityName, double lat, double lng, float accurace){
         // Packs the fix as name:lat:lng:accuracy, e.g. "X:31.2:121.5:20.0"; getCityInfo splits on
         // ':' so index 1 is latitude and index 2 is longitude, and a ':' inside the city name
         // would shift them.
         String info = cityName +
                ":" + lat +
                ":" + lng +
                ":" + accurace;

        mEditor.putBoolean(USER_CITY_RESULT, result);
        mEditor.putString(USER_CITY_INFO, info);
        mEditor.apply();
        // Returns the singleton so setters can be chained.
        return mInstance;
    }

    public boolean hasGetCityInfo(){
        if (mSharedPreference != null)
            return mSharedPreference.getBoolean(USER_CITY_RESULT, false);

        return false;
    }

    public String[] getCityInfo(){
        String info = mSharedPreference.getString(USER_CITY_INFO, null);
        LogUtils.d(TAG, "getCityInfo " + info);
        if (info != null){
            String[] infos = info.split(":");
            return infos;
        }

        return null;
    }

    public double[] getCityLatLngArray(){
        String[] cityInfos = getCityInfo();
        if (cityInfos != null){
            // Reads indexes 1 and 2 in the layout written by setCityInfo; a stored value with
            // fewer than three parts throws here.
            return new double[]{Double.parseDouble(cityInfos[1]), Double.parseDouble(cityInfos[2])};
        }

        return null;
    }

    public boolean checkIfFirstBoot(){
        // Defaults to true until setFirstBoot has stored a value.
        return mSharedPreference
                       .getBoolean(USER_FIRST_BOOT, true);
    }
    public void setFirstBoot(boolean isFirst){
        // Stores false whatever isFirst is, so after one call checkIfFirstBoot returns false.
        mEditor.putBoolean(USER_FIRST_BOOT, false).apply();
    }

    // 获取搜索历史记录
    public ArrayList<String> loadSearchHistoryData(){
        // Same class lock as the other history methods, so a read never sees a half-applied edit
        // made through them.
        synchronized (DefaultSharePreference.class){
            ArrayList<String> arr = new ArrayList<>();
            String dataStr = mSharedPreference.getString(SEARCH_HISTORY_DATA, "");
            if (!TextUtils.isEmpty(dataStr)){
                // Text without ':' is a single entry; otherwise split gives entries newest first,
                // e.g. "b:a" gives [b, a], and trailing empty parts are dropped.
                if (dataStr.indexOf(':') != -1){
                    String[] data = dataStr.split(":");
                    arr = new ArrayList<>(Arrays.asList(data));
                }else {
                    arr.add(dataStr);
                }
            }

            return arr;
        }
    }

    public String getHistoryData(){
        // Reads preferences only while the cache is empty; once updateSearchHistoryData has set
        // it, the stored value is not read again.
        if (TextUtils.isEmpty(sHistoryDataString)){
            sHistoryDataString = mSharedPreference.getString(SEARCH_HISTORY_DATA, "");
            return sHistoryDataString;
        }
        return sHistoryDataString;
    }

    /**
     * Moves str, trimmed and lower-cased, to the front of the ':'-joined history in sb and drops
     * its earlier place; an empty sb is first filled from getHistoryData. E.g. sb "a:b:c" and str
     * " B " give "b:a:c".
     */
    public void formatSearchHistoryData(String str, final StringBuilder sb){
        if (sb == null){
            return ;
        }

        synchronized (DefaultSharePreference.class){
            // Null becomes empty, and empty or blank input leaves sb unchanged.
            String testStr = str == null ? "" : str.trim().toLowerCase();

            if (!TextUtils.isEmpty(testStr)){
                // Only an empty builder is seeded from history, so UpdateSearchHistoryDataAddAll
                // seeds it once and then keeps editing the same builder for every item.
                StringBuilder dataStr = sb.length() == 0 ? sb.append(getHistoryData()) : sb;
                int searchIdx = dataStr.indexOf(testStr);
                if (searchIdx!= -1){
                    //重新定位到该条记录的最新位置
                    int endIdx = searchIdx + testStr.length();
                    // A match followed by ':' is cut together with its separator; a match that
                    // ends the string is cut to the end; any other match stays in place.
                    if (endIdx < dataStr.length() && dataStr.charAt(endIdx) == ':'){
                        dataStr.delete(searchIdx, searchIdx + testStr.length() + 1);
                    }else if (searchIdx == dataStr.length() - testStr.length()){
                        dataStr.delete(searchIdx, dataStr.length());
                    }

                }

                //保证该条历史记录在首列
                if (dataStr.length() > 0){
                    // The separator is added only when other entries remain, so a history with one
                    // entry contains no ':'.
                    dataStr.insert(0, testStr + ':');
                }else
                {
                    dataStr.insert(0, testStr);
                }
            }
        }
    }

    public void updateSearchHistoryData(String str){
        synchronized (DefaultSharePreference.class){
            // Sets the cache and the stored value together, so getHistoryData returns the new
            // string without re-reading preferences.
            sHistoryDataString = str;
            getEditor()
                    .putString(SEARCH_HISTORY_DATA, str).apply();
        }
    }

    public void updateSearchHistoryAdd(String str){
        StringBuilder sb = new StringBuilder();
        formatSearchHistoryData(str, sb);
        updateSearchHistoryData(sb.toString());
    }

    public void UpdateSearchHistoryDataAddAll(Collection<String> collection){
        if (collection != null){
            StringBuilder sb = new StringBuilder();
            // Holding the class lock for the whole loop keeps other history edits from
            // interleaving. The lock is reentrant, so the nested synchronized blocks in the called
            // methods do not block. Each later item is moved ahead of earlier ones, so the last
            // item in iteration order ends up first.
            synchronized (DefaultSharePreference.class){
                for (String str : collection){
                    formatSearchHistoryData(str, sb);
                }
                updateSearchHistoryData(sb.toString());
            }

        }
    }

    public boolean hasUserRegistered(){
        String userInfo = getUserInfo();
        // User info is laid out as mobile:token:imei; registration needs a non-empty mobile before
        // the first ':', a non-empty token, a matching device id when both sides have one, and
        // stored car info.
        if (!TextUtils.isEmpty(userInfo) && userInfo.indexOf(':') > 0){
            TelephonyManager tmgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            String IMEI = tmgr.getDeviceId();
            String[] infos = userInfo.split(":"); //mobile, token, imei
            if (TextUtils.isEmpty(infos[1]))
                return false;
            else if (IMEI != null){
                // Compared case-insensitively; a stored value with no third part, or an empty one,
                // passes this check.
                if (infos.length > 2 && !TextUtils.isEmpty(infos[2])
                        && !infos[2].equalsIgnoreCase(IMEI))
                    return false;
            }
            if (TextUtils.isEmpty(getCarInfo()))
                return false;
        }else
            return false;

        return true;
    }

    public String getUserInfo(){
        String userInfo = mSharedPreference.getString(USER_INFO, null);
        if (!TextUtils.isEmpty(userInfo)){
            // Decodes into a String with the platform default charset, matching the getBytes()
            // call used when writing.
            return new String(Base64.decode(userInfo, Base64.NO_WRAP));
        }
        return null;
    }

    public String getUserToken(){
        if (UserToken == null) {
            // The token is the second ':' field of the decoded user info; once cached, a later
            // updateUserInfo(String) call does not refresh it.
            UserToken = getUserInfo().split(":")[1];
            return UserToken;
        }
        return UserToken;
    }

    public void updateUserInfo(String info){
        // android6.0权限未授予下会有异常
        TelephonyManager tmgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String IMEI = tmgr.getDeviceId();
        // A null device id is appended as the text "null" by string concatenation.
        info = info + "::";
        info = info + IMEI;

        mEditor.putString(USER_INFO,
                Base64.encodeToString(info.getBytes(), Base64.NO_WRAP))
                .apply();

    }

    public void updateUserInfo(String mobile, String token){
        TelephonyManager tmgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String IMEI = tmgr.getDeviceId();
        // Writes the mobile:token:imei layout that hasUserRegistered and getUserToken split, and
        // sets the token cache directly.
        String info = mobile + ":" + token + ":";
        info = info + IMEI;

        mEditor.putString(USER_INFO,
                Base64.encodeToString(info.getBytes(), Base64.NO_WRAP))
                .apply();
        UserToken = token;
    }

    public void resetUserInfos(){
        // Empty strings make getUserInfo and getCarInfo return null, so hasUserRegistered then
        // returns false.
        mEditor.putString(USER_INFO, "")
                .putString(CAR_INFO, "")
                .apply();
    }

    public void updateCarInfo(String carinfo){
        mEditor.putString(CAR_INFO,
                Base64.encodeToString(carinfo.getBytes(), Base64.NO_WRAP)
        ).apply();
    }

    public String getCarInfo(){
        String carInfo = mSharedPreference.getString(CAR_INFO, null);
        if (!TextUtils.isEmpty(carInfo)){
            return new String(Base64.decode(carInfo, Base64.NO_WRAP));
        }
        return null;
    }

    public void resetCarInfo(){
        mEditor.putString(CAR_INFO, "").apply();
    }

    public void setParkType(boolean isPoke){
        mEditor.putBoolean(SEARCH_TYPE, isPoke).apply();
    }

    public boolean checkIsParkType(){
        // Defaults to true until setParkType stores a value.
        return mSharedPreference.getBoolean(SEARCH_TYPE, true);
    }

    /**
     * Int codes stored under PAY_CHANNEL; PAY_CHANNEL_MAX is one past the last code.
     */
    public interface PAY_CHANNEL_TYPE{
        int PAY_CHANNEL_ALI = 0;
        int PAY_CHANNEL_WX = 1;
        int PAY_CHANNEL_MAX = 2;
    }
    public int getPayChannel(){
        // Falls back to the Ali code when nothing has been stored.
        return mSharedPreference.getInt(PAY_CHANNEL, PAY_CHANNEL_TYPE.PAY_CHANNEL_ALI);
    }

    public void updatePayChannel(int type){
        mEditor.putInt(PAY_CHANNEL, type).apply();
    }

    public String getLastPay(){
        return mSharedPreference.getString(LAST_PAY_COUNT, "0.0");
    }

    public void updateLastPay(String last){
        mEditor.putString(LAST_PAY_COUNT, last).apply();
    }

    /**
     * Merges with the stored keys: a null argument keeps the stored value, and when both are null
     * nothing is written and false is returned.
     */
    public boolean applySmartKeys(String enterKey, String exitKey){
        if (enterKey != null || exitKey != null){
            String[] keys = getSmartKeys();
            // A stored value that does not split into exactly two parts is replaced by a fresh
            // pair; a slot left null there is written as the text "null". E.g. stored "A::B" and
            // applySmartKeys(null, "C") store "A::C".
            if (keys.length != 2) {
                keys = new String[2];
            }
            if (enterKey != null) {
                keys[0] = enterKey;
            }
            if (exitKey != null) {
                keys[1] = exitKey;
            }

            mEditor.putString(SMARTKEY, keys[0] + "::" + keys[1]).apply();
            return true;
        }

        return false;
    }

    public String[] getSmartKeys(){
        // split drops trailing empty strings, so "::" yields no elements, "A::" yields one and
        // "::B" yields two.
        String[] keys = mSharedPreference.getString(SMARTKEY, "::").split("::");
        return keys;
    }
}
