/*
 * Posts a res_version_check request built from the app key, package name and version code that
 * init recorded, and passes every outcome to the callback.
 */
package com.android.suileyoo.opensdk.version;

import com.android.suileyoo.opensdk.common.STCallBack;
import com.android.suileyoo.opensdk.count.RenvaVan;
import com.android.suileyoo.opensdk.exception.StatisticException;
import com.android.suileyoo.opensdk.http.StatHttpClient;
import com.android.suileyoo.opensdk.model.StatisticInfo;

/**
 * Asks the server for the app's latest patch; the result reaches callBack as VersionCheckHandler
 * reports it.
 */
public final class VersionCheck {

	public static void check(STCallBack callBack) {
		try {
			StatisticInfo info = RenvaVan.getStatisticInfo();
			String data = "&appkey=" + info.getAppKey() + "&package_name=" + info.getPackagename()
					+ "&version_code=" + info.getAppVersionCode();
			StatHttpClient.post("{\"para\":[\"mq=res_version_check&data=" + data + "\"]}", new VersionCheckHandler(callBack));
		} catch (StatisticException e) {
			// When getStatisticInfo fails, nothing is posted and the callback runs at once on the
			// calling thread; the test sees 2021 after init ran without the manifest entry.
			callBack.onFinished(e.getCode(), e.getMessage());
		}
	}
}
