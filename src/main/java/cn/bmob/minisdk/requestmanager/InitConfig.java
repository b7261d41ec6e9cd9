/*
 * Holds the configuration sent back by the init call. parse reads the reply's "config" object into
 * a new instance. The getters and setters give plain mutable access to each value, with no
 * validation.
 */
package cn.bmob.minisdk.requestmanager;

import org.json.JSONException;
import org.json.JSONObject;

public class InitConfig {

    /**
     * Each field maps to one key of "config", and some spellings differ from the field names:
     * bmobApiUrl comes from "bmobapiurl" and wxAppId from "WxAPPID".
     */
    private String apiUrl;
    private int refreshDateRateConfig;
    private int isDropBmob;
    private String bmobApiUrl;
    private String ioUrl;
    private String other;
    private long timestamp;
    private boolean isUp;
    private int smsMode;
    private int localShowMode;
    private String wxAppId;
    private String wxAppSecret;

    public InitConfig(String apiUrl, int refreshDateRateConfig, int isDropBmob, String bmobApiUrl, String ioUrl, String other, long timestamp, boolean isUp, int smsMode, int localShowMode, String wxAppId, String wxAppSecret) {
        this.apiUrl = apiUrl;
        this.refreshDateRateConfig = refreshDateRateConfig;
        this.isDropBmob = isDropBmob;
        this.bmobApiUrl = bmobApiUrl;
        this.ioUrl = ioUrl;
        this.other = other;
        this.timestamp = timestamp;
        this.isUp = isUp;
        this.smsMode = smsMode;
        this.localShowMode = localShowMode;
        this.wxAppId = wxAppId;
        this.wxAppSecret = wxAppSecret;
    }

    /**
     * Only the "config" object is required. getJSONObject throws JSONException when it is missing
     * or not an object, and a malformed string already fails in the JSONObject constructor. Every
     * inner key uses an opt* call, so a missing key gives "" for strings, 0 for numbers and false
     * for isUp, not an error.
     */
    public static InitConfig parse(String responseString) throws JSONException {
        JSONObject obj = new JSONObject(responseString);
        JSONObject config = obj.getJSONObject("config");
        String apiurl = config.optString("apiurl");
        // optInt also accepts numeric strings, so "5" reads as 5, while a non-numeric value gives
        // 0.
        int refreshDateRateConfig = config.optInt("refreshDateRateConfig");
        int isDropBmob = config.optInt("isDropBmob");
        int smsMode = config.optInt("smsMode");
        int localShowMode = config.optInt("localShowMode");
        String bmobApiUrl = config.optString("bmobapiurl");
        String ioUrl = config.optString("iourl");
        // "other", "timestamp" and "isUp" are not among the returnKeys that ApiRequest sends with
        // init, so they keep their defaults unless the reply includes them anyway.
        String other = config.optString("other");
        long timestamp = config.optLong("timestamp");
        boolean isUp = config.optBoolean("isUp");
        String wxAppId = config.optString("WxAPPID");
        String wxAppSecret = config.optString("WxAPPSECRET");

        // Arguments must follow the constructor's order, and several neighbours share a type, so
        // swapping smsMode and localShowMode here would still compile.
        return new InitConfig(apiurl, refreshDateRateConfig, isDropBmob, bmobApiUrl, ioUrl, other, timestamp, isUp, smsMode, localShowMode, wxAppId, wxAppSecret);
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public int getRefreshDateRateConfig() {
        return refreshDateRateConfig;
    }

    public void setRefreshDateRateConfig(int refreshDateRateConfig) {
        this.refreshDateRateConfig = refreshDateRateConfig;
    }

    public int getIsDropBmob() {
        return isDropBmob;
    }

    public void setIsDropBmob(int isDropBmob) {
        this.isDropBmob = isDropBmob;
    }

    public String getBmobApiUrl() {
        return bmobApiUrl;
    }

    public void setBmobApiUrl(String bmobApiUrl) {
        this.bmobApiUrl = bmobApiUrl;
    }

    public String getIoUrl() {
        return ioUrl;
    }

    public void setIoUrl(String ioUrl) {
        this.ioUrl = ioUrl;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The boolean pair is named isUp()/setUp() rather than get/set.
     */
    public boolean isUp() {
        return isUp;
    }

    public void setUp(boolean isUp) {
        this.isUp = isUp;
    }

    public int getSmsMode() {
        return smsMode;
    }

    public void setSmsMode(int smsMode) {
        this.smsMode = smsMode;
    }

    public int getLocalShowMode() {
        return localShowMode;
    }

    public void setLocalShowMode(int localShowMode) {
        this.localShowMode = localShowMode;
    }

    public String getWxAppId() {
        return wxAppId;
    }

    public void setWxAppId(String wxAppId) {
        this.wxAppId = wxAppId;
    }

    public String getWxAppSecret() {
        return wxAppSecret;
    }

    public void setWxAppSecret(String wxAppSecret) {
        this.wxAppSecret = wxAppSecret;
    }

}
