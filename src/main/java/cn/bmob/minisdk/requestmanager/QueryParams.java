/*
 * Collects query settings through setters and where-builders, then renders them as one JSON body
 * with toJson. Conditions accumulate in the where object: equality stores the value under the
 * field, comparison and set operators share one nested object per field, and "$and"/"$or" embed
 * other queries' where objects. toJson copies where and leaves out each setting that is still
 * null.
 */
package cn.bmob.minisdk.requestmanager;

import cn.bmob.minisdk.CmobObject;
import cn.bmob.minisdk.CmobQuery;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of a /query or /cloud_query request:
 * {"requestType":n, "c":table, "objectId":id, "where":{...}, "order":"-createdAt", "limit":n,
 * "skip":n, "keys":"a,b", "sum"/"average"/"max"/"min"/"groupby":"a,b", "having":{...}, "sql":text,
 * "values":[...]}. A where value is either the value itself (equal to) or an object of operators
 * $lt $lte $gt $gte $ne $all $in $nin $regex; "$and"/"$or" hold arrays of where objects.
 */
public class QueryParams {
	private int requestType;
	private String objectId;
	private String table;
	/**
	 * Built up in place by the where methods; getWhere returns this same object, so changes made
	 * through it show up in later toJson calls.
	 */
	private JSONObject where = new JSONObject();
	private Integer skip;
	private Integer limit;
	private String keys;
	private String order;
	private String[] sum;
	private String[] average;
	private String[] max;
	private String[] min;
	private String[] groupBy;
	private HashMap<String, Object> having;
	private String sql;
	private Object[] sqlValues;

	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public void setTableClass(Class<?> tableClass) {
		this.table = CmobObject.getTableName(tableClass);
	}

	public JSONObject getWhere() {
		return where;
	}

	public <T> void addAnd(List<CmobQuery<T>> queries) {
		putQueries("$and", queries);
	}

	public <T> void addOr(List<CmobQuery<T>> queries) {
		putQueries("$or", queries);
	}

	/**
	 * A second addAnd or addOr replaces the earlier array under the same key rather than appending
	 * to it.
	 */
	private <T> void putQueries(String key, List<CmobQuery<T>> queries) {
		JSONArray array = new JSONArray();
		for (CmobQuery<T> query : queries) {
			array.put(query.getWhere());
		}
		put(where, key, array);
	}

	public void whereLessThan(String key, Object value) {
		addCondition(key, "$lt", value);
	}

	public void whereLessThanOrEqualTo(String key, Object value) {
		addCondition(key, "$lte", value);
	}

	public void whereGreaterThan(String key, Object value) {
		addCondition(key, "$gt", value);
	}

	public void whereGreaterThanOrEqualTo(String key, Object value) {
		addCondition(key, "$gte", value);
	}

	/**
	 * Replaces any operator object already on the key, e.g. whereLessThan("age", 30) then
	 * whereEqualTo("age", 20) leaves {"age":20}.
	 */
	public void whereEqualTo(String key, Object value) {
		put(where, key, value);
	}

	public void whereNotEqualTo(String key, Object value) {
		addCondition(key, "$ne", value);
	}

	public void whereContainsAll(String key, Collection<?> values) {
		addCondition(key, "$all", new JSONArray(values));
	}

	public void whereContainedIn(String key, Collection<?> values) {
		addCondition(key, "$in", new JSONArray(values));
	}

	public void whereNotContainedIn(String key, Collection<?> values) {
		addCondition(key, "$nin", new JSONArray(values));
	}

	public void whereMatches(String key, String regex) {
		addCondition(key, "$regex", regex);
	}

	private void addCondition(String key, String operator, Object value) {
		// optJSONObject returns null when the key holds a plain value, so an earlier whereEqualTo
		// on the field is replaced by a fresh operator object; otherwise operators merge, e.g.
		// whereGreaterThan("age", 18) then whereLessThan("age", 30) gives
		// {"age":{"$gt":18,"$lt":30}}.
		JSONObject condition = where.optJSONObject(key);
		if (condition == null) {
			condition = new JSONObject();
			put(where, key, condition);
		}
		put(condition, operator, value);
	}

	public void setSkip(Integer skip) {
		this.skip = skip;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public void setKeys(String keys) {
		this.keys = keys;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public void setSum(String[] sum) {
		this.sum = sum;
	}

	public void setAverage(String[] average) {
		this.average = average;
	}

	public void setMax(String[] max) {
		this.max = max;
	}

	public void setMin(String[] min) {
		this.min = min;
	}

	public void setHaving(HashMap<String, Object> having) {
		this.having = having;
	}

	public void setGroupBy(String[] groupBy) {
		this.groupBy = groupBy;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public void setSqlValues(Object[] sqlValues) {
		this.sqlValues = sqlValues;
	}

	/**
	 * A new object each call, so callers may add to it.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// requestType is an int, so it is always sent, as 0 when never set; the other keys put
			// with a null value are dropped by org.json's put.
			json.put("requestType", requestType);
			json.put("c", table);
			json.put("objectId", objectId);
			if (where.length() > 0) {
				// Copied by reparsing its text, so later where changes do not alter a body already
				// built.
				json.put("where", new JSONObject(where.toString()));
			}
			json.put("order", order);
			json.put("limit", limit);
			json.put("skip", skip);
			json.put("keys", keys);
			json.put("sum", join(sum));
			json.put("average", join(average));
			json.put("max", join(max));
			json.put("min", join(min));
			json.put("groupby", join(groupBy));
			if (having != null) {
				json.put("having", new JSONObject(having));
			}
			json.put("sql", sql);
			if (sqlValues != null) {
				json.put("values", new JSONArray(java.util.Arrays.asList(sqlValues)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Turns {"a","b"} into "a,b"; null gives null so the key is dropped, while an empty array
	 * gives "" and the key is sent.
	 */
	private static String join(String[] keys) {
		if (keys == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(key);
		}
		return sb.toString();
	}

	private static void put(JSONObject json, String key, Object value) {
		try {
			// Collections become JSONArrays, so a List passed to whereEqualTo is sent as a JSON
			// array; on a JSON error the trace is printed and the key is left unset.
			json.put(key, value instanceof Collection ? new JSONArray((Collection<?>) value) : value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
