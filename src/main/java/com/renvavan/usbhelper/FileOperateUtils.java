package com.renvavan.usbhelper;

import com.renvavan.usbhelper.Usbpackage.PhoneFileInfo;

import java.io.File;
import java.util.List;

/**
 * Folder and file operations of the PC's FileProcessCmd.
 */
public class FileOperateUtils {

	/**
	 * Makes each filepath as a folder: 0 when all were made, 1 when one already exists, 2 when one
	 * could not be made, -1 without the permission to.
	 */
	public static int createFolder(List<PhoneFileInfo> fileInfoList) {
		// Stops at the first path that exists or fails; folders made before it stay. An empty list
		// returns 0.
		try {
			for (PhoneFileInfo fileInfo : fileInfoList) {
				File folder = new File(fileInfo.getFilepath());
				if (folder.exists()) {
					return 1;
				}
				// mkdirs also makes missing parents, so "new/a" works when "new" does not exist
				// yet.
				if (!folder.mkdirs()) {
					return 2;
				}
			}
		} catch (SecurityException e) {
			return -1;
		}
		return 0;
	}

	/**
	 * false when the move fails, for example when destPath exists or is on another file system.
	 */
	public static boolean reNameFile(String srcPath, String destPath) {
		return new File(srcPath).renameTo(new File(destPath));
	}

	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	public static boolean DeleteFolder(String path) {
		File file = new File(path);
		// null for a plain file or an unreadable folder; then only the delete below runs.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				// Children go first, since File.delete fails on a folder that is not empty.
				DeleteFolder(child.getPath());
			}
		}
		// Only this delete decides the result; a child that could not be deleted makes it fail.
		return file.delete();
	}
}
