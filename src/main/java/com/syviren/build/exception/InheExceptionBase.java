package com.syviren.build.exception;

/**
 * Business error carrying the numeric code that controllers return in ResultInfo.
 */
public class InheExceptionBase extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Boxed so getErrorCode can fill ResultInfo's Integer code directly. The constructor takes an
	 * int, so this is never null.
	 */
	private final Integer errorCode;

	public InheExceptionBase(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public Integer getErrorCode() {
		return errorCode;
	}
}
