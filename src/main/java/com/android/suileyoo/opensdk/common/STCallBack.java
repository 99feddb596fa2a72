package com.android.suileyoo.opensdk.common;

/**
 * Receives the result of an SDK request: a result code and its message or data.
 */
public interface STCallBack {
	/**
	 * Called once per request; code tells which outcome, and message carries the text or data that
	 * outcome has.
	 */
	void onFinished(int code, String message);
}
