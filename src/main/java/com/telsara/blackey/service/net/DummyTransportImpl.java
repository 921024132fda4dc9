/*
 * Implements DataTransport with no behaviour: every send and lifecycle method does nothing, and
 * both init overloads report failure by returning false, so callers get a transport that never
 * carries data.
 */
package com.telsara.blackey.service.net;

import com.telsara.blackey.service.DataProvider;
import com.telsara.blackey.service.DataTransport;

import java.io.IOException;
import java.nio.ByteBuffer;

public class DummyTransportImpl implements DataTransport{
	private static final String TAG = "BK_DummyTransportImpl";
	
	@Override
	public void directSend(ByteBuffer data) throws IOException {
	}

	@Override
	public void send(ByteBuffer byteBuffer) throws IOException {
	}

	@Override
	public void release() {
	}

	@Override
	public void setReceiveMsg(boolean b) {
	}

	/**
	 * Returning false tells callers the transport could not be set up on the given port.
	 */
	@Override
	public boolean init(int port) {
		return false;
	}

	@Override
	public void directSendProvider(DataProvider provider) throws IOException {
		
	}

	@Override
	public void directSendRaw(byte[] rawData, int offset, int length) throws IOException {
		
	}

	@Override
	public boolean init(String address, int port) {
		return false;
	}

	@Override
	public void waitConnectionReady() {

	}
}
