/*
 * Keeps a SQLite table of file downloads, one row per FileId, holding source name, save name, save
 * path, sizes and a process type. Open must run before any query method because they all use the
 * database field it sets, and Close releases it. GetFileSaveName(4 args) finds or inserts a row,
 * GetFileSavePath later picks a storage volume and writes the chosen path into that row, and
 * GetFileInfoList copies every row into a FileInformationCache. Sizes on disk are read from the
 * file itself, not from the table.
 */
package com.renvavan.usbhelper;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressLint("NewApi")
public class FileDownLoadDatabaseHelper extends SQLiteOpenHelper {

	/**文件下载缓存表名*/
	private static final String TABLE_NAME = "file_download_tbl";
	/**
	 * FileId is the primary key, so a second insert with the same id fails and
	 * SQLiteDatabase.insert returns -1; a null FileName is rejected and rolls back.
	 */
	private static final String TABLE_CREATE_FILE_DOWNLOAD =
		    "CREATE TABLE " + "[" + TABLE_NAME + "]" + " (" +
		    "[FileId]" + " CHAR, " +
		    "[FileName]" + " CHAR NOT NULL ON CONFLICT ROLLBACK," +
		    "[FileSaveName]" + " CHAR," +
		    "[FileSavePath]" + " CHAR," +
		    "[FileDownloadedSize]" + " INT DEFAULT 0," +
		    "[FileSize]" + " INT DEFAULT 0," +
		    "[FileVersion]" + " CHAR," +
		    "[StartTime]" + " DATE," +
		    "[CompleteTime]" + " DATE," +
		    "[FileProcessType]" + " INT," +
		    "[Data1]" + " INT," +
		    "[Data2]" + " INT," +
		    "[Data3]" + " CHAR," +
		    "[Data4]" + " CHAR," +
		    "CONSTRAINT [] PRIMARY KEY ([FileId])" +
		    ");";
	
	/**数据库名*/
	private static final String DATABASE_NAME = "FileDl";
	/**文件保存目录*/
	public static final String PICTURE_SAVED_DIR = "/FileCache/";
	
	/**数据库版本号*/
	private static final int DATABASE_VERSION = 2;
	/**数据库的上下文*/
	private  Context mContext;
	
	/**
	 * Null until Open is called; Close closes this handle but the helper can be reopened with
	 * Open.
	 */
	private SQLiteDatabase  database;
	
	public FileDownLoadDatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version,
			DatabaseErrorHandler errorHandler) {
		super(context, name, factory, version, errorHandler);
	}
	
	/**
	 * Only this constructor sets mContext, which GetAvaliableFileSavePath needs to reach the
	 * StorageManager.
	 */
	public FileDownLoadDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}
	
	public void Open(){
		database = this.getWritableDatabase();
	}
	
	public void Close(){
		database.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE_FILE_DOWNLOAD);
	}
	
	public int GetFileDownloadedSize(String filename){
		// Matches by FileName and reads only the first row because of the break; no match gives 0.
		Cursor cr = database.query(false, TABLE_NAME, new String[]{"FileDownloadedSize"}, "FileName = ?", new String[]{filename}, null, null, null, null, null);
		int i = 0;
		if(cr != null){
			while(cr.moveToNext()){
				i = cr.getInt(0);
				break;
			}
		}
		cr.close();
		return i;		
	}
	
	/**
	 * 插入一个文件下载记录
	 * @param fileId
	 * @param fileName
	 * @param fileTotalSize
	 * @param fileVersion
	 * @param fileSaveName
	 * @param nowMilliSecond
	 * @param fileProcessType
	 * @return  插入的行的id
	 */
	public long InsertFileDownloadTask(String fileId, String fileName, long fileTotalSize, String fileVersion,String fileSaveName, long nowMilliSecond, int fileProcessType){
		// FileSavePath is left empty here and filled by GetFileSavePath; FileDownloadedSize starts
		// at its column default 0.
		ContentValues cr = new ContentValues();
		cr.put("FileId", fileId);
		cr.put("FileName", fileName);
		cr.put("FileSaveName", fileSaveName);
		cr.put("FileSize", fileTotalSize);
		cr.put("FileVersion", fileVersion);
		cr.put("StartTime", nowMilliSecond);
		cr.put("FileName", fileName);
		cr.put("FileProcessType", fileProcessType);
		
		return database.insert(TABLE_NAME, null, cr);
		
	}
	
	/**
	 * 插入下载记录
	 * @param fileId
	 * @param fileName
	 * @param fileSaveName
	 * @param fileTotalSize
	 * @param fileProcessType
	 * @return
	 */
	public long InsertFileDownloadTask(String fileId, String fileName, String fileSaveName, long fileTotalSize, int fileProcessType){
		// Stores a null version and the current time in milliseconds as StartTime.
		return InsertFileDownloadTask(fileId, fileName, fileTotalSize, null,fileSaveName, System.currentTimeMillis(),fileProcessType);
	}
	
	/**
	 * 获取已保存文件的大小
	 * @param fileId 如果成功 返回文件 大小 失败返回0
	 */
	public long GetFileDownloadedSized(String fileId){
		// GetFileSavePath may choose and store a path when the row has none; a missing file or an
		// empty path gives 0, otherwise the size is available() of a newly opened stream.
		String filePath = GetFileSavePath(fileId);
		File f = new File(filePath);
		if(f.exists()){
			try (FileInputStream fs = new FileInputStream(f)) {
				return fs.available();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		
		return 0;
		
	}
	
	public long GetFileDownloadedSizedEx(String filePath){
		File f = new File(filePath);
		if(f.exists()){
			try (FileInputStream fs = new FileInputStream(f)) {
				return fs.available();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		
		return 0;
	}
	
	/**
	 * 通过fileId查找文件存储名字，没有记录时插入一条新记录
	 * @param fileName
	 * @param fileId
	 * @param fileTotalSize
	 * @param FileProcessType
	 * @return
	 */
	public String GetFileSaveName(String fileName, String fileId, long fileTotalSize, int FileProcessType){
		Cursor cr = database.query(TABLE_NAME, null, "FileId = ?", new String[]{fileId}, null, null, null);
		
		String fileSaveName = null;
		
		// An existing row wins and its stored save name is returned; only a new fileId creates a
		// row.
		if(cr != null&cr.moveToNext()){
			fileSaveName = cr.getString(cr.getColumnIndex("FileSaveName"));
			cr.close();
		}else{
			cr.close();
			// Renaming happens only for process type 1 when a file of that name already sits at
			// the storage root; e.g. "a.txt" with two table rows whose names contain "a.txt" is
			// saved as "a.txt(2)".
			if(IsFileNameExistFromDirectory(fileName) && FileProcessType == 1){
				fileSaveName = GetFileNameIfExist(fileName);
				InsertFileDownloadTask(fileId, fileName, fileSaveName, fileTotalSize, FileProcessType);				
			}else{
				InsertFileDownloadTask(fileId, fileName, fileName, fileTotalSize, FileProcessType);
				fileSaveName = fileName;
			}
		}
		return fileSaveName;
				
	}
	
	public boolean DeleteFileRecord(String fileid){
		
		int count = 0;
		
		count = database.delete(TABLE_NAME, "FileId = ?", new String[]{fileid});
		
		return (count > 0);
	}
	
	public boolean DeleteFileRecordEx(String filename){
		
		int count = 0;
		
		// FileName is not unique, so this can remove several rows; true when at least one went.
		count = database.delete(TABLE_NAME, "FileName = ?", new String[]{filename});
		
		return (count > 0);
	}
	
	
	/**
	 * 通过fileId查找文件存储名字 失败返回空字符串
	 * @param fileId
	 * @return
	 */
	public String GetFileSaveName(String fileId){
		Cursor cr = database.query(TABLE_NAME, new String[]{"FileSaveName"}, "FileId = ?", new String[]{fileId}, null, null, null);
		// An unknown fileId yields "" rather than null, so GetAvaliableFileSavePath then builds a
		// path ending in the folder name.
		String fileSaveName = "";
		if(cr != null && cr.moveToNext()){
			fileSaveName = cr.getString(0);
			cr.close();
			return fileSaveName;
		}
		cr.close();
		return fileSaveName;
		
	}
	
	
	/**
	 * 读取全部下载记录到文件信息缓存
	 * @return
	 */
	public  FileInformationCache GetFileInfoList(){
		Cursor cr = database.query(TABLE_NAME, null, null, null, null, null, null);
		FileInformationCache cacheList = new FileInformationCache();
		
		// FileSavePath is null for rows that GetFileSavePath has not yet filled.
		while(cr != null && cr.moveToNext()){
			String FileName =  cr.getString(cr.getColumnIndex("FileName"));
			String FileSavePath = cr.getString(cr.getColumnIndex("FileSavePath"));
			String FileId = cr.getString(cr.getColumnIndex("FileId"));
			String FileSaveName = cr.getString(cr.getColumnIndex("FileSaveName"));
			int FileProcessType = cr.getInt(cr.getColumnIndex("FileProcessType"));
			long FileSize = cr.getLong(cr.getColumnIndex("FileSize"));
			Log.v("File Database Info",String.format("File Name = %s,File Id = %s,File Size = %d", FileName,FileId,FileSize));
			FileInformationCache.FileInformation fileInfo = new FileInformationCache.FileInformation(FileId, FileName, FileSaveName, FileSavePath, FileProcessType,FileSize);
			cacheList.InsertFileInformation(fileInfo);
		}
		cr.close();
		return cacheList;
	}
	
	/**
	 * A stored non-null path is returned as is; otherwise a volume path is chosen and written
	 * back. If no row has this fileId the update changes nothing, yet the computed path, possibly
	 * "", is still returned.
	 */
	public String GetFileSavePath(String fileId){
		Cursor cr = database.query(TABLE_NAME, new String[]{"FileSavePath"}, "FileId = ?", new String[]{fileId}, null, null, null);
		String fileSavePath = null; 
		if(cr != null && cr.moveToNext()){
			fileSavePath = cr.getString(0);
			cr.close();
			if(fileSavePath != null){
				return fileSavePath;
			}

		}else{
			cr.close();
		}
		fileSavePath = GetAvaliableFileSavePath(fileId);
		
		ContentValues values = new ContentValues();
		values.put("FileSavePath", fileSavePath);
		
		database.update(TABLE_NAME,values,"FileId = ?",new String[]{fileId});
		
		return fileSavePath;
		
	}
	
	/**
	 * Unlike GetFileSavePath this never computes a path; no row or an empty column gives null.
	 */
	public String GetFileSavePathEx(String filename){
		Cursor cr = database.query(TABLE_NAME, new String[]{"FileSavePath"}, "FileName = ?", new String[]{filename}, null, null, null);
		String fileSavePath = null; 
		if(cr != null && cr.moveToNext()){
			fileSavePath = cr.getString(0);
			cr.close();
			if(fileSavePath != null){
				return fileSavePath;
			}

		}else{
			cr.close();
		}
		
		return fileSavePath;
		
	}
	
	public String GetAvaliableFileSavePath(String fileId){
		StorageManager mStorageManager = (StorageManager)mContext.getSystemService(Context.STORAGE_SERVICE);
		Method mMethodGetPaths;
		
		if(mStorageManager == null){
			return "";
		}
		
		try {
			// getVolumePaths is looked up by name through reflection; if it cannot be found the
			// method returns "".
			mMethodGetPaths = mStorageManager.getClass().getMethod("getVolumePaths");
			if(mMethodGetPaths == null){
				return "";
			}
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
			return "";
		
		}
		
		String[] paths = null;

		try {
			// If the call throws, paths stays null and the method falls through to "".
			paths = (String[])mMethodGetPaths.invoke(mStorageManager);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	
			
		String fileName = GetFileSaveName(fileId);
		
		if(paths != null){
			
			// The first listed volume with any free block wins; the file size is not compared with
			// the free space, e.g. "/storage/emulated/0" and "a.txt" give
			// "/storage/emulated/0/FileCache/a.txt".
			for(String path : paths){
				StatFs statfs;
				try {
					statfs = new StatFs(path);
				} catch (IllegalArgumentException e) {
					// the volume is listed but not mounted
					continue;
				}
				int count = statfs.getAvailableBlocks();
				if(count > 0){
					File dir = new File(path + PICTURE_SAVED_DIR);
					if(!dir.exists()){
						// mkdir creates one level only, which is enough because the volume root
						// already exists.
						dir.mkdir();						
					}
					return path+PICTURE_SAVED_DIR+fileName;
				}
			}
		}
		
		return "";
	}
	/**
	 * 通过源文件名和文件大小计算文件编号
	 * @param fileSrcName
	 * @param fileSize
	 * @return
	 */
	public String GetFileId(String fileSrcName,String fileSize){
		// The same name and size always give the same id, e.g. "a.txt" and "1024" hash the string
		// "a.txt1024".
		return FileTransferHelper.md5(fileSrcName+fileSize);
	}
	
	public String GetFileNameIfExist(String fileName){
		
		// LIKE with % on both sides counts every row whose name contains fileName, so "ba.txt"
		// also counts toward "a.txt"; % or _ inside the name act as wildcards.
		Cursor cr = database.query(TABLE_NAME, new String[]{"COUNT(*)"}, "FileName like ?", new String[]{"%" + fileName + "%"}, null, null, null);
		
		if(cr != null && cr.moveToNext()){
			int count = cr.getInt(0);
			cr.close();
			fileName = fileName + "("+count+")";
		}
		
		return fileName;
		
	}
	
	public String GetFileDirectoryWithSlash(){
		
		// The doubled slash is harmless because java.io.File collapses repeated separators when
		// building a path.
		String SDPATH =Environment.getExternalStorageDirectory().getPath()+"//";
		
		return SDPATH;
	}
	
	public boolean IsFileNameExistFromDirectory(String fileName){
		
		File f = new File(GetFileDirectoryWithSlash() + fileName);
		
		return f.exists();
	}
	

	
	/**
	 * 更新文件已下载的大小
	 * @param fileId 文件编号
	 * @param fileDownloadSize 已下载的大小
	 * @return
	 */
	public int UpdateFileDownloadSize(String fileId,long fileDownloadSize){
		ContentValues values = new ContentValues();
		values.put("FileDownloadedSize", fileDownloadSize);
		
		// Returns the number of rows changed, 0 when fileId has no row.
		return database.update(TABLE_NAME, values, "FileId = ?", new String[]{fileId});
	}
	
	
	
	
	/**
	 * Does nothing, so a database created at an older version keeps its existing table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
