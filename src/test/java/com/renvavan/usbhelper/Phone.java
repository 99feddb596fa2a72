package com.renvavan.usbhelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import com.google.protobuf.MessageLite;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

/**
 * Does what a phone does around the service, and what the PC does on its socket; the host and the
 * tests share it.
 */
class Phone {

	/** Mounted external storage with real StatFs figures, listed as a volume; permissions granted. */
	static File prepare() {
		// Robolectric's StatFs has no figures unless registered, and the storage answers need
		// sizes above 0. The data directory gets the storage's figures too.
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		registerStats(storage, storage);
		registerStats(Environment.getDataDirectory(), storage);
		// Listed as a volume so the service finds the SD card through StorageManager.
		StorageManager storageManager = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
		shadowOf(storageManager).addStorageVolume(new StorageVolumeBuilder("sdcard", storage, "SD card",
				UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).build());
		shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
				"android.permission.ACCESS_WIFI_STATE", "android.permission.READ_PHONE_STATE",
				"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
				"android.permission.SET_WALLPAPER");
		return storage;
	}

	/** Registers the figures of the real folder's file system for path. */
	private static void registerStats(File path, File real) {
		// Counts 4096-byte blocks. The int casts hold up to 2^31 blocks, that is 8 TiB; a 1 TB
		// disk is about 244 million blocks.
		long block = 4096;
		ShadowStatFs.registerStats(path, (int) (real.getTotalSpace() / block), (int) (real.getFreeSpace() / block),
				(int) (real.getUsableSpace() / block));
	}

	static ServiceController<UsbConnectServer> start(Intent intent) {
		// flags 0 and startId 1; a later start with another id is a new start.
		return Robolectric.buildService(UsbConnectServer.class, intent).create().startCommand(0, 1);
	}

	/** A small real PNG. */
	static byte[] png() {
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** How many of this process's descriptors are open on file. */
	static int openOn(File file) throws IOException {
		Path path = file.getCanonicalFile().toPath();
		int count = 0;
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(fd.toPath()).equals(path)) {
					count++;
				}
			} catch (IOException e) {
				// closed meanwhile
			}
		}
		return count;
	}

	/** The PC's end of the command socket. */
	static class Pc {
		final Socket socket;
		final DataInputStream in;
		final DataOutputStream out;

		Pc(Socket socket) throws IOException {
			this.socket = socket;
			// A read that waits longer than 15 s throws, so a missing answer fails the test
			// instead of hanging it.
			socket.setSoTimeout(15000);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
		}

		/** Connects to the service's port once it listens. */
		static Pc connect() throws Exception {
			// Up to 101 tries 50 ms apart, about 5 s, since the service opens its port on another
			// thread.
			for (int i = 0;; i++) {
				try {
					return new Pc(new Socket("127.0.0.1", Constant.SOCKET_PORT));
				} catch (IOException e) {
					if (i == 100) {
						throw e;
					}
					TimeUnit.MILLISECONDS.sleep(50);
				}
			}
		}

		void send(int type, MessageLite body) throws IOException {
			// A null body sends the head alone, with length 0.
			send(type, body == null ? null : body.toByteArray());
		}

		void send(int type, byte[] body) throws IOException {
			out.write(FileTransferHelper.formatPackage(type, body));
			out.flush();
		}

		/** Type of the packet read last. */
		int type;

		/** Reads one packet: its type goes to type, its body is returned. */
		byte[] read() throws IOException {
			// The head is a PackageHead of exactly 7 bytes. Its msgLength says how many body bytes
			// follow.
			byte[] head = new byte[7];
			in.readFully(head);
			Usbpackage.PackageHead packageHead = Usbpackage.PackageHead.parseFrom(head);
			type = packageHead.getMsgType();
			byte[] body = new byte[packageHead.getMsgLength()];
			in.readFully(body);
			return body;
		}

		/** Reads packets until one of the given type comes, and returns its body. */
		byte[] read(int wanted) throws IOException {
			while (true) {
				byte[] body = read();
				if (type == wanted) {
					return body;
				}
			}
		}
	}
}
