package cn.bmob.minisdk.expection;

/**
 * Represents errors that can occur when communicating with the server
 */
public class CmobException extends Exception{
	
	private static final long serialVersionUID = 1L;
	/**
	 * Stays 0 unless a constructor taking theCode is used, so getErrorCode cannot tell a code of 0
	 * apart from no code at all.
	 */
	private int exceptionCode;

	/**
	 * Creates a new CmobException.
	 */
	public CmobException() {
		super();
	}

	/**
	 * Creates a new CmobException with a detail message.
	 * 
	 * @param message
	 *            The detail message for this exception.
	 */
	public CmobException(String message) {
		super(message);
	}
	
	/**
	 * Creates a new CmobException with a detail message, a reference
	 * to the Throwable that caused this exception.
	 * 
	 * @param message
	 *            The detail message for this exception.
	 * @param throwable
	 *            the Throwable that caused this exception.
	 */
	public CmobException(String message, Throwable throwable) {
		super(message, throwable);
	}

	/**
	 * Creates a new CmobException with a reference to the Throwable
	 * that caused this exception.
	 * 
	 * @param throwable
	 *            the Throwable that caused this exception.
	 */
	public CmobException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Creates a new CmobException with a detail message and the error code.
	 * 
	 * @param theCode
	 *            The error code indicating the problem that occurred.
	 * @param detailMessage
	 *            the detail message.
	 * @param throwable
	 *            the Throwable that caused this exception.
	 */
	public CmobException(int theCode, String detailMessage, Throwable throwable) {
		// The message and cause go to Exception; only the code is kept in this class.
		super(detailMessage, throwable);
		exceptionCode = theCode;
	}

	/**
	 * Creates a new CmobException with an error code and a reference to the
	 * Throwable that gives details about the problem that occurred.
	 * 
	 * @param theCode
	 *            The error code indicating the problem that occurred.
	 * @param throwable
	 *            the Throwable that caused this exception.
	 */
	public CmobException(int theCode, Throwable throwable) {
		// With only a cause, Exception takes the cause's toString() as the message.
		super(throwable);
		exceptionCode = theCode;
	}

	/**
	 * Creates a new CmobException with a detail message and the error code.
	 * 
	 * @param theCode
	 *            The error code indicating the problem that occurred.
	 * @param detailMessage
	 *            the detail message.
	 */
	public CmobException(int theCode, String detailMessage) {
		super(detailMessage);
		exceptionCode = theCode;
	}

	/**
	 * Creates a new CmobException with an error code.
	 * 
	 * @param theCode
	 *            The error code indicating the problem that occurred.
	 */
	public CmobException(int theCode) {
		super();
		exceptionCode = theCode;
	}

	/**
	 * Returns 0 for exceptions built without a code.
	 */
	public int getErrorCode() {
		return exceptionCode;
	}

}
