/*
 * Moves files over a USB link as framed packets: it streams local files out in chunks, writes
 * incoming chunks to disk, copies files on the phone, and reports how each task ended. Every
 * outgoing packet starts with a serialized PackageHead cut to PACKAGE_HEAD_OFFSET bytes.
 * formatPackage builds packets with protobuf bodies; formateHeadBuffer builds raw file-data
 * packets that also carry fixed-width file id and task id fields. Transfers poll the shared flag
 * UsbConnectServer.stopTransferFile between chunks. Each ends with a type-30 status packet: status
 * 0 for success, or status 1 with error code 0 for cancel, 1 for SecurityException, 2 for I/O
 * failure and 3 for a missing path.
 */
package com.renvavan.usbhelper;

import android.util.Log;

import com.google.protobuf.ByteString;
import com.renvavan.usbhelper.Usbpackage.FileProcessCmd;
import com.renvavan.usbhelper.Usbpackage.FileTransportStatus;
import com.renvavan.usbhelper.Usbpackage.PackageHead;
import com.renvavan.usbhelper.Usbpackage.PhoneFileInfo;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class FileTransferHelper {

    private static final String TAG = "FileTransferHelper";
    /**
     * Task id of the last chunk downloadFile wrote. A chunk with the same id is appended to the
     * file, and a chunk with a different id truncates it first.
     */
    private static String oldTaskId = "" ;
    /** where the file data starts in a packet 28: after the head, the file id and the task id */
    private static final int DATA_OFFSET = Constant.PACKAGE_HEAD_OFFSET + Constant.PACKAGE_FILE_ID_OFFSET
    		+ Constant.PACKAGE_TASK_ID_OFFSET;
    
    /**
     * Appends the bytes to filePath unless the path is a directory. The fout argument is replaced
     * by a new stream that is closed here. Any exception is only printed, and no status is sent.
     */
    public static void usbDownLoadFile(String filePath, ByteString fileData, FileOutputStream fout) {
    	try {
  			File file = new File(filePath);
			if(!file.isDirectory()){
	  			fout = new FileOutputStream(filePath, true);
	            fout.write(fileData.toByteArray());
	            fout.flush();
	            fout.close();
			}
  		} catch (Exception e) {
  			e.printStackTrace();
  		}
    }

	/**
     * 从电脑端下载文件到手机
     * @param filePath
     * @param taskId
     * @param fileData
     * @param fileType
     */
	public static void usbDownLoadFile(String filePath, String taskId, byte[] fileData, int fileType, FileOutputStream fout, DataOutputStream dataOutPut)  {
		try {
			// fileType 0 creates the whole directory chain, 1 writes a data chunk, and other
			// values do nothing. A SecurityException is reported with error code 1.
			if(fileType == 0){//文件夹
        		File file = new File(filePath);
    			if(!file.exists()){
    				file.mkdirs();
    			}
			}else if(fileType == 1){//文件
				downloadFile(filePath, taskId, fileData, fout, dataOutPut);
			}
		} catch (SecurityException e) {
			fileTransportStatus(taskId, 1, 1, dataOutPut);
			Log.e(TAG, "hava no permit.");
		}
	}

	/**
     * 手机间文件拷贝
     * @param oldPath 源目录
     * @param newPath 目标目录
     * @param fileCmdBuilder 
     * @param dataOutPut
     */
    public static void copyFile(String taskId, String oldPath, String newPath, Usbpackage.FileProcessCmd.Builder fileCmdBuilder, DataOutputStream dataOutPut) {  
    	// A missing entry is reported with error code 3 and skipped. Each other entry reports its
    	// own status from doCopyFile, so one task can send several status packets.
    	List<PhoneFileInfo> fileInfoList = fileCmdBuilder.getFileInfoList();
    	for (Usbpackage.PhoneFileInfo fileInfo : fileInfoList) {
    		File file = new File(fileInfo.getFilepath());
            /*
             * 检测系统是否存在文件
             */
            if (!file.exists()) {
                fileTransportStatus(taskId, 1, 3, dataOutPut);
                continue;
            }
        	System.out.println("开始复制" + file.getPath() + ".....");
        	FileTransferHelper.doCopyFile(fileInfo.getFileid(), taskId, file.getPath(), oldPath, newPath, dataOutPut);
		}
    }

	private static void doCopyFile(String fileId, String taskId, String fileStr,
			String oldPath, String newPath, DataOutputStream dataOutPut) {
		InputStream inStream = null;
	    FileOutputStream fs = null;
		// String.replace removes every occurrence of oldPath, not just a leading one. With oldPath
		// "/a", fileStr "/a/b/c.txt" and newPath "/d", tPath is "/b/c.txt" and the target becomes
		// "/d//b/c.txt".
		String tPath = fileStr.replace(oldPath, "");	//获取相对路径
		String newFilePath = newPath + File.separator + tPath;			//新文件路径
    	File newfile = new File(newFilePath);
    	if(!newfile.getParentFile().exists()){
    		newfile.getParentFile().mkdirs();
    	}
        try {
            /**
             * 源文件为文件夹时，只创建目标文件夹
             */
            File f = new File(fileStr);
        	// A directory source only creates the target directory and counts as success.
        	if(f.isDirectory()){
        		newfile.mkdirs();
				buildFileTransportStatusCmd(taskId, dataOutPut);
        		return ;
        	}
            /*
             * 检测是否存在文件
             */
            File oldfile = new File(fileStr);
            if (!oldfile.exists()) {
                return;
            }
            inStream = new FileInputStream(oldfile);
            fs = new FileOutputStream(newFilePath);
            // Copies in 16 KiB blocks and checks the cancel flag before each write. A cancel
            // leaves a partial target file and reports error code 0.
            byte[] buffer = new byte[16384];
            int byteread = 0;
            while ((byteread = inStream.read(buffer)) != -1) {
            	if(UsbConnectServer.stopTransferFile) break;
                fs.write(buffer, 0, byteread);
                fs.flush();
            }
			if(UsbConnectServer.stopTransferFile){
    			fileTransportStatus(taskId, 1, 0, dataOutPut);
				System.out.println("复制文件被取消.");
			}else{
				buildFileTransportStatusCmd(taskId, dataOutPut);
				System.out.println("复制文件完成..");
			}
			fs.close();
			inStream.close();
        } catch (IOException e) {
        	System.out.println("复制单个文件操作出错");
        	fileTransportStatus(taskId, 1, 2, dataOutPut);
            e.printStackTrace();
        } catch (SecurityException e) {
			fileTransportStatus(taskId, 1, 1, dataOutPut);
        	Log.e(TAG, "hava no permit.");
		} finally {
            try {
            	if (fs != null) {
            		fs.close();
				}
            	if (inStream != null) {
            		inStream.close();
				}
            } catch (IOException e) {
            }
        }
	}

	private static void downloadFile(String filePath, String taskId, byte[] fileData, FileOutputStream fout, DataOutputStream dataOutPut) {
		try {
			File f = new File(filePath);
        	if(!f.getParentFile().exists()){
        		f.getParentFile().mkdirs();
        	}
  			// The append flag is true only when this chunk's task id matches the previous one, so
  			// the first chunk of a new task overwrites any old file. The write skips the file id
  			// and task id fields at the start of fileData and stores the rest.
  			fout = new FileOutputStream(filePath, oldTaskId.equals(taskId));
            fout.write(fileData, Constant.PACKAGE_FILE_ID_OFFSET + Constant.PACKAGE_TASK_ID_OFFSET, fileData.length - Constant.PACKAGE_FILE_ID_OFFSET - Constant.PACKAGE_TASK_ID_OFFSET);
            fout.flush();
            fout.close();
            // Updated only after a successful write, so a failed chunk does not count as the
            // task's previous chunk.
            oldTaskId = taskId;
  		} catch (IOException e) {
  			e.printStackTrace();
  			fileTransportStatus(taskId, 1, 2, dataOutPut);
  		} catch (SecurityException e) {
			fileTransportStatus(taskId, 1, 1, dataOutPut);
		}
	}

	/**
     * 手机到电脑上传文件
     * @param fileCmdBuilder
     * @param taskId
     * @param srcPath
     * @param dataOutPut
     */
	public static void usbUpLoadFile(Usbpackage.FileProcessCmd.Builder fileCmdBuilder, String taskId, String srcPath, DataOutputStream dataOutPut) {
		// Missing entries report error code 3. Directories are skipped. Each regular file is
		// streamed as type-28 data packets and ends with its own status packet.
		List<PhoneFileInfo> fileInfoList = fileCmdBuilder.getFileInfoList();
		for (Usbpackage.PhoneFileInfo fileInfo : fileInfoList) {
			File file = new File(fileInfo.getFilepath());
			/*
             * 检测系统是否存在文件
             */
            if (!file.exists()) {
                fileTransportStatus(taskId, 1, 3, dataOutPut);
                continue;
            }
            if(file.isFile() && !file.isDirectory()){
				sendFileData(fileInfo.getFileid(), taskId, 28, file.getPath(), dataOutPut);
            }
		}
	}

	/**
	 * Recurses into every subdirectory. For a file it only computes an MD5 of its name plus
	 * length, and nothing is written to dataOutputStream. Exceptions are printed.
	 */
	public static void sendFolderData(String fileId, int cmdType, String fileStr, DataOutputStream dataOutputStream) {
		try {
			File pFile = new File(fileStr);
			File[] fileList = pFile.listFiles();
			if(fileList != null)
			for (File cFile : fileList) {
				if(cFile.isFile() && !cFile.isDirectory()){//文件
					FileTransferHelper.md5(cFile.getName() + cFile.length());
				}else{
					sendFolderData(fileId, cmdType , cFile.getPath(), dataOutputStream);
		 		}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the MD5 of the string's default-charset bytes as lowercase hex. Each byte is masked
	 * to 0..255 and padded to two digits, e.g. 0x0a becomes "0a", so the result has 32 characters.
	 * Returns an empty string if MD5 is unavailable.
	 */
	public static final String md5(final String s) {
	    try {
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < messageDigest.length; i++)
	            {
	        	String h = Integer.toHexString(0xFF & messageDigest[i]);
	        	while (h.length() < 2)
		            h = "0" + h;
	            hexString.append(h);
	            }
	        return hexString.toString();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return "";
	}

	/**
	 * The array is sized by available() and filled by a single read. Returns null if the file
	 * cannot be opened.
	 */
	public static byte[] readFile(String path) {  
    	byte[] readByte = null;
        try {  
            File file = new File(path);  
            FileInputStream fin = new FileInputStream(file);  
            int length = fin.available();  
            readByte = new byte[length];
            fin.read(readByte);  
            fin.close();  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
        return readByte ;
    }

	/**
	 * 构建发送文件数据包
	 */
    public static void sendFileData(String fileId, String taskId, int cmdType, String path, DataOutputStream dataOutputStream) {
    	DataInputStream dis = null;
		// The header, file id and task id are written once into this full-size buffer. Each read
		// then fills only the region from DATA_OFFSET on.
		byte[] readByte = formateHeadBuffer(fileId, taskId, Constant.FILE_SEND_BUFFER_SIZE);//读取文件部分的buffer
    	try {
    		dis = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
            int i = 0 ; 
			while(!UsbConnectServer.stopTransferFile){
				if(dis != null){
					i = dis.read(readByte, DATA_OFFSET, Constant.FILE_SEND_BUFFER_SIZE);
				}
				if(i == -1) break ;
				// A short read gets a new buffer whose header length equals i, so the header
				// always matches the bytes sent. For example, a 10000-byte file with a 4096-byte
				// buffer sends 4096, 4096 and then 1808 bytes with a fresh header.
				if(i != Constant.FILE_SEND_BUFFER_SIZE){
					byte[] lastBuffer = formateHeadBuffer(fileId, taskId, i);//读取文件部分的buffer
			    	System.arraycopy(readByte, DATA_OFFSET, lastBuffer, DATA_OFFSET, i);
	    			SendPackage(lastBuffer, i, dataOutputStream);
				}else{
	    			SendPackage(readByte, i, dataOutputStream);
				}
				System.err.println("每次传输" + i +"个字节");
			}
			// The flag is checked again here, because the loop also ends at end of file. This
			// decides between a cancel status and a success status.
			if(UsbConnectServer.stopTransferFile){
    			fileTransportStatus(taskId, 1, 0, dataOutputStream);
				System.out.println("文件传输被取消.");
			}else{
				buildFileTransportStatusCmd(taskId, dataOutputStream);
				System.out.println("文件传输完成..");
			}
        } catch (Exception e) {  
            e.printStackTrace();  
            fileTransportStatus(taskId, 1, 2, dataOutputStream);
        } finally{
        	if(dis != null){
				try {
					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        }
    }

    private static void buildFileProcessCmd(int msgType, PhoneFileInfo phoneFileInfo, String filePath, String path,
			DataOutputStream dataOutputStream) {
    	// Wraps a FileProcessCmd with cmdType 2, one file entry and the source and destination
    	// paths in a type-27 packet.
    	Usbpackage.FileProcessCmd.Builder fileProcessCmd = Usbpackage.FileProcessCmd.newBuilder();
		fileProcessCmd.setCmdType(2);
		fileProcessCmd.addFileInfo(phoneFileInfo);
		fileProcessCmd.setFileSrcPath(path);
		fileProcessCmd.setFileDestPath(filePath);

		//组装发送包的字节数组
		byte[] body = fileProcessCmd.buildPartial().toByteArray();
		byte[] sendBuffer = formatPackage(27, body);
		SendPackage(sendBuffer, dataOutputStream);
	}

	
	private static void buildFileTransportStatusCmd(String taskId, DataOutputStream dataOutputStream) {
		// Success status: task status 0 with no error code set, sent as message type 30.
		FileTransportStatus.Builder fileTransportStatusCmd = Usbpackage.FileTransportStatus.newBuilder();
		fileTransportStatusCmd.setTaskId(taskId);
		fileTransportStatusCmd.setTaskstatus(0);
		//组装发送包的字节数组
		byte[] body = fileTransportStatusCmd.buildPartial().toByteArray();
		byte[] sendBuffer = formatPackage(30, body);
		SendPackage(sendBuffer, dataOutputStream);
	}

	/**
	 * Writes the whole packet while holding the stream's monitor, so packets sent through these
	 * methods from other threads cannot interleave with it. A null stream drops the packet, and
	 * I/O errors are only printed.
	 */
	public static void SendPackage(byte[] sendBuffer, DataOutputStream dataOutPut){
		if(dataOutPut == null) return ;
		synchronized (dataOutPut) {
			try {
				dataOutPut.write(sendBuffer, 0, sendBuffer.length);
				dataOutPut.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 格式化文件数据包头
	 * @param fileId
	 * @param taskId
	 * @param len
	 * @return
	 */
	private static byte[] formateHeadBuffer(String fileId, String taskId, int len) {
		// fileId and taskId must encode to at least PACKAGE_FILE_ID_OFFSET and
		// PACKAGE_TASK_ID_OFFSET bytes, and the serialized head to at least PACKAGE_HEAD_OFFSET
		// bytes. Otherwise System.arraycopy throws. Longer values are cut to the field width.
		byte[] bFileId = fileId.getBytes();//文件id
		byte[] bTaskId = taskId.getBytes();//任务id

		//组装数据包头
		PackageHead.Builder imageHeadBuilder = PackageHead.newBuilder();
		imageHeadBuilder.setMsgType(28);
		// The header length covers the two id fields plus len data bytes, but not the head itself.
		imageHeadBuilder.setMsgLength(len + Constant.PACKAGE_FILE_ID_OFFSET + Constant.PACKAGE_TASK_ID_OFFSET);
		byte[] imageHeadBytes = imageHeadBuilder.buildPartial().toByteArray();

		byte[] readByte = new byte[len + DATA_OFFSET]; 			//当前次数读取到的buffer
		//当前组装的buffer
    	System.arraycopy(imageHeadBytes, 0, readByte, 0, Constant.PACKAGE_HEAD_OFFSET);
    	System.arraycopy(bFileId, 0, readByte, Constant.PACKAGE_HEAD_OFFSET, Constant.PACKAGE_FILE_ID_OFFSET);
    	System.arraycopy(bTaskId, 0, readByte, Constant.PACKAGE_HEAD_OFFSET + Constant.PACKAGE_FILE_ID_OFFSET, Constant.PACKAGE_TASK_ID_OFFSET);
		return readByte;
	}
									
	public static byte[] formatPackage(int msgType, byte[] body) {
		//组装发送包的字节数组
		PackageHead.Builder imageHeadBuilder = PackageHead.newBuilder();
		imageHeadBuilder.setMsgType(msgType);
		// A null body gives a head-only packet with length 0.
		imageHeadBuilder.setMsgLength(body == null ? 0 : body.length);
		byte[] imageHeadBytes = imageHeadBuilder.buildPartial().toByteArray();

		byte[] imageEntireBytes = new byte[Constant.PACKAGE_HEAD_OFFSET + (body == null ? 0 : body.length)];
		System.arraycopy(imageHeadBytes, 0, imageEntireBytes, 0, Constant.PACKAGE_HEAD_OFFSET);
    	if(body != null)
    		System.arraycopy(body, 0, imageEntireBytes, Constant.PACKAGE_HEAD_OFFSET, body.length);
		return imageEntireBytes;
	}

	public static void SendPackage(byte[] sendBuffer, int offlen, DataOutputStream dataOutPut) {
		if(dataOutPut == null) return ;
		synchronized (dataOutPut) {
			// Sends only the header plus offlen data bytes, so the tail of a larger buffer is not
			// sent.
			int i = DATA_OFFSET + offlen;
			try {
				dataOutPut.write(sendBuffer, 0, i);
				dataOutPut.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 递归遍历目录下的文件，空目录本身也加入
	 * @param filePath	文件路径
	 * @return 填入文件信息后的命令
	 */
	public static FileProcessCmd.Builder getFileList(String filePath, Usbpackage.FileProcessCmd.Builder sendFileProcessCmd) {
		// A file is added as one entry. A non-empty directory adds only its descendants. An empty
		// directory, or one whose listFiles() returns null, adds itself as a type-0 entry. A path
		// that does not exist adds nothing.
		File file = new File(filePath);
		if(file.exists()){
			if(file.isFile()){
				addFileInfo(file, sendFileProcessCmd);
			}else{//文件夹
				File[] fileList = file.listFiles();
				if(fileList != null && fileList.length > 0){
					for (File f : fileList) {
						if(f.isDirectory()){
							getFileList(f.getPath(), sendFileProcessCmd);
						}else{
							addFileInfo(f, sendFileProcessCmd);
						}
					}
				}else{
					addFileInfo(file, sendFileProcessCmd);
				}
			}
		}
		return sendFileProcessCmd ;
	}


	private static void addFileInfo(File file, FileProcessCmd.Builder sendFileProcessCmd) {
		Usbpackage.PhoneFileInfo.Builder fileInfo = Usbpackage.PhoneFileInfo.newBuilder();
		// The id hashes path plus length, so the same path gets a new id when its size changes.
		fileInfo.setFileid(FileTransferHelper.md5(file.getPath() + file.length()));				//文件id
		fileInfo.setFilename(file.getName());			//文件名
		fileInfo.setFilepath(file.getPath());			//文件绝对路径
		fileInfo.setFiletype(file.isDirectory() ? 0: 1);//文件类型
		fileInfo.setFilesize(file.length());			//文件大小
		fileInfo.setFilemodifytime(file.lastModified());//文件修改时间
		sendFileProcessCmd.addFileInfo(fileInfo);
	}

	/**
     * 获取文件名
     * @param path 以反斜杠分隔的路径，不含反斜杠时返回空串
     * @return 文件名
     */
    public static String getFileName(String path) {
    	String fileName = "";
    	// Splits on backslashes only. "C:\\a\\b.txt" gives "b.txt", and "a\\b\\" gives "b" because
    	// split drops trailing empty strings. A path with only forward slashes gives an empty
    	// string.
    	if(path.indexOf("\\")!=-1){
    		String[] t = path.split("\\\\");
            fileName = t[t.length - 1];
    	}
		return fileName;
    }

    /**
     * 批量操作时是否传进来单个文件
     * @param list
     * @return
     */
	public static boolean onlyOneFile(List<PhoneFileInfo> list) {
		// True only for exactly one entry that is a file (type 1), or a path with no children.
		// That covers an empty directory, and also a path where list() returns null, such as a
		// missing one.
		if (list != null && list.size() == 1) {
			for (PhoneFileInfo fileInfo : list) {
				if(fileInfo.getFiletype() == 1){
					return true;
				}
				File f = new File(fileInfo.getFilepath());
				String[] children = f.list();
				if(children == null || children.length == 0){
					return true ;
				}
			}
		}
		return false;
	}

	/**
	 * Sends a type-30 status packet with the caller's status and error code. In this class every
	 * caller passes status 1 along with an error code.
	 */
	public static void fileTransportStatus(String taskId, int taskStatus, int errorcode, DataOutputStream dataOutPut) {
		FileTransportStatus.Builder fileTransportStatusCmd = Usbpackage.FileTransportStatus.newBuilder();
		fileTransportStatusCmd.setTaskId(taskId);
		fileTransportStatusCmd.setTaskstatus(taskStatus);
		fileTransportStatusCmd.setErrorcode(errorcode);
		//组装发送包的字节数组
		byte[] body = fileTransportStatusCmd.buildPartial().toByteArray();
		byte[] sendBuffer = formatPackage(30, body);
		SendPackage(sendBuffer, dataOutPut);
	}
}
