/*
 * Connects the phone to a PC and serves its requests, using either a loopback TCP server in USB
 * mode or two outgoing sockets in Wi-Fi mode. Every packet in both directions starts with a
 * seven-byte serialized PackageHead (message type and body length) and is followed by the body.
 * CommunicationThread reads these packets and dispatches them by type, and replies are framed by
 * formatPackage and sent through SendPackage. Received files are tracked by id in the database
 * helper and FileInformationCache, and TaskExcute then installs them, sets them as wallpaper or
 * keeps them. onStartCommand has to run first: it opens the database, loads the cache, registers
 * the battery and USB receivers and starts run(), which opens the connection and creates the
 * commThread that every reply goes through.
 */
package com.renvavan.usbhelper;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Log;
import android.widget.Toast;

import com.android.suileyoo.opensdk.count.RenvaVan;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.renvavan.usbhelper.FileInformationCache.FileInformation;
import com.renvavan.usbhelper.Usbpackage.ActiveApps;
import com.renvavan.usbhelper.Usbpackage.ActiveApps.ActiveInfo;
import com.renvavan.usbhelper.Usbpackage.FileProcessCmd;
import com.renvavan.usbhelper.Usbpackage.FileTransportStatus;
import com.renvavan.usbhelper.Usbpackage.ImageInformation;
import com.renvavan.usbhelper.Usbpackage.PackageStartApp;
import com.renvavan.usbhelper.Usbpackage.PcGetFileDownloadStatus;
import com.renvavan.usbhelper.Usbpackage.PhoneFileInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UsbConnectServer extends Service implements Runnable {

	private final static String TAG = "UsbConnectServer";

	/**
	 * The chosen mode is stored in the static nType by onStartCommand. run() reads it to choose
	 * between accepting on the loopback server and dialling the PC. The file-request handler reads
	 * it to decide whether file data comes over the separate Wi-Fi file socket.
	 */
	private final static int CONNECT_TYPE_USB = 0;
	private final static int CONNECT_TYPE_WIFI = 1;

	/**
	 * Cleared at the start of every type-27 command and after each single-file upload or copy, and
	 * set by message 31. It is public and static so code outside this class can read it during a
	 * transfer.
	 */
	public static boolean stopTransferFile = false;

	/**
	 * Holds the last battery level and status sent to the PC. The battery receiver compares new
	 * readings against it, so a type-8 packet goes out only when either value changes. A type-0
	 * request sends it as it stands.
	 */
	private Usbpackage.BatteryStatus.Builder mBatteryStatus = Usbpackage.BatteryStatus.newBuilder();
	/**
	 * onStartCommand replaces this with the list loaded from the database. Keyed by file id, it
	 * carries each received file's save path and process type from the request message, through
	 * the chunk messages, to TaskExcute.
	 */
	private FileInformationCache fileInfoCache = new FileInformationCache();
	/**
	 * The PC's list of images it already has. Message 12 sets it, or sets it to null when that
	 * message has no body. The image sender appends each image it sends, so a repeated request
	 * does not send that image again.
	 */
	private Usbpackage.ImageInformation currentPcImageInfo = Usbpackage.ImageInformation
			.getDefaultInstance();

	/**
	 * These sockets are static so that a later start of the service can close the ones left open
	 * by the previous start before opening new ones.
	 */
	private static ServerSocket usbSrv = null;
	private static Socket clientSocket = null;
	private static Socket wifiFileSocket = null;
	private static int nType;
	
	private WifiFileRecvThread wifiFileThread;
	private Thread mListenThread;
	private CommunicationThread commThread;

	private Object socketObject = new Object();

	/**
	 * Each flag is true while its thread runs: the receive loop for one and the image sender for
	 * the other. onStartCommand polls both to wait for the old threads to end before it
	 * reinitialises.
	 */
	private boolean mRecvThreadRunning = false;
	private boolean mImageThreadRunning = false;
	private boolean mStop = false;
	
	private Context mContext;

	/**
	 * Lets a client bound from the same process reach the service object directly through onBind.
	 */
	public class UsbServiceBinder extends Binder {
		public UsbConnectServer getService() {
			return UsbConnectServer.this;
		}
	}

	private UsbServiceBinder mServiceBinder = new UsbServiceBinder();

	/**
	 * Reacts only to USB device detachment by showing the device's name. Accessory-detached
	 * broadcasts are registered with the same filter but pass through here without effect.
	 */
	private BroadcastReceiver mUsbStateReceiver = new BroadcastReceiver() {
		@Override
		@SuppressLint("NewApi")
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
				Log.v("UsbManager", "usbdetach");
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				String deviceName = device.getDeviceName();
				Toast.makeText(mContext, deviceName, 3000).show();
			}
		}
	};

	/**
	 * Runs for every battery broadcast. While the phone is on battery and apps are queued by
	 * message 32, it launches each queued app once. It then forwards any change in battery level
	 * or status to the PC as a type-8 packet.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				Log.v("UsbManager", "usbdetach");
				// The "activate_app_list" preferences map a package name to whether it has already
				// been launched. Message 33 uses the same store, so an app launched through either
				// path is not launched again.
				SharedPreferences sPreferences = getSharedPreferences("activate_app_list", MODE_PRIVATE);
				int nLevel = intent.getIntExtra("level", 0);
				int nStatus = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
				int nPlugged = intent.getIntExtra("plugged", -1);
				
				Log.v("activeInfos", "activeInfos size = " + activeInfos.size());
				// A plugged value of 0 means no power source is attached, which happens once the
				// cable is removed. A missing extra gives -1, so it never triggers launches.
				if(nPlugged == 0 && activeInfos != null && activeInfos.size() > 0){
					
					for(ActiveInfo info : activeInfos){
						if(sPreferences.getBoolean(info.getPackageName(), false) == false) {
							Log.v("UsbManager","launchApp ->"+info.getPackageName());
							boolean isLaunch = Constant.launchApp(context, info.getPackageName());
							// The launch result is stored, not true, so a package whose launch
							// failed stays unmarked and is launched again when it is queued again.
							// The queue is cleared after one pass either way.
							sPreferences.edit().putBoolean(info.getPackageName(), isLaunch).commit();
						}
					}
					
					if(activeInfos != null){
						activeInfos.clear();
					}
				} else {
					Log.v("UsbManager","size < 0");
				}

				// Example: if the last packet reported 80 and the new reading is 79 with the same
				// status, the builder is updated and one packet is sent. A repeat broadcast of 79
				// then sends nothing.
				if (mBatteryStatus.getBatteryLevel() != nLevel || mBatteryStatus.getBatteryStatus() != nStatus) {
					mBatteryStatus.setBatteryLevel(nLevel);
					mBatteryStatus.setBatteryStatus(nStatus);
					
					// buildPartial skips the required-field check, so the status serializes even
					// while some fields are unset. The other builders in this class are serialized
					// the same way.
					byte[] buffer = mBatteryStatus.buildPartial().toByteArray();
					byte[] sendBuffer = formatPackage(8, buffer);
					
					// commThread is null until run() has accepted or opened a connection, so
					// changes before that only update mBatteryStatus.
					if (commThread != null)
					    commThread.SendPackage(sendBuffer);

					Log.d("Battery", "" + intent.getIntExtra("level", 0));
					Log.d("Battery", "" + intent.getIntExtra("scale", 0));
					Log.d("Battery", "" + intent.getIntExtra("voltage", 0));
					Log.d("Battery", "" + intent.getIntExtra("temperature", 0));
					Log.d("Battery", "" + intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN));
					Log.d("Battery", "" + intent.getIntExtra("plugged", 0));
					Log.d("Battery", "" + intent.getIntExtra("health", BatteryManager.BATTERY_HEALTH_UNKNOWN));
				}
			}
		}
	};

	private BatteryManager batteryManager;

	/**
	 * Both lists are set by message 27 and read by message 28, message 30 and the worker threads.
	 * aFileInfoList is filled only for a type-2 command with exactly one file, and it gives the
	 * file ids that incoming type-28 chunks are matched against.
	 */
	private List<PhoneFileInfo> fileInfoList =null;
	private List<PhoneFileInfo> aFileInfoList=null;
	/**
	 * Message 32 appends to this list on the receive thread, while the battery receiver iterates
	 * and clears it on the main thread. Copy-on-write lets that iteration run over a snapshot
	 * while the other thread adds.
	 */
	private List<ActiveInfo> activeInfos = new CopyOnWriteArrayList<Usbpackage.ActiveApps.ActiveInfo>();
	/**
	 * A running count of the data bytes written by message 28, used only for the progress
	 * percentage in the log.
	 */
	long totalSize =0;
	/**
	 * These three fields are taken from the latest type-27 command. The type-28 handler and the
	 * copy worker rebuild target paths from srcPath and destPath.
	 */
	private String destPath = "";  
	private String srcPath = "";  
	private String taskId ="";  
	
	private IntentFilter mIntentFilter;
	private IntentFilter mIntentUsbFilter;

	/**
	 * Owns one connection: it reads and dispatches packets on its own thread and writes replies
	 * through the buffered data stream. Other threads reach the same stream through SendPackage.
	 */
	class CommunicationThread implements Runnable {
		private Socket clientSocket;
		private BufferedReader input;
		private BufferedWriter output;
		private DataOutputStream dataOutPut;
		private DataInputStream dataInput;
		private FileOutputStream fOutput = null;

		/**
		 * If getting the socket's streams fails, the fields stay null. run() then leaves its loop
		 * at once, and SendPackage does nothing.
		 */
		public CommunicationThread(Socket clientSocket) {
			this.clientSocket = clientSocket;
			try {
				dataInput = new DataInputStream(new BufferedInputStream(clientSocket.getInputStream())); 
				dataOutPut = new DataOutputStream(new BufferedOutputStream(clientSocket.getOutputStream()));

				this.input = new BufferedReader(new InputStreamReader(this.clientSocket.getInputStream()));
				this.output = new BufferedWriter(new OutputStreamWriter(this.clientSocket.getOutputStream()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Starts a new thread for each image request, so the receive loop keeps reading packets
		 * such as heartbeats while the images are written.
		 */
		public  void SendImageInfo(){
			ConsumingThread imageThead = new ConsumingThread(dataOutPut);
			new Thread(imageThead).start();
		}
		
		/**
		 * Locks the stream so that whole packets from the receive thread, the battery receiver,
		 * TaskExcute and the worker threads are not interleaved. It flushes each packet at once
		 * because the stream is buffered. Write errors are printed and the packet is dropped.
		 */
		public void SendPackage(byte[] sendBuffer){
			if (dataOutPut != null){
			    synchronized (dataOutPut) {
				    try {
					    dataOutPut.write(sendBuffer, 0, sendBuffer.length);
					    dataOutPut.flush();
				    } catch (IOException e) {
					e.printStackTrace();
				}
			    }
			}
		}

		/**
		 * Checks whether any status entry in the given list has this file name, ignoring case, so
		 * that "A.JPG" matches "a.jpg". An empty list gives false.
		 */
		public boolean isFilePcExist(ImageInformation info, String cachefileSrcName) {
			String pcfileName;
			int nSize = info.getStatusCount();
			for (int i = 0; i < nSize; ++i) {
				PcGetFileDownloadStatus status = info.getStatus(i);
				pcfileName = status.getFileName();
				if (pcfileName.equalsIgnoreCase(cachefileSrcName)) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Works like the version above, but against currentPcImageInfo, and returns false when
		 * message 12 has cleared that to null.
		 */
		public boolean isFilePcExist(String cachefileSrcName) {
			if(currentPcImageInfo != null){
				String pcfileName;
				int nSize = currentPcImageInfo.getStatusCount();
				Log.v("SendImageInfo", String.format("currentPcImageInfo size = %d", nSize));
				for (int i = 0; i < nSize; ++i) {
					PcGetFileDownloadStatus status = currentPcImageInfo.getStatus(i);
					pcfileName = status.getFileName();
					if (pcfileName.equalsIgnoreCase(cachefileSrcName)) {
						return true;
					}
				}

				Log.v("SendImageInfo", "return false");
				return false;
				
			} else {
				Log.v("SendImageInfo", "currentPcImageInfo = null");
				return false;
			}
		}
		
		/**
		 * Matches on file id instead of name, ignoring case, against currentPcImageInfo. The image
		 * sender uses this check to skip images the PC already holds.
		 */
		public boolean isFilePcExistById(String fileId) {
			if(currentPcImageInfo != null){
				String pcFileId;
				int nSize = currentPcImageInfo.getStatusCount();
				Log.v("SendImageInfo", String.format("currentPcImageInfo size = %d", nSize));
				for (int i = 0; i < nSize; ++i) {
					PcGetFileDownloadStatus status = currentPcImageInfo.getStatus(i);
					pcFileId = status.getFileId();
					if (pcFileId.equalsIgnoreCase(fileId)) {
						return true;
					}
				}

				Log.v("SendImageInfo", "return false");
				return false;
				
			} else {
				Log.v("SendImageInfo", "currentPcImageInfo = null");
				return false;
			}
		}
		
		/**
		 * Sends a type-17 packet with an empty body, which is the same packet the receive loop
		 * sends back when it gets a heartbeat.
		 */
		public void SendHeartBeatPacket() {
			byte[] buffer = null;
			
			buffer = formatPackage(17, buffer);
			SendPackage(buffer);
		}

		@Override
		public void run() {

			byte[] buffer;

			mRecvThreadRunning = true;

			// Each pass reads one whole packet. Handled and skipped packets continue the loop. Any
			// other failure reaches the break below, including end of stream or a socket closed by
			// message 22 or by a new start, and the thread then ends.
			while (!Thread.currentThread().isInterrupted()) {
				try {
					byte[] firsthead = new byte[MAX_PACKAGE_HEAD_SIZE];
					if (dataInput != null) {
						// readFully blocks until all seven head bytes arrive and throws
						// EOFException if the stream ends first. The throw ends the loop.
						dataInput.readFully(firsthead);
						ByteArrayInputStream stream = new ByteArrayInputStream(firsthead, 0, MAX_PACKAGE_HEAD_SIZE);
						try {
							Usbpackage.PackageHead head = Usbpackage.PackageHead.parseFrom(stream);
							// The body length comes from the head, so a head announcing 100 bytes
							// makes readFully wait for exactly 100 body bytes. The next head then
							// starts where this body ends.
							byte[] fileBody = new byte[head.getMsgLength()];

							if (dataInput != null) {
								dataInput.readFully(fileBody);
								if (22 == head.getMsgType()) {
									Log.v("onStartCommand",
											String.format("Recv Message head type = %d", head.getMsgType()));
								}
								ByteArrayInputStream bodyStream = new ByteArrayInputStream(fileBody, 0, head.getMsgLength());

								switch (head.getMsgType()) {
								case 0: {
									Log.v("Basic Info","receive basic info request");

									// Type 0 asks for basic information. The reply is two packets:
									// the battery status as type 8, then the phone status under a
									// head that is built by hand with type 0 and the same
									// seven-byte layout that formatPackage produces.
									buffer = mBatteryStatus.buildPartial().toByteArray();
									byte[] sendBuffer = formatPackage(8, buffer);

									SendPackage(sendBuffer);

									byte[] phoneInfo = GetPhoneStatusBuffer(mContext);

									Usbpackage.PackageHead.Builder headBuilder = Usbpackage.PackageHead.newBuilder();
									headBuilder.setMsgType(0);
									headBuilder.setMsgLength(phoneInfo.length);

									byte[] headBytes = headBuilder.buildPartial().toByteArray();
									byte[] entireBytes = new byte[MAX_PACKAGE_HEAD_SIZE + phoneInfo.length];

									System.arraycopy(headBytes, 0,entireBytes, 0, MAX_PACKAGE_HEAD_SIZE);
									System.arraycopy(phoneInfo, 0,entireBytes, MAX_PACKAGE_HEAD_SIZE,phoneInfo.length);
								
									SendPackage(entireBytes);

									Log.v("Basic Info",String.format("send basic info length = %d", entireBytes.length));
								}
									break;
								case 1:
								case 2:
								case 10: {

									Log.v("SET_WALLPAPER",String.format("Set Wallpaper time 1 = %d", System.currentTimeMillis()));
									// Types 1, 2 and 10 ask the phone to receive a file. The
									// message type becomes the file's process type, which
									// TaskExcute maps to install (1), set as wallpaper (2) or just
									// keep (10). The phone answers with a type-4 request that
									// tells the PC the offset to send from.
									Usbpackage.PcGetFileDownloadStatus downloadStatus = Usbpackage.PcGetFileDownloadStatus.parseFrom(bodyStream);
									
									String fileName = downloadStatus.getFileName();
									String fileId = downloadStatus.getFileId();
									long fileSize = downloadStatus.getFileSize();

									Log.v("SET_WALLPAPER",String.format("%s---%s---%d", fileName, fileId,fileSize));

									// The transfer is skipped only when a cached record has a save
									// path and a file whose length equals the recorded size. In
									// that case the new message type replaces the stored process
									// type, so one stored file can, for example, be installed
									// after being kept.
									if (fileInfoCache.IsFileInfoExist(fileId)) {
										FileInformation info = fileInfoCache.GetFileInfo(fileId);
										String filePath = info.getFileSavePath();
										if (filePath != null && info.isFileExist() && new File(filePath).length() == info.getFileSize()) {
											info.setFileProcessType(head.getMsgType());
											TaskExcute(fileInfoCache.GetFileInfo(fileId));
											
											Log.v("MESSAGE_TYPE_FILE_SAVE_VALUE",String.format("File Already Exist,size = %d", info.getFileSize()));

											continue;
										}
										// a file that stopped part way is taken up again below, under a new record
										fileInfoCache.DeleteFileCacheRecords(fileId);
									}

									Log.v("SET_WALLPAPER",String.format("Set Wallpaper time 2 = %d", System.currentTimeMillis()));

									Log.v("SET_WALLPAPER", "File Not Exist");

									// The new record starts without a save path. The first chunk
									// or the Wi-Fi receiver fills the path in from the database.
									String fileSaveName = dbHelper.GetFileSaveName(
											fileName, fileId, fileSize, head.getMsgType());

									FileInformation fileInfo = new FileInformation(
											fileId, fileName, fileSaveName, null,head.getMsgType(), fileSize);
									fileInfoCache.InsertFileInformation(fileInfo);

									Log.v("SET_WALLPAPER",String.format("Set Wallpaper time 3 = %d", System.currentTimeMillis()));

									
									// This is the number of bytes already stored for this id, and
									// it is the resume offset sent to the PC. Example: a type-1
									// request for a 100000-byte file with 40000 bytes stored asks
									// the PC to send from 40000.
									long fileDownloadSize = dbHelper.GetFileDownloadedSized(fileId);
																		
									Usbpackage.PcFileDownloadRequest.Builder downloadRequest = Usbpackage.PcFileDownloadRequest.newBuilder();
									downloadRequest.setFileId(fileId);
									downloadRequest.setFileName(fileName);
									downloadRequest.setFileSize(fileSize);
									
									boolean isResetFileTransform = false; 
									
									// The transfer restarts from zero when the stored size already
									// equals the full size but the file check above failed, and
									// always for types 2 and 10. So a type-2 request with 40000 of
									// 100000 bytes stored asks for offset 0.
									if(fileDownloadSize == fileSize)
										isResetFileTransform = true;
									else if(head.getMsgType() == 2){
										isResetFileTransform = true;
									}else if(head.getMsgType() == 10){
										isResetFileTransform = true;
									}
									
									if(isResetFileTransform) {
										fileDownloadSize = 0;
										// chunks are appended, so the PC's copy from the start goes to an empty file
										DeleteFile(dbHelper.GetFileSavePath(fileId));
									}
									
									downloadRequest.setDownloadedFileSize(fileDownloadSize);
									byte[] requestBuffer = downloadRequest.buildPartial().toByteArray();

									Usbpackage.PackageHead.Builder headBuilder = Usbpackage.PackageHead.newBuilder();
									headBuilder.setMsgType(4);
									headBuilder.setMsgLength(requestBuffer.length);

									byte[] headBytes = headBuilder.buildPartial().toByteArray();
									
									Log.v("SET_WALLPAPER",String.format("Set Wallpaper time 4 = %d", System.currentTimeMillis()));

									byte[] entireBytes = new byte[MAX_PACKAGE_HEAD_SIZE+ requestBuffer.length];
									System.arraycopy(headBytes, 0,entireBytes, 0, MAX_PACKAGE_HEAD_SIZE);
									System.arraycopy(requestBuffer, 0,entireBytes, MAX_PACKAGE_HEAD_SIZE,requestBuffer.length);

                                    // In Wi-Fi mode the file bytes come over the separate file
                                    // socket, so a receiver thread is started on it before the
                                    // request is written. Every such request starts a new thread
                                    // on the same socket, so these transfers have to follow one
                                    // another.
                                    if (nType == CONNECT_TYPE_WIFI){
										if (wifiFileSocket != null){
											wifiFileThread = new WifiFileRecvThread(wifiFileSocket,fileInfo);
											new Thread(wifiFileThread).start();
										}
									}
                                     
									Log.v("SET_WALLPAPER",String.format("Write entireBytes bytes length = %d", entireBytes.length));
									// The request is written directly to the stream here, not
									// through SendPackage.
									dataOutPut.write(entireBytes, 0, entireBytes.length);
									dataOutPut.flush();
									Log.v("SET_WALLPAPER",String.format("Set Wallpaper time 5 = %d", System.currentTimeMillis()));
								}
									break;
								case 3: {
									// Type 3 carries one chunk of a file sent over the control
									// connection. The chunk is appended to the file's save path.
									// The save path is looked up in the cache first and, on a
									// miss, taken from the database and stored in the cache for
									// the next chunk.
									Usbpackage.PcFilePackage filePackage = Usbpackage.PcFilePackage.parseFrom(bodyStream);
									ByteString fileBuffer = filePackage.getFileData();
									String fileId = filePackage.getFileId();

									String fileSavePath = fileInfoCache.GetFileSavePath(fileId);
									Log.v("OnStartCommand", String.format("Recv Message head type = %d,file path = %s", head.getMsgType(), fileSavePath));
									if (fileSavePath == null) {
										fileSavePath = dbHelper.GetFileSavePath(fileId);
										fileInfoCache.UpdataFileSavePath(fileId,fileSavePath);
										
										Log.v("SET_WALLPAPER",String.format("UpdataFileSavePath path = %s", fileSavePath));

									} else {
										Log.v("SET_WALLPAPER",  "file save path exsit");
									}

									Log.v("SET_WALLPAPER",String.format("update file path = %s", fileSavePath));

									 if(fileSavePath != null) {
										// Each chunk opens the file in append mode and closes it
										// again, so the file only grows. This is why a restarted
										// transfer deletes it first.
										fOutput = new FileOutputStream(fileSavePath, true);

										fOutput.write(fileBuffer.toByteArray());
										fOutput.flush();
										fOutput.close();
										int size = fileBuffer.size();
										
										Log.v("File Write",String.format("ID = %s,size = %d", fileId, size));
										
										// a chunk shorter than a full buffer marks the end of the file
										if (size < MAX_FILE_BUFFER_SIZE) {
											FileInformation fileInfo = fileInfoCache.GetFileInfo(fileId);
											TaskExcute(fileInfo);
										} 
									}
								}
									break;
								case 11: {
									// Type 11 deletes a received file that is found by its name.
									// Reply 15 echoes the id, name and size, with result 0 when
									// the database record was removed, after which the cache
									// entries and the file are removed too, or result 1 when it
									// was not.
									Log.v("MESSAGE_TYPE_DELETE_FILE_VALUE", "Get in");
									
									Usbpackage.PcGetFileDownloadStatus downloadStatus = Usbpackage.PcGetFileDownloadStatus.parseFrom(bodyStream);
									
									String fileName = downloadStatus.getFileName();
									String fileId = downloadStatus.getFileId();
									long fileSize = downloadStatus.getFileSize();

									String filePath = dbHelper.GetFileSavePathEx(fileName);

									Log.v("MESSAGE_TYPE_DELETE_FILE_VALUE",
											String.format("Start Delete FileId = %s,FilePath = %s", fileId,filePath));

									Usbpackage.TaskResult.Builder taskRet = Usbpackage.TaskResult.newBuilder();

									Usbpackage.PcGetFileDownloadStatus.Builder info = Usbpackage.PcGetFileDownloadStatus.newBuilder();
									info.setFileId(fileId);
									info.setFileName(fileName);
									info.setFileSize(fileSize);
									taskRet.setFileInfo(info);

									if (dbHelper.DeleteFileRecordEx(fileName)) {
										Log.v("MESSAGE_TYPE_DELETE_FILE_VALUE",	"Delete Success");
										fileInfoCache.DeleteFileCacheRecordsEx(fileName);

										DeleteFile(filePath);
										taskRet.setTaskResult(0);

									} else {
										taskRet.setTaskResult(1);
									}

									byte[] buffer2 = formatPackage(
											15, taskRet.buildPartial().toByteArray());
									if (buffer2 != null) {
										if (commThread != null)
									        commThread.SendPackage(buffer2);
									}

								}
									break;
								case 12: {
									// Type 12 carries the PC's list of images it already has. An
									// empty body clears that list, so every cached image that is
									// not an APK is sent. The sending then runs on its own thread.
									if (head.getMsgLength() > 0) {
										Usbpackage.ImageInformation pcImageInfo = Usbpackage.ImageInformation.parseFrom(bodyStream);
										currentPcImageInfo = pcImageInfo;
										
										Log.v("MESSAGE_TYPE_IMAGEINFOREQUEST_VALUE", String.format("currentPcImageInfo size = %d,pcImageInfo size = %d",currentPcImageInfo.getStatusCount(),pcImageInfo.getStatusCount()));
									} else {
										currentPcImageInfo = null;
										Log.v("MESSAGE_TYPE_IMAGEINFOREQUEST_VALUE", "length = 0");
									}
									
									SendImageInfo();	 
								}
									break;
								case 16: {
									// Type 16 is answered with this application's name, package,
									// version code and version name. If the package lookup fails,
									// GetApkInfo returns null and the reply body is empty.
									Log.v("MESSAGE_TYPE_VERSION_CHECK_VALUE", String.format("PackageName = %s",getClass().getPackage().getName()));

									buffer = GetApkInfo(mContext,getApplication().getPackageName());
									byte[] sendBuffer = formatPackage(16,buffer);

									try {
										dataOutPut.write(sendBuffer, 0,sendBuffer.length);
										dataOutPut.flush();
									} catch (IOException e) {
										 Log.v("MESSAGE_TYPE_VERSION_CHECK_VALUE", "Exception");
									}

									Log.v("MESSAGE_TYPE_VERSION_CHECK_VALUE", "Send Over");
								}
									break;
								case 17: {
									// Type 17 is echoed back as an empty type-17 packet, which
									// lets the PC see that the connection is alive.
									Log.v("MESSAGE_TYPE_HEARTBEAT_VALUE", "recv");

									buffer = formatPackage(
											17, null);
									SendPackage(buffer);

									Log.v("OnStartCommand", String.format("Send Heartbeat package", head.getMsgType()));
								}
									break;
								case 20: {
									// Type 20 is answered with the storage figures built by
									// GetStorageStatus, as a type-20 packet.
									Usbpackage.PhoneStatus.StorageStatus.Builder builder = GetStorageStatus(mContext);
									
									byte[] sendBuffer = formatPackage(20, builder.buildPartial().toByteArray());
									dataOutPut.write(sendBuffer, 0,sendBuffer.length);
									dataOutPut.flush();
								}
									break;
								case 21: {
									// Type 21 is answered with the installed non-system
									// applications, including their icons, as a type-21 packet.
									byte[] sendBuffer = formatPackage(21, GetAppInformation(mContext));
									dataOutPut.write(sendBuffer, 0,sendBuffer.length);
									dataOutPut.flush();
								}
									break;
								case 22: {
									// Type 22 ends the session. The type-23 acknowledgement is
									// written before anything is closed. After the sockets and
									// streams are closed, the next readFully throws, which ends
									// this loop, and stopSelf stops the service.
									Log.v("onStartCommand", "----Command close socket");
									byte[] sendBuffer = formatPackage(23, null);
									dataOutPut.write(sendBuffer, 0,sendBuffer.length);
									dataOutPut.flush();
									
									if (usbSrv != null) {
										Log.v("onStartCommand", "Command close socket");
										usbSrv.close();
									}

									if (clientSocket != null) {
										clientSocket.close();
										Log.v("onStartCommand", "Command close");
									} 
									
									if(dataOutPut != null){
										dataOutPut.close();
									}
									
									if (dataInput != null) {
										dataInput.close();
									} 
									
									UsbConnectServer.this.stopSelf();
									
								}
								    break;
								case 26:
								{
								    // Type 26 lists one directory. For search type 0 the given
								    // path names a file, so its parent directory is listed when
								    // the file exists. rootPath is sent back as the search path,
								    // while searchPath is the directory actually read.
								    Usbpackage.PhoneFileSearchCmd phoneFileSearchCmd = Usbpackage.PhoneFileSearchCmd.parseFrom(bodyStream);
							    	
									String fileInfoTaskId = phoneFileSearchCmd.getTaskid();
									String fileSearchPath = phoneFileSearchCmd.getFileSearchPath();
									int fileSearchType = phoneFileSearchCmd.getFileSearchType();
									String searchPath =null;
									String rootPath =null;
									switch (fileSearchType) {
													case 0:
													{
														File tempfile = new File(fileSearchPath);
														if(tempfile.exists())
															fileSearchPath = tempfile.getParent();
														break;
													}	
												default:
													break;
									        }
									rootPath	=Constant.getSearchPath(fileSearchPath);
									searchPath =Constant.getOSStoragePath(rootPath);
											
									byte[] fileDirBuffer =getFileListByPath(fileInfoTaskId,searchPath,rootPath);	
							
									buffer = formatPackage(26, fileDirBuffer);
									SendPackage(buffer); 
	                                   Log.v("OnStartCommand", String.format("Send Directory for Path", head.getMsgType()));
								}
									break;
								 case 27:
								 {
									 // Type 27 is a file command whose cmdType selects the action:
									 // 0 delete, 1 rename, 2 prepare to receive, 3 send to the PC,
									 // 4 create folders, 5 copy. Its file list, paths and task id
									 // are saved in fields for the messages and threads that
									 // follow.
									 stopTransferFile = false;
									 
									 FileProcessCmd fileProcessCmd = FileProcessCmd.parseFrom(bodyStream);
							        
							         int cmdType = fileProcessCmd.getCmdType();
								     fileInfoList = fileProcessCmd.getFileInfoList();
								     
								     if(fileInfoList != null){
								    	 // Lists returned by generated protobuf getters cannot be
								    	 // modified, and message 30 removes entries from this one,
								    	 // so it is copied into an ArrayList.
								    	 fileInfoList = new ArrayList<Usbpackage.PhoneFileInfo>(fileInfoList);
								     }
								    
						    		  String destFilePath =fileProcessCmd.getFileDestPath();  
							            String srcFilePath =fileProcessCmd.getFileSrcPath();  
							            taskId =fileProcessCmd.getTaskid();  
							            
						    		  destPath = destFilePath;
						    		  srcPath = srcFilePath;
								     
								      // Type 2 prepares the phone to receive one file over type-28
								      // chunks. It is only armed when the command lists exactly
								      // one file, whose id is then what incoming chunks must
								      // match.
								      if(cmdType == 2){
								    	  if(fileInfoList.size()==1){
								    		  aFileInfoList =fileProcessCmd.getFileInfoList();
								    		  
								    		  if(aFileInfoList != null){
								    			  aFileInfoList = new ArrayList<Usbpackage.PhoneFileInfo>(aFileInfoList);
								    	      }
								    	}
								    } else if(cmdType == 3){
								    	// Type 3 builds the file listing on a worker thread so the
								    	// receive loop is not held up. The paths are the locals
								    	// captured here, but taskId and fileInfoList are read from
								    	// the fields when the worker runs.
								    	new Thread(new Runnable() {
									    	@Override
								    		public void run() {
									    		Log.v("FILE_CMD_RETRIVE_VALUE", "IN");
									    		FileProcessCmd.Builder sendFileProcessCmd = FileProcessCmd.newBuilder();
									    		sendFileProcessCmd.setTaskid(taskId);
									    		sendFileProcessCmd.setCmdType(3);
												 sendFileProcessCmd.setFileDestPath(destFilePath);
												 sendFileProcessCmd.setFileSrcPath(srcFilePath);
												 
									    		if(fileInfoList != null && fileInfoList.size()!=0){
							                         for(PhoneFileInfo fileInfo:fileInfoList){
							                    	     String filePath = fileInfo.getFilepath();
							                             sendFileProcessCmd = FileTransferHelper.getFileList(filePath,sendFileProcessCmd);
							                         }
									    		      
									    		  }
									    		//判断是否是只有一个文件如果是则进行文件操作，否则做文件夹处理
									    		  if(!FileTransferHelper.onlyOneFile(fileInfoList))
									    		  {
											    		 byte[] sendFileBuffer = sendFileProcessCmd.buildPartial().toByteArray();
											    		 byte[] sBuffer = formatPackage(27,sendFileBuffer);
											    		 SendPackage(sBuffer); 
									    		  }else{
									    			  FileTransferHelper.usbUpLoadFile(sendFileProcessCmd, taskId, srcFilePath, dataOutPut);
									    			  stopTransferFile =false;
									    		  }
									    	}
								    	}).start();  
								    	
								    } else if(cmdType == 4){
								    	
								    	 // Type 4 replies with a type-30 status. A result of 0
								    	 // gives status 0. A result of 1 gives status 1 with error
								    	 // 4, and 2 or -1 give status 1 with error 1. Any other
								    	 // nonzero result gives status 1 with no error code.
								    	 int iRet = FileOperateUtils.createFolder(fileInfoList);
								    	 FileTransportStatus.Builder builder = FileTransportStatus.newBuilder();
								    	 builder.setTaskId(taskId);
								    	 
								    	 builder.setTaskstatus(iRet == 0? 0:1);
								    	 if(iRet==1){
								    		 builder.setErrorcode(4); 
								    	 }else if(iRet ==2 || iRet ==-1 ){
								    		 builder.setErrorcode(1); 
								    	 }
								    	 
								    	 byte[] status =  formatPackage(30,
								    			 builder.buildPartial().toByteArray());
								    	 SendPackage(status);
	
								    } else if(cmdType == 1){
								    	// Type 1 renames the file and sends no reply to the PC.
								    	FileOperateUtils.reNameFile(srcFilePath ,destFilePath);
								    	 
								    } else if(cmdType == 0){
								    	// Type 0 deletes each listed path on a worker thread and
								    	// sends one type-30 status per path: 0 on success, or 1
								    	// with error 4 on failure.
								    	new Thread(new Runnable() {
											@Override
								    		public void run() {
								    			
								    			if(fileInfoList != null && fileInfoList.size()!=0){
						                            for(PhoneFileInfo fileInfo:fileInfoList){
						                               String filePath = fileInfo.getFilepath();
						                                boolean bRet =FileOperateUtils.DeleteFolder(filePath);
						            	    		    Usbpackage.FileTransportStatus.Builder builder = Usbpackage.FileTransportStatus.newBuilder();
						            	    		    builder.setTaskId(taskId);
						                                if(!bRet){
						            	    		    	 builder.setTaskstatus(1);
						            	    		    	 builder.setErrorcode(4);
						                                }else{
						                                	 builder.setTaskstatus(0);
						                                }
						            	    		    byte[] status =  formatPackage(30,
						            	    			 	builder.buildPartial().toByteArray());
						            	    		    SendPackage(status);
						                             }
						                        }
								    		}
								    	}).start();  
		
								    } else if(cmdType == 5){
								    	// Type 5 sends one type-30 status with error 3 and stops
								    	// at the first listed path that does not exist, even when
								    	// earlier paths were already collected. Otherwise it
								    	// either sends the collected listing as type 27 or copies
								    	// the single file.
								    	new Thread(new Runnable() {
											@Override
								    		public void run() {
									    		FileProcessCmd.Builder sendFileProcessCmd = FileProcessCmd.newBuilder();
									    		if(fileInfoList != null && fileInfoList.size()!=0){
							                          for(PhoneFileInfo fileInfo:fileInfoList){
							                    	     String filePath = fileInfo.getFilepath();
							                    	     File temp = new File(filePath);
							                    	     if(!temp.exists()){
															 Usbpackage.FileTransportStatus.Builder builder = Usbpackage.FileTransportStatus.newBuilder();
															 builder.setTaskId(taskId);
															 builder.setTaskstatus(1);
															 builder.setErrorcode(3);
							                    	    	 byte[] status =   formatPackage(30,builder.buildPartial().toByteArray());
							                    	    	 SendPackage(status);
							                    	    	 return;
							                    	     }
							                             sendFileProcessCmd = FileTransferHelper.getFileList(filePath,sendFileProcessCmd);
							                          }
							                            sendFileProcessCmd.setCmdType(5);
												    	sendFileProcessCmd.setFileDestPath(destFilePath);
												    	sendFileProcessCmd.setFileSrcPath(srcFilePath);
												    	sendFileProcessCmd.setTaskid(taskId);
									    	     }
									    		  //判断是否是只有一个文件如果是则进行文件操作，否则做文件夹处理
									    		  if(!FileTransferHelper.onlyOneFile(fileInfoList))
									    		  {
											    		 byte[] sendFileBuffer = sendFileProcessCmd.buildPartial().toByteArray();
											    		 byte[] sBuffer = formatPackage(27,sendFileBuffer);
											    		 SendPackage(sBuffer);
									    		  }else{
										    		  FileTransferHelper.copyFile(taskId, srcPath, destPath, sendFileProcessCmd, dataOutPut);
									    			  stopTransferFile =false;
									    		  }
									    	}
								    	}).start();  
	
								    }
								   }
									break;
								 case 28:
								 {
									// Type 28 is a chunk of a file the PC is sending. The id at
									// its start selects the matching entry in aFileInfoList, and
									// the bytes after the id are the data. Chunks whose id matches
									// no entry are ignored.
									String sMD5Id = getMD5Id(fileBody);
                                  if (aFileInfoList != null && aFileInfoList.size() > 0) {
                                	  for(PhoneFileInfo fileInfo : aFileInfoList){
                                 		 
                                		if(fileInfo.getFileid().equals(sMD5Id)){
                                			long dataLength = fileBody.length-Constant.PACKAGE_FILE_ID_OFFSET;
                                			long dataSize = fileInfo.getFilesize();
                                			String filePath = fileInfo.getFilepath();
                        
                                			
                                			// Example: with srcPath "D:\pics", a file
                                			// "D:\pics\a\b.jpg" and destPath "/sdcard/dl",
                                			// stripping the source gives "\a\b.jpg". Converting
                                			// backslashes then gives "/sdcard/dl//a/b.jpg".
                                			filePath = filePath.replace(srcPath, "");
                                			totalSize += dataLength;
                                			String sFilePath = destPath + File.separator +filePath;
                                			 sFilePath = sFilePath.replaceAll("\\\\", File.separator);
                                			FileTransferHelper.usbDownLoadFile(sFilePath, taskId, fileBody,fileInfo.getFiletype(),fOutput,dataOutPut);
                                			// The percentage uses integer division, so 250000
                                			// bytes of a 1000000-byte file log 25%. A recorded
                                			// size of 0 logs 0 rather than dividing by zero.
                                			Log.d("tester", "already download ="+(dataSize == 0 ? 0 : totalSize*100/dataSize)+"%"+"-----file size = "+dataLength+"---totalSize = "+totalSize+"-----dataSize = "+dataSize);
                                		}
                                	  }
                                  }
                                 }
									break;
								 case 30:
								  {
								    // Type 30 marks the single received file as done by removing
								    // it from the command's list. Once the list is empty, both
								    // lists are cleared and the output stream is closed.
								    if(fileInfoList != null && aFileInfoList != null && fileInfoList.containsAll(aFileInfoList)){
								    	fileInfoList.removeAll(aFileInfoList);
								    	if(fileInfoList.size()==0){
								    		aFileInfoList.clear();
								    		fileInfoList.clear();
								    		if(fOutput != null)
								    		fOutput.close();
								    	  }
								    }
									}
									  break;
								case 31:
									// Type 31 only sets the shared stop flag, and nothing here
									// waits for the transfer to notice it.
									stopTransferFile =true;
									break;
								case 32:
									// Type 32 queues the listed apps. The battery receiver
									// launches them the next time the phone runs on battery.
									ActiveApps activeApps = ActiveApps.parseFrom(bodyStream);
									List<ActiveInfo> activeInfo =activeApps.getActiveInfoList();
									if(activeInfo != null){
										activeInfos.addAll(activeInfo);
									}
									break;
								case 33:
									// Type 33 launches one package at once unless the preferences
									// already mark it. The package is then marked whether or not
									// the launch succeeded.
									PackageStartApp psa = PackageStartApp.parseFrom(bodyStream);
									SharedPreferences sPreferences = getSharedPreferences("activate_app_list", MODE_PRIVATE);
									String packagename = psa.getPackagename();
									if(packagename !=null && !sPreferences.getBoolean(packagename, false)){
										Log.v(TAG, String.format("app packege = %s", packagename));
										Constant.launchApp(mContext, packagename);
										sPreferences.edit().putBoolean(packagename, true).commit();
									} else {
										Log.v(TAG, packagename+" is already avtived");
									}
									break;
								default:
									break;
								}
								// After any handled type, including unknown ones that the default
								// case ignores, the loop continues with the next head.
								continue;
							}

						} catch (InvalidProtocolBufferException e) {
							e.printStackTrace();
							continue;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}

			mRecvThreadRunning = false;
		}

		/**
		 * Sends the phone's cached received files to the PC. It first sends a type-5 index of all
		 * cached files whose stored copy exists, then a type-6 packet with the full bytes of each
		 * file that is not an APK and is not yet on the PC.
		 */
		class ConsumingThread implements Runnable {
			private DataOutputStream dosDataOutPut;
			private boolean canRun;

			public ConsumingThread(DataOutputStream dataOutPut) {
				dosDataOutPut = dataOutPut;
				canRun = true;
			}

			@Override
			public void run() {
				mImageThreadRunning = true;
				// When the cache holds no files, GetImageDataInformation returns null and the
				// index goes out with an empty body.
				ArrayList<FileInformation> fileList = fileInfoCache.GetFileList();

				byte[] imageInfo = GetImageDataInformation(fileList);

				byte[] imageEntireBytes = formatPackage(5, imageInfo);

				try {
					dosDataOutPut.write(imageEntireBytes, 0, imageEntireBytes.length);
					dosDataOutPut.flush();

					Log.v("MESSAGE_TYPE_IMAGEINFOREQUEST_VALUE",String.format("----Send Image Index Over,file size = %d", fileList.size()));

					for (FileInformation temp : fileList) {
						// Process type 1 marks an installed APK, so only files that were kept or
						// set as wallpaper are sent as images.
						if(temp.getFileProcessType() != 1){
							Usbpackage.ImageData.PhoneImages.Builder image = Usbpackage.ImageData.PhoneImages.newBuilder();
							String fileName = temp.getFileSrcName();
							image.setImageName(fileName);
							String cachefileId = temp.getFileId();
							if(isFilePcExistById(cachefileId)){
								Log.v("MESSAGE_TYPE_IMAGEINFOREQUEST_VALUE",String.format("File Exist on pc id = %s,name = %s,file size = %d", cachefileId, fileName, temp.getFileSize()));
								continue;
							} else if(isFilePcExistById(cachefileId)) {
								Log.v("MESSAGE_TYPE_IMAGEINFOREQUEST_VALUE",String.format("File Exist on pc id = %s,name = %s,file size = %d", cachefileId, fileName, temp.getFileSize()));
							    continue;
							} else {
								Log.v("MESSAGE_TYPE_IMAGEINFOREQUEST_VALUE",String.format("File not Exist on pc id = %s,name = %s", cachefileId, fileName));
							}
							
							Log.v("MESSAGE_TYPE_IMAGEINFOREQUEST_VALUE", "Format Image");

							// The whole file is read into memory and then copied into a
							// ByteString, so peak memory is about twice the size of the largest
							// file. A file that cannot be opened is skipped.
							byte[] imgBuffer = readFile(temp.getFileSavePath());

							if(imgBuffer == null){
								Log.v("MESSAGE_TYPE_IMAGEINFOREQUEST_VALUE",String.format("Path is null id = %s,name = %s,path = %s", cachefileId,fileName,temp.getFileSavePath()));
								continue;
							}
							ByteString bsBuffer = ByteString.copyFrom(imgBuffer);
							image.setImageData(bsBuffer);
							image.setImageSize(temp.getFileSize());
							
							Log.v("MESSAGE_TYPE_IMAGEINFOREQUEST_VALUE",String.format("Send FileSaveName = %s,File Pc Size = %d,File Phone Size = %d,byte size = %d",temp.getFileSaveName(),temp.getFileSize(),bsBuffer.size(),imgBuffer.length));

							byte[] singleImageData = formatPackage(6, image.buildPartial().toByteArray());
							CommunicationThread.this.dataOutPut.write(singleImageData, 0, singleImageData.length);
							CommunicationThread.this.dataOutPut.flush();

							System.gc();
							
							Usbpackage.PcGetFileDownloadStatus.Builder imgBuilder = Usbpackage.PcGetFileDownloadStatus.newBuilder();
							imgBuilder.setFileName(fileName);
							imgBuilder.setFileId(temp.getFileId());
							imgBuilder.setFileSize(temp.getFileSize());
							
							// Protobuf messages are immutable, so the sent image is recorded by
							// rebuilding currentPcImageInfo with one more status entry. Example:
							// nA 3 before gives nB 4 after. A later request then skips this id.
							int nA = 0;
							Usbpackage.ImageInformation.Builder builder;
							if (currentPcImageInfo != null) {
								nA = currentPcImageInfo.getStatusCount();
								builder = currentPcImageInfo.toBuilder();
							} else {
								builder = Usbpackage.ImageInformation.newBuilder();
							}

							builder.addStatus(imgBuilder);
							currentPcImageInfo = builder.build();

							int nB = currentPcImageInfo.getStatusCount();
							
							Log.v("MESSAGE_TYPE_IMAGEINFOREQUEST_VALUE",String.format("Send Image id = %s,name = %s,status count = %d,send over status count = %d", cachefileId,fileName,nA,nB));   
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.v("MESSAGE_TYPE_IMAGEINFOREQUEST_VALUE", "---Exception!");
				}

				Log.v("MESSAGE_TYPE_IMAGEINFOREQUEST_VALUE","---Send Image Over!");

				mImageThreadRunning = false;
			}
		}
		
	}

	/**
	 * Receives the bytes of one file over the Wi-Fi file socket and appends them to the file's
	 * save path. When exactly the expected number of bytes has arrived, it runs TaskExcute.
	 */
	class WifiFileRecvThread implements Runnable {

		private Socket wififileSocket;
		private FileOutputStream fOutput;

		/**
		 * Each read takes at most this many bytes, 1 MiB, and may return fewer.
		 */
		public int MAX_FILE_RECV_SIZE = 1024 * 1024;

		private FileInformation fileInfo;

		private DataInputStream dataInput;
		private DataOutputStream	dataOutPut;
		
		public WifiFileRecvThread(Socket fileSocket, FileInformation fileInfo) {
			wififileSocket = fileSocket;
			this.fileInfo = fileInfo;

			try {
				dataInput = new DataInputStream(wififileSocket.getInputStream());
				dataOutPut = new DataOutputStream(wififileSocket.getOutputStream());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Writes raw bytes to the file socket without framing. It returns 0 when the write
		 * succeeds, -1 when it throws, and -2 when the stream could not be opened.
		 */
		public int SendFileDownloadInfo(byte[] fileInfoBuffer){
			if (dataOutPut != null){
				try {
					dataOutPut.write(fileInfoBuffer);
					return 0;
				} catch (IOException e) {
					e.printStackTrace();
					return -1;
				}
			}
			
			return -2;
		}
		
		public int SendFileDownloadInfo(FileInformation fileInfor){
			
			return 0;
		}

		@Override
		public void run() {

			byte[] fileBuffer;
			long timestart, duration;
			int nSize = 0;

			timestart = System.currentTimeMillis();

			// The save path is looked up again and the file reopened in append mode for each read.
			// Reading stops at end of stream, on any error, or once the total reaches the expected
			// size.
			while (!Thread.currentThread().isInterrupted()) {
				fileBuffer = new byte[MAX_FILE_RECV_SIZE];

				try {
					int nRead = dataInput.read(fileBuffer);
					if (nRead == -1) {
						break;
					}
					nSize += nRead;
					String fileSavePath = dbHelper.GetFileSavePath(fileInfo.getFileId());
					fileInfo.setFileSavePath(fileSavePath);
					fOutput = new FileOutputStream(fileSavePath, true);
					fOutput.write(fileBuffer, 0, nRead);
					fOutput.close();

					if (nSize >= fileInfo.getFileSize()) {
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}

			duration = System.currentTimeMillis() - timestart;

			Log.v("WIFI_TRANSPORT",String.format("File Transport duration = %d", duration));

			// Example: for a 2500000-byte file, TaskExcute runs only when the reads add up to
			// exactly 2500000. A total that stops short or passes the size ends the thread without
			// a result.
			if (nSize == fileInfo.getFileSize()) {
				TaskExcute(fileInfo);
			}
		}
	}

	/**
	 * Sizes the buffer with available() and fills it with one read. It returns null when the file
	 * cannot be opened, because the exception is printed rather than thrown.
	 */
	public byte[] readFile(String fileName) throws IOException {
	    byte[] readByte = null;
		{
	    	try
			{
		    	File file = new File(fileName);
		    	FileInputStream fin = new FileInputStream(file);
		    	 
		    	int length = fin.available();
		    	 
	    	    readByte = new byte[length];
	    	    fin.read(readByte);
	    	    fin.close();
			}
			catch(Exception e)
			{
					e.printStackTrace();
			}
		}

		return readByte;
	}

	/**
	 * Reads the file exactly as readFile does and only returns the bytes, without writing anything
	 * to a socket.
	 */
	public byte[] SendFile(String fileName) throws IOException {
	    byte[] readByte = null;
		{
	    	try
			{
		    	File file = new File(fileName);
		    	FileInputStream fin = new FileInputStream(file);
		    	 
		    	int length = fin.available();
		    	 
	    	    readByte = new byte[length];
	    	    fin.read(readByte);
	    	    fin.close();
			}
			catch(Exception e)
			{
					e.printStackTrace();
			}
		}

		return readByte;
	}
	
	/**
	 * Returns null for a null path and otherwise the bytes from readFile, as they stand.
	 */
	public byte[] FileInputStreamToBytes(String path) throws IOException{
		 if(path==null){
			 return null;
		 }else{
			return readFile(path);
		 }
	}
	
	/**
	 * Decodes the file as a Drawable and re-encodes it in the requested format through PhoneInfo.
	 * It returns null for a null path, a missing file or a directory.
	 */
	public byte[] FileInputStreamToBytes(String path, Bitmap.CompressFormat picType) {
		byte[] bs = null;

		if (path != null) {
			File file = new File(path);
			if (file.exists() && !file.isDirectory()) {
				Log.v("SendImageInfo", String.format(
						"Drawable.createFromPath start path = %s", path));
				Drawable da = Drawable.createFromPath(path);
				Log.v("SendImageInfo", "Drawable.createFromPath end");
				bs = PhoneInfo.DrawableToBytes(da, picType);
				Log.v("SendImageInfo", "PhoneInfo.DrawableToBytes end");
			}
		}

		return bs;
	}
	
    /**
     * Opens the display framebuffer device as a raw stream. The constructor throws when the device
     * file is missing or cannot be read.
     */
    public static InputStream getInputStream() throws Exception {
        return new FileInputStream(new File("/dev/graphics/fb0"));
    }
    
	/**
	 * Describes one installed package by its label, package name, version code and version name.
	 * It returns null when the package is not installed.
	 */
	public byte[] GetApkInfo(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		byte[] bs = null;
		
		try {
			PackageInfo pkgInfo = pm.getPackageInfo(packageName, 0);
			Usbpackage.PhoneStatus.PhoneApps.Builder builder = Usbpackage.PhoneStatus.PhoneApps.newBuilder();
			builder.setAppName(pkgInfo.applicationInfo.loadLabel(pm).toString());
			builder.setAppPackageName(pkgInfo.packageName);
			builder.setAppVersion(pkgInfo.versionCode);
			builder.setAppVersionName(pkgInfo.versionName);
			bs = builder.buildPartial().toByteArray();  
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return bs;
    } 
	
	/**
	 * getVolumePaths is not part of the public StorageManager API, so it is reached by reflection.
	 * The first volume with any free blocks is returned, in the order the method lists them. It
	 * returns "" when the method is missing or no volume has space.
	 */
	public String GetAvaliableFileSavePath(){
        Method mMethodGetPaths = null;
        StorageManager mStorageManager = (StorageManager)mContext.getSystemService(Context.STORAGE_SERVICE);
        try {
                mMethodGetPaths =  mStorageManager.getClass().getMethod("getVolumePaths");
        } catch (NoSuchMethodException e) {
                e.printStackTrace();
        }
        
        if (mMethodGetPaths == null) return "";

        String[] paths = null;
        try {
                paths = (String[])mMethodGetPaths.invoke(mStorageManager);
        } catch (IllegalArgumentException e) {
                e.printStackTrace();
        } catch (IllegalAccessException e) {
                e.printStackTrace();
        } catch (InvocationTargetException e) {
                e.printStackTrace();
        }

        if(paths != null){
			for (String path : paths) {
				StatFs statfs;
				try {
					statfs = new StatFs(path);
				} catch (IllegalArgumentException e) {
					// the volume is listed but not mounted
					continue;
				}
				int nAvailable = statfs.getAvailableBlocks();
				if (nAvailable > 0) {
					 return path;
				}
			}
        }
		
		return "";
	}

	/**
	 * Each entry's id is the MD5 of its path followed by its length, so "/sdcard/a.txt" with 120
	 * bytes hashes "/sdcard/a.txt120". Type is 0 for a directory and 1 for a file. A null path
	 * gives an empty list, and an unreadable directory gives a list with the path and task id but
	 * no entries.
	 */
	private  byte[] getFileListByPath(String taskId,String filePath,String fileSearchPath){
		 Usbpackage.PhoneFileListInfo.Builder builderList = Usbpackage.PhoneFileListInfo.newBuilder();
		 // One builder is reused for every entry. Each pass sets all of its fields again before
		 // addFileinfo builds a separate entry from it.
		 Usbpackage.PhoneFileInfo.Builder builder = Usbpackage.PhoneFileInfo.newBuilder();
		 if(filePath!=null){
			 builderList.setSearchPath(fileSearchPath);
			 builderList.setTaskid(taskId);
			 File f = new File(filePath);
		     File[] fileList = f.listFiles();
		     if(fileList==null){
		    	 return builderList.buildPartial().toByteArray();
		     }
		     for(File file : fileList){
				   builder.setFileid(FileTransferHelper.md5(file.getPath()+file.length()));
			       builder.setFilename(file.getName());
			       builder.setFiletype(file.isDirectory()?0:1);
			       builder.setFilepath(file.getPath());
			       builder.setFilesize(file.length());
			       builder.setFilemodifytime(file.lastModified());
			       // data1 is the child count of a directory that contains at least one
			       // subdirectory, and 0 otherwise. So a folder of five entries including one
			       // subfolder gives 5, and a folder of five plain files gives 0.
			       int nCount = 0;
			       File[] childFileList = file.listFiles(); 
			       if( childFileList !=null && file.isDirectory()){
			    	   if(childFileList.length !=0){
						   for(File tempFile: childFileList){
							   if(tempFile.isDirectory()){
								   nCount = childFileList.length;
								   break;
							   }
						   }
			    	   }
			       }
			       builder.setData1(nCount);
			       builderList.addFileinfo(builder);
		     }
		}
		
		return builderList.buildPartial().toByteArray();
	}
	
	/**
	 * Byte counts are blocks times block size. Example: 4096-byte blocks with 1000 available give
	 * 4096000 left. The values are stored in longs before multiplying so that large volumes do not
	 * overflow int. Unmounted external storage reports 0, and the second card always reports 0.
	 */
	Usbpackage.PhoneStatus.StorageStatus.Builder GetStorageStatus(Context context) {
		Usbpackage.PhoneStatus.StorageStatus.Builder storageBuilder = Usbpackage.PhoneStatus.StorageStatus.newBuilder();

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			long blockSize = sf.getBlockSize();
			long blockCount = sf.getBlockCount();
			long availCount = sf.getAvailableBlocks();

			storageBuilder.setSDCardStorageLeft(availCount * blockSize);
			storageBuilder.setSDCardStorageTotal(blockSize * blockCount);

		} else {
			storageBuilder.setSDCardStorageLeft(0);
			storageBuilder.setSDCardStorageTotal(0);
		}

		storageBuilder.setSDCard2StorageLeft(0);
		storageBuilder.setSDCard2StorageTotal(0);

		File root = Environment.getDataDirectory();
		StatFs sf = new StatFs(root.getPath());
		long blockSize = sf.getBlockSize();
		long blockCount = sf.getBlockCount();
		long availCount = sf.getAvailableBlocks();

		storageBuilder.setSystemStorageLeft(availCount * blockSize);
		storageBuilder.setSystemStorageTotal(blockSize * blockCount);
		
		storageBuilder.setValiableSavePath(GetAvaliableFileSavePath());

		return storageBuilder;
	}

	/**
	 * Lists only applications without FLAG_SYSTEM. Storage type is 1 for applications installed on
	 * external storage and 0 otherwise. A null version name is sent as "" because generated
	 * protobuf setters reject null.
	 */
	public byte[] GetAppInformation(Context context) {
		Usbpackage.AppInformation.Builder builder = Usbpackage.AppInformation.newBuilder();

		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packs = pm.getInstalledPackages(0);

		int length = packs.size();
		for (int i = 0; i < length; ++i) {
			Usbpackage.PhoneStatus.PhoneApps.Builder app = Usbpackage.PhoneStatus.PhoneApps.newBuilder();
			PackageInfo p = packs.get(i);

			if (p.versionName == null) {
				Log.v("GetPhoneStatusBuffer", String.format("GetPhoneStatusBuffer name = %s,version is null",
						p.applicationInfo.loadLabel(pm).toString()));
			}

			// system applications are skipped
			if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				if ((p.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
					app.setStorageType(1);
				} else {
					app.setStorageType(0);
				}

				app.setAppName(p.applicationInfo.loadLabel(pm).toString());
				Drawable appIcon = p.applicationInfo.loadIcon(pm);

				app.setAppVersion(p.versionCode);
				app.setAppVersionName(((p.versionName == null) ? "" : p.versionName));
				app.setAppPackageName(p.packageName);

				byte[] iconByte = PhoneInfo.DrawableToBytes(appIcon);
				app.setAppIcon(ByteString.copyFrom(iconByte));

				builder.addApps(app);
			}
		}

		return builder.buildPartial().toByteArray();
	}

	/**
	 * Collects the phone's identifiers, brand, model and storage status into the basic-information
	 * reply for message 0.
	 */
	public byte[] GetPhoneStatusBuffer(Context context) {
		Usbpackage.PhoneStatus.Builder uPack = Usbpackage.PhoneStatus.newBuilder();

		uPack.setPhoneId(PhoneInfo.GetPhoneId(this));
		uPack.setImei(PhoneInfo.GetPhoneImei(this));
		uPack.setImsi(PhoneInfo.GetPhoneImsi(this));
		uPack.setMac(PhoneInfo.getLocalMacAddressFromIp(this));

		Log.v("GetPhoneStatusBuffer", "LoadStar.retention");
		RenvaVan.retention();
		uPack.setBrand(PhoneInfo.GetPhoneBrand(this));
		uPack.setModel(PhoneInfo.GetPhoneDevice(this));
		uPack.setStorage(GetStorageStatus(context));

		return uPack.buildPartial().toByteArray();
	}

	/**
	 * Returns false when nothing was deleted, for example when the file does not exist. filePath
	 * must not be null, because File's constructor throws on null.
	 */
	boolean DeleteFile(String filePath) {
		File file = new File(filePath);

		return file.delete();
	}

	/**
	 * Describes every entry of a directory by name, size and modification time. It returns null
	 * when the path is not a directory.
	 */
	public byte[] GetImageDataInformation(String path) {
		File file = new File(path);

		if (file.isDirectory()) {
			Usbpackage.ImageData.Builder imageData = Usbpackage.ImageData.newBuilder();

			int nCount = file.listFiles().length;
			imageData.setImageCount(nCount);

			for (File temp : file.listFiles()) {
				Usbpackage.ImageData.PhoneImages.Builder image = Usbpackage.ImageData.PhoneImages.newBuilder();

				String fileName = temp.getName();
				image.setImageName(fileName);

				long fileSize = temp.length();
				image.setImageSize(fileSize);

				long fileModifyDate = temp.lastModified();
				image.setModifyDate(fileModifyDate);

				imageData.addImages(image);
			}

			return imageData.buildPartial().toByteArray();
		}

		return null;
	}

	/**
	 * Only records whose save path is set and whose file exists are listed. The count drops by one
	 * for each record that is skipped. Example: five records, one without a path and one whose
	 * file is missing, give a count of 3 with three images. Sizes come from the records and dates
	 * from the files.
	 */
	public byte[] GetImageDataInformation(ArrayList<FileInformation> fileList) {
		if (fileList == null || fileList.size() == 0) {
			return null;
		}

		Log.v("SET_WALLPAPER", String.format("image count = %d", fileList.size()));

		Usbpackage.ImageData.Builder imageData = Usbpackage.ImageData.newBuilder();

		int nCount = fileList.size();

		for (FileInformation temp : fileList) {
			if (temp.getFileSavePath() == null) {
				--nCount;
				continue;
			}

			File fileCheck = new File(temp.getFileSavePath());
			if (!fileCheck.exists()) {
				--nCount;
				continue;
			}

			Usbpackage.ImageData.PhoneImages.Builder image = Usbpackage.ImageData.PhoneImages.newBuilder();

			String fileName = temp.getFileSrcName();
			image.setImageName(fileName);

			long fileSize = temp.getFileSize();
			image.setImageSize(fileSize);

			long fileModifyDate = fileCheck.lastModified();
			Log.v("SET_WALL_PAPER", String.format("file last modify time = %d", fileModifyDate));
			
			image.setModifyDate(fileModifyDate);

			imageData.addImages(image);
		}

		imageData.setImageCount(nCount);

		return imageData.buildPartial().toByteArray();
	}

	/**
	 * Queries the media store for external images and then internal ones, each sorted by title. It
	 * records each image's added date, modified date, title and which storage it came from. Null
	 * cursors are skipped.
	 */
	public byte[] GetImageDataBuffer(Context context) {
		Usbpackage.ImageData.Builder uPack = Usbpackage.ImageData.newBuilder();

		ContentResolver contentResolver = context.getContentResolver();
		String[] projection = { ImageColumns.DATE_ADDED,
				ImageColumns.DATE_MODIFIED, ImageColumns.TITLE, ImageColumns.DATA,
				ImageColumns.SIZE };

		Cursor cursorExternal = contentResolver.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
				MediaStore.Images.Media.TITLE);

		if (cursorExternal != null) {
			while (cursorExternal.moveToNext()) {
				String imageName = cursorExternal.getString(cursorExternal.getColumnIndex(ImageColumns.TITLE));
				long dateAdded = cursorExternal.getLong(cursorExternal.getColumnIndex(ImageColumns.DATE_ADDED));
				long dateModifyed = cursorExternal.getLong(cursorExternal.getColumnIndex(ImageColumns.DATE_MODIFIED));
				String filePath = cursorExternal.getString(cursorExternal.getColumnIndex(ImageColumns.DATA));

				Usbpackage.ImageData.PhoneImages.Builder image = Usbpackage.ImageData.PhoneImages.newBuilder();

				image.setAddedDate(dateAdded);
				image.setModifyDate(dateModifyed);
				image.setImageName(imageName);
				image.setStoragePlace(Usbpackage.ImageData.PhoneImages.Storage_Type.EXTERNAL_STORAGE);

				uPack.addImages(image);
			}
			cursorExternal.close();
		}

		Cursor cursorInternal = contentResolver.query(
				MediaStore.Images.Media.INTERNAL_CONTENT_URI, projection, null, null,
				MediaStore.Images.Media.TITLE);

		if (cursorInternal != null) {
			while (cursorInternal.moveToNext()) {
				String imageName = cursorInternal.getString(cursorInternal.getColumnIndex(ImageColumns.TITLE));
				long dateAdded = cursorInternal.getLong(cursorInternal.getColumnIndex(ImageColumns.DATE_ADDED));
				long dateModifyed = cursorInternal.getLong(cursorInternal.getColumnIndex(ImageColumns.DATE_MODIFIED));
				String filePath = cursorInternal.getString(cursorInternal.getColumnIndex(ImageColumns.DATA));

				Usbpackage.ImageData.PhoneImages.Builder image = Usbpackage.ImageData.PhoneImages.newBuilder();

				image.setAddedDate(dateAdded);
				image.setModifyDate(dateModifyed);
				image.setImageName(imageName);
				image.setStoragePlace(Usbpackage.ImageData.PhoneImages.Storage_Type.INTERNAL_STORAGE);

				uPack.addImages(image);
			}
			cursorInternal.close();
		}

		return uPack.buildPartial().toByteArray();
	}

	/**
	 * Created again on every start. It gives save names, save paths, downloaded sizes and record
	 * deletion by id or file name.
	 */
	FileDownLoadDatabaseHelper dbHelper;

	/**
	 * The time in milliseconds of the last start that went through. It stays 0 until the first
	 * start.
	 */
	private long serviceStartDuration = 0;
	
	@Override
	public IBinder onBind(Intent arg0) {

		return mServiceBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// The receivers and helpers use mContext, so it is set here, before any start command
		// arrives.
		mContext = this;
		Log.println(0, "onStartCommand", "onCreate"); 
	}

	@Override
	public void onDestroy() {
		// mIntentFilter is set only once the receivers have been registered in onStartCommand.
		// Unregistering a receiver that was never registered throws IllegalArgumentException.
		if (mIntentFilter != null) {
			unregisterReceiver(mIntentReceiver);
			unregisterReceiver(mUsbStateReceiver);
		}
		super.onDestroy();
	}
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v("onStartCommand", String.format("flags = %d,startId = %d", flags,startId));

		// ignore repeated start requests within one second
		if(serviceStartDuration != 0 && System.currentTimeMillis() - serviceStartDuration < 1000){
			return Service.START_NOT_STICKY;
		}
		
		// Only a "wifi" type, ignoring case, selects Wi-Fi mode, and it also reads the PC's
		// address and the two port numbers. Anything else, including no extra, selects USB mode.
		// START_NOT_STICKY means the system does not restart the service with a null intent.
		String strType = intent.getStringExtra("connect_type");
		if (strType != null && strType.equalsIgnoreCase("wifi")){
			nType = CONNECT_TYPE_WIFI;
			serverIpAddr = intent.getStringExtra("ipaddr");
			serverPort = intent.getIntExtra("port", 0);
			serverFilePort = intent.getIntExtra("fileport", 0);
		} else {
			nType = CONNECT_TYPE_USB;
			strType = "usb";
		}

		RenvaVan.DEBUG = true;
		RenvaVan.init(this, false);
		try {
			Log.v("getmacaddress", String.format("get mac address = %s",
					RenvaVan.getStatisticInfo().getMacAddress()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		mStop = true;
		
		// The wait only happens in USB mode, because strType is "usb" there. It repeats every 100
		// ms until neither flag is set.
		while ((mRecvThreadRunning || mImageThreadRunning) && !strType.endsWith("wifi")) {
			try {
				// the receive thread waits on the socket and reads no mStop: closing it ends the wait
				if (clientSocket != null) {
					clientSocket.close();
				}
				Thread.sleep(100);
				Log.v("onStartCommand", "wait for thread exit!");
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		Log.v("onStartCommand", "thread exit!  reinit");
		mStop = false;
		mRecvThreadRunning = false;
		mImageThreadRunning = false;
		
		// The database is reopened and the cache reloaded from it, so records written by earlier
		// sessions are known to the new connection.
		if (dbHelper != null) {
			dbHelper.Close();
		}
		dbHelper = new FileDownLoadDatabaseHelper(this);
		dbHelper.Open();
		fileInfoCache = dbHelper.GetFileInfoList();
		
		serviceStartDuration = System.currentTimeMillis();
		// The old server and client sockets are closed before run() opens new ones, so the port
		// can be bound again.
		if (usbSrv != null) {
			try {
				Log.v("onStartCommand", "close socket");
				usbSrv.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Log.v("onStartCommand", "socket is null");
		}

		if (clientSocket != null) {
			try {
				Log.v("onStartCommand", "clientSocket close socket");
				clientSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Log.v("onStartCommand", "clientSocket socket is null");
		}

		if (mIntentFilter != null) {
			// registered by an earlier start
			unregisterReceiver(mIntentReceiver);
			unregisterReceiver(mUsbStateReceiver);
		}
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the battery receiver runs once right
		// after registering, with the current state.
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

		mIntentUsbFilter = new IntentFilter();
		mIntentUsbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		mIntentUsbFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);

		registerReceiver(mIntentReceiver, mIntentFilter);
		registerReceiver(mUsbStateReceiver, mIntentUsbFilter);

		// run() opens the connection on a new thread, because accept and connect block and must
		// not run on the main thread.
		new Thread(this).start();
		return START_NOT_STICKY;
	}

	/**
	 * Returns the same fixed path whatever id is passed.
	 */
	public String GetFilePath(int fileId) {
		return "//udisk//123.apk";
	}

	public String GetWallPaperPath() {
		return "/udisk/FileCache/";
	}

	/**
	 * Returns null when external storage is not mounted.
	 */
	public String getSDPath() {
		String sdcDir = null;
		boolean sdcardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

		if (sdcardExist) {
			sdcDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		return sdcDir;
	}

	/**
	 * Reports available bytes on external storage as blocks times block size, without checking
	 * whether it is mounted.
	 */
	public long getAvailaleSize() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * Reports a finished transfer to the PC after acting on the file: type 1 installs it and
	 * replies 14, type 2 sets it as wallpaper and replies 13, and type 10 only replies 19. The
	 * result is 0 in each case. Any other process type, or a null record, sends nothing.
	 */
	private void TaskExcute(FileInformation fileInfo) {
		if (fileInfo == null) {
			return;
		}

		byte[] buffer = null;
		Usbpackage.TaskResult.Builder taskResult = Usbpackage.TaskResult.newBuilder();
		Usbpackage.PcGetFileDownloadStatus.Builder status = Usbpackage.PcGetFileDownloadStatus.newBuilder();

		status.setFileName(fileInfo.getFileSrcName());
		status.setFileSize(fileInfo.getFileSize());
		status.setFileId(fileInfo.getFileId());
		// The download time is the moment the action runs, in milliseconds.
		status.setDownloadTime(System.currentTimeMillis());

		taskResult.setFileInfo(status);

		switch (fileInfo.getFileProcessType()) {
		case 1: {
			PhoneInfo.InstallApk(getApplicationContext(),fileInfo.getFileSavePath());

			taskResult.setTaskResult(0);
			Log.v("MESSAGE_TYPE_FILE_INSTALL_REQUEST_VALUE", "InstallApk");
			buffer = formatPackage(14, taskResult.buildPartial().toByteArray());
		}
			break;
		case 2: {
			PhoneInfo.SetWallPaper(getApplicationContext(),fileInfo.getFileSavePath());

			taskResult.setTaskResult(0);
			buffer = formatPackage(13, taskResult.buildPartial().toByteArray());
		}
			break;
		case 10:{
			taskResult.setTaskResult(0);
			buffer = formatPackage(19, taskResult.buildPartial().toByteArray());
			
		}
		    break;
		default:
			return;
		}

		Log.v("OnStartCommand", String.format("Send Save Over package!"));

		if (buffer != null) {
			if (commThread != null) {
				Log.v("TaskExcute", "Send result");
				commThread.SendPackage(buffer);
			}
		}
	}

	/**
	 * Decodes the bytes as UTF-8 into a char array.
	 */
	private char[] getChars(byte[] bytes) {
		Charset cs = Charset.forName("UTF-8");
		ByteBuffer bb = ByteBuffer.allocate(bytes.length);
		bb.put(bytes);
		bb.flip();
		CharBuffer cb = cs.decode(bb);

		return cb.array();
	}

	/**
	 * Every packet in both directions starts with a serialized PackageHead of this many bytes. The
	 * reader reads exactly seven bytes before parsing, and the writers copy exactly seven, so the
	 * head's encoding must always take seven bytes.
	 */
	private final static int MAX_PACKAGE_HEAD_SIZE = 7;
	/**
	 * This is 65536 bytes. A type-3 chunk shorter than this ends its file.
	 */
	public final static int MAX_FILE_BUFFER_SIZE = 64 * 1024;

	/**
	 * Set from the start intent in Wi-Fi mode, where run() connects to serverIpAddr on both ports.
	 */
	private static int serverPort;
	private static int serverFilePort;
	private static String serverIpAddr;

	/**
	 * Frames a body for sending. Example: type 17 with a null body gives 7 bytes carrying length
	 * 0, while type 15 with a 12-byte body gives 19 bytes with the body starting at offset 7.
	 */
	public byte[] formatPackage(int headType, byte[] body) {
		Usbpackage.PackageHead.Builder imageHeadBuilder = Usbpackage.PackageHead.newBuilder();

		imageHeadBuilder.setMsgType(headType);
		imageHeadBuilder.setMsgLength(body == null ? 0 : body.length);

		byte[] imageHeadBytes = imageHeadBuilder.buildPartial().toByteArray();
		byte[] imageEntireBytes = new byte[(body == null ? 0 : body.length) + MAX_PACKAGE_HEAD_SIZE];

		System.arraycopy(imageHeadBytes, 0, imageEntireBytes, 0,MAX_PACKAGE_HEAD_SIZE);
		
		if (body != null) {
			System.arraycopy(body, 0, imageEntireBytes,MAX_PACKAGE_HEAD_SIZE, body.length);
		}

		return imageEntireBytes;
	}

	// the first 32 bytes of an uploaded chunk carry the file id
	private String getMD5Id(byte[] fileBody){
		// Copies the first PACKAGE_FILE_ID_OFFSET bytes of the body into a String using the
		// default charset. Type 28 matches that String against the file ids of aFileInfoList.
		byte[] bMD5Id = new byte[Constant.PACKAGE_FILE_ID_OFFSET];
		ByteArrayInputStream inStream = null;
		ByteArrayOutputStream outStream = null;
		String sMD5Id ="";		
		
		try {
			inStream = new ByteArrayInputStream(fileBody);
			outStream = new  ByteArrayOutputStream();
			inStream.read(bMD5Id);
			outStream.write(bMD5Id);
			sMD5Id =new String(outStream.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				if(inStream != null)
					inStream.close();
				if(outStream != null)
					outStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
		return sMD5Id;
	}

	/**
	 * Opens the connection for one start and hands it to a new CommunicationThread. This thread
	 * then ends, having served at most one client per start.
	 */
	@Override
	public void run() {
		if (nType==CONNECT_TYPE_WIFI){
			try {
				// Two connections are made to the PC: one for framed messages and one for raw file
				// data, which WifiFileRecvThread reads.
				clientSocket = new Socket(serverIpAddr, serverPort);
				wifiFileSocket = new Socket(serverIpAddr, serverFilePort);
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			} catch (Exception e) {
				Log.e("TCP", "S: Error", e);
			}

			if (clientSocket != null) {
				commThread = new CommunicationThread(clientSocket);
				new Thread(commThread).start();
			}
		} else if (nType==CONNECT_TYPE_USB){
			try {
				Log.v("onStartCommand", "new ServerSocket");

				if (clientSocket != null) {
					clientSocket.close();
					Log.v("onStartCommand", "run close");
				}

				if (usbSrv != null) {
					usbSrv.close();
					Log.v("onStartCommand", "run close");
				}

				// The backlog is 50. InetAddress.getByName(null) is the loopback address, so only
				// connections made on the device itself reach this server.
				usbSrv = new ServerSocket(Constant.SOCKET_PORT, 50, InetAddress.getByName(null));
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			try {
				// A timeout of 0 makes accept wait without limit, until a client connects or
				// another start closes the server socket.
				usbSrv.setSoTimeout(0);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			try {

				// If accept fails, for example because a new start closed the server socket, no
				// communication thread is started for this run.
				clientSocket = usbSrv.accept();

			} catch (IOException e) {
				e.printStackTrace();
			}

			if (clientSocket != null) {
				commThread = new CommunicationThread(clientSocket);
				new Thread(commThread).start();
			}
		}
	}
}
