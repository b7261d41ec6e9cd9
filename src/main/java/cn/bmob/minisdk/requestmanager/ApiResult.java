/*
 * Holds an answer's status (code and message) and its data payload, whose shape depends on the
 * request made.
 */
package cn.bmob.minisdk.requestmanager;

import com.google.gson.JsonElement;

/**
 * The envelope of every answer: {"result":{"code":200,"message":"ok"},"data":...}.
 */
public class ApiResult {
	private Result result;
	private JsonElement data;

	public Result getResult() {
		return result;
	}

	public JsonElement getData() {
		return data;
	}
}
