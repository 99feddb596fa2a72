/*
 * Static entry point for usage statistics. init reads the package, manifest metadata and device
 * details into one shared StatisticInfo, and starts a Timer running ProcessPollTask, which reads
 * and updates the foreground and background fields here. Each report method stamps a type, and
 * optionally a channel, on that shared info and passes a formatted string to startUpload, which
 * starts an UploadThread keyed by a cache file name. finish reports the stay time and stops the
 * timer. Report calls made before init, or after init failed, do nothing because statisticInfo is
 * null.
 */
package com.android.suileyoo.opensdk.count;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.android.suileyoo.opensdk.exception.StatisticException;
import com.android.suileyoo.opensdk.model.StatisticInfo;
import com.android.suileyoo.opensdk.util.TimeFormatter;
import com.renvavan.usbhelper.FileTransferHelper;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class RenvaVan {
    public static final String METE_DATA_CHANNEL_ID = "renvavan_channel";
    public static final String METE_DATA_RES_ID_KEY = "renvavan_key";
    /**
     * In milliseconds, 30 000 ms = 30 s; it is both the poll delay and period and how long
     * ProcessPollTask waits in the background before reporting.
     */
    public static final long MIN_TIME = 30000;
    public static final int STATISTIC_TYPE_ACTIVITY = 1;
    public static final int STATISTIC_TYPE_RETENTION = 2;
    public static final int STATISTIC_TYPE_START = 0;
    /**
     * Set by init and again by ProcessPollTask when the app returns to the foreground; finish and
     * the poll measure stay time from it.
     */
    static long foregroundStartTime;
    static String packageName;
    private static Timer statTimer;
    /**
     * Stamped by ProcessPollTask on the first poll that sees the app backgrounded or locked.
     */
    static long backgroundStartTime;
    static boolean inBackground = false;
    /**
     * Cleared after a poll reports and set again once the app is seen in the foreground, so one
     * background spell yields at most one poll report.
     */
    static boolean canReport = true;
    /**
     * Set to the context's cache directory by init; UploadThread, CacheWriteThread and
     * UploadResponseHandler build cache file paths from it.
     */
    static String cacheDir = "";
    private static StatisticInfo statisticInfo = null;
    private static TimerTask pollTask = null;
    private static ConnectivityManager connectivityManager = null;
    static ActivityManager activityManager = null;
    static KeyguardManager keyguardManager = null;
    /**
     * Copied from init's argument; when false, init creates no timer or poll task.
     */
    private static boolean timerEnabled = true;
    /**
     * Public switch that gates the Log.i calls in this class.
     */
    public static boolean DEBUG = false;

	/**
	 * Copied from statisticInfo during init and read only by finish's debug log.
	 */
	private static String appKey = null;

    static {
        // Instantiated only for its constructor's side effects when this class loads.
        new CountBootstrap();
    }

    /**
     * Uses the same mq and cache file name as retention, so both share one cached backlog and
     * differ only by type.
     */
    public static void activity() {
        if (statisticInfo != null) {
            statisticInfo.setType(STATISTIC_TYPE_ACTIVITY);
            startUpload("com.android.loadstar.activity.activity", "res_active_stay", statisticInfo.formatForStat());
        }
    }

    /**
     * setChannel_id changes the shared statisticInfo, so this channel stays in effect for every
     * later report until another is set.
     */
    public static void activity(String channel) {
        if (statisticInfo != null) {
            statisticInfo.setType(STATISTIC_TYPE_ACTIVITY);
            statisticInfo.setChannel_id(channel);
            startUpload("com.android.loadstar.activity.activity", "res_active_stay", statisticInfo.formatForStat());
        }
    }

    /**
     * Example: origJson ["a"] with entry b parses, gains b and returns ["a","b"]. Null or empty
     * origJson gives ["b"] by string concatenation. If origJson fails to parse, the JSONException
     * is printed and entry is returned alone, not inside an array.
     */
    static String appendJsonEntry(String origJson, String entry) {
		String newJson = entry;

		if (origJson == null || "".equals(origJson)) {
			newJson = "[\"" + entry + "\"]";
		} else {
			JSONArray array;
			try {
				array = new JSONArray(origJson);
				array.put(entry);
				newJson = array.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return newJson;
	}

    /**
     * Type 1 with formatForDownload's flag 1 marks a download; install uses 2 for both. Both share
     * the download cache file, so their cached backlogs are resent together.
     */
    public static void download(String appName, String downloadSource, String channel) {
        if (statisticInfo != null) {
            statisticInfo.setType(1);
            statisticInfo.setChannel_id(channel);
            startUpload("com.android.loadstar.activity.download", "res_down_setup", statisticInfo.formatForDownload(appName, downloadSource, 1));
        }
    }

    /**
     * Reports the time since foregroundStartTime before stopping the timer. Nulling the managers
     * also makes any later poll skip its work.
     */
    public static void finish() {
		if (DEBUG) {
			Log.i("finish", "appkey:" + appKey);
		}
		// Stay time runs from the last foreground start, set by init or by the poll when the app
		// came back.
		uploadStayTime(System.currentTimeMillis() - foregroundStartTime);
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
        if (statTimer != null) {
            statTimer.cancel();
            statTimer = null;
        }
        // These are set only by init, so after finish the polls and connection checks need a new
        // init.
        connectivityManager = null;
        activityManager = null;
        keyguardManager = null;
    }

	/**
	 * Returns the first non-loopback IPv4 address over all interfaces. If none matches, the last
	 * address examined is returned, which may be loopback or IPv6; if enumeration throws before
	 * any address is seen, the result is "".
	 */
	public static String getLocalIpAddress() {
		String localIp = "";
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					localIp = inetAddress.getHostAddress();
					if (!inetAddress.isLoopbackAddress()&& InetAddressUtils.isIPv4Address(localIp)) {
						return localIp;
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return localIp;
	}

    /**
     * Throws instead of returning null, so callers learn that init did not run or failed.
     */
    public static StatisticInfo getStatisticInfo() throws StatisticException {
        if (statisticInfo == null) {
            throw new StatisticException("LoadStar not init before getStatisticInfo(), please call LoadStar.init(context) in the launch acitivity", 2021);
        }
        return statisticInfo;
    }

	/**
	 * Same as init(context, true), so the poll timer runs.
	 */
	public static void init(Context context) {
        init(context, true);
	}

    public static void init(Context context, boolean timerEnabled) {
		cacheDir = context.getCacheDir().toString();
        RenvaVan.timerEnabled = timerEnabled;
        packageName = context.getPackageName();
		if (DEBUG) {
			android.util.Log.i("RenvaVan", "init:packageName=" + packageName);
		}

        // Kept in static fields for ProcessPollTask and the connection checks; finish nulls them
        // again.
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (DEBUG) {
			android.util.Log.i("RenvaVan", "init:" + activityManager);
		}
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		if (DEBUG) {
			android.util.Log.i("RenvaVan", "init:" + keyguardManager);
		}
        RenvaVan.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first stay-time report counts from this moment.
        foregroundStartTime = System.currentTimeMillis();


        try {
			if (DEBUG) {
				android.util.Log.i("RenvaVan", "init:initStatisticInfo");
			}
            // A fresh StatisticInfo replaces any earlier one, so a channel or type set before a
            // repeated init is lost.
            statisticInfo = new StatisticInfo();
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            DisplayMetrics dm = context.getResources().getDisplayMetrics();

            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo p = pm.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
                statisticInfo.setAppVersionCode(p.versionCode);
                statisticInfo.setAppVersionName(p.versionName);
                statisticInfo.setAppName(p.applicationInfo.loadLabel(pm).toString());
                ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
				// A missing app key throws StatisticException, which the outer catch turns into
				// statisticInfo = null, so every later report is skipped. The channel is optional
				// and only logged when absent.
				if (appInfo.metaData.get(METE_DATA_RES_ID_KEY) == null) {
					if (DEBUG) {
						android.util.Log.i("RenvaVan", "init:app key is not found, please set app key in the AndroidManifest.xml");
					}
					throw new StatisticException("appkey is not found, please set appkey in AndroidManifest.xml", 2022);
				} else {
                    if (appInfo.metaData.get(METE_DATA_CHANNEL_ID) == null) {
						if (DEBUG) {
							android.util.Log.i("RenvaVan", "init:" + METE_DATA_CHANNEL_ID + " is not found");
						}
                    }else {
                        statisticInfo.setChannel_id(appInfo.metaData.get(METE_DATA_CHANNEL_ID).toString());
						if (DEBUG) {
							android.util.Log.i("RenvaVan", "init:" + METE_DATA_CHANNEL_ID + ":"
									+ statisticInfo.getChannel_id());
						}
                    }
                }
				// Reached only when the key exists, since the missing case threw above.
				statisticInfo.setAppKey(appInfo.metaData.get(METE_DATA_RES_ID_KEY).toString());
			    appKey = statisticInfo.getAppKey();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            statisticInfo.setPackagename(packageName);
            statisticInfo.setIp(getLocalIpAddress());
            statisticInfo.setImei(telephonyManager.getDeviceId());
            statisticInfo.setImsi(telephonyManager.getSubscriberId());
            statisticInfo.setMacAddress(info.getMacAddress());
            statisticInfo.setModel(android.os.Build.MODEL);
            statisticInfo.setDensity(dm.density);
            statisticInfo.setPxHeight(dm.heightPixels);
            statisticInfo.setPxWidth(dm.widthPixels);
            statisticInfo.setSDKVersion(Build.VERSION.SDK_INT);
            statisticInfo.setStartTime(System.currentTimeMillis());
            statisticInfo.setSerial(Build.CPU_ABI);
            // md5mac is an MD5 of the IMEI plus a fixed suffix; uploadStayTime sends it.
            statisticInfo.setMd5mac(FileTransferHelper.md5(statisticInfo.getImei() + "loadstart"));
			if (DEBUG) {
				android.util.Log.i("RenvaVan", "init succed");
			}
        } catch (Exception exception) {
            statisticInfo = null;
			if (DEBUG) {
				android.util.Log.i("RenvaVan", "init failed");
			}
            exception.printStackTrace();
        }

        // The timer is scheduled even when init failed above. It polls every 30 s after an initial
        // 30 s delay. A timer from an earlier init stops first.
        if (statTimer != null) {
            statTimer.cancel();
        }
        if (RenvaVan.timerEnabled) {
            statTimer = new Timer();
            pollTask = new ProcessPollTask();
            statTimer.scheduleAtFixedRate(pollTask, MIN_TIME, MIN_TIME);
        }
	}


    public static void install(String appName, String downloadSource, String channel) {
        if (statisticInfo != null) {
            statisticInfo.setType(2);
            statisticInfo.setChannel_id(channel);
            startUpload("com.android.loadstar.activity.download", "res_down_setup", statisticInfo.formatForDownload(appName, downloadSource, 2));
        }
    }

    /**
     * connectivityManager is set by init and nulled by finish, so these checks rely on being
     * called between the two.
     */
    public static boolean is2Or3GConnected() {
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // null on a device without that kind of network
        return info != null && info.isConnected();
    }

    public static boolean isConnected() {
        // The non-short-circuit | queries both Wi-Fi and mobile state on every call.
        return isWifiConnected() | is2Or3GConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    public static void retention() {
        if (statisticInfo != null) {
            statisticInfo.setType(STATISTIC_TYPE_RETENTION);
            startUpload("com.android.loadstar.activity.activity", "res_active_stay", statisticInfo.formatForStat());
        }
    }

    /**
     * The delay and channel go to RetentionThread on its own thread, so this returns as soon as
     * the thread starts.
     */
    public static void retention(long delay, String channel) {
        new RetentionThread(delay, channel).start();
    }

    public static void retention(String channel) {
        if (statisticInfo != null) {
            statisticInfo.setType(STATISTIC_TYPE_RETENTION);
            statisticInfo.setChannel_id(channel);
            startUpload("com.android.loadstar.activity.activity", "res_active_stay", statisticInfo.formatForStat());
        }
    }

    /**
     * start has its own cache file name, separate from activity and retention.
     */
    public static void start() {
        if (statisticInfo != null) {
            statisticInfo.setType(STATISTIC_TYPE_START);
            startUpload("com.android.loadstar.activity.start", "res_active_stay", statisticInfo.formatForStat());
        }
    }

    public static void start(String channel) {
        if (statisticInfo != null) {
            statisticInfo.setType(STATISTIC_TYPE_START);
            statisticInfo.setChannel_id(channel);
            startUpload("com.android.loadstar.activity.start", "res_active_stay", statisticInfo.formatForStat());
        }
    }

	/**
	 * Builds a query-style string. time_length is in whole seconds by integer division, e.g. 95
	 * 400 ms gives 95. A null app key or package name becomes an empty value, and md5mac is
	 * appended as is.
	 */
	static void uploadStayTime(long stayTime) {
		if (statisticInfo != null) {
			String data = "&appkey=" + (statisticInfo.getAppKey() == null ? "" : statisticInfo.getAppKey());
			data += "&time_length=" + (stayTime / 1000);
			data += "&md5mac=" + (statisticInfo.getMd5mac());
			data += "&package_name=" + (statisticInfo.getPackagename() == null ? "" : statisticInfo.getPackagename());
			data += "&send_time=" + TimeFormatter.format(null);
			startUpload("com.android.loadstar.activity.game_length", "time_in_game", data);
		}
	}

	/**
	 * The file name is both the cache file key and the first argument here, but UploadThread takes
	 * mq and data first and the file name last.
	 */
	private static void startUpload(String fileName, String mq, String data) {
		new UploadThread(mq, data, fileName).start();
	}
}
