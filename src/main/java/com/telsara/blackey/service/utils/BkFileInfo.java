/*
 * Holds a MIME type and a file path, used for entries in a share list.
 */
package com.telsara.blackey.service.utils;

public class BkFileInfo {
	private String mMime;
	private String mFilePath;
	
	public BkFileInfo(String mime, String filePath) {
		mMime = mime;
		mFilePath = filePath;
	}

	public String getMime() {
		return mMime;
	}

	public String getFilePath() {
		return mFilePath;
	}
}
