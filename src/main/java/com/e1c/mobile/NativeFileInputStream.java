/*
 * Presents a native file handle as a java.io.InputStream, forwarding available, read, skip and
 * close to JNI functions. A handle of zero marks the stream as closed, and every operation except
 * close and the mark methods then throws IOException.
 */
package com.e1c.mobile;

import java.io.IOException;
import java.io.InputStream;

public class NativeFileInputStream extends InputStream {
	
	/**
	 * Set by the constructor and zeroed by close.
	 */
	long mNativeFile;
	
	static final String STREAM_CLOSED_ERROR = "Native file input stream is already closed.";
		
	public static native int NativeRead(long aNativeFile, byte[] aBuffer, int aByteOffset, int aByteCount);
	public static native int NativeReadFull(long aNativeFile, byte[] aBuffer);
	public static native int NativeReadByte(long aNativeFile);
	public static native int NativeAvailable(long aNativeFile);
	public static native void NativeClose(long aNativeFile);
	public static native long NativeSkip(long aNativeFile, long aByteCount);
	
	@Override
	public int available() throws IOException
	{
		if(mNativeFile==0)
			throw new IOException(STREAM_CLOSED_ERROR);
				
		return NativeAvailable(mNativeFile);
	}
	
	@Override
	public void close()
	{
		// Closes the native file only once; zeroing the handle makes later operations fail with
		// IOException.
		if(mNativeFile!=0){
			NativeClose(mNativeFile);
			mNativeFile = 0;
		}
	}
	
	// Marking is not supported; the following methods do nothing
	@Override
	public void mark (int readlimit){}
	@Override
	public boolean markSupported() { return false; }
	@Override
	public synchronized void reset() {}
	
	@Override
	public int read (byte[] buffer) throws IOException
	{
		if(mNativeFile==0)
			throw new IOException(STREAM_CLOSED_ERROR);
				
		// The whole buffer goes to NativeReadFull, and its return value is passed back unchanged.
		return NativeReadFull(mNativeFile, buffer);
	}

	@Override
	public int read() throws IOException 
	{
		if(mNativeFile==0)
			throw new IOException(STREAM_CLOSED_ERROR);
		
		return NativeReadByte(mNativeFile);
	}

	@Override
	public int read (byte[] b, int off, int len) throws IOException
	{
		if(mNativeFile==0)
			throw new IOException(STREAM_CLOSED_ERROR);
        
        // Checks bounds before the native call. For example, off 8 and len 4 on a 10-byte buffer
        // give 12 > 10, which throws.
        if (off < 0 || len < 0 || off+len > b.length)
            throw new IndexOutOfBoundsException();
        
		return NativeRead(mNativeFile, b, off, len);
	}
	
	public long skip(long byteCount) throws IOException
	{
		if(mNativeFile==0)
			throw new IOException(STREAM_CLOSED_ERROR);
		
		// The count is passed to native as given, including negative values.
		return NativeSkip(mNativeFile, byteCount);
	}
	
	// Wraps the given native file handle.
	NativeFileInputStream(long aNativeFile)
	{
		super();
		mNativeFile = aNativeFile;
	}
}
