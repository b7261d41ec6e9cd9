/*
 * Status part of an answer; getMessage gives "" instead of null.
 */
package cn.bmob.minisdk.requestmanager;

public class Result {
	private int code;
	private String message;

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message == null ? "" : message;
	}
}
