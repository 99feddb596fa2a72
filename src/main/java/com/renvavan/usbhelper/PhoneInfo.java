package com.renvavan.usbhelper;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.suileyoo.opensdk.count.RenvaVan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 * What the phone tells of itself, and the installer and wallpaper it hands files to. The getters
 * return "" where the phone gives nothing, since protobuf setters refuse null.
 */
public class PhoneInfo {

	public static String GetPhoneId(Context context) {
		// Returns "" rather than null, so the value can go straight into a protobuf field.
		return text(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	public static String GetPhoneImei(Context context) {
		// Needs READ_PHONE_STATE; a phone with no modem may give null, which becomes "".
		return text(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
	}

	public static String GetPhoneImsi(Context context) {
		return text(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId());
	}

	/**
	 * MAC of the interface that holds the phone's own IP address, as aa:bb:cc:dd:ee:ff.
	 */
	public static String getLocalMacAddressFromIp(Context context) {
		StringBuilder mac = new StringBuilder();
		try {
			// Finds the interface by the IP that RenvaVan reports; if none holds it, the result is
			// "".
			NetworkInterface intf = NetworkInterface.getByInetAddress(InetAddress.getByName(RenvaVan.getLocalIpAddress()));
			// Loopback and some virtual interfaces have no hardware address, which also gives "".
			byte[] address = intf == null ? null : intf.getHardwareAddress();
			for (int i = 0; address != null && i < address.length; i++) {
				// %x on a byte prints it unsigned, so -1 becomes "ff". Six bytes give
				// aa:bb:cc:dd:ee:ff.
				mac.append(String.format(i == 0 ? "%02x" : ":%02x", address[i]));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mac.toString();
	}

	public static String GetPhoneBrand(Context context) {
		return text(Build.BRAND);
	}

	public static String GetPhoneDevice(Context context) {
		return text(Build.MODEL);
	}

	public static byte[] DrawableToBytes(Drawable drawable) {
		return DrawableToBytes(drawable, Bitmap.CompressFormat.PNG);
	}

	/**
	 * Draws the drawable on a bitmap of its own size (at least 1x1) and compresses it.
	 */
	public static byte[] DrawableToBytes(Drawable drawable, Bitmap.CompressFormat format) {
		// Drawables without a size report -1. createBitmap refuses zero or negative sizes, so the
		// floor is 1.
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The bounds must match the bitmap, or the drawable draws at its old bounds.
		drawable.setBounds(0, 0, width, height);
		drawable.draw(new Canvas(bitmap));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 100 matters for JPEG; PNG ignores it and stays lossless.
		bitmap.compress(format, 100, out);
		return out.toByteArray();
	}

	/**
	 * Starts the package installer on the APK at path.
	 */
	public static void InstallApk(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		// Needed when context is not an Activity, as when a service starts the installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void SetWallPaper(Context context, String path) {
		try {
			FileInputStream stream = new FileInputStream(path);
			WallpaperManager.getInstance(context).setStream(stream);
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}
}
