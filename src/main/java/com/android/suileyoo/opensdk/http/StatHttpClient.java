/*
 * Sends statistics bodies as asynchronous JSON POSTs through one shared client, and hands each
 * answer to the handler the caller passes in.
 */
package com.android.suileyoo.opensdk.http;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;

/**
 * Posts JSON bodies to the statistics server named by the system property renvavan.server.
 */
public final class StatHttpClient {
	private static final AsyncHttpClient client = new AsyncHttpClient();

	public static void post(String json, AsyncHttpResponseHandler handler) {
		// The property is read again on every call, so a changed value takes effect at the next
		// post.
		String url = System.getProperty("renvavan.server", "http://127.0.0.1:8765/");
		try {
			client.post(null, url, new StringEntity(json, "UTF-8"), "application/json", handler);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
