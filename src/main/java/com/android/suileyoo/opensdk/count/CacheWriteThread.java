/*
 * Writes a string to a named file under RenvaVan.cacheDir on its own thread and replaces any
 * earlier contents, so that a failed upload's JSON array is waiting for the next upload to that
 * file name; IO errors are only printed.
 */
package com.android.suileyoo.opensdk.count;

import com.android.suileyoo.opensdk.util.CacheStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class CacheWriteThread extends Thread {
	private final String cacheFileName;
	private final String content;

	CacheWriteThread(String cacheFileName, String content) {
		this.cacheFileName = cacheFileName;
		this.content = content;
	}

	@Override
	public final void run() {
		try {
			CacheStorage.getInstance();
			FileOutputStream stream = new FileOutputStream(RenvaVan.cacheDir + File.separator + cacheFileName);
			try {
				stream.write(content.getBytes());
			} finally {
				stream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
