/*
 * Keeps one process-wide RequestManager that sends API calls through a Volley queue, but only
 * after a two-step handshake: fetch a secret key, then call init and store the server's
 * configuration. Calls made before the handshake finishes wait in pendingRequests. The static
 * state moves from 0 to initializing to ready, and a failed handshake fails every waiting call and
 * resets state to 0, so the next enqueue starts over. Each response is unwrapped and routed to the
 * XListener's success or failure callback, then onFinish. fetchList and readCache turn a "results"
 * array into typed objects, read the object set by setConfig, and can keep the array in a disk
 * cache.
 */
package cn.bmob.minisdk.requestmanager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.bmob.minisdk.codec.StringHelper;
import cn.bmob.minisdk.datatype.CmobQueryResult;
import cn.bmob.minisdk.expection.CmobException;
import cn.bmob.minisdk.listener.AbsBaseListener;
import cn.bmob.minisdk.listener.FindListener;
import cn.bmob.minisdk.listener.GetListener;
import cn.bmob.minisdk.listener.InternalListener;
import cn.bmob.minisdk.listener.SQLQueryListener;
import cn.bmob.minisdk.listener.XListener;
import cn.bmob.minisdk.util.CacheHelper;
import cn.bmob.minisdk.util.CommonUtils;
import cn.bmob.minisdk.util.ErrorCodes;
import cn.bmob.minisdk.util.JsonMapper;
import cn.bmob.minisdk.util.SdkConfig;
import cn.bmob.minisdk.util.SessionStore;
import cn.bmob.minisdk.util.TextCodec;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RequestManager {
	public static final String TAG = "BmobVolley";

	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a half-built
	 * instance.
	 */
	private static volatile RequestManager instance;
	private Context appContext;
	private RequestQueue requestQueue;
	/**
	 * Request description read by fetchList and readCache, so setConfig must be called before
	 * either; its cacheKey names the cache file.
	 */
	private ApiRequest config;
	private static Object LOCK = new Object();
	// list used to store requests before sdk initialize done
	private final List<PendingRequest> pendingRequests = new ArrayList<PendingRequest>();
	private final int STATE_READY = 1;
	private final int STATE_INITIALIZING = 2;
	/**
	 * 0 means not initialized, and failPendingRequests sets it back to 0; being static, it is
	 * shared across the whole process.
	 */
	private static volatile int state = 0;

	private RequestManager(Context context) {
		// The application context is kept so that the long-lived singleton does not hold on to an
		// Activity.
		appContext = context.getApplicationContext();
		requestQueue = getRequestQueue();
		if (pendingRequests != null) {
			pendingRequests.clear();
		}
	}

	/**
	 * Only the first caller's context is used; contexts passed in later calls are ignored.
	 */
	public static RequestManager getInstance(Context context) {
		if (instance == null) {
			synchronized (LOCK) {
				if (instance == null) {
					instance = new RequestManager(context);
				}
			}
		}
		return instance;
	}

	public RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(appContext);
		}
		return requestQueue;
	}

	private boolean isOkHttpAvailable() {
		try {
			Class.forName("com.squareup.okhttp.OkHttpClient");
			return true;
		} catch (ClassNotFoundException e) {
			// Ignore
		}
		return false;
	}

	public void setConfig(ApiRequest config) {
		this.config = config;
	}

	public ApiRequest getConfig() {
		return config;
	}

	public void addPendingRequest(PendingRequest request) {
		synchronized (pendingRequests) {
			pendingRequests.add(request);
		}
	}

	/**
	 * fetch secret key
	 * 
	 * @param callback
	 */
	private void fetchSecretKey(final InternalListener<String> callback) {

		JSONObject json = new JSONObject();

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("params", json);

		// Sent through executeRequest directly, not enqueue, because enqueue would park it behind
		// the very handshake it belongs to. On success the reply must contain "secretKey"; a
		// missing field throws, and the catch below turns that into a CmobException.
		ApiRequest apiRequest = new ApiRequest(appContext, Request.Method.POST, "api",
				"/secret", params);
		executeRequest(apiRequest, new XListener() {

			@Override
			public void onSuccess(JsonElement data) {
				try {
					String secretKey = data.getAsJsonObject().get("secretKey")
							.getAsString();
					callback.internalDone(secretKey, null);
				} catch (Exception e) {
					callback.internalDone(null, new CmobException(e));
				}
			}

			@Override
			public void onFailure(int code, String msg) {
				callback.internalDone(null, new CmobException(code, msg));
			}
		});
	}

	/**
	 * init sdk
	 * 
	 * @param callback
	 *        : isDialogShow
	 */
	private void initSdk(final InternalListener<Boolean> callback) {

		JSONObject json = new JSONObject();

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("params", json);

		ApiRequest apiRequest = new ApiRequest(appContext, Request.Method.POST, "init",
				"/init", params);
		executeRequest(apiRequest, new XListener() {

			@Override
			public void onSuccess(JsonElement data) {
				try {
					// Any parse or storage error below goes to the catch, which reports failure,
					// so state never becomes ready on a bad init reply.
					InitConfig resp = InitConfig.parse(data.toString());
					SdkConfig.saveTime(0, resp.getTimestamp());

					// auto save config info
					SessionStore sessionStore = new SessionStore(appContext);
					// The stored keys are cleared before the new values are written.
					sessionStore.remove("api", "RDRC1", "iourl", "IS_DROP_BMOB1");
					// An empty api URL from the server is replaced with a fixed default base.
					sessionStore.put("api", StringHelper.isEmpty(resp
							.getApiUrl()) ? "http://api.backend.example"
							: resp.getApiUrl());
					sessionStore.put("bmobapiurl", resp.getBmobApiUrl());
					sessionStore.put("RDRC1", resp.getRefreshDateRateConfig());
					sessionStore.put("IS_DROP_BMOB1", resp.getIsDropBmob());
					sessionStore.put("iourl", resp.getIoUrl());

					// add saving to: sms mode, show local record
					sessionStore.put("SMS_MODE", resp.getSmsMode());
					sessionStore.put("LOCAL_SHOW_MODE", resp.getLocalShowMode());

					// add saving to: wxapi got from server 
					sessionStore.put("WX_APP_ID", resp.getWxAppId());
					sessionStore.put("WX_APP_SE", resp.getWxAppSecret());

					// save local time in seconds
					long localDate = System.currentTimeMillis() / 1000;
					SdkConfig.saveTime(1, localDate);

					// offset between local time and server time
					SdkConfig.timeOffset = (int)(localDate - resp.getTimestamp());
					SdkConfig.saveTime(3, SdkConfig.timeOffset);

					// The value passed on is resp.isUp(); startInit only checks the exception.
					callback.internalDone(resp.isUp(), null);
				} catch (Exception e) {
					callback.internalDone(null, new CmobException(e));
				}
			}

			@Override
			public void onFailure(int code, String msg) {
				callback.internalDone(new CmobException(code, msg));
			}
		});
	}

	public void enqueue(ApiRequest request, XListener listener) {

		// 检查参数合法性
		String key = SdkConfig.getAppKey(appContext);
		// Without an AppKey the call fails at once with 9001 and is never queued.
		if (TextUtils.isEmpty(key)) {
			listener.postOnFailure(ErrorCodes.ERROR_CODE_9001,
					"AppKey is Null, Please initialize BmobSDK.");
			return;
		}
		// Even in the ready state the call goes through the list, so every request is sent by
		// flushPendingRequests.
		addPendingRequest(new PendingRequest(request, listener));

		switch (state) {
		case STATE_READY:// sdk is ready, ready to flush pending requests
			flushPendingRequests();
			break;
		case STATE_INITIALIZING:// sdk is initializing, do nothing
			Log.i("bmob", "正在初始化...");
			break;
		default:// sdk not ready, start initialize sdk
			startInit();
			break;
		}
	}

	/**
	 * Runs fetchSecretKey and then initSdk in sequence; success of both sets the ready state and
	 * sends the waiting calls, and failure at either step fails them all.
	 */
	public void startInit() {
		// first ready to fetch secret key
		state = STATE_INITIALIZING;
		fetchSecretKey(new InternalListener<String>() {

			@Override
			public void done(String secretKey, CmobException ex) {

				if (ex == null) {
					// then call init sdk interface
					SdkConfig.secretKey = secretKey;
					initSdk(new InternalListener<Boolean>() {

						@Override
						public void done(Boolean isDialogShow, CmobException ex) {

							if (ex == null) {
								// ready to handle the requests cached in memory
								state = STATE_READY;
								flushPendingRequests();
							} else {
								failPendingRequests(ex);
							}
						}
					});
				} else {
					failPendingRequests(ex);
				}
			}
		});
	}

	// iterate the pendingRequests, and do the requests one by one
	private void flushPendingRequests() {

		// Each waiting call is rebuilt through doRequest from its method, apiName, path and
		// params, and the list is cleared only after all have been handed to the queue.
		synchronized (pendingRequests) {
			if (pendingRequests != null && pendingRequests.size() > 0) {
				int size = pendingRequests.size();
				for (int i = 0; i < size; i++) {
					PendingRequest request = pendingRequests.get(i);
					doRequest(request.getRequest().method, request.getRequest().apiName,
							request.getRequest().path, request.getRequest().params,
							request.getListener());
				}
				pendingRequests.clear();
			}
		}
	}

	/**
	 * Each waiting listener receives the handshake's error code and message; resetting state to 0
	 * lets the next enqueue call startInit again.
	 */
	public void failPendingRequests(CmobException ex) {
		state = 0;
		synchronized (pendingRequests) {
			if (pendingRequests != null && pendingRequests.size() > 0) {
				int size = pendingRequests.size();
				for (int i = 0; i < size; i++) {
					PendingRequest request = pendingRequests.get(i);
					request.getListener().postOnFailure(ex.getErrorCode(),
							ex.getMessage());
				}
				pendingRequests.clear();
			}
		}

	}

	private void doRequest(int method, String tag, String path,
			Map<String, Object> params, XListener listener) {
		// The apiName becomes the tag argument of a fresh ApiRequest.
		ApiRequest apiRequest = new ApiRequest(appContext, method, tag, path,
				params);
		setConfig(config);
		executeRequest(apiRequest, listener);
	}

	private void executeRequest(final ApiRequest request,
			final XListener listener) {
		// The listener's start hook runs before the request is queued.
		listener.internalStart();
		BmobRequest jsonRequest = new BmobRequest(appContext, request,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {

						String jsonText = jsonObject.toString();
						// The path is compared after CommonUtils.stripHost, so this check does not
						// depend on the host part.
						if (CommonUtils.stripHost(request.path).endsWith(
								"/delcdnbatch")) {
							// the cdn batch delete response is not wrapped in ApiResult
							JsonParser jsonParser = new JsonParser();
							JsonElement element = jsonParser.parse(jsonText);
							listener.onSuccess(element);
						} else {
							// All other replies must be an ApiResult: code 200 hands its data to
							// onSuccess, and any other code fails with the server message, except
							// that a message mentioning "secretKey" is replaced with a generic
							// text. A reply with no result fails with 9002.
							ApiResult resp = JsonMapper.fromJson(jsonText,
									ApiResult.class);
							Result result = resp.getResult();
							if (result != null) {
								if (200 == result.getCode()) {// api接口请求正常
									listener.onSuccess(resp.getData());
								} else {
									String errorMsg = result.getMessage();
									if (errorMsg.contains("secretKey")) {
										errorMsg = "ApiResult prase error!";
									}
									listener.onFailure(result.getCode(),
											errorMsg);
								}
							} else {
								listener.onFailure(ErrorCodes.ERROR_CODE_9002,
										"ApiResult prase error!");
							}
						}
						// Runs after either callback, so the listener always gets onFinish for a
						// reply.
						listener.onFinish();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// When an HTTP status exists it becomes the error code; otherwise the
						// error class selects 9010 for timeout, 9016 for no connection and 9015
						// for anything else, with isAssignableFrom also matching subclasses.
						if (volleyError.networkResponse != null) {
							int code = volleyError.networkResponse.statusCode;
							listener.onFailure(code, volleyError.getMessage());
						} else {
							volleyError.printStackTrace();
							Class<?> cl = volleyError.getClass();
							if (TimeoutError.class.isAssignableFrom(cl)) {
								listener.onFailure(ErrorCodes.ERROR_CODE_9010,
										"The network is not normal.(Time out)");
							} else if (NoConnectionError.class
									.isAssignableFrom(cl)) {
								listener.onFailure(ErrorCodes.ERROR_CODE_9016,
										"The network is not available,please check your network!");
							} else {
								listener.onFailure(ErrorCodes.ERROR_CODE_9015,
										volleyError.toString());
							}
						}

						listener.onFinish();
					}
				});
		// The shared tag lets cancelAll(TAG) cancel every request this class has queued.
		jsonRequest.setTag(TAG);
		requestQueue.add(jsonRequest);
	}

	public void cancelAll(Object tag) {
		if (requestQueue != null)
			requestQueue.cancelAll(tag);
	}

	/**
	 * fetch list data
	 * 
	 * @param clzType
	 *        :找回具体指定类型
	 * @param listener
	 *        :参考调用GetListener,FindListener,SQLQueryListener
	 * @param isCache
	 *        :是否缓存查询结果
	 */
	@SuppressWarnings("unchecked")
	public <T> void fetchList(final Type clzType,
			final AbsBaseListener listener, final boolean isCache) {

		// The current config is the request to send and also the owner of the cacheKey used by
		// saveCache.
		final ApiRequest request = this.getConfig();
		enqueue(request, new XListener() {

			@Override
			public void onSuccess(JsonElement data) {

				// For a GetListener only the first element of "results" is delivered; an empty
				// array fails with 101 "data is not exist", and the cache is written only when the
				// array is non-empty.
				if (listener instanceof GetListener) {
					Gson gson = new GsonBuilder().create();

					String dataStr = data.getAsJsonObject()
							.getAsJsonArray("results").toString();
					// Gson first reads the elements as generic maps; each one is written back to
					// JSON and parsed again as clzType, because a raw List.class cannot carry the
					// element type.
					List<Object> list = gson.fromJson(dataStr, List.class);

					if (isCache && list.size() > 0) {
						saveCache(request, dataStr);
					}
					if (list.size() > 0) {
						T obj = gson.fromJson(gson.toJson(list.get(0)),
								clzType);
						((GetListener<T>) listener).onSuccess(obj);
					} else {
						((GetListener<T>) listener).onFailure(101,
								"data is not exist");
					}
				} else {

					Gson gson = new GsonBuilder().create();

					List<T> objList = new ArrayList<T>();
					String dataStr = data.getAsJsonObject()
							.getAsJsonArray("results").toString();
					List<Object> list = gson.fromJson(dataStr, List.class);
					if (isCache && list.size() > 0) {
						saveCache(request, dataStr);
					}
					// For other listeners every element is converted in order; with results
					// [{"a":1},{"a":2}] the list holds two clzType objects.
					for (int j = 0, length = list.size(); j < length; j++) {
						T obj = gson.fromJson(gson.toJson(list.get(j)),
								clzType);
						objList.add(obj);
					}
					if (listener instanceof FindListener) {
						((FindListener<T>) listener).onSuccess(objList);
					} else if (listener instanceof SQLQueryListener) {
						// The total comes from "count" when the reply has it and is 0 otherwise.
						int count = 0;
						if (data.getAsJsonObject().has("count")) {
							count = data.getAsJsonObject().get("count")
									.getAsInt();
						}
						((SQLQueryListener<T>) listener).done(
								new CmobQueryResult<T>(objList, count), null);
					}
				}
			}

			// Errors are routed to the callback of each listener type; a listener of any other
			// type receives nothing.
			@Override
			public void onFailure(int code, String msg) {

				if (listener instanceof GetListener) {
					((GetListener<?>) listener).onFailure(code, msg);
				} else if (listener instanceof FindListener) {
					((FindListener<?>) listener).onError(code, msg);
				} else if (listener instanceof SQLQueryListener) {
					((SQLQueryListener<?>) listener).done(null,
							new CmobException(code, msg));
				}
			}

			@Override
			public void onStart() {
				listener.onStart();
			}

			@Override
			public void onFinish() {
				listener.onFinish();
			}
		});

	}

	/**
	 * The results array is encoded with TextCodec and written to a path derived from the request's
	 * cacheKey.
	 */
	private void saveCache(ApiRequest request, String dataStr) {
		CacheHelper.putCache(appContext,
				CacheHelper.getCachePath(appContext, request.cacheKey),
				TextCodec.encode(dataStr));
	}

	public <T> boolean readCache(Type clzType, AbsBaseListener listener,
			long timeMillis) {
		// Reads the file that saveCache wrote for the same config, so this only finds data when
		// config matches the one fetchList used; timeMillis is passed to CacheHelper.getCache.
		String path = CacheHelper.getCachePath(appContext,
				config.cacheKey);
		Object obj = CacheHelper.getCache(appContext, path, timeMillis);
		if (obj == null) {
			if (listener != null) {
				if (listener instanceof GetListener) {
					((GetListener) listener).onFailure(ErrorCodes.ERROR_CODE_9009, "No cache data.");
				} else if (listener instanceof FindListener) {
					((FindListener) listener).onError(ErrorCodes.ERROR_CODE_9009, "No cache data.");
				} else if (listener instanceof SQLQueryListener) {
					((SQLQueryListener) listener).done(null, new CmobException(
							ErrorCodes.ERROR_CODE_9009, "No cache data."));
				}
			}
			// A miss reports 9009 "No cache data." to the listener and returns false; a hit
			// returns true after delivery.
			return false;
		}

		if (listener != null) {
			if (listener instanceof GetListener) {

				Gson gson = new GsonBuilder().create();

				// For a GetListener the cached results array's first element is the object.
				List<Object> list = gson.fromJson(obj.toString(), List.class);
				// fetchList caches only non-empty arrays, so a hit holds at least one element.
				Object resObj = gson.fromJson(gson.toJson(list.get(0)), clzType);
				((GetListener) listener).onSuccess(resObj);
			} else {
				List<T> objList = new ArrayList<T>();
				Gson gson = new GsonBuilder().create();
				List<Object> list = gson.fromJson(obj.toString(), List.class);
				for (int j = 0, length = list.size(); j < length; j++) {
					T resobj = gson.fromJson(gson.toJson(list.get(j)), clzType);
					objList.add(resobj);
				}
				// The cached array has no count, so a SQLQueryListener gets a result with count 0.
				if (listener instanceof FindListener) {
					((FindListener) listener).onSuccess(objList);
				} else if (listener instanceof SQLQueryListener) {
					((SQLQueryListener) listener).done(new CmobQueryResult<T>(
							objList, 0), null);
				}
			}
		}

		return true;
	}
}
