/*
 * Drives UsbConnectServer end to end through Phone.Pc. Each test sends framed protobuf packets on
 * the command socket and reads the phone's answers by type, while Robolectric supplies storage,
 * packages, broadcasts, the wallpaper and the record of started activities. Setup prepares mounted
 * storage, starts the service and connects once it listens, and pushed files land under FileCache
 * in that storage. Packet types carry the meaning: pushes of type 1, 2 and 10 (an APK, a
 * wallpaper, an image) are answered on 14, 13 and 19 when they complete.
 */
package com.renvavan.usbhelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Environment;

import com.google.protobuf.ByteString;
import com.renvavan.usbhelper.Phone.Pc;
import com.renvavan.usbhelper.Usbpackage.FileProcessCmd;
import com.renvavan.usbhelper.Usbpackage.FileTransportStatus;
import com.renvavan.usbhelper.Usbpackage.ImageData;
import com.renvavan.usbhelper.Usbpackage.PcGetFileDownloadStatus;
import com.renvavan.usbhelper.Usbpackage.PhoneFileInfo;
import com.renvavan.usbhelper.Usbpackage.PhoneFileListInfo;
import com.renvavan.usbhelper.Usbpackage.PhoneFileSearchCmd;
import com.renvavan.usbhelper.Usbpackage.PhoneStatus;
import com.renvavan.usbhelper.Usbpackage.TaskResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UsbConnectServerTest {
	/**
	 * A task id of 32 characters. File packets of type 28 start with a 32-character file id
	 * followed by this id, a 64-byte head.
	 */
	private static final String TASK = "0123456789abcdef0123456789abcdef";
	private Application app;
	private File storage;
	private ServiceController<UsbConnectServer> service;
	private Pc pc;

	@Before
	public void startService() throws Exception {
		app = RuntimeEnvironment.getApplication();
		storage = Phone.prepare();
		service = Phone.start(new Intent());
		pc = Pc.connect();
	}

	@After
	public void close() throws Exception {
		pc.socket.close();
	}

	/**
	 * The content depends on size as well as position, so arrays of different sizes differ at
	 * every index. For example, byte 0 is 1000 mod 256 = 232 in data(1000) and 1500 mod 256 = 220
	 * in data(1500).
	 */
	private static byte[] data(int size) {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			data[i] = (byte) (i * 31 + size);
		}
		return data;
	}

	private File write(String path, byte[] data) throws IOException {
		File file = new File(storage, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	/**
	 * The file id is the md5 of name plus size, such as "game.apk150000", so the same name with
	 * another size is a different transfer.
	 */
	private static PcGetFileDownloadStatus status(String name, int size) {
		return PcGetFileDownloadStatus.newBuilder().setFileName(name).setFileId(FileTransferHelper.md5(name + size))
				.setFileSize(size).build();
	}

	/** Pushes a file in 64 KiB chunks; returns the result, its type in pc.type. */
	private TaskResult push(int type, String name, byte[] data) throws IOException {
		pc.send(type, status(name, data.length));
		// The phone answers type 4 with the number of bytes of the file it already holds, and a
		// fresh push must start from 0.
		assertEquals(0, Usbpackage.PcFileDownloadRequest.parseFrom(pc.read(4)).getDownloadedFileSize());
		return chunks(name, data, 0);
	}

	/** Sends the file's 64 KiB chunks from offset on; returns the result, its type in pc.type. */
	private TaskResult chunks(String name, byte[] data, int offset) throws IOException {
		// Every chunk but the last is exactly 64 KiB, and a shorter chunk ends the file and is
		// followed by the result packet. For 150000 bytes the chunks are 65536, 65536 and 18928.
		// When the length is an exact multiple of 65536, the last chunk sent is empty.
		for (;; offset += 65536) {
			int n = Math.min(65536, data.length - offset);
			sendChunk(name, data, offset, n);
			if (n < 65536) {
				return TaskResult.parseFrom(pc.read());
			}
		}
	}

	private void sendChunk(String name, byte[] data, int offset, int n) throws IOException {
		pc.send(3, Usbpackage.PcFilePackage.newBuilder().setFileId(status(name, data.length).getFileId())
				.setFileData(ByteString.copyFrom(data, offset, n)).build());
	}

	private File saved(String name) {
		return new File(storage, "FileCache/" + name);
	}

	/**
	 * Folders get file type 0 and files type 1, and the id is the md5 of path plus length. When
	 * the phone sends a file back, it puts this id at the head of each packet.
	 */
	private static PhoneFileInfo info(File file) {
		return PhoneFileInfo.newBuilder().setFilepath(file.getPath()).setFiletype(file.isDirectory() ? 0 : 1)
				.setFileid(FileTransferHelper.md5(file.getPath() + file.length())).build();
	}

	private void fileCmd(int cmdType, String src, String dest, File... files) throws IOException {
		FileProcessCmd.Builder cmd = FileProcessCmd.newBuilder().setCmdType(cmdType).setTaskid(TASK);
		for (File file : files) {
			cmd.addFileInfo(info(file));
		}
		// Type 27 carries a FileProcessCmd, and cmdType picks the operation as the tests below use
		// it: 0 delete, 1 rename, 2 PC to phone, 3 phone to PC, 4 make folders, 5 copy on the
		// phone.
		pc.send(27, cmd.setFileSrcPath(src).setFileDestPath(dest).build());
	}

	private FileTransportStatus transportStatus() throws IOException {
		return FileTransportStatus.parseFrom(pc.read(30));
	}

	/** A heartbeat answered means every packet sent before it was handled. */
	private void sync() throws IOException {
		pc.send(17, (byte[]) null);
		// read(17) discards packets of other types, such as battery updates, that arrive before
		// the echo.
		pc.read(17);
	}

	/**
	 * Registers a MAIN/LAUNCHER activity for the package, as an installed launchable app would
	 * have.
	 */
	private void installLaunchable(String packageName) {
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	private String nextLaunched() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getPackageName();
	}

	/**
	 * Plugged 0 means unplugged, which is the condition the active-apps test uses to trigger
	 * launching.
	 */
	private void battery(int level, int plugged) {
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("status", 2)
				.putExtra("plugged", plugged));
		Phone.idle();
	}

	@Test
	public void basicInfoAnswersBatteryThenPhoneStatus() throws Exception {
		pc.send(0, (byte[]) null);
		Usbpackage.BatteryStatus.parseFrom(pc.read());
		assertEquals(8, pc.type);
		PhoneStatus status = PhoneStatus.parseFrom(pc.read());
		assertEquals(0, pc.type);
		assertEquals(Build.BRAND, status.getBrand());
		assertTrue(status.getStorage().getSDCardStorageTotal() > 0);
	}

	@Test
	public void heartbeatIsEchoed() throws Exception {
		pc.send(17, (byte[]) null);
		assertEquals(0, pc.read().length);
		assertEquals(17, pc.type);
	}

	@Test
	public void versionPacketGivesTheManifestsVersion() throws Exception {
		pc.send(16, (byte[]) null);
		PhoneStatus.PhoneApps apps = PhoneStatus.PhoneApps.parseFrom(pc.read(16));
		assertEquals("UsbHelper", apps.getAppName());
		assertEquals("com.valvavia.renvavan.usbhelper", apps.getAppPackageName());
		assertEquals(1, apps.getAppVersion());
		assertEquals("1.0", apps.getAppVersionName());
	}

	@Test
	public void storagePacketGivesFiguresAndTheSavePath() throws Exception {
		pc.send(20, (byte[]) null);
		PhoneStatus.StorageStatus storageStatus = PhoneStatus.StorageStatus.parseFrom(pc.read(20));
		assertTrue(storageStatus.getSDCardStorageLeft() > 0);
		assertTrue(storageStatus.getSystemStorageTotal() >= storageStatus.getSystemStorageLeft());
		assertTrue(storageStatus.getSystemStorageLeft() > 0);
		assertEquals(storage.getPath(), storageStatus.getValiableSavePath());
	}

	@Test
	public void appsPacketListsNonSystemAppsWithIcons() throws Exception {
		for (int flags : new int[] {0, ApplicationInfo.FLAG_SYSTEM}) {
			PackageInfo info = new PackageInfo();
			info.packageName = "com.example.app" + flags;
			info.versionCode = 7;
			info.versionName = "7.0";
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = info.packageName;
			info.applicationInfo.nonLocalizedLabel = "App" + flags;
			info.applicationInfo.flags = flags;
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		pc.send(21, (byte[]) null);
		List<PhoneStatus.PhoneApps> apps = Usbpackage.AppInformation.parseFrom(pc.read(21)).getAppsList();
		assertEquals(2, apps.size());
		// Two apps come back in no fixed order, so the installed ordinary one is picked by its
		// package name.
		PhoneStatus.PhoneApps other = apps.get(apps.get(0).getAppPackageName().equals("com.example.app0") ? 0 : 1);
		assertEquals("App0", other.getAppName());
		assertEquals(7, other.getAppVersion());
		assertEquals("7.0", other.getAppVersionName());
		assertFalse(other.getAppIcon().isEmpty());
	}

	@Test
	public void pushedApkIsSavedRecordedAndInstalled() throws Exception {
		byte[] apk = data(150000);
		TaskResult result = push(1, "game.apk", apk);
		assertEquals(14, pc.type);
		assertEquals(0, result.getTaskResult());
		assertArrayEquals(apk, Files.readAllBytes(saved("game.apk").toPath()));
		FileDownLoadDatabaseHelper db = new FileDownLoadDatabaseHelper(app);
		db.Open();
		assertEquals(saved("game.apk").getPath(), db.GetFileSavePathEx("game.apk"));
		// Finishing an APK push starts an activity on the saved path, with the data and type that
		// PhoneInfo.InstallApk sets.
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(saved("game.apk").getPath(), installer.getData().getPath());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// already complete: the result comes at once
		pc.send(1, status("game.apk", apk.length));
		pc.read();
		assertEquals(14, pc.type);
	}

	@Test
	public void interruptedPushGoesOnWhereItStopped() throws Exception {
		byte[] apk = data(150000);
		pc.send(1, status("game.apk", apk.length));
		pc.read(4);
		sendChunk("game.apk", apk, 0, 65536);
		// Sending the status again after one chunk asks where to continue. The phone reports 65536
		// bytes held, and openOn shows it keeps no descriptor open on the partial file.
		pc.send(1, status("game.apk", apk.length));
		assertEquals(65536, Usbpackage.PcFileDownloadRequest.parseFrom(pc.read()).getDownloadedFileSize());
		assertEquals(4, pc.type);
		assertEquals(0, Phone.openOn(saved("game.apk")));
		// The push resumes at 65536: chunks of 65536 and then 18928 bytes complete the 150000.
		chunks("game.apk", apk, 65536);
		assertEquals(14, pc.type);
		assertArrayEquals(apk, Files.readAllBytes(saved("game.apk").toPath()));
	}

	@Test
	public void apkWhoseNameStandsInTheRootIsSavedUnderANewName() throws Exception {
		write("game.apk", data(10));
		push(1, "game.apk", data(70000));
		assertEquals(14, pc.type);
		assertTrue(saved("game.apk(0)").exists());
	}

	@Test
	public void pushedWallpaperIsSet() throws Exception {
		push(2, "sky.png", Phone.png());
		assertEquals(13, pc.type);
		assertTrue(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
	}

	@Test
	public void pushedImageIsSavedAndANewOneOfTheSameNameReplacesIt() throws Exception {
		push(10, "cat.jpg", data(1000));
		assertEquals(19, pc.type);
		assertArrayEquals(data(1000), Files.readAllBytes(saved("cat.jpg").toPath()));
		// No descriptor is left on the file after the push. A second push of the same name with a
		// new size, and so a new id, then overwrites it.
		assertEquals(0, Phone.openOn(saved("cat.jpg")));
		push(10, "cat.jpg", data(1500));
		assertArrayEquals(data(1500), Files.readAllBytes(saved("cat.jpg").toPath()));
	}

	@Test
	public void deleteRemovesFileAndRecordOnce() throws Exception {
		push(10, "cat.jpg", data(1000));
		pc.send(11, status("cat.jpg", 1000));
		// Type 11 deletes the file and answers on 15. The second delete of the same file answers
		// 1, because the file and its record are gone.
		assertEquals(0, TaskResult.parseFrom(pc.read(15)).getTaskResult());
		assertFalse(saved("cat.jpg").exists());
		pc.send(11, status("cat.jpg", 1000));
		assertEquals(1, TaskResult.parseFrom(pc.read(15)).getTaskResult());
	}

	@Test
	public void imageIndexSendsTheImagesThePcLacks() throws Exception {
		push(10, "a.jpg", data(100));
		push(2, "b.png", Phone.png());
		pc.send(12, Usbpackage.ImageInformation.newBuilder().addStatus(status("a.jpg", 100)).build());
		// The count on type 5 covers both images on the phone, but only b.png, which the PC did
		// not list, follows as a type 6 packet.
		assertEquals(2, ImageData.parseFrom(pc.read(5)).getImageCount());
		ImageData.PhoneImages image = ImageData.PhoneImages.parseFrom(pc.read());
		assertEquals(6, pc.type);
		assertEquals("b.png", image.getImageName());
		assertArrayEquals(Phone.png(), image.getImageData().toByteArray());
		// the sending thread notes what the PC now holds just after the write
		Thread.sleep(300);
		// An index with no entries makes the phone send both images, in no fixed order, so the
		// names are compared as a set.
		pc.send(12, (byte[]) null);
		pc.read(5);
		HashSet<String> names = new HashSet<String>();
		names.add(ImageData.PhoneImages.parseFrom(pc.read(6)).getImageName());
		names.add(ImageData.PhoneImages.parseFrom(pc.read(6)).getImageName());
		assertEquals(new HashSet<String>(Arrays.asList("a.jpg", "b.png")), names);
	}

	@Test
	public void browseListsFoldersByPathOrSymbolicName() throws Exception {
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File photo = new File(dcim, "1.jpg");
		new File(dcim, "Camera/x").mkdirs();
		photo.createNewFile();
		// A path can be a symbolic name such as DIRECTORY_DCIM. The answer echoes that name as
		// searchPath and lists two entries, 1.jpg and the Camera folder.
		pc.send(26, PhoneFileSearchCmd.newBuilder().setTaskid(TASK).setFileSearchPath("DIRECTORY_DCIM")
				.setFileSearchType(1).build());
		PhoneFileListInfo list = PhoneFileListInfo.parseFrom(pc.read(26));
		assertEquals("DIRECTORY_DCIM", list.getSearchPath());
		assertEquals(2, list.getFileinfoCount());
		// type 0 lists the parent of the given path
		pc.send(26, PhoneFileSearchCmd.newBuilder().setTaskid(TASK).setFileSearchPath(photo.getPath())
				.setFileSearchType(0).build());
		list = PhoneFileListInfo.parseFrom(pc.read(26));
		assertEquals("DIRECTORY_DCIM", list.getSearchPath());
		assertEquals(2, list.getFileinfoCount());
		// A missing folder gives an empty list rather than an error.
		pc.send(26, PhoneFileSearchCmd.newBuilder().setTaskid(TASK).setFileSearchPath(storage + "/none")
				.setFileSearchType(1).build());
		assertEquals(0, PhoneFileListInfo.parseFrom(pc.read(26)).getFileinfoCount());
	}

	@Test
	public void makeFoldersReportsSuccessThenExisting() throws Exception {
		File a = new File(storage, "new/a");
		File b = new File(storage, "new/b");
		fileCmd(4, "", "", a, b);
		assertEquals(0, transportStatus().getTaskstatus());
		assertTrue(a.isDirectory() && b.isDirectory());
		// Making a folder that already exists gives task status 1 with error code 4.
		fileCmd(4, "", "", a);
		FileTransportStatus status = transportStatus();
		assertEquals(1, status.getTaskstatus());
		assertEquals(4, status.getErrorcode());
	}

	@Test
	public void renameMovesTheFile() throws Exception {
		File src = write("old.txt", data(3));
		fileCmd(1, src.getPath(), storage + "/new.txt", src);
		// The test waits with sync() instead of reading a status packet before it checks the file
		// system.
		sync();
		assertFalse(src.exists());
		assertTrue(new File(storage, "new.txt").exists());
	}

	@Test
	public void deleteCommandRemovesEachItem() throws Exception {
		File file = write("x.txt", data(3));
		write("dir/sub/y.txt", data(3));
		fileCmd(0, "", "", file, new File(storage, "dir"));
		assertEquals(0, transportStatus().getTaskstatus());
		// One status packet comes for each item, so two are read: one for the file and one for the
		// folder.
		assertEquals(0, transportStatus().getTaskstatus());
		assertFalse(file.exists() || new File(storage, "dir").exists());
	}

	@Test
	public void copyOnPhoneCopiesOneFileOrExpandsSeveral() throws Exception {
		File file = write("src/a.txt", data(20000));
		fileCmd(5, storage + "/src", storage + "/dst", file);
		assertEquals(0, transportStatus().getTaskstatus());
		assertArrayEquals(data(20000), Files.readAllBytes(new File(storage, "dst/a.txt").toPath()));
		write("src/d/b.txt", data(4));
		// Copying several items makes the phone answer with a type 27 command of its own that
		// lists two entries. A missing source gives error code 3.
		fileCmd(5, storage + "/src", storage + "/dst", file, new File(storage, "src/d"));
		FileProcessCmd expanded = FileProcessCmd.parseFrom(pc.read(27));
		assertEquals(5, expanded.getCmdType());
		assertEquals(2, expanded.getFileInfoCount());
		fileCmd(5, storage + "/src", storage + "/dst", new File(storage, "src/none"));
		assertEquals(3, transportStatus().getErrorcode());
	}

	@Test
	public void phoneToPcSendsFilePacketsOrExpandsSeveral() throws Exception {
		File file = write("up/a.bin", data(40000));
		fileCmd(3, storage + "/up", "C:\\pc", file);
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		// Each type 28 body holds the 32-character file id, the 32-character task id, then at most
		// 16384 data bytes, so 40000 bytes take at least three packets. The final status follows
		// on type 30.
		while (received.size() < 40000) {
			byte[] body = pc.read(28);
			assertEquals(info(file).getFileid(), new String(body, 0, 32));
			assertEquals(TASK, new String(body, 32, 32));
			assertTrue(body.length - 64 <= 16384);
			received.write(body, 64, body.length - 64);
		}
		assertArrayEquals(data(40000), received.toByteArray());
		assertEquals(0, transportStatus().getTaskstatus());
		write("up/b.bin", data(5));
		fileCmd(3, storage + "/up", "C:\\pc", new File(storage, "up"));
		assertEquals(2, FileProcessCmd.parseFrom(pc.read(27)).getFileInfoCount());
	}

	@Test
	public void pcToPhoneWritesEachFileUnderTheDestination() throws Exception {
		for (String name : new String[] {"a.txt", "b.txt"}) {
			PhoneFileInfo info = PhoneFileInfo.newBuilder().setFileid(FileTransferHelper.md5(name)).setFiletype(1)
					.setFilepath("C:\\pc\\sub\\" + name).setFilesize(20000).build();
			pc.send(27, FileProcessCmd.newBuilder().setCmdType(2).setTaskid(TASK).setFileSrcPath("C:\\pc")
					.setFileDestPath(storage + "/in").addFileInfo(info).build());
			// Sends 16384 bytes and then 3616, each behind the id and task head. The type 30
			// status ends the task, and the part of the path below C:\pc is kept, so the file
			// lands in in/sub/.
			for (int offset = 0; offset < 20000; offset += 16384) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				body.write((info.getFileid() + TASK).getBytes());
				body.write(data(20000), offset, Math.min(16384, 20000 - offset));
				pc.send(28, body.toByteArray());
			}
			pc.send(30, FileTransportStatus.newBuilder().setTaskId(TASK).build());
			sync();
			assertArrayEquals(data(20000), Files.readAllBytes(new File(storage, "in/sub/" + name).toPath()));
			assertEquals(0, Phone.openOn(new File(storage, "in/sub/" + name)));
		}
	}

	@Test
	public void cancelStopsARunningTransfer() throws Exception {
		File big = new File(storage, "big.bin");
		RandomAccessFile raf = new RandomAccessFile(big, "rw");
		// At 64 MiB the transfer is still running when type 31 arrives, and the cancel ends it
		// with task status 1.
		raf.setLength(64 << 20);
		raf.close();
		fileCmd(3, storage.getPath(), "C:\\pc", big);
		pc.send(31, (byte[]) null);
		FileTransportStatus status = transportStatus();
		assertEquals(1, status.getTaskstatus());
	}

	@Test
	public void activeAppsLaunchOnceWhenUnplugged() throws Exception {
		installLaunchable("com.example.one");
		installLaunchable("com.example.two");
		pc.send(32, Usbpackage.ActiveApps.newBuilder()
				.addActiveInfo(Usbpackage.ActiveApps.ActiveInfo.newBuilder().setPackageName("com.example.one"))
				.addActiveInfo(Usbpackage.ActiveApps.ActiveInfo.newBuilder().setPackageName("com.example.two")).build());
		sync();
		// While plugged in, no app is launched. The first unplug launches each listed app once.
		// After a new list, the next unplug launches none.
		battery(50, 1);
		assertNull(nextLaunched());
		battery(50, 0);
		assertEquals(new HashSet<String>(Arrays.asList("com.example.one", "com.example.two")),
				new HashSet<String>(Arrays.asList(nextLaunched(), nextLaunched())));
		pc.send(32, Usbpackage.ActiveApps.newBuilder()
				.addActiveInfo(Usbpackage.ActiveApps.ActiveInfo.newBuilder().setPackageName("com.example.one")).build());
		sync();
		battery(50, 0);
		assertNull(nextLaunched());
	}

	@Test
	public void startAppLaunchesOnce() throws Exception {
		installLaunchable("com.example.one");
		Usbpackage.PackageStartApp start = Usbpackage.PackageStartApp.newBuilder().setPackagename("com.example.one").build();
		pc.send(33, start);
		sync();
		assertEquals("com.example.one", nextLaunched());
		pc.send(33, start);
		sync();
		assertNull(nextLaunched());
	}

	@Test
	public void batteryChangeIsPushedOnce() throws Exception {
		battery(42, 1);
		Usbpackage.BatteryStatus battery = Usbpackage.BatteryStatus.parseFrom(pc.read(8));
		assertEquals(42, battery.getBatteryLevel());
		assertEquals(2, battery.getBatteryStatus());
		// Sending the same level again produces no packet, so the next packet read already carries
		// 43.
		battery(42, 1);
		battery(43, 1);
		assertEquals(43, Usbpackage.BatteryStatus.parseFrom(pc.read()).getBatteryLevel());
		assertEquals(8, pc.type);
	}

	@Test
	public void usbDetachShowsTheDeviceName() throws Exception {
		UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
		// The device is created without a constructor call, so mName is set by reflection; the
		// toast then shows that name.
		ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		Phone.idle();
		assertEquals("/dev/bus/usb/001/002", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void closePacketAnswersThenStopsTheService() throws Exception {
		pc.send(22, (byte[]) null);
		pc.read();
		assertEquals(23, pc.type);
		// After the type 23 answer the phone closes the socket, so the next read hits end of
		// stream. The service then stops itself, which is polled for up to two seconds.
		assertEquals(-1, pc.in.read());
		for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
			Thread.sleep(20);
		}
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void startingAgainEndsTheConnectionAndListensAnew() throws Exception {
		sync();
		// the PC hangs up after five seconds if the start waits for it
		Timer hangUp = new Timer();
		hangUp.schedule(new TimerTask() {
			public void run() {
				try {
					pc.socket.close();
				} catch (IOException e) {
				}
			}
		}, 5000);
		// a start within a second of the last one is ignored
		Thread.sleep(1100);
		// A start more than a second after the last one ends the open connection without waiting
		// for the PC. The PC's socket is still open when startCommand returns, while the phone's
		// side is closed, so read gives -1 and a new connection succeeds.
		service.startCommand(0, 2);
		hangUp.cancel();
		assertFalse(pc.socket.isClosed());
		assertEquals(-1, pc.in.read());
		pc = Pc.connect();
		sync();
	}

	@Test
	public void wifiDialsThePcAndSavesPushedFiles() throws Exception {
		ServerSocket commands = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		ServerSocket files = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// With connect_type wifi, the phone dials the PC instead of listening: commands go over
		// port, and file data goes over fileport.
		Phone.start(new Intent().putExtra("connect_type", "wifi").putExtra("ipaddr", "127.0.0.1")
				.putExtra("port", commands.getLocalPort()).putExtra("fileport", files.getLocalPort()));
		pc = new Pc(commands.accept());
		Socket fileSocket = files.accept();
		byte[] image = data(300000);
		pc.send(10, status("wifi.jpg", image.length));
		pc.read(4);
		// On the file socket the image goes as raw bytes with no packet head, and the result
		// arrives as type 19 on the command socket.
		fileSocket.getOutputStream().write(image);
		TaskResult result = TaskResult.parseFrom(pc.read(19));
		assertEquals("wifi.jpg", result.getFileInfo().getFileName());
		assertArrayEquals(image, Files.readAllBytes(saved("wifi.jpg").toPath()));
		// the PC hangs up part way through the next file
		pc.send(10, status("part.jpg", 1000));
		pc.read(4);
		fileSocket.getOutputStream().write(data(500));
		fileSocket.close();
		// Waits up to two seconds for the 500 bytes to land, then 300 ms more, before checking
		// that the partial file is no longer open.
		for (int i = 0; i < 100 && saved("part.jpg").length() < 500; i++) {
			Thread.sleep(20);
		}
		Thread.sleep(300);
		assertEquals(0, Phone.openOn(saved("part.jpg")));
		commands.close();
		files.close();
	}

	@Test
	public void boundClientListsAFoldersImages() throws Exception {
		write("pics/a.jpg", data(10));
		write("pics/b.jpg", data(20));
		// The binder returns the service itself, and GetImageDataInformation gives an ImageData
		// for the folder's two images, whose sizes 10 and 20 add up to 30.
		UsbConnectServer bound = ((UsbConnectServer.UsbServiceBinder) service.get().onBind(new Intent())).getService();
		ImageData images = ImageData.parseFrom(bound.GetImageDataInformation(storage + "/pics"));
		assertEquals(2, images.getImageCount());
		assertEquals(30, images.getImages(0).getImageSize() + images.getImages(1).getImageSize());
	}
}
