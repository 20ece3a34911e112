package com.motorola.android.motophoneportal.handlers;

/**
 * 
 * A special case of the exception class that it is thrown when a serious
 * problem occurs with a handler.
 */
public class HandlerException extends Exception {

	/** For serialization *. */
	private static final long serialVersionUID = 1L;

	/** The cause of the exception or null if it has no cause */
	private Throwable mRootCause;

	/** Package-private to limit use of the default constructor */
	HandlerException() {
		super();
	}

	/**
	 * Creates a new exception with specified message.
	 * @param error
	 */
	public HandlerException(String error) {
		super(error);
	}

	/**
	 * Creates a new exception with a specified error message and root cause.
	 * @param error
	 * @param cause
	 */
	public HandlerException(String error, Throwable cause) {
		super(error);
		this.mRootCause = cause;
	}

	/**
	 * Creates a new exception with specified root cause.
	 * @param cause
	 */
	public HandlerException(Throwable cause) {
		super();
		this.mRootCause = cause;
	}

	public Throwable getRootCause() {
		return mRootCause;
	}
}
