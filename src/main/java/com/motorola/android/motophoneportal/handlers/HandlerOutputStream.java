package com.motorola.android.motophoneportal.handlers;

import com.motorola.android.motophoneportal.webserver.ChunkedOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 
 * An OutputStream that writes through a ChunkedOutputStream.
 *
 */
public class HandlerOutputStream extends OutputStream {

	private ChunkedOutputStream mCOS = null;
	
	public HandlerOutputStream(OutputStream os) {
		mCOS = new ChunkedOutputStream(os);
	}
	
	@Override
	public void write(int oneByte) throws IOException {
		mCOS.write(oneByte);
	}
	
	@Override
	public void write(byte[] b) throws IOException {
		mCOS.write(b);
	}
	
	@Override
	public void write(byte[] b, int offset, int len) throws IOException {
		mCOS.write(b, offset, len);
	}
	
	@Override
	public void close() throws IOException{
		mCOS.close();
	}
}
