/*
 * Holds the socket and packet-size constants for file transfer, and converts between symbolic
 * directory keys and absolute device paths. getOSStoragePath maps a key such as DIRECTORY_DCIM to
 * a path, and getSearchPath maps a path back to its key. Both read the current external-storage
 * state on every call, both use getAbsolutePath for the public media folders, and both return
 * their input unchanged when nothing matches. launchApp starts another installed package by its
 * launch intent.
 */
package com.renvavan.usbhelper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class Constant {

	public static final int THREAD_POOL_COUNT = 3;
	public static final int SOCKET_PORT = 6001;
	public static final int FILE_SEND_BUFFER_SIZE = 1024*16;
	/**
	 * Equals FILE_SEND_BUFFER_SIZE plus PACKAGE_HEAD_OFFSET plus a 32-byte id field: 16384 + 7 +
	 * 32 = 16423 bytes.
	 */
	public static final int FILE_SEND_PROTO_BUFFER_SIZE = 1024*16 + 7 + 32;

	public static final int PACKAGE_HEAD_OFFSET = 7;
	public static final int PACKAGE_TASK_ID_OFFSET = 32;
	public static final int PACKAGE_FILE_ID_OFFSET = 32;


	public static final String SEARCH_DIRECTORY_ROOT = "DIRECTORY_ROOT";
	public static final String SEARCH_DIRECTORY_SDCARD = "DIRECTORY_SDCARD";
	/**
	 * Returned by getOSStoragePath for DIRECTORY_SDCARD when external storage is not mounted.
	 */
	public static final String SEARCH_DIRECTORY_SDCARD_NORMAL = "/mnt/sdcard";
	public static final String SEARCH_DIRECTORY_ALARMS = "DIRECTORY_ALARMS";
	public static final String SEARCH_DIRECTORY_DCIM = "DIRECTORY_DCIM";
	public static final String SEARCH_DIRECTORY_DOWNLOADS = "DIRECTORY_DOWNLOADS";
	public static final String SEARCH_DIRECTORY_MOVIES = "DIRECTORY_MOVIES";
	public static final String SEARCH_DIRECTORY_MUSIC = "DIRECTORY_MUSIC";
	public static final String SEARCH_DIRECTORY_NOTIFICATIONS = "DIRECTORY_NOTIFICATIONS";
	public static final String SEARCH_DIRECTORY_PICTURES = "DIRECTORY_PICTURES";
	public static final String SEARCH_DIRECTORY_PODCASTS = "DIRECTORY_PODCASTS";
	public static final String SEARCH_DIRECTORY_RINGTONES = "DIRECTORY_RINGTONES";

	/**
	 * Resolves a key by testing each known name in turn; null and unknown strings come back as
	 * given, so a real path passed in is returned untouched.
	 */
	public static String getOSStoragePath(String searchPath){
		// unknown names are returned unchanged
		String path = searchPath;
		// The do-while(false) gives every branch one break to the single return once a key has
		// matched.
		do {
			if (searchPath == null){
				break;
			}
			else if (SEARCH_DIRECTORY_ROOT.equals(searchPath)){
				path = "/";
				break;
			}
			else if (SEARCH_DIRECTORY_SDCARD.equals(searchPath)){
				String state = Environment.getExternalStorageState();

				// The real external-storage root is used only while media is mounted; otherwise
				// the fixed "/mnt/sdcard" is returned without checking that it exists.
				if(Environment.MEDIA_MOUNTED.equals(state)) {
					File sdcardDir = Environment.getExternalStorageDirectory();
					path = sdcardDir.getAbsolutePath();
				}
				else{
					path = SEARCH_DIRECTORY_SDCARD_NORMAL;
				}
				break;
			}
			else if (SEARCH_DIRECTORY_ALARMS.equals(searchPath)){
				path = getAbsolutePath(Environment.DIRECTORY_ALARMS);
				break;
			}
			else if (SEARCH_DIRECTORY_DCIM.equals(searchPath)){
				path = getAbsolutePath(Environment.DIRECTORY_DCIM);
				break;
			}
			else if (SEARCH_DIRECTORY_DOWNLOADS.equals(searchPath)){
				path = getAbsolutePath(Environment.DIRECTORY_DOWNLOADS);
				break;
			}
			else if (SEARCH_DIRECTORY_MOVIES.equals(searchPath)){
				path = getAbsolutePath(Environment.DIRECTORY_MOVIES);
				break;
			}
			else if (SEARCH_DIRECTORY_MUSIC.equals(searchPath)){
				path = getAbsolutePath(Environment.DIRECTORY_MUSIC);
				break;
			}
			else if (SEARCH_DIRECTORY_NOTIFICATIONS.equals(searchPath)){
				path = getAbsolutePath(Environment.DIRECTORY_NOTIFICATIONS);
				break;
			}
			else if (SEARCH_DIRECTORY_PICTURES.equals(searchPath)){
				path = getAbsolutePath(Environment.DIRECTORY_PICTURES);
				break;
			}
			else if (SEARCH_DIRECTORY_PODCASTS.equals(searchPath)){
				path = getAbsolutePath(Environment.DIRECTORY_PODCASTS);
				break;
			}
			else if (SEARCH_DIRECTORY_RINGTONES.equals(searchPath)){
				path = getAbsolutePath(Environment.DIRECTORY_RINGTONES);
				break;
			}

		}while (false);

		return path;
	}


	/**
	 * Reverse of getOSStoragePath, comparing the given path with each resolved directory by exact
	 * string equality, so "/storage/emulated/0/DCIM/" with a trailing slash matches nothing and is
	 * returned unchanged.
	 */
	public static String getSearchPath(String path){
		// paths that are not a known directory are returned unchanged
		String searchPath = path;
		do {
			if (path == null){
				break;
			}
			else if ("/".equals(path)){
				searchPath = SEARCH_DIRECTORY_ROOT;
				break;
			}
			else if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
					Environment.getExternalStorageDirectory().getAbsolutePath().equals(path)){
				searchPath = SEARCH_DIRECTORY_SDCARD;
				break;
			}
			else if (getAbsolutePath(Environment.DIRECTORY_ALARMS).equals(path)){
				searchPath = SEARCH_DIRECTORY_ALARMS;
				break;
			}
			else if (getAbsolutePath(Environment.DIRECTORY_DCIM).equals(path)){
				searchPath = SEARCH_DIRECTORY_DCIM;
				break;
			}
			else if (getAbsolutePath(Environment.DIRECTORY_DOWNLOADS).equals(path)){
				searchPath = SEARCH_DIRECTORY_DOWNLOADS;
				break;
			}
			else if (getAbsolutePath(Environment.DIRECTORY_MOVIES).equals(path)){
				searchPath = SEARCH_DIRECTORY_MOVIES;
				break;
			}
			else if (getAbsolutePath(Environment.DIRECTORY_MUSIC).equals(path)){
				searchPath = SEARCH_DIRECTORY_MUSIC;
				break;
			}
			else if (getAbsolutePath(Environment.DIRECTORY_NOTIFICATIONS).equals(path)){
				searchPath = SEARCH_DIRECTORY_NOTIFICATIONS;
				break;
			}
			else if (getAbsolutePath(Environment.DIRECTORY_PICTURES).equals(path)){
				searchPath = SEARCH_DIRECTORY_PICTURES;
				break;
			}
			else if (getAbsolutePath(Environment.DIRECTORY_PODCASTS).equals(path)){
				searchPath = SEARCH_DIRECTORY_PODCASTS;
				break;
			}
			else if (getAbsolutePath(Environment.DIRECTORY_RINGTONES).equals(path)){
				searchPath = SEARCH_DIRECTORY_RINGTONES;
				break;
			}

		}while (false);

		return searchPath;
	}

	/**
	 * Returns the shared top-level folder of the given Environment type, such as
	 * Environment.DIRECTORY_MUSIC, as an absolute path.
	 */
	private static String getAbsolutePath(String type){
		File filePath = Environment.getExternalStoragePublicDirectory(type);
		return filePath.getAbsolutePath();
	}

	/**
	 * Returns true only when the package has a launch intent and startActivity was called; a null
	 * name or a package without a launcher entry returns false after logging.
	 */
	public static boolean launchApp(Context context, String packageName) {
		if (packageName == null) {
			Log.e("UsbHelper", "no app actived.");
			return false;
		}

		boolean ret = false;
		//获取PackageManager
		PackageManager manager = context.getPackageManager();
		//app要打开的主Activity
		Intent intent = manager.getLaunchIntentForPackage(packageName);
		if (intent != null) {
			Log.v("UsbManager", "startActivity");
			context.startActivity(intent);
			ret = true;
		} else {
			Log.e("UsbHelper", "package name error");
		}
		return ret;
	}
}
