/*
 * Carries messages over a MsgSocketServer built in the constructor for the given service type.
 * Outgoing data goes straight to the socket through the send methods. Incoming messages are read
 * by a Receiver thread, started through setReceiveMsg(true) or startReceiver, and handed to the
 * MsgCallback. release stops that thread and drops the socket, and each socket use checks for null
 * so calls after release do nothing.
 */
package com.telsara.blackey.service.net;

import com.telsara.blackey.connect.socket.MsgSocketServer;
import com.telsara.blackey.service.DataProvider;
import com.telsara.blackey.service.DataTransport;
import com.telsara.blackey.service.MsgCallback;
import com.telsara.blackey.utils.LoggerUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public class NetTransportImpl implements DataTransport{
	private Thread mReceiverThread;
	/**
	 * Set by release or when the callback declines to reconnect; checked by Receiver before each
	 * wait for a client.
	 */
	private boolean mStop = false;
	private final String TAG;
	private MsgCallback mCallback;
	protected MsgSocketServer mSocket;
	private final int mServiceType;

	private class Receiver extends Thread {
		@Override
		public void run() {
			// Outer loop makes one pass per client connection; the inner loop reads messages until
			// that connection fails.
			while (!mStop) {
				ByteBuffer buffer;
				int msgLen;
				if(mSocket==null){
					return;
				}
				try {
					LoggerUtil.d(TAG, "waitForClient port " + mSocket.getPort() + " +++");
					mSocket.waitForClient();
					LoggerUtil.d(TAG, "waitForClient port " + mSocket.getPort() + " ---");
				}catch (IOException e) {
					LoggerUtil.i(TAG, "Receiver exit");
					return;
				}
				while (!isInterrupted() && mSocket!=null){
					try {
						// Each message is read as a length followed by exactly that many bytes,
						// received into the backing array of a fresh buffer.
						msgLen = mSocket.getMsgLength();
						if (msgLen <= 0) {
							LoggerUtil.e(TAG, "getMsgLength is wrong!, "+msgLen);
							continue;
						}
						buffer = ByteBuffer.allocate(msgLen);
						byte[] arr = buffer.array();
						if(arr!=null){
							mSocket.receive(arr);
							// Resets the position to 0 so the callback reads the message from its
							// start.
							buffer.rewind();
							mCallback.handleReceiveMsg(buffer);
						}else{
							LoggerUtil.e(TAG, "Cannot allocate buffer for socket to receive");
						}
					} catch (IOException e) {
						LoggerUtil.e(TAG, "IOException of socket");
						// On a read error the client is dropped, and the callback decides whether
						// to wait for a new client (true) or end the thread (false); break returns
						// to the outer loop either way.
						try {
							if(mSocket!=null){
								mSocket.releaseClient();
							}
						} catch (IOException e1) {
							LoggerUtil.e(TAG, "releaseClient failed?");
							e1.printStackTrace();
						}
						if(!mCallback.handleClientDisconnect()){
							mStop = true;
						}else{
							LoggerUtil.d(TAG, "keep wait for connect");
						}
						break;
					}
				}
			}
		}
	}

	public void startReceiver() {
		mReceiverThread = new Receiver();
		mReceiverThread.start();
	}

	public NetTransportImpl(String tag, MsgCallback callback, int serviceType) {
		TAG = tag;
		mCallback = callback;
		mServiceType = serviceType;
		mSocket = new MsgSocketServer(serviceType);
	}
	
	@Override
	public void send(ByteBuffer buffer) throws IOException {
		byte[] dataArray = buffer.array();
		if(mSocket!=null){
			mSocket.send(dataArray);
		}
	}
	
	@Override
	public void directSend(ByteBuffer dataByteBuffer) throws IOException {
		byte[] dataArray = dataByteBuffer.array();
		if(mSocket!=null){
			mSocket.sendPure(dataArray);
		}
	}
	
	@Override
	public void directSendRaw(byte[] rawData, int offset, int length) throws IOException {
		if(mSocket!=null){
			mSocket.sendPureRaw(rawData, offset, length);
		}
	}
	
	@Override
	public void directSendProvider(DataProvider provider) throws IOException {
		if(mSocket!=null){
			// One buffer from the provider is reused for every chunk, and sending stops once
			// provideData returns zero or less.
			byte[] buff = provider.getAllocateBuffer();
			int size = provider.provideData(buff);
			while(size>0){
				mSocket.sendPureRaw(buff, 0, size);
				size = provider.provideData(buff);
			}
		}
	}

	@Override
	public void release() {
		if(mReceiverThread!=null){
			// mStop is set before the interrupt so the outer loop ends too, not just the inner
			// read loop.
			mStop = true;
			mReceiverThread.interrupt();
			mReceiverThread = null;
		}
		if(mSocket!=null){
			mSocket.release();
			mSocket = null;
		}
	}

	public InetAddress getClientAddress() {
		return mSocket == null ? null : mSocket.getClientAddress();
	}

	@Override
	public boolean init(String address, int port) {
		return false;
	}

	@Override
	public void setReceiveMsg(boolean receiveMsg) {
		if(receiveMsg){
			startReceiver();
		}else{
			mReceiverThread = null;
		}
	}
	
	@Override
	public void waitConnectionReady(){
		try {
			if(mSocket==null){
				LoggerUtil.w(TAG, "mSocket is already released");
				return;
			}
			// Blocks until a client connects, then turns on no-delay so small writes go out at
			// once; an IOException is swallowed.
			mSocket.waitForClient();
			mSocket.setNoDelay(true);
		} catch(IOException e){
		}
	}

	@Override
	public boolean init(int port) {
		return false;
	}
}
