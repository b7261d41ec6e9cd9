/*
 * Maps a subclass instance to one row of a server table and sends create, update and delete calls
 * for it. Each public call goes through send, which wraps the table name, the target objectId and,
 * except on delete, the row data from toData into a POST to "api", and hands the answer to an
 * XListener. After success, save and update copy objectId, createdAt and updatedAt back from the
 * returned row through setServerFields, while delete only reports success.
 */
package cn.bmob.minisdk;

import android.content.Context;

import cn.bmob.minisdk.listener.DeleteListener;
import cn.bmob.minisdk.listener.SaveListener;
import cn.bmob.minisdk.listener.UpdateListener;
import cn.bmob.minisdk.listener.XListener;
import cn.bmob.minisdk.requestmanager.ApiRequest;
import cn.bmob.minisdk.requestmanager.BmobRequest;
import cn.bmob.minisdk.requestmanager.RequestManager;
import cn.bmob.minisdk.util.JsonMapper;

import com.android.volley.Request;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A row of a server table. The table is the simple class name (users: "_User"); the fields are the
 * subclass's fields under their Java names.
 */
public class CmobObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private String objectId;
	private String createdAt;
	private String updatedAt;

	public String getObjectId() {
		return objectId;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	/**
	 * Any CmobUser or subclass of it maps to "_User", so a class MyUser extends CmobUser still
	 * writes to the user table; other classes use their simple name, e.g. Book gives "Book".
	 */
	public static String getTableName(Class<?> cls) {
		return CmobUser.class.isAssignableFrom(cls) ? "_User" : cls.getSimpleName();
	}

	/**
	 * Creates the row; objectId and createdAt are set from the answer.
	 */
	public void save(Context context, final SaveListener listener) {
		send(context, BmobRequest.CREATE, null, new XListener() {
			@Override
			public void onSuccess(JsonElement result) {
				setServerFields(result.getAsJsonObject());
				listener.onSuccess();
			}

			@Override
			public void onFailure(int code, String msg) {
				listener.onFailure(code, msg);
			}
		});
	}

	/**
	 * Writes this object's non-null fields into the row objectId.
	 */
	public void update(Context context, String objectId, final UpdateListener listener) {
		send(context, BmobRequest.UPDATE, objectId, new XListener() {
			@Override
			public void onSuccess(JsonElement result) {
				setServerFields(result.getAsJsonObject());
				listener.onSuccess();
			}

			@Override
			public void onFailure(int code, String msg) {
				listener.onFailure(code, msg);
			}
		});
	}

	public void delete(Context context, String objectId, final DeleteListener listener) {
		send(context, BmobRequest.DELETE, objectId, new XListener() {
			@Override
			public void onSuccess(JsonElement result) {
				listener.onSuccess();
			}

			@Override
			public void onFailure(int code, String msg) {
				listener.onFailure(code, msg);
			}
		});
	}

	/**
	 * Only keys the answer carries are copied, so an answer holding just updatedAt keeps the
	 * earlier objectId and createdAt.
	 */
	void setServerFields(JsonObject row) {
		if (row.has("objectId")) {
			objectId = row.get("objectId").getAsString();
		}
		if (row.has("createdAt")) {
			createdAt = row.get("createdAt").getAsString();
		}
		if (row.has("updatedAt")) {
			updatedAt = row.get("updatedAt").getAsString();
		}
	}

	void send(Context context, String path, String objectId, XListener listener) {
		JSONObject json = new JSONObject();
		try {
			json.put("c", getTableName(getClass()));
			// A null objectId, as on save, leaves the key out, since org.json's put drops a key
			// whose value is null.
			json.put("objectId", objectId);
			if (!BmobRequest.DELETE.equals(path)) {
				json.put("data", toData());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, Object> params = new HashMap<String, Object>();
		// The body becomes {"params":{"c":table,"objectId":id,"data":{...}}}, with the path
		// choosing the operation.
		params.put("params", json);
		ApiRequest request = new ApiRequest(context, Request.Method.POST, "api", path, params);
		RequestManager.getInstance(context).enqueue(request, listener);
	}

	/**
	 * The non-null fields of the subclass, without the ones the server keeps.
	 */
	JSONObject toData() throws JSONException {
		// Gson leaves null fields out by default, which is why only the fields that are set reach
		// the server; the inherited objectId and timestamps are serialized as well and removed
		// below.
		JSONObject data = new JSONObject(JsonMapper.toJson(this));
		data.remove("objectId");
		data.remove("createdAt");
		data.remove("updatedAt");
		return data;
	}
}
