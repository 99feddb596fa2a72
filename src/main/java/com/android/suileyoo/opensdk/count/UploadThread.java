/*
 * Sends one statistics entry together with any entries left from failed uploads to the same cache
 * file. It reads the cached JSON array, appends "mq=…&data=…" through RenvaVan.appendJsonEntry,
 * wraps the array as {"para":[...]} and posts it. UploadResponseHandler then deletes or rewrites
 * the cache file.
 */
package com.android.suileyoo.opensdk.count;

import android.util.Log;

import com.android.suileyoo.opensdk.http.StatHttpClient;
import com.android.suileyoo.opensdk.util.CacheStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.http.util.EncodingUtils;

final class UploadThread extends Thread {
	private final String mq;
	private final String data;
	private final String cacheFileName;

	UploadThread(String mq, String data, String cacheFileName) {
		this.mq = mq;
		this.data = data;
		this.cacheFileName = cacheFileName;
	}

	@Override
	public final void run() {
		String jsonPara = "mq=" + mq + "&data=" + data;
		String jsonStr;

		// Load entries cached by earlier failed uploads, if any.
		try {
			CacheStorage.getInstance();
			File file = new File(RenvaVan.cacheDir + File.separator + cacheFileName);
			// A missing file throws FileNotFoundException, an IOException, so the first upload
			// starts from "" and appendJsonEntry makes a one-entry array.
			FileInputStream stream = new FileInputStream(file);
			byte[] buffer = new byte[stream.available()];
			stream.read(buffer);
			jsonStr = EncodingUtils.getString(buffer, "UTF-8");
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
			jsonStr = "";
		}

		String paraArray = RenvaVan.appendJsonEntry(jsonStr, jsonPara);
		// Example: the cache ["mq=x&data=a"] plus a new entry gives
		// {"para":["mq=x&data=a","mq=x&data=b"]}.
		jsonStr = "{\"para\":" + paraArray + "}";
		Log.i("", "jsonStr:" + jsonStr);

		StatHttpClient.post(jsonStr, new UploadResponseHandler(data, cacheFileName, paraArray));
	}
}
