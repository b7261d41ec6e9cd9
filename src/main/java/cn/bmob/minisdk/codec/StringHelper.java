package cn.bmob.minisdk.codec;

public class StringHelper {

	public static boolean isEmpty(CharSequence text) {
		return text == null || text.length() == 0;
	}

	/**
	 * Pads the text on the right with padChar up to length characters.
	 */
	public static String pad(String text, int length, String padChar) {
		StringBuilder sb = new StringBuilder(text);
		while (sb.length() < length) {
			sb.append(padChar);
		}
		return sb.toString();
	}

	public static String limitLength(String text, int max) {
		return text.length() > max ? text.substring(0, max) : text;
	}
}
