/*
 * Builds an object from the version server's JSON text; only parse sets the fields, and callers
 * read them through the getters.
 */
package com.android.suileyoo.opensdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The version server's answer: a status, a message, and with status 1 the latest patch.
 */
public class VersionResponse {
	private int status;
	private String message;
	private String resId;
	private String resPath;
	private String resName;
	private long resSize;
	private int resVersion;
	private String upInfo;
	private boolean enforcement;

	/**
	 * Throws JSONException when the text is no JSON object or has no status.
	 */
	public static VersionResponse parse(String content) throws JSONException {
		JSONObject object = new JSONObject(content);
		VersionResponse response = new VersionResponse();
		// getInt makes status required. Every other key is read with an opt method, so a missing
		// key gives "" for text, 0 for numbers and false for the flag instead of an error.
		response.status = object.getInt("status");
		response.message = object.optString("message");
		response.resId = object.optString("resId");
		response.resPath = object.optString("resPath");
		response.resName = object.optString("resName");
		response.resSize = object.optLong("resSize");
		response.resVersion = object.optInt("resVersion");
		// Two JSON keys differ from the field names: "upinfo" is all lower case, and the
		// enforcement flag comes from "isEnforcement".
		response.upInfo = object.optString("upinfo");
		response.enforcement = object.optBoolean("isEnforcement");
		return response;
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public String getResId() {
		return resId;
	}

	public String getResPath() {
		return resPath;
	}

	public String getResName() {
		return resName;
	}

	public long getResSize() {
		return resSize;
	}

	public int getResVersion() {
		return resVersion;
	}

	public String getUpInfo() {
		return upInfo;
	}

	public boolean isEnforcement() {
		return enforcement;
	}
}
