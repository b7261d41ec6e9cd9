/*
 * Builds queries against a remote "/query" or "/cloud_query" endpoint and sends them through the
 * shared RequestManager. The chainable addWhere, order and aggregate methods collect conditions in
 * one QueryParams object. Each fetch method sets a request type (1, 2, 4 or 5), serializes the
 * params, nests them under "params" in a POST ApiRequest and queues it. Typed lookups read the
 * entity class from the listener's generic superclass and go through queryWithPolicy, which
 * chooses between cache reads and network fetches. The static requestManager and apiRequest fields
 * are replaced by every call on any instance, and setConfig runs before queryWithPolicy because
 * fetchList and readCache take no request argument.
 */
package cn.bmob.minisdk;

import android.content.Context;
import android.text.TextUtils;

import cn.bmob.minisdk.datatype.CmobQueryResult;
import cn.bmob.minisdk.listener.AbsBaseListener;
import cn.bmob.minisdk.listener.BaseCallback;
import cn.bmob.minisdk.listener.FindCallback;
import cn.bmob.minisdk.listener.FindListener;
import cn.bmob.minisdk.listener.FindStatisticsListener;
import cn.bmob.minisdk.listener.GetCallback;
import cn.bmob.minisdk.listener.GetListener;
import cn.bmob.minisdk.listener.SQLQueryListener;
import cn.bmob.minisdk.listener.XListener;
import cn.bmob.minisdk.requestmanager.ApiRequest;
import cn.bmob.minisdk.requestmanager.QueryParams;
import cn.bmob.minisdk.requestmanager.RequestManager;
import cn.bmob.minisdk.util.ErrorCodes;

import com.android.volley.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云端查询 实体表
 */
public class CmobQuery<T> {
    /**
     * Read by queryByClass and by the SQLQueryListener path of querySqlWithArgs; findObjects with
     * a FindCallback, findStatistics and doSQLQuery with an XListener all bypass it.
     */
    private CachePolicy cachePolicy = CachePolicy.IGNORE_CACHE;
    /**
     * 5 × 3,600,000 ms = 18,000,000 ms, five hours, passed as the age limit to every readCache
     * call; the L suffix keeps the product a long.
     */
    private long cacheMaxAge = 5 * 3600000L;
    /**
     * Static, so every instance shares it; each request reassigns it from
     * RequestManager.getInstance(context).
     */
    private static RequestManager requestManager;
    private static ApiRequest apiRequest;

    /**
     * Sent as the "c" key only by queryCallback; the typed paths name the table through
     * setTableClass instead.
     */
    private String className;
    /**
     * One QueryParams object is reused for every call on this instance. The request type, table
     * class, objectId and SQL are overwritten per call. An SQL value set earlier stays in place
     * when a later call does not set it.
     */
    private QueryParams queryParams = new QueryParams();

    public CmobQuery() {
    }

    /**
     * @param className the table that findObjects(context, FindCallback) queries
     */
    public CmobQuery(String className) {
        this.className = className;
    }

    public enum CachePolicy {
        IGNORE_CACHE,
        CACHE_ONLY,
        NETWORK_ONLY,
        CACHE_ELSE_NETWORK,
        NETWORK_ELSE_CACHE,
        CACHE_THEN_NETWORK,
    }

    /**
     * Passes a null objectId, so the response's "results" array reaches callback.onSuccess as a
     * JSONArray.
     */
    public void findObjects(final Context context, final FindCallback callback) {
        queryCallback(context, null, callback);
    }

    /**
     * 通过 objectId回调查询
     * @param context ctx
     * @param objectId objectId
     * @param callback callback
     */
    private void queryCallback(Context context,String objectId,final BaseCallback callback) {

        if (context == null) {
            if (callback != null)
                callback.onFailure(ErrorCodes.ERROR_CODE_9012, ErrorCodes.CONTEXT_NULL_MESSAGE);
            return;
        }

        // Request type 1 is used only by this callback path; objectId is written every time so a
        // value from an earlier call does not carry over.
        queryParams.setRequestType(1);
        queryParams.setObjectId(objectId);
        JSONObject jsonObject = queryParams.toJson();
        try {
            // The table name is added after toJson, so it lives only in this request's JSON and
            // not in queryParams.
            jsonObject.put("c", className);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, Object> params = new HashMap<>();
        params.put("params", jsonObject);
        apiRequest = new ApiRequest(context, Request.Method.POST, "api", "/query", params);
        requestManager = RequestManager.getInstance(context);

        requestManager.enqueue(apiRequest, new XListener() {
            @Override
            public void onSuccess(JsonElement response) {
                if (callback != null) {
                    // A non-null objectId means a single-object lookup, and the callback is cast to
                    // GetCallback. Without an objectId it is cast to FindCallback, so the callback
                    // type must match the call that was made.
                    if (objectId != null) {
                        JSONObject jsonObject;
                        try {
                            // If the response text is not a JSON object, the GetCallback receives
                            // null instead of a failure.
                            jsonObject = new JSONObject(response.toString());
                        } catch (JSONException e) {
                            jsonObject = null;
                            e.printStackTrace();
                        }
                        ((GetCallback) callback).onSuccess(jsonObject);
                        return;
                    }

                    JSONArray jsonArray;
                    try {
                        // The Gson array is re-serialized and parsed into an org.json JSONArray;
                        // if parsing throws, the FindCallback receives null.
                        jsonArray = new JSONArray(response.getAsJsonObject().get("results").getAsJsonArray().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        jsonArray = null;
                    }


                    ((FindCallback) callback).onSuccess(jsonArray);
                }
            }

            @Override
            public void onFailure(int code, String errormsg) {
                if (callback != null)
                    callback.onFailure(code, errormsg);
            }
        });
    }


    public void findObjects(final Context context, final FindListener<T> listener) {
        if (context == null) {
            if (listener != null)
                listener.postOnFailure(ErrorCodes.ERROR_CODE_9012, ErrorCodes.CONTEXT_NULL_MESSAGE);
            return;
        }
        // The listener must be an anonymous or direct subclass that fixes T, such as new
        // FindListener<Foo>() {...}; otherwise the generic superclass is not a ParameterizedType
        // and the cast throws ClassCastException.
        Type type = listener.getClass().getGenericSuperclass();
        Class entityClass = (Class) ((ParameterizedType) type).getActualTypeArguments()[0];

        // A null objectId makes this a list query rather than a single-object lookup.
        queryByClass(context, null, entityClass, listener);
    }

    public CmobQuery<T> and(List<CmobQuery<T>> cmobQueries) {
        queryParams.addAnd(cmobQueries);
        return this;
    }

    private void queryByClass(final Context context,String objectId,Class<T> tClass,AbsBaseListener listener){

        // Type 2 marks the class-based query shared by findObjects(FindListener) and getObject;
        // tableClass and objectId are overwritten on each call.
        queryParams.setRequestType(2);
        queryParams.setObjectId(objectId);
        queryParams.setTableClass(tClass);
        JSONObject jsonObject = queryParams.toJson();

        Map<String, Object> params = new HashMap<>();
        params.put("params", jsonObject);
        apiRequest = new ApiRequest(context, Request.Method.POST, "api", "/query", params);
        requestManager = RequestManager.getInstance(context);

        // Stores the request so the policy methods act on it; NETWORK_ELSE_CACHE later reads it
        // back with getConfig.
        requestManager.setConfig(apiRequest);
        queryWithPolicy(context, cachePolicy, tClass, listener);
    }

    /**
     * 查询策略
     */
    @SuppressWarnings("unchecked")
    private void queryWithPolicy(Context context,
                                 CachePolicy policy, Class<T> tClass, AbsBaseListener listener) {
        switch (policy) {
            case IGNORE_CACHE:
                // The only fetchList call that passes false as its third argument; every other
                // policy passes true.
                requestManager.fetchList(tClass, listener, false);
                break;
            case CACHE_ELSE_NETWORK:
                // The network is contacted only when readCache returns false.
                if (!requestManager.readCache(tClass, listener,
                        cacheMaxAge)) {
                    requestManager.fetchList(tClass, listener, true);
                }
                break;
            case CACHE_ONLY:
                // readCache's result is ignored, so a cache miss leads to no network request.
                requestManager.readCache(tClass,
                        listener, cacheMaxAge);
                break;
            case CACHE_THEN_NETWORK:
                // The cache read and the network fetch both always run, so the listener may be
                // called once from each.
                requestManager.readCache(tClass,
                        listener, cacheMaxAge);
                requestManager.fetchList(tClass, listener, true);
                break;
            case NETWORK_ELSE_CACHE:
                // The listener is wrapped so that a network failure is not passed on. Instead the
                // query reruns with CACHE_ONLY on this query's own request, and the original error
                // code and message are dropped. CACHE_ONLY has no fallback, so this recursion goes
                // one level deep at most.
                final ApiRequest request = requestManager.getConfig();
                // A GetListener gets a GetListener wrapper; any other listener gets a FindListener
                // wrapper whose success is sent back to a FindListener or turned into a
                // CmobQueryResult for an SQLQueryListener.
                if (listener instanceof GetListener) {
                    requestManager.fetchList(tClass, new GetListener<T>() {
                        @Override
                        public void onSuccess(T t) {
                            ((GetListener) listener).onSuccess(t);
                        }

                        @Override
                        public void onFailure(int code, String msg) {
                            // Other requests may have replaced the shared config before this
                            // failure arrives, so this query's request is restored before the
                            // cache read.
                            requestManager.setConfig(request);
                            CmobQuery.this.queryWithPolicy(context, CachePolicy.CACHE_ONLY,
                                    tClass, listener);
                        }

                        @Override
                        public void onStart() {
                            listener.onStart();
                        }

                        @Override
                        public void onFinish() {
                            listener.onFinish();
                        }
                    }, true);
                } else {
                    requestManager.fetchList(tClass, new FindListener<T>() {

                        @Override
                        public void onSuccess(List<T> list) {
                            // A listener that is neither a FindListener nor an SQLQueryListener
                            // receives no success call from this wrapper.
                            if (listener instanceof FindListener) {
                                ((FindListener) listener).onSuccess(list);
                            } else if (listener instanceof SQLQueryListener) {
                                ((SQLQueryListener) listener).done(new CmobQueryResult<T>(
                                        list, 0), null);
                            }

                        }

                        @Override
                        public void onError(int code, String msg) {
                            requestManager.setConfig(request);
                            CmobQuery.this.queryWithPolicy(context, CachePolicy.CACHE_ONLY,
                                    tClass, listener);
                        }

                        @Override
                        public void onStart() {
                            if (listener != null)
                                listener.onStart();
                        }

                        @Override
                        public void onFinish() {
                            if (listener != null)
                                listener.onFinish();
                        }
                    }, true);
                }
                break;
            case NETWORK_ONLY:
                // Same as IGNORE_CACHE except that the flag passed to fetchList is true.
                requestManager.fetchList(tClass, listener, true);
                break;
        }

    }

    public void getObject(Context context,String objectId,GetListener<T> getListener) {
        // The objectId is checked before the context, so an empty objectId reports 9006 even when the
        // context is also null.
        if (TextUtils.isEmpty(objectId)) {
            if (getListener != null)
                getListener.postOnFailure(ErrorCodes.ERROR_CODE_9006, "objectId is null.");
            return;
        }
        if (context == null) {
            if (getListener != null)
                getListener.postOnFailure(ErrorCodes.ERROR_CODE_9012, ErrorCodes.CONTEXT_NULL_MESSAGE);
            return;
        }

        // The entity class is inferred the same way as in findObjects, so the same subclassing
        // rule applies to getListener.
        Type type = getListener.getClass().getGenericSuperclass();
        Class entityClass = (Class) ((ParameterizedType) type)
                .getActualTypeArguments()[0];

        // The non-empty objectId turns the type-2 query into a single-object lookup answered
        // through the GetListener.
        queryByClass(context, objectId, entityClass, getListener);
    }

    public CmobQuery<T> addWhereLessThan(String whereKey, Object whereValue) {
        queryParams.whereLessThan(whereKey, whereValue);
        return this;
    }

    public CmobQuery<T> addWhereLessThanOrEqualTo(String whereKey,
                                                  Object whereValue) {
        queryParams.whereLessThanOrEqualTo(whereKey, whereValue);
        return this;
    }

    public CmobQuery<T> addWhereGreaterThan(String whereKey,
                                            Object whereValue) {
        queryParams.whereGreaterThan(whereKey, whereValue);
        return this;
    }

    public CmobQuery<T> addWhereGreaterThanOrEqualTo(String whereKey,
                                                     Object whereValue) {
        queryParams.whereGreaterThanOrEqualTo(whereKey, whereValue);
        return this;
    }

    public CmobQuery<T> addWhereEqualTo(String whereKey,
                                        Object whereValue) {
        queryParams.whereEqualTo(whereKey, whereValue);
        return this;
    }

    public CmobQuery<T> addWhereNotEqualTo(String whereKey, Object whereValue) {
        queryParams.whereNotEqualTo(whereKey, whereValue);
        return this;
    }

    public CmobQuery<T> addWhereContainsAll(String whereKey,
                                            Collection<?> values) {
        queryParams.whereContainsAll(whereKey, values);
        return this;
    }

    public CmobQuery<T> addWhereContainedIn(String whereKey, Collection<? extends Object> values) {
        queryParams.whereContainedIn(whereKey, values);
        return this;
    }

    public CmobQuery<T> addWhereNotContainedIn(
            String whereKey, Collection<? extends Object> values) {
        queryParams.whereNotContainedIn(whereKey, values);
        return this;
    }

    public CmobQuery<T> addWhereMatches(String key, String regex) {
        queryParams.whereMatches(key, regex);
        return this;
    }

    public CmobQuery<T> addWhereContains(String key, String value) {
        // Pattern.quote wraps the value in \Q...\E, so regex characters match literally: "a.b"
        // becomes \Qa.b\E and matches only the text "a.b" anywhere in the field.
        addWhereMatches(key, Pattern.quote(value));
        return this;
    }

    public CmobQuery<T> addWhereStartsWith(String key, String value) {
        // For value "ab" the pattern is ^\Qab\E, anchored to the start of the field.
        String regex = "^" + Pattern.quote(value);
        addWhereMatches(key, regex);
        return this;
    }

    public CmobQuery<T> addWhereEndsWith(String key, String value) {
        // For value "ab" the pattern is \Qab\E$, anchored to the end of the field.
        String regex = Pattern.quote(value) + "$";
        addWhereMatches(key, regex);
        return this;
    }

    public JSONObject getWhere() {
        return queryParams.getWhere();
    }

    /**
     * set skip
     *
     * @return CmobQuery<T>
     */
    public CmobQuery setSkip(int skip) {
        // Returns the raw CmobQuery type, so calls chained after setSkip or setLimit lose the type
        // argument T.
        queryParams.setSkip(Integer.valueOf(skip));
        return this;
    }

    /**
     * set limit
     *
     * @return CmobQuery<T>
     */
    public CmobQuery setLimit(int limit) {
        queryParams.setLimit(Integer.valueOf(limit));
        return this;
    }

    public CmobQuery<T> addQueryKeys(String keys) {
        queryParams.setKeys(keys);
        return this;
    }

    public CmobQuery<T> order(String order) {
        queryParams.setOrder(order);
        return this;
    }

    public CmobQuery<T> or(List<CmobQuery<T>> queries) {
        queryParams.addOr(queries);
        return this;
    }

    /**
     * The aggregate settings (sum, average, max, min, having, groupby) stay in the reused params
     * and are also serialized by later queries on this instance.
     */
    public CmobQuery<T> sum(String[] keys) {
        queryParams.setSum(keys);
        return this;
    }

    public CmobQuery<T> average(String[] keys) {
        queryParams.setAverage(keys);
        return this;
    }

    public CmobQuery<T> max(String[] keys) {
        queryParams.setMax(keys);
        return this;
    }

    public CmobQuery<T> min(String[] keys) {
        queryParams.setMin(keys);
        return this;
    }

    public CmobQuery<T> having(HashMap<String, Object> conditionMap) {
        queryParams.setHaving(conditionMap);
        return this;
    }

    public CmobQuery<T> groupby(String[] keys) {
        queryParams.setGroupBy(keys);
        return this;
    }

    /**
     * The table class is passed explicitly here rather than inferred from the listener.
     */
    public void findStatistics(Context context, Class<?> tClass,
                               final FindStatisticsListener listener) {
        if (context == null) {
            if (listener != null)
                listener.onFailure(ErrorCodes.ERROR_CODE_9012, ErrorCodes.CONTEXT_NULL_MESSAGE);
            return;
        }
        // Type 4 sends the aggregate query; objectId is cleared so an earlier getObject id does
        // not narrow the statistics.
        queryParams.setRequestType(4);
        queryParams.setTableClass(tClass);
        queryParams.setObjectId(null);
        JSONObject jsonObject = queryParams.toJson();

        Map<String, Object> params = new HashMap<>();
        params.put("params", jsonObject);
        apiRequest = new ApiRequest(context, Request.Method.POST, "api", "/query", params);

        requestManager = RequestManager.getInstance(context);
        requestManager.enqueue(apiRequest, new XListener() {
            @Override
            public void onSuccess(JsonElement response) {
                JSONArray results = null;
                try {
                    JsonArray jArray = response.getAsJsonObject().get("results").getAsJsonArray();
                    // An empty "results" array gives the listener null, not an empty JSONArray; a
                    // JSONException is swallowed and also ends in null.
                    if (jArray.size() > 0) {
                        results = new JSONArray(jArray.toString());
                    }
                } catch (JSONException e) {

                }

                if (listener != null)
                    listener.onSuccess(results);
            }

            @Override
            public void onFailure(int code, String errormsg) {
                if (listener != null)
                    listener.onFailure(code, errormsg);
            }
        });
    }

    public void doSQLQuery(final Context context,
                           String sql, SQLQueryListener<T> handler) {
        // An empty argument array makes querySqlWithArgs skip setSqlValues, so placeholder values
        // from an earlier SQL call on this instance are still sent.
        doSQLQuery(context, sql, handler, new Object[0]);
    }

    /**
     * Sends the SQL straight to the XListener with no cache policy and without setting placeholder
     * values.
     */
    public void doSQLQuery(Context context, String sql, XListener listener) {
        queryParams.setRequestType(5);
        queryParams.setSql(sql);
        JSONObject jsonObject = queryParams.toJson();

        Map<String, Object> params = new HashMap<>();
        params.put("params", jsonObject);
        apiRequest = new ApiRequest(context, Request.Method.POST, "api", "/cloud_query", params);
        requestManager = RequestManager.getInstance(context);
        requestManager.setConfig(apiRequest);
        requestManager.enqueue(apiRequest, listener);
    }

    /**
     * 发起云端查询
     * @param context ctx
     * @param sql cql
     * @param handler handler
     * @param values 参数
     */
    public void doSQLQuery(final Context context,
                           String sql, SQLQueryListener<T> handler,
                           Object... values) {
        // The entity class is taken from the handler's generic superclass, so the handler must be
        // a subclass that fixes T.
        Type type = handler.getClass().getGenericSuperclass();
        Class entityClass = (Class) ((ParameterizedType) type)
                .getActualTypeArguments()[0];

        querySqlWithArgs(context, entityClass, sql, handler, values);
    }



    private void querySqlWithArgs(final Context context, Class<T> tClass, String sql,
                                  AbsBaseListener listener,
                                  Object... values) {
        queryParams.setRequestType(5);
        queryParams.setSql(sql);

        if (values != null && values.length > 0) {
            // Copies the array itself; the elements are the same object references the caller
            // passed.
            Object[] objects = new Object[values.length];
            for (int i = 0; i < values.length; i++) {
                objects[i] = values[i];
            }
            queryParams.setSqlValues(objects);
        }
        JSONObject jsonObject = queryParams.toJson();

        Map<String, Object> params = new HashMap<>();
        params.put("params", jsonObject);
        apiRequest = new ApiRequest(context, Request.Method.POST, "api", "/cloud_query", params);
        requestManager = RequestManager.getInstance(context);
        requestManager.setConfig(apiRequest);

        // An SQLQueryListener goes through the cache policy and an XListener is queued directly;
        // for any other listener the request is stored as config but never queued.
        if (listener instanceof SQLQueryListener)
            queryWithPolicy(context, cachePolicy, tClass, listener);
        else if (listener instanceof XListener) {
            requestManager.enqueue(apiRequest, (XListener) listener);
        }
    }

    /**
     * 向指定接口发送普通请求
     *
     * @param context     上下文
     * @param body        params
     * @param path        path
     * @param xlistener   callback
     */
    public static void queryNormal(Context context, JSONObject body, String path, final XListener xlistener) {
        if (context == null) {
            if (xlistener != null)
                xlistener.onFailure(ErrorCodes.ERROR_CODE_9012, ErrorCodes.CONTEXT_NULL_MESSAGE);
            return;
        }
        // The body ends up nested twice: {"params": {"data": body}}.
        JSONObject data = new JSONObject();
        try {
            data.put("data", body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, Object> params = new HashMap<>();
        params.put("params", data);
        // The path gets a leading slash, for example "sms_code_request" becomes
        // "/sms_code_request".
        apiRequest = new ApiRequest(context, Request.Method.POST, "api", "/" + path, params);
        requestManager = RequestManager.getInstance(context);
        requestManager.enqueue(apiRequest, new XListener() {
            @Override
            public void onSuccess(JsonElement response) {
                if (xlistener != null) {
                    // The response is handed on as a JSON object; no table parsing or cache policy
                    // is applied on this path.
                    xlistener.onSuccess(response.getAsJsonObject());
                }
            }

            @Override
            public void onFailure(int code, String errormsg) {
                if (xlistener != null)
                    xlistener.onFailure(code, errormsg);
            }
        });
    }

    /**
     * Sends only the phone number to sms_code_request; a context or network failure reaches
     * xlistener.onFailure through queryNormal.
     */
    public static void requestSMSCode(Context context, String mobilephone, XListener xlistener) {
        JSONObject body = new JSONObject();
        try {
            body.put("mobilePhoneNumber", mobilephone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queryNormal(context, body, "sms_code_request", xlistener);
    }

    /**
     * Sends the phone number, code, exp and token together to sms_code_verify through queryNormal.
     */
    public static void verifySmsCode(Context context, String mobilephone, String smscode, String exp, String token, XListener xlistener) {
        JSONObject body = new JSONObject();
        try {
            body.put("mobilePhoneNumber", mobilephone);
            body.put("code", smscode);
            body.put("exp", exp);
            body.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queryNormal(context, body, "sms_code_verify", xlistener);
    }
}
