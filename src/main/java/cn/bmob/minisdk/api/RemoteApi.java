/*
 * Builds and sends the SDK's user, SMS, push, email and table-schema calls to a remote API through
 * a request queue. Each public method fills the static requestParams JSON with a "data" object,
 * often with a "c" class name. It wraps that JSON under the "params" key of a map, creates a POST
 * ApiRequest against the "api" target with an endpoint path, and enqueues it on the RequestManager
 * obtained for the given Context. Each XListener callback turns the Gson response into the
 * caller's own listener type, passing failures on as a status code and message. Login calls also
 * save the user JSON and session token in SessionStore, and both schema calls share
 * parseFieldSchemas to turn a fields object into nested maps.
 */
package cn.bmob.minisdk.api;

import android.content.Context;
import android.util.Log;

import cn.bmob.minisdk.util.SessionStore;
import cn.bmob.minisdk.datatype.CmobSmsState;
import cn.bmob.minisdk.datatype.CmobTableSchema;
import cn.bmob.minisdk.expection.CmobException;
import cn.bmob.minisdk.listener.EmailVerifyListener;
import cn.bmob.minisdk.listener.GetAllTableSchemaListener;
import cn.bmob.minisdk.listener.GetTableSchemaListener;
import cn.bmob.minisdk.listener.LoginListener;
import cn.bmob.minisdk.listener.OtherLoginListener;
import cn.bmob.minisdk.listener.PushListener;
import cn.bmob.minisdk.listener.QuerySMSStateListener;
import cn.bmob.minisdk.listener.RequestSMSCodeListener;
import cn.bmob.minisdk.listener.ResetPasswordByCodeListener;
import cn.bmob.minisdk.listener.ResetPasswordByEmailListener;
import cn.bmob.minisdk.listener.UpdateListener;
import cn.bmob.minisdk.listener.VerifySMSCodeListener;
import cn.bmob.minisdk.listener.XListener;
import cn.bmob.minisdk.requestmanager.ApiRequest;
import cn.bmob.minisdk.requestmanager.RequestManager;
import cn.bmob.minisdk.util.ErrorCodes;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteApi{
	/**
	 * These three fields are static, so every instance and every call shares them; each method
	 * replaces all three before enqueuing, so they only describe the most recent call.
	 */
	private static RequestManager requestManager;
	private static ApiRequest request;
	private static JSONObject requestParams;
	
	/**
	 * Sends the caller's authData under data.authData with class "_User" to /login_or_signup. On
	 * success the listener receives the caller's authData, not the server response. A
	 * JSONException while building is only printed, and the request still goes out with whatever
	 * was put before it.
	 */
	public void loginWithAuthData(final Context context, final String appId, final JSONObject authData,final OtherLoginListener listener){
		try {
			requestParams = new JSONObject();
			JSONObject data = new JSONObject().put("authData", authData);
			requestParams.put("data", data);
			requestParams.put("c", "_User");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("params", requestParams);
		request = new ApiRequest(context, Request.Method.POST, "api", "/login_or_signup", params);
		requestManager = RequestManager.getInstance(context);
		requestManager.enqueue(request, new XListener() {
			
			@Override
			public void onSuccess(JsonElement response) {
				SessionStore store = new SessionStore(context);
				// Unlike the username and phone logins, the response is stored as "user" without
				// removing any password member.
				store.put("user", response.toString());

                //获取sessionToken并进行存储
                SessionStore sessionStore = new SessionStore(context);
                // Expects the response to be a JSON object holding a string sessionToken; both
                // stores happen before the listener runs, so code in onSuccess already sees them
                // saved.
                String sessionToken = response.getAsJsonObject().get("sessionToken").getAsString();
                sessionStore.put("sessionToken",sessionToken);

				listener.onSuccess(authData);
			}
			
			@Override
			public void onFailure(int statusCode, String msg) {
				listener.onFailure(statusCode, msg);
			}
		});
	}
	
	/**
	 * Posts {data:{email}, c:"_User"} to /email_verify; the response body is ignored and the
	 * listener only learns success, or the failure code and message.
	 */
	public void verifyEmail(final Context context,String email,final EmailVerifyListener listener) {
		try {
			requestParams = new JSONObject();
			JSONObject data = new JSONObject().put("email", email);
			requestParams.put("data", data);
			requestParams.put("c", "_User");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("params", requestParams);
		request = new ApiRequest(context, Request.Method.POST, "api", "/email_verify", params);
		requestManager = RequestManager.getInstance(context);
		requestManager.enqueue(request, new XListener() {
			
			@Override
			public void onSuccess(JsonElement response) {
				listener.onSuccess();
			}
			
			@Override
			public void onFailure(int statusCode, String msg) {
				listener.onFailure(statusCode, msg);
			}
		});
	}
	
	/**
	 * Unlike verifyEmail, no "c" class name is sent; only data.email goes to /reset_by_email.
	 */
	public void resetPasswordByEmail(final Context context,String email,final ResetPasswordByEmailListener listener){
		try {
			requestParams = new JSONObject();
			JSONObject data = new JSONObject().put("email", email);
			requestParams.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("params", requestParams);
		
		request = new ApiRequest(context, Request.Method.POST, "api", "/reset_by_email", params);
		requestManager = RequestManager.getInstance(context);
		requestManager.enqueue(request, new XListener() {
			
			@Override
			public void onSuccess(JsonElement response) {
				listener.onSuccess();
			}
			
			@Override
			public void onFailure(int statusCode, String msg) {
				listener.onFailure(statusCode, msg);
			}
		});
	}
	
	/**
	 * Sends an empty params object to /timestamp and forwards only the response's "S" member;
	 * Gson's get yields null when that member is absent, and the listener then receives null.
	 */
	public void fetchServerTimestamp(final Context context,final XListener listener){
		requestParams = new JSONObject();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("params", requestParams);
		request = new ApiRequest(context, Request.Method.POST, "api", "/timestamp", params);
		requestManager = RequestManager.getInstance(context);
		requestManager.enqueue(request, new XListener() {
			@Override
			public void onSuccess(JsonElement response) {
				listener.onSuccess(response.getAsJsonObject().get("S"));
			}
			
			@Override
			public void onFailure(int statusCode, String msg) {
				listener.onFailure(statusCode, msg);
			}
		});
	}
	
	
	/**
	 * For message "hi" and a where of {"deviceType":"android"}, the params become
	 * {data:{data:{alert:"hi"}, where:{deviceType:"android"}}}; with where null the where key is
	 * left out of the payload.
	 */
	public void pushAlert(final Context context,final String message,final JSONObject where,final PushListener listener){
		try {
			requestParams = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("alert", message);
			JSONObject postData = new JSONObject();
			postData.put("data", data);
			if (where != null) {
				postData.put("where", where);
			}
			requestParams.put("data",postData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("params", requestParams);
		request = new ApiRequest(context, Request.Method.POST, "api", "/push", params);
		requestManager = RequestManager.getInstance(context);
		requestManager.enqueue(request, new XListener() {
			@Override
			public void onSuccess(JsonElement response) {
				// The listener is optional here: with none, success is silent and failures are
				// logged under the "BmobPush" tag.
				if (listener != null) {
					listener.onSuccess();
				}
			}
			
			@Override
			public void onFailure(int statusCode, String msg) {
				if (listener != null) {
					listener.onFailure(statusCode, msg);
				}else{
					Log.e("BmobPush", "Push Message Error: "+msg);
				}
			}
		});
	}
	
	/**
	 * Same envelope as pushAlert, but the caller's data object is sent as given instead of an
	 * alert wrapper; if data is null, org.json's put drops the key, so the payload holds only
	 * where, if any.
	 */
	public void pushData(final Context context,final JSONObject data,final JSONObject where,final PushListener listener){
		try {
			requestParams = new JSONObject();
			JSONObject postData = new JSONObject();
			postData.put("data", data);
			if (where != null) {
				postData.put("where", where);
			}
			requestParams.put("data",postData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("params", requestParams);
		request = new ApiRequest(context, Request.Method.POST, "api", "/push", params);
		requestManager = RequestManager.getInstance(context);
		requestManager.enqueue(request, new XListener() {
			@Override
			public void onSuccess(JsonElement response) {
				if (listener != null) {
					listener.onSuccess();
				}
			}
			
			@Override
			public void onFailure(int statusCode, String msg) {
				if (listener != null) {
					listener.onFailure(statusCode, msg);
				}else{
					Log.e("BmobPush", "Push Message Error: "+msg);
				}
			}
		});
	}
	
	
	/**
	 * Sends the template argument under "content", plus sendTime, to /request_sms; a null sendTime
	 * is dropped by org.json's put. A JSONException while building is swallowed without any
	 * output.
	 */
	public void requestSmsCode(final Context context,String mobilePhoneNumber,String template,String sendTime,final RequestSMSCodeListener listener){
		try {
			requestParams = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("mobilePhoneNumber", mobilePhoneNumber);
			data.put("content", template);
			data.put("sendTime", sendTime);
			requestParams.put("data",data);
		} catch (JSONException e) {
		}
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("params", requestParams);
		request = new ApiRequest(context, Request.Method.POST, "api", "/request_sms", params);
		requestManager = RequestManager.getInstance(context);
		requestManager.enqueue(request, new XListener() {
			
			@Override
			public void onSuccess(JsonElement response) {
				// Expects a numeric smsId in a JSON object response; on failure the id passed to
				// done is null and the error carries the server's status code and message.
				int smsId = response.getAsJsonObject().get("smsId").getAsInt();
				listener.done(smsId, null);
			}
			
			@Override
			public void onFailure(int statusCode, String msg) {
				listener.done(null, new CmobException(statusCode, msg));
			}
		});
	}

    /**
     * Differs from requestSmsCode in its endpoint, /request_sms_code, and in sending template
     * under "template" with no sendTime; the result handling is the same.
     */
    public void requestSmsTemplate(final Context context,String mobilePhoneNumber,String template,final RequestSMSCodeListener listener){
        try {
            requestParams = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("mobilePhoneNumber",mobilePhoneNumber);
            data.put("template",template);
            requestParams.put("data",data);
        } catch (JSONException e) {
        }
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("params",requestParams);
        request = new ApiRequest(context, Request.Method.POST, "api", "/request_sms_code", params);
        requestManager = RequestManager.getInstance(context);
        requestManager.enqueue(request, new XListener() {
            @Override
            public void onSuccess(JsonElement response) {
                int smsId = response.getAsJsonObject().get("smsId").getAsInt();
                listener.done(smsId,null);
            }

            @Override
            public void onFailure(int statusCode, String msg) {
                listener.done(null,new CmobException(statusCode,msg));
            }
        });

    }
	
	/**
	 * done(null) reports that the server accepted the code; any server error arrives as a
	 * CmobException carrying its status code and message.
	 */
	public void verifySmsCode(final Context context,String mobilePhoneNumber,String smsCode,final VerifySMSCodeListener listener){
		try {
			requestParams = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("mobilePhoneNumber", mobilePhoneNumber);
			data.put("smsCode", smsCode);
			requestParams.put("data",data);
		} catch (JSONException e) {
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("params", requestParams);
		request = new ApiRequest(context, Request.Method.POST, "api", "/verify_sms_code", params);
		requestManager = RequestManager.getInstance(context);
		requestManager.enqueue(request, new XListener() {
			
			@Override
			public void onSuccess(JsonElement response) {
				listener.done(null);
			}
			
			@Override
			public void onFailure(int statusCode, String msg) {
				listener.done(new CmobException(statusCode,msg));
			}
		});
	}

	
	public void querySmsState(final Context context,int smsId,final QuerySMSStateListener listener){
		try {
			requestParams = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("smsId", smsId);
			requestParams.put("data",data);
		} catch (JSONException e) {
		}
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("params", requestParams);
		request = new ApiRequest(context, Request.Method.POST, "api", "/query_sms", params);
		requestManager = RequestManager.getInstance(context);
		requestManager.enqueue(request, new XListener() {
			
			@Override
			public void onSuccess(JsonElement response) {
				// Both sms_state and verify_state must be present as strings; they go to
				// CmobSmsState in that order, with a null error.
				String smsState = response.getAsJsonObject().get("sms_state").getAsString();
				String verifyState = response.getAsJsonObject().get("verify_state").getAsString();
				listener.done(new CmobSmsState(smsState, verifyState),null);
			}
			
			@Override
			public void onFailure(int statusCode, String msg) {
				listener.done(null,new CmobException(statusCode,msg));
			}
		});
		
	}
	
	/**
	 * The code and new password are sent without a phone number, to /phone_reset with class
	 * "_User"; done(null) means success.
	 */
	public void resetPasswordByCode(final Context context,String smsCode,String password,final ResetPasswordByCodeListener listener){
		try {
			requestParams = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("smsCode", smsCode);
			data.put("password", password);
			requestParams.put("data",data);
			requestParams.put("c","_User");
		} catch (JSONException e) {
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("params", requestParams);
		request = new ApiRequest(context, Request.Method.POST, "api", "/phone_reset", params);
		requestManager = RequestManager.getInstance(context);
		requestManager.enqueue(request, new XListener() {
			
			@Override
			public void onSuccess(JsonElement response) {
				listener.done(null);
			}
			
			@Override
			public void onFailure(int statusCode, String msg) {
				listener.done(new CmobException(statusCode,msg));
			}
		});
		
	}

	/**
	 * Posts username and password with class "_User" to /login. The response is read as an array
	 * whose first element is the user. Its password member is removed before storing, so neither
	 * the saved JSON nor the object built from it carries it.
	 */
	public <T> void loginByUsername(final Context context,
									String username,
			                        String password,
			                        final Class<T> cls,
			                        final LoginListener<T> listener) {
		try {
			requestParams = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("username", username);
			data.put("password", password);
			requestParams.put("data",data);
			requestParams.put("c","_User");
		} catch (JSONException e) {
		}

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("params", requestParams);
		request = new ApiRequest(context, Request.Method.POST, "api", "/login", params);
		requestManager = RequestManager.getInstance(context);
		requestManager.enqueue(request, new XListener() {

			@Override
			public void onSuccess(JsonElement response) {
				// Requires at least one element in the response array; only element 0 is used.
				JsonElement user = response.getAsJsonArray().get(0);
                //去除password
                user.getAsJsonObject().remove("password");
				SessionStore store = new SessionStore(context);
				store.put("user", user.toString());

				//获取sessionToken并进行存储
				SessionStore sessionStore = new SessionStore(context);
				String sessionToken = user.getAsJsonObject().get("sessionToken").getAsString();
				sessionStore.put("sessionToken",sessionToken);

				Gson gson = new GsonBuilder().create();
				// Gson maps the stripped JSON onto cls by member name; JSON members with no
				// matching field are ignored, and fields missing from the JSON keep their
				// defaults.
				T object = gson.fromJson(user, cls);
				listener.done(object, null);
			}

			@Override
			public void onFailure(int statusCode, String msg) {
				listener.done(null, new CmobException(statusCode,msg));
			}

		});
	}
	
	/**
	 * The caller picks the endpoint path through functionName. Unlike loginByUsername, the
	 * response is expected to be a single user object rather than an array, and it is stripped,
	 * stored and mapped the same way.
	 */
	public <T> void  loginByPhone(final Context context,
			                      String functionName,
			                      String mobilePhoneNumber,
			                      String smsCode,
			                      final Class<T> cls,
			                      final LoginListener<T> listener) {
		try {
			requestParams = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("mobilePhoneNumber", mobilePhoneNumber);
			data.put("smsCode", smsCode);
			requestParams.put("data", data);
			requestParams.put("c","_User");
		} catch (JSONException e) {
		}

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("params", requestParams);
		request = new ApiRequest(context, Request.Method.POST, "api", functionName, params);
		requestManager = RequestManager.getInstance(context);
		requestManager.enqueue(request, new XListener() {

			@Override
			public void onSuccess(JsonElement response) {
				//去除password
				response.getAsJsonObject().remove("password");
				
				SessionStore store = new SessionStore(context);
				store.put("user", response.toString());

				//获取sessionToken并进行存储
				SessionStore sessionStore = new SessionStore(context);
				String sessionToken = response.getAsJsonObject().get("sessionToken").getAsString();
				sessionStore.put("sessionToken",sessionToken);

				Gson gson = new GsonBuilder().create();
				T object = gson.fromJson(response, cls);
				listener.done(object, null);
			}

			@Override
			public void onFailure(int statusCode, String msg) {
				listener.done(null, new CmobException(statusCode,msg));
			}

		});
	}


	/**
	 * Posts to /schemas with an empty data object and a blank "c", unlike getTableSchema, which
	 * names one table.
	 */
	public void getAllTableSchemas(final Context context,final GetAllTableSchemaListener listener) {
		try {
			requestParams = new JSONObject();
			JSONObject data = new JSONObject();
			requestParams.put("data",data);
			requestParams.put("c","");
		} catch (JSONException e) {
		}

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("params", requestParams);
		request = new ApiRequest(context, Request.Method.POST, "api", "/schemas", params);
		requestManager = RequestManager.getInstance(context);
		requestManager.enqueue(request, new XListener() {

			@Override
			public void onSuccess(JsonElement response) {
				try {
					// The Gson array is reserialized and reparsed as org.json so parseFieldSchemas
					// can work on JSONObject. A missing results, className or fields member throws
					// and is reported as ERROR_CODE_9015 with the exception's message; an empty
					// results array gives an empty list.
					JsonArray jsonArr = response.getAsJsonObject().getAsJsonArray("results");
					JSONArray jsonArray = new JSONArray(jsonArr.toString());
					List<CmobTableSchema> schemas = new ArrayList<CmobTableSchema>();
					if (jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject schemaJson = jsonArray.getJSONObject(i);
							String className = schemaJson.getString("className");
							JSONObject fieldsJson = schemaJson.getJSONObject("fields");
							schemas.add(new CmobTableSchema(className,parseFieldSchemas(fieldsJson)));
						}
					}
					listener.done(schemas, null);
				} catch (Exception e) {
					listener.done(null, new CmobException(ErrorCodes.ERROR_CODE_9015,e.getLocalizedMessage()));
				}
			}

			@Override
			public void onFailure(int statusCode, String msg) {
				listener.done(null, new CmobException(statusCode,msg));
			}

		});
	}

	/**
	 * Sends the table name as "c" to the same /schemas endpoint and expects one object with
	 * className and fields back. Parse errors reach the listener as ERROR_CODE_9015, as in
	 * getAllTableSchemas.
	 */
	public void getTableSchema(final Context context,
			                   String tableName,
			                   final GetTableSchemaListener listener){
		try {
			requestParams = new JSONObject();
			JSONObject data = new JSONObject();
			requestParams.put("data",data);
			requestParams.put("c",tableName);
		} catch (JSONException e) {
		}

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("params", requestParams);
		request = new ApiRequest(context, Request.Method.POST, "api", "/schemas", params);
		requestManager = RequestManager.getInstance(context);
		requestManager.enqueue(request, new XListener() {

			@Override
			public void onSuccess(JsonElement response) {

				try {
					JsonObject jsonObj = response.getAsJsonObject();
					JSONObject obj = new JSONObject(jsonObj.toString());
					String className = obj.getString("className");
					JSONObject fieldsJson = obj.getJSONObject("fields");
					listener.done(new CmobTableSchema(className,parseFieldSchemas(fieldsJson)), null);
				} catch (Exception e) {
					listener.done(null, new CmobException(ErrorCodes.ERROR_CODE_9015,e.getLocalizedMessage()));
				}

			}
			@Override
			public void onFailure(int statusCode, String msg) {
				listener.done(null, new CmobException(statusCode,msg));
			}

		});
	}

	/**
	 * Copies each field's attribute object into its own map, keyed by field name; for example
	 * {"age":{"type":"Number"}} becomes {age -> {type -> "Number"}}. Values stay org.json values,
	 * so nested objects remain JSONObject instances. A field whose value is not an object makes
	 * getJSONObject throw, and the catch then returns only the fields copied before that point.
	 */
	private Map<String,Map<String,Object>> parseFieldSchemas(JSONObject fieldsJson){
		Map<String,Map<String,Object>> schemas = new HashMap<String,Map<String,Object>>();
		try {
			Iterator<String> keys = fieldsJson.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				JSONObject fieldJsonObj = fieldsJson.getJSONObject(key);
				Map<String,Object> fieldMap = new HashMap<String,Object>();
				if(fieldJsonObj != null){
					Iterator<String> subKeys = fieldJsonObj.keys();
					while (subKeys.hasNext()){
						String subKey = subKeys.next();
						fieldMap.put(subKey,fieldJsonObj.get(subKey));
					}
					schemas.put(key,fieldMap);
				}
			}
		} catch (Exception e) {
		}
		return schemas;
	}

	/**
	 * Sends the old and new passwords under data, with class "_User", to /update_user_password;
	 * only success or the failure code and message reach the listener.
	 */
	public void updatePassword(final Context context,
			                   String objectId,
			                   String oldPwd,
			                   String newPwd,
			                   final UpdateListener listener){
		try {
			requestParams = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("oldPassword",oldPwd);
			data.put("newPassword",newPwd);
			requestParams.put("data",data);
			// The user's objectId is sent under the "objectId" key of the request params, beside the
			// old and new passwords.
			requestParams.put("objectId",objectId);
			requestParams.put("c", "_User");
		} catch (JSONException e) {
		}
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("params", requestParams);
		request = new ApiRequest(context, Request.Method.POST, "api", "/update_user_password", params);
		requestManager = RequestManager.getInstance(context);
		requestManager.enqueue(request, new XListener() {
			
			@Override
			public void onSuccess(JsonElement response) {
				listener.onSuccess();
			}
			
			@Override
			public void onFailure(int statusCode, String msg) {
				listener.onFailure(statusCode, msg);
			}
		});
	}
		
	/**
	 * Posts the phone number and new password with class "_User" to /phone_request_reset; the
	 * response body is not read, and the listener only gets success or the failure code and
	 * message.
	 */
	public void requestPasswordResetByPhone(final Context context,
			                                String mobilePhoneNumber,
			                                String password,
			                                final UpdateListener listener){
		try {
			requestParams = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("mobilePhoneNumber",mobilePhoneNumber);
			data.put("password",password);
			requestParams.put("data",data);
			requestParams.put("c","_User");
		} catch (JSONException e) {
		}
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("params",requestParams);
		request = new ApiRequest(context,Request.Method.POST,"api","/phone_request_reset",params);
		requestManager = RequestManager.getInstance(context);
		requestManager.enqueue(request, new XListener() {
			
			@Override
			public void onSuccess(JsonElement response) {
				listener.onSuccess();
			}
			
			@Override
			public void onFailure(int statusCode, String msg) {
				listener.onFailure(statusCode, msg);
			}
		});
	}
}
