/*
 * Builds one encrypted API call. The constructor resolves the URL, builds the headers and takes
 * the caller's JSONObject from params under "params". It then adds the shared client fields and
 * encrypts the finished JSON text into body. That order matters: body is serialized only after
 * addCommonParams has run, while cacheKey is taken before it. Secret calls are encrypted with the
 * User-Agent header and all others with SdkConfig.encryptBody.
 */
package cn.bmob.minisdk.requestmanager;

import android.content.Context;

import cn.bmob.minisdk.util.SdkConfig;
import cn.bmob.minisdk.util.SessionStore;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest {
    public int method;
    public String url;
    public String tag;
    public Map<String, Object> params; // 原始参数
    public JSONObject jsonParams;
    public String body;
    public Map<String, String> headers;
    public String apiName;
    public String path;
    public String cacheKey;

    public ApiRequest(Context context, int method, String tag, String api, Map<String, Object> params) {
        this.method = method;
        this.tag = tag;
        this.apiName = tag;
        this.path = api;
        this.params = params;

        SessionStore store = new SessionStore(context);

        // A leading "/" before an absolute URL is stripped; relative paths go to the stored api host
        if (api.startsWith("/http")) {
            this.url = api.substring(1);
        } else if (api.startsWith("http")) {
            this.url = api;
        } else {
            // A stored "api" host wins; a missing or empty entry falls back to API_BASE_URL, so
            // api "/query" becomes API_BASE_URL + "/query".
            String host = store.getString("api", BmobRequest.API_BASE_URL);
            if (host.isEmpty()) {
                host = BmobRequest.API_BASE_URL;
            }
            this.url = host + api;
        }

        headers = SdkConfig.buildHeaders(context, api);

        // The cast keeps the map's own object, so the fields added below also show up in the
        // caller's params map.
        jsonParams = (JSONObject) params.get("params");
        // Hashed before addCommonParams runs, so the key depends only on the URL and the caller's
        // fields and stays the same when the session token or timestamp changes.
        cacheKey = Integer.toHexString((url + jsonParams).hashCode());
        addCommonParams(context, api);

        // The secret endpoint's body is encrypted with the User-Agent header value
        if (api.endsWith(BmobRequest.SECRET)) {
            body = encryptSecretBody(headers.get("User-Agent"));
        } else {
            body = encryptBody(context);
        }
    }

    /**
     * Secret calls also get appKey, and init calls get the list of config keys to return. Every
     * call gets the session token (empty when none is stored), the app signature, the client
     * description and the API version. An exception is only printed, leaving whatever fields were
     * already put.
     */
    private void addCommonParams(Context context, String api) {
        try {
            if (api.endsWith(BmobRequest.SECRET)) {
                jsonParams.put("appKey", SdkConfig.getAppKey(context));
            }
            if (api.endsWith(BmobRequest.INIT)) {
                jsonParams.put("returnKeys", "apiurl,iourl,refreshDateRateConfig,isDropBmob,bmobapiurl,smsMode,localShowMode,WxAPPID,WxAPPSECRET");
            }
            jsonParams.put("sessionToken", new SessionStore(context).getString("sessionToken", ""));
            jsonParams.put("appSign", SdkConfig.getAppSign(context));
            JSONObject client = new JSONObject();
            client.put("caller", "Android");
            JSONObject ex = new JSONObject();
            ex.put("version", android.os.Build.VERSION.RELEASE);
            ex.put("package", context.getPackageName());
            ex.put("uuid", SdkConfig.getUuid(context));
            client.put("ex", ex);
            jsonParams.put("client", client);
            jsonParams.put("v", BmobRequest.API_VERSION);
            // Only calls other than secret and init are stamped with SdkConfig.getTimestamp.
            if (api.endsWith(BmobRequest.SECRET) || api.endsWith(BmobRequest.INIT)) {
                // Do nothing.
            } else {
                long time = SdkConfig.getTimestamp(context);
                jsonParams.put("timestamp", time);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the same identity fields as addCommonParams, without the endpoint-specific keys and
     * timestamp, and returns the same object it changed.
     */
    public static JSONObject addAuthParams(Context context, JSONObject params) {
        try {
            params.put("sessionToken", new SessionStore(context).getString("sessionToken", ""));
            params.put("appSign", SdkConfig.getAppSign(context));
            JSONObject client = new JSONObject();
            client.put("caller", "Android");
            JSONObject ex = new JSONObject();
            ex.put("version", android.os.Build.VERSION.RELEASE);
            ex.put("package", context.getPackageName());
            ex.put("uuid", SdkConfig.getUuid(context));
            client.put("ex", ex);
            params.put("client", client);
            params.put("v", BmobRequest.API_VERSION);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Serializes jsonParams at call time, so later puts are not in the result.
     */
    public String encryptSecretBody(String useragent) {
        return SdkConfig.encryptSecretBody(useragent, jsonParams.toString());
    }

    public String encryptBody(Context context) {
        return SdkConfig.encryptBody(context, jsonParams.toString());
    }
}
