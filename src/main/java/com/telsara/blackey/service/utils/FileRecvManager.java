/*
 * Manages a temporary folder that received file chunks are written into, plus a list of shared
 * files. Where the folder lives depends on ServiceManager's IS_FROM_APP flag: a fixed app cache
 * path, or a folder under external storage. getTmpFolder creates it lazily. receiveFile appends
 * chunks to files inside it after checking that the path stays inside. removeTmpFolder deletes the
 * folder and clears the share list.
 */
package com.telsara.blackey.service.utils;

import android.os.Environment;
import android.os.StatFs;

import com.telsara.blackey.board.background.BackgroundConnectService;
import com.telsara.blackey.service.ServiceManager;
import com.telsara.blackey.utils.LoggerUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class FileRecvManager {
	private final String TAG = "BK_FileRecvManager";
	private static String SDCARD_FOLDER = "/sdcard/Android/data/";
	private static String TMP_FOLDER = "/Download/blackey/Transfered/";
	private static boolean DEBUG = true;
	private static String APP_TMP_FOLDER = "/sdcard/Android/data/com.telsara.blackey/cache/";
	private LinkedList<BkFileInfo> mShareFileList;
	private BackgroundConnectService mBackGroundService;
	
	/**
	 * Null until createTmpFolder succeeds, and reset to null at the start of each createTmpFolder
	 * call.
	 */
	private String mTmpFolder = null;
	
	public FileRecvManager(){
		mShareFileList = new LinkedList<BkFileInfo>();
	}
	public boolean createTmpFolder()
	{
		LoggerUtil.d(TAG, "createTmpFolder");
		mTmpFolder = null;
		File sdCard, absFolder;
		if(ServiceManager.getInstance().IS_FROM_APP){
			String strFolder = APP_TMP_FOLDER;
			absFolder = new File(strFolder);
			if(absFolder.exists() && absFolder.isDirectory()){
				if(DEBUG)LoggerUtil.d(TAG, "file exist: "+strFolder);
				mTmpFolder = strFolder;
				return true;
			}
			// mkdirs also creates missing parent folders; if it fails, mTmpFolder stays null and
			// false is returned.
			if(!absFolder.exists() && !absFolder.mkdirs()){
				LoggerUtil.w(TAG, "create folder failed at "+ absFolder.toString());
				return false;
			}
			mTmpFolder = strFolder;
		}
		else{
			sdCard = Environment.getExternalStorageDirectory();
			if(sdCard == null){
				LoggerUtil.w(TAG, "get sdCard folder fail");
				return false;
			}
			String strFolder = sdCard + TMP_FOLDER;
			if(DEBUG)LoggerUtil.d(TAG, "External storage is at " + strFolder);
			
			// The folder is made through a shell mkdir -p command whose result is not checked, so
			// this branch returns true once storage is found.
			CmdUtils.writeShellCmd("mkdir -p " + strFolder);
			mTmpFolder = strFolder;
			return true;
		}
		return true;
	}

	public long getSdStorageSize() {
		File sdCard;
		sdCard = Environment.getExternalStorageDirectory();
		if(sdCard == null){
			return 0;
		}
		String strFolder = SDCARD_FOLDER;
		if(DEBUG)LoggerUtil.d(TAG, "External storage is at " + strFolder);
		
		StatFs stats = new StatFs(sdCard.getPath());
		long bytesAvailable = stats.getAvailableBytes();
		// The megabyte figure is only logged; the method returns the raw byte count, or 0 when
		// external storage is unavailable.
		long megAvailable = bytesAvailable / (1024 * 1024);
		if(DEBUG)LoggerUtil.d(TAG, "Available MB : " + megAvailable);
		
		return bytesAvailable;
	}

	
	public String getTmpFolder() {
		// Lazily creates the folder; the result can still be null if creation failed.
		if(mTmpFolder == null){
			createTmpFolder();
		}
		return mTmpFolder;
	}
	
	public String getTmpFilePath(String fileName){
		String filepath = getTmpFolder() + fileName;
		
		if(DEBUG)LoggerUtil.d(TAG, "Update filepath to " + filepath);

		return filepath;
	}
	
	/**
	 * Writes one chunk of a file in append mode and returns the file's size after the write. seq 0
	 * starts a new file by deleting any older copy, while later chunks are appended to what is
	 * already there. For example, with 1000 bytes already written, seq 3 and readsize 500 return
	 * 1500. mime and fileSize are not used here.
	 */
	public long receiveFile(String mime, String fileName, int seq, byte[] buffer, int dataOffset, int readsize, long fileSize) throws IOException{
		long ret = 0;
		FileOutputStream fos;
		
		String filepath = getTmpFilePath(fileName);
		// Rejects names that resolve outside the tmp folder, such as ones containing ../, before
		// anything is deleted or written.
		if(!isInTmpFolder(filepath)){
			LoggerUtil.w(TAG, "file path outside tmp folder: " + filepath);
			throw new IOException("invalid file name: " + fileName);
		}
		if(seq == 0){
			// the 1st package, we will need to delete the old file if it exist
			File file = new File(filepath);
			if (file.exists()) {
				LoggerUtil.d(TAG, "remove file before recieve: " + filepath);
		        file.delete();
		    }
			ret = 0;
		}
		else{
			// not 1st package, warn if the file does not exist
			File file = new File(filepath);
			if (!file.exists()) {
				LoggerUtil.w(TAG, "file did not exist: " + filepath);
		    }
			// File.length returns 0 when the file is absent, so ret starts at 0 in that case.
			ret = file.length();
		}
		
		fos = new FileOutputStream(filepath, true);
		try {
			fos.write(buffer, dataOffset, readsize);
			fos.flush();
		} finally {
			fos.close();
		}
		
		ret = ret + readsize;

		return ret;
	}
	
	private boolean isInTmpFolder(String filepath) throws IOException {
		String folder = getTmpFolder();
		if(folder == null){
			return false;
		}
		String base = new File(folder).getCanonicalPath();
		String target = new File(filepath).getCanonicalPath();
		// Compares canonical paths, which resolve .. segments and symbolic links. The separator is
		// appended so that a sibling folder such as Transfered2 does not pass as being inside
		// Transfered.
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	
	public void addShareFile(String mime, String uriString){
		mShareFileList.add(new BkFileInfo(mime, uriString));
	}
	
	void deleteRecursive(File fileOrDirectory) {
        // Children are deleted first because a directory can only be deleted once it is empty.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        if(!fileOrDirectory.delete()){
        	LoggerUtil.w(TAG, "failed to delete: "+fileOrDirectory.toString());
        }
    }

	public void removeTmpFolder() {
		mShareFileList.clear();
		
		if(ServiceManager.getInstance().IS_FROM_APP){
			String strFolder = APP_TMP_FOLDER;
			File absFolder = new File(strFolder);
			if(absFolder.exists())
			{
				if(absFolder.isDirectory()){
		            deleteRecursive(absFolder);
				}else{
					LoggerUtil.w(TAG, "path "+absFolder.toString()+" is not dir? something wrong?");
				}
			}
		}
		else{
			File sdCard = null;
			try{
				// An ArrayIndexOutOfBoundsException from the lookup is treated like missing
				// storage and ends the call.
				sdCard = Environment.getExternalStorageDirectory();
			} catch(ArrayIndexOutOfBoundsException e){
			}
			if(sdCard == null){
				return;
			}
			String strFolder = sdCard + TMP_FOLDER;
			LoggerUtil.d(TAG, "clear tmp folder:" + strFolder);
			// Outside app mode the folder is removed through a shell command rather than through
			// deleteRecursive.
			CmdUtils.writeShellCmd("rm -rf  " + strFolder);
		}
	}
	public List<BkFileInfo> getShareFileList(){
		// Returns the live list, so changes made by the caller affect this manager.
		return mShareFileList;
	}

	public void setBackGroundService(BackgroundConnectService backgroundService) {
		mBackGroundService = backgroundService;
	}
}
