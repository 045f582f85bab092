/*
 * Buffers appended bytes in memory and writes them to a random-access file on flush, optionally
 * handing each flushed chunk to a listener as well. A caller names the file with createFile or
 * openFile; open then creates the file handle and the buffer. Append methods fill the buffer,
 * flush drains it at the file's current pointer, and close flushes before releasing everything.
 * seek, writeInt, writeShort and read act on the file directly, so buffered bytes land wherever
 * the pointer stands at flush time. The instance lock guards the open/close state, while the
 * buffer and file objects lock their own data.
 */
package com.valbedor.file;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Writer{
	File file;
	RandomAccessFile randomAccessFile;
	ByteArrayOutputStream buffer;
	DataOutputStream dataStream;
	FlushListener flushListener;
	String tag = Writer.class.getSimpleName();

	public void setmFlushListener(FlushListener flushListener) {
		this.flushListener = flushListener;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getFullName() {
		return file.getAbsolutePath();
	}

	boolean createFile(String fullPathFile) throws IOException {
		file = new File(fullPathFile);
		// True only when the file did not already exist and was created; an existing file still
		// becomes the target either way.
		if (file.createNewFile()) {
			return true;
		}
		return false;
	}

	synchronized void open() throws FileNotFoundException {
		if (!isOpen()) {
			randomAccessFile = new RandomAccessFile(file, "rw");
			// The buffer starts with FRAME_MAX_LENGTH capacity but grows past it if more is
			// appended before a flush.
			buffer = new ByteArrayOutputStream(FRAME_MAX_LENGTH);
			dataStream = new DataOutputStream(buffer);

		}
	}

	synchronized void openFile(File file) throws FileNotFoundException {
		this.file = file;
		open();
	}

	boolean isOpen() {
		synchronized (this) {
			return randomAccessFile != null && buffer != null;
		}
	}

	synchronized void close() throws IOException {
		if (isOpen()) {
			try {
				flush();
			} finally {
				randomAccessFile.close();
				randomAccessFile = null;
				dataStream.close();
				dataStream = null;
				buffer.close();
				buffer = null;
			}
		}
	}

	public void appendbytes(byte[] data) throws IOException {
		if (data == null) {
			return;
		}
		appendbytes(data, data.length);
	}



	public void appendbytes(byte[] data, int length) throws IOException {
		ByteArrayOutputStream out;
		DataOutputStream stream;
		// Buffer and stream are read under the instance lock so a concurrent close cannot swap
		// them mid-check; the write then locks the buffer, which is the same lock flush takes.
		synchronized (this) {
			out = buffer;
			stream = dataStream;
		}
		if (out != null && stream != null) {
			synchronized (out) {
				stream.write(data, 0, length);
			}
		}
	}
	
	public void appendInt(int v) throws IOException
	{
		dataStream.writeInt(v);
	}
	
	public void appendShort(int v) throws IOException
	{
		dataStream.writeShort(v);
	}

	public void appendbyte(byte b) throws IOException {
		if (isOpen()) {
			synchronized (buffer) {
				dataStream.write(b);
			}
		}
	}

	public void seek(long position) throws IOException {
		if (isOpen()) {
			synchronized (randomAccessFile) {
				randomAccessFile.seek(position);
			}
		}
	}

	public static final int FRAME_MAX_LENGTH=8192;

	public void flush() throws IOException {
		if (isOpen()) {
			byte[] data = null;
			// The copy and the reset happen under one lock, so no append can fall between them and
			// be lost.
			synchronized (buffer) {
				data = buffer.toByteArray();
				buffer.reset();
			}
			if (data != null) {
				if (flushListener != null) {
					flushListener.write(data);
				}
				synchronized (randomAccessFile) {
					randomAccessFile.write(data);
				}
			}
		}
	}

	public long getPointer() throws IOException {
		if (isOpen()) {
			synchronized (randomAccessFile) {
				return randomAccessFile.getFilePointer();
			}
		}
		return -1;
	}

	public boolean delete() throws IOException {
		if (isOpen()) {
			close();
		}
		return file.delete();
	}

	public long fileLength() {
		return file.length();
	}

	public void writeInt(int i) throws IOException {
		if (isOpen()) {
			synchronized (randomAccessFile) {
				randomAccessFile.writeInt(i);
			}
		}
	}

	public void writeShort(short s) throws IOException {
		if (isOpen()) {
			synchronized (randomAccessFile) {
				randomAccessFile.writeShort(s);
			}
		}
	}

	public long getLength() throws IOException {
		if (isOpen()) {
			synchronized (randomAccessFile) {
				return randomAccessFile.length();
			}
		}
		return -1;
	}

	public int read(byte[] b) throws IOException {
		if (isOpen()) {
			synchronized (randomAccessFile) {
				return randomAccessFile.read(b);
			}
		}
		return -1;
	}
}
