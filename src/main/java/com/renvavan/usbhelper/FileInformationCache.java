/*
 * Holds an in-memory list of FileInformation entries, filled by
 * FileDownLoadDatabaseHelper.GetFileInfoList and searched by file id or by source name. Lookups,
 * updates and removals scan the list in order, act on the first match, and synchronize on the list
 * itself. GetFileList hands out that same list, so a caller iterating it holds no lock unless it
 * synchronizes on it too. Nothing prevents two entries with the same id.
 */
package com.renvavan.usbhelper;

import java.io.File;
import java.util.ArrayList;

public class FileInformationCache {
	public static class FileInformation {
		
		public long getFileSize() {
			return fileSize;
		}
		public void setFileSize(long fileSize) {
			this.fileSize = fileSize;
		}
		public int getFileProcessType() {
			return fileProcessType;
		}
		
		/**
		 * Needs a non-null fileSavePath, since new File(null) throws NullPointerException; rows
		 * read from the table may carry a null path.
		 */
		public boolean isFileExist(){
			File f = new File(fileSavePath);
			return f.exists();
		}
		
		public static boolean isFileExist(String path){
			File f = new File(path);
			return f.exists();
		}
		
		/**
		 * Process types 2 and 10 count as images, the same test as the static IsImageFile below.
		 */
		public boolean IsImageFile(){
			return (fileProcessType == 2 || fileProcessType == 10);
		}
		
		public void setFileProcessType(int fileProcessType) {
			this.fileProcessType = fileProcessType;
		}

		public FileInformation(String fileId,String fileSrcName, String fileSaveName,
				String fileSavePath,int fileProcessType,long fileSize) {
			this.setFileId(fileId);
			this.setFileSrcName(fileSrcName);
			this.setFileSaveName(fileSaveName);
			this.setFileSavePath(fileSavePath);
			this.setFileProcessType(fileProcessType);
			this.setFileSize(fileSize);
		}
		
		public static final int  FILE_PROCESS_TYPE_DEFAULT = -1;
		
		private String fileId;
		private String fileSrcName;
		private String fileSaveName;
		private String fileSavePath;
		private int fileProcessType;
		private long fileSize;

		public String getFileId() {
			return fileId;
		}

		public void setFileId(String fileId) {
			this.fileId = fileId;
		}

		public String getFileSrcName() {
			return fileSrcName;
		}

		public void setFileSrcName(String fileSrcName) {
			this.fileSrcName = fileSrcName;
		}

		public String getFileSaveName() {
			return fileSaveName;
		}

		public void setFileSaveName(String fileSaveName) {
			this.fileSaveName = fileSaveName;
		}

		public String getFileSavePath() {
			return fileSavePath;
		}

		public void setFileSavePath(String fileSavePath) {
			this.fileSavePath = fileSavePath;
		}
	}
	
	private  ArrayList<FileInformation> fileList = new ArrayList<FileInformation>();
	
	public ArrayList<FileInformation> GetFileList(){
		return fileList;
	}
	
	public static boolean IsImageFile(int FileProcessType){
		
		return (FileProcessType == 2 || FileProcessType == 10);
	}
	
	public void InsertFileInformation(FileInformation fileinfo){
		synchronized(fileList){
			
			fileList.add(fileinfo);
		}
		
	}
	/**
	 * Only the first entry with this id changes; an unknown id leaves the list as it was.
	 */
	public void UpdataFileSavePath(String fileId,String savePath){
		
		
		
		synchronized (fileList) {
			for (FileInformation fileInformation : fileList) {
				if(fileInformation.getFileId().equals(fileId)){
					fileInformation.setFileSavePath(savePath);
					break;
				}
			} 
		}

	}
	
	
	/**
	 * Returns null both for an unknown id and for an entry whose path is unset.
	 */
	public String GetFileSavePath(String fileId){
		synchronized (fileList) {
			for (FileInformation fileInformation : fileList) {
				if(fileInformation.getFileId().equals(fileId)){
					return fileInformation.getFileSavePath();
				}
			} 
		}

		return null;
	}
	
	public boolean IsFileInfoExist(String fileId){
		synchronized (fileList) {
			for (FileInformation fileInformation : fileList) {
				if(fileInformation.getFileId().equals(fileId)){
					return true;
				}
			} 

		}

		return false;
	}
	
	
	public boolean IsFileInfoExistByName(String fileName){
		synchronized (fileList) {
			for (FileInformation fileInformation : fileList) {
				if(fileInformation.getFileSrcName().equals(fileName)){
					return true;
				}
			} 

		}

		return false;
	}
	
	public FileInformation GetFileInfo(String fileId){
		synchronized (fileList) {
			for (FileInformation fileInformation : fileList) {
				if(fileInformation.getFileId().equals(fileId)){
					return fileInformation;
				}
			} 

		}

		return null;
	}
	/**
	 * Removing inside the for-each is allowed only because the method returns at once, before the
	 * iterator advances and could throw ConcurrentModificationException; 0 means removed, -1 means
	 * not found.
	 */
	public int DeleteFileCacheRecords(String fileId){
		synchronized (fileList) {
			for (FileInformation fileInformation : fileList) {
				if(fileInformation.getFileId().equals(fileId)){
					
					fileList.remove(fileInformation);
					
					return 0;
				}
			} 

		}

		return -1;
	}
	
	/**
	 * Same as DeleteFileCacheRecords, but matches the source name and removes only its first
	 * entry.
	 */
	public int DeleteFileCacheRecordsEx(String fileName){
		synchronized (fileList) {
			for (FileInformation fileInformation : fileList) {
				if(fileInformation.getFileSrcName().equals(fileName)){
					
					fileList.remove(fileInformation);
					
					return 0;
				}
			} 

		}

		return -1;
	}
	
	public void InitFileInfoList(){
		synchronized (fileList) {
			
		}
	}
	
}
