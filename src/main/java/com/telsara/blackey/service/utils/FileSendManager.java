/*
 * Sends queued files to a device as a header followed by chunks of at most 1 MB, each chunk
 * carrying a copy of the header with its chunk length and sequence number filled in. sendFile
 * picks the mode by the PC protocol version. Older peers get every file in one blocking pass.
 * Newer ones get one chunk per call to sendFileWithAck, with progress kept in mSeq, mRemainSize
 * and mSendingFile between calls. Sent files are deleted, and a SEND_FILE_DONE message follows the
 * last file.
 */
package com.telsara.blackey.service.utils;

import android.webkit.MimeTypeMap;

import com.telsara.blackey.Information.GlobalStatus;
import com.telsara.blackey.connect.ConnectUtil;
import com.telsara.blackey.service.AbsService;
import com.telsara.blackey.service.CmdService;
import com.telsara.blackey.utils.LoggerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;

public class FileSendManager {
	private final String TAG = "BK_FileSendManager";
	/**
	 * Largest file payload per chunk; each chunk buffer is this plus the header size.
	 */
	private static final int	READ_MAX_BYTES = 1*1024*1024;
	private static boolean DEBUG = true;
	
	private int SEND_FILE_ACK_VERSION = 2240;
	LinkedList<String> mFileList;
	/**
	 * Sequence number of the last chunk sent: 0 before the first chunk, 1 to 65534 for middle
	 * chunks, 65535 for the last.
	 */
	private int mSeq = 0;
	/**
	 * Bytes of mSendingFile still to send; 0 means the next sendFileWithAck call starts a new
	 * file.
	 */
	private long mRemainSize = 0;
	private String mSendingFile;

	public FileSendManager(){
		mFileList = new LinkedList<String>();
	}
	public void add(String filepath){
		mFileList.add(filepath);
	}
	public void clear(){
		mFileList.clear();
	}
	public LinkedList<String> getFileList(){
		return mFileList;
	}
	
	private void sendFileByOldVersion(AbsService device){
		LoggerUtil.d(TAG, "sendFileOldVersion: fileList.size="+mFileList.size());
		for (String filepath : mFileList) {
			File file = new File(filepath);
			byte[] fileheader = prepareHeader(filepath);
			int headerSize = fileheader.length;
			long fileSize = file.length();
			try{
				if(DEBUG)LoggerUtil.d(TAG, "send fileheader for " + fileheader.length + " bytes");
				if(DEBUG)LoggerUtil.d(TAG, "offset check: " + headerSize + " bytes");
				device.send(fileheader);
			}catch (Exception e) {
				e.printStackTrace();
			}
	
			try (FileInputStream fin = new FileInputStream(file)) {
				// The header is copied once to the front of the buffer; only its length and
				// sequence fields change per chunk.
				byte[] buffer = new byte[headerSize + READ_MAX_BYTES];
	            System.arraycopy(fileheader, 0, buffer, 0, headerSize);
				int read_size = 0, readed_bytes=0, seq=0;
				
				while(seq!= 65535){
					// read not more than 1MB per chunk
					if (fileSize > READ_MAX_BYTES){
						read_size = READ_MAX_BYTES;
					}else{
						read_size = (int) fileSize;
					}
					
					readed_bytes = fin.read(buffer, headerSize, read_size);
					fileSize-=readed_bytes;
					
					if(DEBUG)LoggerUtil.d(TAG, "readSize: " + read_size + " , readed: " + readed_bytes);
					// The final chunk, or a failed read, gets sequence 65535. Other chunks count
					// up from 1 and wrap from 65534 back to 1, so 65535 marks the end.
					if(fileSize <=0 || read_size < 0 || readed_bytes <= 0){
						seq = 65535;
					}else{
						seq++;
						if(seq == 65535) seq = 1;
					}
					// Offsets 14 and 18 are the chunk-length and sequence fields laid out by
					// prepareHeader. The whole buffer is sent, so the length field tells the
					// receiver how many payload bytes count.
					ConnectUtil.fillInFourBytes(buffer, read_size, 14);
					ConnectUtil.fillInTwoBytes(buffer, seq, 18);
					
					device.send(buffer);
					Thread.sleep(10);
				}
				fin.close();
				// Each file is deleted once its chunks are sent.
				file.delete();
				Thread.sleep(100);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch(Exception e){
				e.printStackTrace();
			}
			LoggerUtil.d(TAG, "End of read file");
		}
		mFileList.clear();
		sendFileDone(device);
		LoggerUtil.d(TAG, "End of transfer file");
	}

	private void sendFileDone(AbsService device) {
		byte[] respond = new byte[2];
		ConnectUtil.fillInTwoBytes(respond, CmdService.PH_PROTOCOL_SEND_FILE_DONE, 0);
		try {
			device.send(respond);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isOldVersion(){
		int pcVer = GlobalStatus.getInstance().getPcProtocolVersion();
		// Peers below SEND_FILE_ACK_VERSION get the transfer that sends all chunks in one pass.
		return pcVer < SEND_FILE_ACK_VERSION;
	}
	
	private byte[] prepareHeader(String filepath) {
		File file = new File(filepath);
		String extension = MimeTypeMap.getFileExtensionFromUrl(filepath);
		String mimeType = null;
		int headerSize = 0, mimeSize = 0;
	    if(extension!=null) 
	    { 
	        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension); 
	        if(mimeType!=null) 
	        { 
	            mimeSize = mimeType.length();
	            LoggerUtil.d(TAG, "mimeType: " + mimeType);
	        } 
	    } 
	    if(DEBUG)LoggerUtil.d(TAG, "mimeSize: " + mimeSize);
	    
	    String transferName = file.getName();
	    // The blackey_tmp_ prefix, 12 characters long, is dropped from the name sent to the
	    // receiver.
	    if(transferName.startsWith("blackey_tmp_")){
	    	transferName = transferName.substring(12);
	    }
	    // The byte length, not the character count, is used so that names with multibyte
	    // characters fit the header exactly.
	    int nameSize = transferName.getBytes().length;
		long fileSize = file.length();

		if(DEBUG)LoggerUtil.d(TAG, "transferName: " + transferName);
		
		if(DEBUG)LoggerUtil.d(TAG, "fileSize: " + fileSize);
		// Twenty fixed bytes: command (2), mime length (2), name length (2), file size (8), chunk
		// length (4) and sequence (2). The mime text and the name follow. For a.txt with mime
		// text/plain that is 20 + 10 + 5 = 35 bytes.
		headerSize = 12 + 2 + 6+ nameSize + mimeSize;
		
		byte[] fileheader = new byte[headerSize];
		int offset = 0;
		ConnectUtil.fillInTwoBytes(fileheader, CmdService.PH_PROTOCOL_SEND_FILE, offset);
		offset+=2;
		ConnectUtil.fillInTwoBytes(fileheader, mimeSize, offset);
		offset+=2;
		ConnectUtil.fillInTwoBytes(fileheader, nameSize, offset);
		offset+=2;
		ConnectUtil.fillInEightBytes(fileheader, fileSize, offset);
		offset+=8;
		ConnectUtil.fillInFourBytes(fileheader, 0, offset);
		offset+=4;
		ConnectUtil.fillInTwoBytes(fileheader, 0, offset);
		offset+=2;
		
		if(mimeType!=null && !mimeType.isEmpty()){
			byte[] mimeBytes = mimeType.getBytes();
			System.arraycopy(mimeBytes, 0, fileheader, offset, mimeSize);
			offset += mimeSize;
		}
		byte[] name = transferName.getBytes();
		System.arraycopy(name, 0, fileheader, offset, nameSize);
		
		return fileheader;
	}

	/**
	 * Sends one chunk of the current file per call, so the caller invokes it again for each chunk.
	 * For a 2,621,440-byte file, call 1 sends the header and 1,048,576 bytes with seq 1, and call
	 * 2 sends the next 1,048,576 with seq 2. Call 3 sends the last 524,288 bytes with seq 65535,
	 * after which the file is deleted.
	 */
	public void sendFileWithAck(AbsService device){
		LoggerUtil.d(TAG, "sendFileWithAck: fileList.size="+mFileList.size());
		if(mRemainSize == 0){//first time send
			if (mFileList.size() <= 0) {
				LoggerUtil.w(TAG, "sendFileWithAck fail, file list is empty");
				return;
			}
			mSendingFile = mFileList.pop();
			mRemainSize = new File(mSendingFile).length();
			mSeq = 0;
		}
		File file = new File(mSendingFile);
		byte[] fileheader = prepareHeader(mSendingFile);
		int headerSize = fileheader.length;
		long fileSize = file.length();
		
		// The bare header goes out only before the first chunk of each file.
		if(mSeq == 0){
			try{
				if(DEBUG)LoggerUtil.d(TAG, "send fileheader for " + fileheader.length + " bytes");
				if(DEBUG)LoggerUtil.d(TAG, "offset check: " + headerSize + " bytes");
				device.send(fileheader);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(DEBUG)LoggerUtil.d(TAG, "Start to read file");
		try (FileInputStream fin = new FileInputStream(file)) {
			byte[] buffer = new byte[headerSize + READ_MAX_BYTES];
            System.arraycopy(fileheader, 0, buffer, 0, headerSize);
			long read_size = 0, readed_bytes=0;
			read_size = mRemainSize>=READ_MAX_BYTES?READ_MAX_BYTES:mRemainSize;

			// Skips the bytes already sent, so each call resumes where the previous one stopped.
			long readed = fileSize - mRemainSize;
			fin.getChannel().position(readed);
			
			// read not more than 1MB per chunk
			
			readed_bytes = fin.read(buffer, headerSize, (int) read_size);
			
			if(DEBUG)LoggerUtil.d(TAG, "readSize: " + read_size + " , readed: " + readed_bytes + ", remain: "+(mRemainSize-readed_bytes));
			if(mRemainSize-readed_bytes <=0 || read_size < 0 || readed_bytes <= 0){
				mSeq = 65535;
			}else{
				mSeq++;
				if(mSeq == 65535) mSeq = 1;
			}
			ConnectUtil.fillInFourBytes(buffer, (int) read_size, 14);
			ConnectUtil.fillInTwoBytes(buffer, mSeq, 18);
			
			device.send(buffer);
			// A last chunk resets mRemainSize to 0, which makes the next call pop the next file
			// from the list.
			mRemainSize = mSeq == 65535 ? 0 : mRemainSize-readed_bytes;
			fin.close();
			

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		}

		if(mRemainSize <=0){
			file.delete();
			// SEND_FILE_DONE is sent only after the last queued file is finished.
			if(mFileList.size()<=0){
				sendFileDone(device);
			}
		}
	}
	
	public void sendFile(AbsService device){
		if(isOldVersion()){
			sendFileByOldVersion(device);
		}else{
			sendFileWithAck(device);
		}
	}

}
