/*
 * Handles the outcome of one StatHttpClient post made by UploadThread. On failure it writes back
 * the whole JSON array just sent, the cached backlog plus the new entry, so the next upload to
 * that cache file resends all of it. On success it deletes that file. The other callbacks only
 * log.
 */
package com.android.suileyoo.opensdk.count;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.android.suileyoo.opensdk.util.CacheStorage;

import java.io.File;

/**
 * The upload data string is kept only for logging.
 */
final class UploadResponseHandler extends AsyncHttpResponseHandler {
	private final String data;
	private final String cacheFileName;
	private final String jsonPayload;

	UploadResponseHandler(String data, String cacheFileName, String jsonPayload) {
		this.data = data;
		this.cacheFileName = cacheFileName;
		this.jsonPayload = jsonPayload;
	}

	@Override
	public final void onFailure(Throwable error, String content) {
		Log.i("", "统计上传失败 type:" + content);
		error.printStackTrace();
		// The file is replaced, not appended to, because the array already holds every entry that
		// was read from it.
		new CacheWriteThread(cacheFileName, jsonPayload).start();
		super.onFailure(error, content);
	}

	@Override
	public final void onFinish() {
		Log.i(RenvaVan.class.getSimpleName(), "统计上传结束type:");
		super.onFinish();
	}

	@Override
	public final void onStart() {
		Log.i(RenvaVan.class.getSimpleName(), "统计上传开始type:" + data);
		super.onStart();
	}

	@Override
	public final void onSuccess(String content) {
		CacheStorage.getInstance();
		// Deleting clears the backlog that this upload carried.
		File file = new File(RenvaVan.cacheDir + File.separator + cacheFileName);
		if (file.exists()) {
			file.delete();
		}
		Log.i(RenvaVan.class.getSimpleName(), "统计上传成功type:" + content);
		super.onSuccess(content);
	}
}
