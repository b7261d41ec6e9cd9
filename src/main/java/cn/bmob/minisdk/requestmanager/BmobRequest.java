/*
 * Volley request that sends an ApiRequest's encrypted body to its URL and turns the encrypted
 * reply back into a JSONObject. The constructor takes method, URL and body from the ApiRequest,
 * which also supplies the headers. The URL decides how parseNetworkResponse decrypts: URLs ending
 * in SECRET use the request's User-Agent and the rest use the context. Volley parses the reply
 * first, and deliverResponse then hands the object to the listener. Secret calls always get
 * IMMEDIATE priority, whatever setPriority stored.
 */
package cn.bmob.minisdk.requestmanager;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.util.Map;

import org.json.JSONObject;

import cn.bmob.minisdk.util.Logger;
import cn.bmob.minisdk.util.SdkConfig;
import cn.bmob.minisdk.util.TextCodec;

public class BmobRequest extends JsonRequest<JSONObject> {
    public static final String FILE_BASE_URL = "http://file.bmob.cn";
    public static final String FILES = "/files";
    public static final String MKFILE = "/mkfile";
    public static final String BPUT = "/bput";
    public static final String THUMBNAIL = "/thumbnail";
    public static final String FUNCTIONS = "/functions";
    public static final String IO_BASE_URL = "http://io.bmob.cn:3010";
    public static final String PUSH = "/push";
    public static final String CLOUD_QUERY = "/cloud_query";
    public static final String REQUEST_SMS = "/request_sms";
    public static final String REQUEST_SMS_CODE = "/request_sms_code";
    public static final String VERIFY_SMS_CODE = "/verify_sms_code";
    public static final String QUERY_SMS = "/query_sms";
    public static final String PHONE_RESET = "/phone_reset";
    public static final String DEVICE = "/device";
    public static final String SCHEMAS = "/schemas";

    public static final String CDN = "/cdn";
    public static final String SAVECDNUPLOAD = "/savecdnupload";
    public static final String DELCDNUPLOAD = "/delcdnupload";
    public static final String DELCDNBATCH = "/delcdnbatch";
    public static final String API_VERSION = "20220101";
    public static final boolean DEBUG = false;

    /**
     * Read once when the class loads, so the system property must be set before first use;
     * ApiRequest falls back to this value when no api host is stored.
     */
    public static final String API_BASE_URL = System.getProperty("cmob.api.url", "http://backend.service.example");
    public static final String FILE_HOST = "upload.storage.example";
    public static final int ERROR_CODE = 20007;
    public static final String SUBDOMAIN_API = "api";
    public static final String SUBDOMAIN_FILE = "file";
    public static final String SUBDOMAIN_IO = "io";
    public static final String SUBDOMAIN_INIT = "init";

    /**
     * Kept for parseNetworkResponse, because decrypting a reply needs the context.
     */
    private Context context;
    public static final String SLASH = "/";
    /**
     * Paths ending with this get appKey and no timestamp in ApiRequest, a body and reply encrypted
     * with the User-Agent, and top priority here.
     */
    public static final String SECRET = "/secret";
    /**
     * Init calls ask for the config keys listed in ApiRequest and, like SECRET calls, carry no
     * timestamp.
     */
    public static final String INIT = "/init";
    public static final String CREATE = "/create";
    public static final String UPDATE = "/update";
    public static final String DELETE = "/delete";
    public static final String QUERY = "/query";
    public static final String SIGNUP = "/signup";
    public static final String LOGIN = "/login";
    public static final String LOGIN_OR_SIGNUP = "/login_or_signup";
    public static final String UPDATE_USER_PASSWORD = "/update_user_password";
    public static final String PHONE_REQUEST_RESET = "/phone_request_reset";
    public static final String RESET_BY_EMAIL = "/reset_by_email";
    public static final String EMAIL_VERIFY = "/email_verify";
    public static final String TIMESTAMP = "/timestamp";
    public static final String DELFILE = "/delfile";
    public static final String BATCH = "/batch";

    private ApiRequest apiRequest;
    private Response.Listener<JSONObject> listener;

    Request.Priority priority;

    public BmobRequest(Context context, ApiRequest apiRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(apiRequest.method, apiRequest.url, apiRequest.body, listener, errorListener);
        this.context = context;
        this.apiRequest = apiRequest;
        this.listener = listener;
        // The first attempt times out after 10000 ms and there is one retry. With multiplier 1.0
        // the retry's timeout grows to 10000 + 10000 × 1.0 = 20000 ms, and the call fails after
        // two attempts.
        setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0F));

        Logger.log("url：" + apiRequest.url);
        Logger.log("加密后的request body：" + apiRequest.body);
    }


    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // Any failure in decoding, decrypting or JSON parsing becomes a ParseError, which Volley
        // routes to the error listener instead of the listener.
        try {
            String responseString = TextCodec.decode(response.data);
            String data;
            if (apiRequest.url.endsWith(SECRET)) {
                // The secret endpoint's response is decrypted with the request's User-Agent header value
                String useragent = apiRequest.headers.get("User-Agent");
                data = SdkConfig.decryptSecretResponse(context, useragent, responseString);
            } else {
                data = SdkConfig.decryptResponse(context, responseString);
            }
            // parseCacheHeaders builds the cache entry from the response's HTTP headers.
            return Response.success(new JSONObject(data), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The headers from SdkConfig replace Volley's defaults entirely; only a null map falls
        // back to super.getHeaders().
        return apiRequest.headers != null ? apiRequest.headers : super.getHeaders();
    }

    public void setPriority(Request.Priority priority) {
        this.priority = priority;
    }

    @Override
    public Request.Priority getPriority() {
        try {
            // A secret call ignores setPriority; other calls use the stored priority, or NORMAL
            // when none was set.
            if (apiRequest.url.endsWith(SECRET)) {
                return Request.Priority.IMMEDIATE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return priority != null ? priority : Request.Priority.NORMAL;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Without a listener the parsed reply is only logged and dropped.
        if (listener != null) {
            listener.onResponse(response);
        } else {
            Logger.logWithTag("CmobRequest", "complete json object request without ui response.");
        }
    }
}
