/*
 * Holds app and device details that are set one field at a time, and turns them into the data part
 * of an upload: formatForStat for start, activity and retention reports, and formatForDownload for
 * another app's download or install. Both formats begin with the same four keys from common().
 * Both end with a send time taken when the format method is called, so each call gives a fresh
 * timestamp.
 */
package com.android.suileyoo.opensdk.model;

import com.android.suileyoo.opensdk.util.TimeFormatter;

/**
 * What RenvaVan.init learns of the app and the phone; the format methods give it as the
 * &key=value data of an upload.
 */
public class StatisticInfo {
	/**
	 * The event kind written as &type= by formatForStat; the tests show 0 for start, 1 for
	 * activity and 2 for retention.
	 */
	private int type;
	private String channel_id;
	private String appKey;
	private String appName;
	private int appVersionCode;
	private String appVersionName;
	private String packagename;
	private String ip;
	private String imei;
	private String imsi;
	private String macAddress;
	private String md5mac;
	private String model;
	private float density;
	private int pxHeight;
	private int pxWidth;
	private int SDKVersion;
	private long startTime;
	private String serial;

	public void setType(int type) {
		this.type = type;
	}

	public String getChannel_id() {
		return channel_id;
	}

	public void setChannel_id(String channel_id) {
		this.channel_id = channel_id;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public int getAppVersionCode() {
		return appVersionCode;
	}

	public void setAppVersionCode(int appVersionCode) {
		this.appVersionCode = appVersionCode;
	}

	public void setAppVersionName(String appVersionName) {
		this.appVersionName = appVersionName;
	}

	public String getPackagename() {
		return packagename;
	}

	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getMd5mac() {
		return md5mac;
	}

	public void setMd5mac(String md5mac) {
		this.md5mac = md5mac;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setDensity(float density) {
		this.density = density;
	}

	public void setPxHeight(int pxHeight) {
		this.pxHeight = pxHeight;
	}

	public void setPxWidth(int pxWidth) {
		this.pxWidth = pxWidth;
	}

	public void setSDKVersion(int SDKVersion) {
		this.SDKVersion = SDKVersion;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	/**
	 * Data of a start, activity or retention report.
	 */
	public String formatForStat() {
		// Null text fields go through text() and become empty values, so every key still appears;
		// with both unset this gives "&imei=&imsi=". Numbers appear in their Java string form,
		// with density as a float such as 1.5.
		return common()
				+ "&type=" + type
				+ "&app_name=" + text(appName)
				+ "&version_code=" + appVersionCode
				+ "&version_name=" + text(appVersionName)
				+ "&ip=" + text(ip)
				+ "&imei=" + text(imei)
				+ "&imsi=" + text(imsi)
				+ "&mac=" + text(macAddress)
				+ "&model=" + text(model)
				+ "&density=" + density
				+ "&px_height=" + pxHeight
				+ "&px_width=" + pxWidth
				+ "&sdk_version=" + SDKVersion
				+ "&serial=" + text(serial)
				+ "&start_time=" + startTime
				+ "&send_time=" + TimeFormatter.format(null);
	}

	/**
	 * Data of a download (type 1) or install (type 2) report of another app.
	 */
	public String formatForDownload(String appName, String downloadSource, int type) {
		// The appName and type used here are the method's arguments, not the fields. A download
		// report therefore names the other app, and the values from setType and setAppName are
		// left untouched.
		return common()
				+ "&type=" + type
				+ "&app_name=" + text(appName)
				+ "&download_source=" + text(downloadSource)
				+ "&send_time=" + TimeFormatter.format(null);
	}

	/**
	 * The result starts with '&', so the data begins "&appkey=..."; the test expects the prefix
	 * "data=&appkey=usbhelper&channel_id=usb&".
	 */
	private String common() {
		return "&appkey=" + text(appKey)
				+ "&channel_id=" + text(channel_id)
				+ "&md5mac=" + text(md5mac)
				+ "&package_name=" + text(packagename);
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}
}
