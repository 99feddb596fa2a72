package com.android.suileyoo.opensdk.util;

/**
 * The one cache store; the cache files themselves live in RenvaVan.cacheDir.
 */
public final class CacheStorage {
	/**
	 * Made eagerly when the class loads, so getInstance never returns null and needs no lock.
	 */
	private static final CacheStorage instance = new CacheStorage();

	private CacheStorage() {
	}

	public static CacheStorage getInstance() {
		return instance;
	}
}
