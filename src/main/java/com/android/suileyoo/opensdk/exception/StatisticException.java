package com.android.suileyoo.opensdk.exception;

/**
 * An SDK error with its numeric code, e.g. 2021 when init has not run.
 */
public class StatisticException extends Exception {
	private final int code;

	/**
	 * code is kept apart from the message so callers can hand it on, as VersionCheck passes it to
	 * STCallBack.
	 */
	public StatisticException(String message, int code) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
