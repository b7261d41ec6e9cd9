/*
 * Defines integer error codes 9001 to 9019, each constant equal to the number in its name, plus
 * two fixed message strings.
 */
package cn.bmob.minisdk.util;

public class ErrorCodes {
	public static final int ERROR_CODE_9001 = 9001;
	public static final int ERROR_CODE_9002 = 9002;
	public static final int ERROR_CODE_9003 = 9003;
	public static final int ERROR_CODE_9004 = 9004;
	public static final int ERROR_CODE_9005 = 9005;
	public static final int ERROR_CODE_9006 = 9006;
	public static final int ERROR_CODE_9007 = 9007;
	public static final int ERROR_CODE_9008 = 9008;
	public static final int ERROR_CODE_9009 = 9009;
	public static final int ERROR_CODE_9010 = 9010;
	public static final int ERROR_CODE_9011 = 9011;
	public static final int ERROR_CODE_9012 = 9012;
	public static final int ERROR_CODE_9013 = 9013;
	public static final int ERROR_CODE_9014 = 9014;
	public static final int ERROR_CODE_9015 = 9015;
	public static final int ERROR_CODE_9016 = 9016;
	public static final int ERROR_CODE_9017 = 9017;
	public static final int ERROR_CODE_9018 = 9018;
	public static final int ERROR_CODE_9019 = 9019;
	
	/**
	 * These messages are separate from the numeric codes above; nothing here links a message to a
	 * code.
	 */
	public static final String CONTEXT_NULL_MESSAGE = "context is null.";
	public static final String INVALID_TABLE_NAME_MESSAGE = "BmobObject Object name(database table name) format is not correct.";
}
