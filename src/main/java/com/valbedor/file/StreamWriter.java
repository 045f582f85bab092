/*
 * Adapts DataOutput calls onto one of two targets chosen at open time: a random-access file opened
 * read-write, or an in-memory byte buffer wrapped in a data stream. Each write method forwards to
 * whichever target was opened most recently, and does nothing if neither open method has run yet.
 * close releases both targets if they were ever created, so a file and a buffer can both be live
 * until then.
 */
package com.valbedor.file;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class StreamWriter implements Closeable, DataOutput {
	private DataOutputStream streamOutput;
	private DataOutput output;
	/**
	 * Set to 1 after a file open and to 2 after a buffer open; it stays at -1 until one of them
	 * runs.
	 */
	private int type = -1;
	private RandomAccessFile fileOutput;

	public void openStream(String path) throws FileNotFoundException {
		File file = new File(path);
		// The new file is opened before the old one is closed, so if that open throws, the
		// previous file stays the target and still receives writes.
		RandomAccessFile previous = fileOutput;
		fileOutput = new RandomAccessFile(file, "rw");
		if (previous != null) {
			try {
				previous.close();
			} catch (IOException e) {
			}
		}
		output = fileOutput;
		type = 1;
	}

	/**
	 * Replaces any earlier buffer stream and redirects writes to a fresh buffer; a file opened
	 * earlier is left open until close.
	 */
	public void openStream() {
		streamOutput = new DataOutputStream(new ByteArrayOutputStream());
		output = streamOutput;
		type = 2;
	}

	@Override
	public void close() throws IOException {
		if (streamOutput != null) {
			streamOutput.close();
		}
		if (fileOutput != null) {
			fileOutput.close();
		}
	}

	@Override
	public void write(int b) throws IOException {
		// A null target means neither open method has run, so the byte is dropped without an
		// error; the other write methods follow the same rule.
		if (output != null)
			output.write(b);
	}

	@Override
	public void write(byte[] b) throws IOException {
		if (output != null)
			output.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (output != null)
			output.write(b, off, len);
	}

	@Override
	public void writeBoolean(boolean v) throws IOException {
		if (output != null)
			output.writeBoolean(v);
	}

	@Override
	public void writeByte(int v) throws IOException {
		if (output != null)
			output.writeByte(v);
	}

	@Override
	public void writeShort(int v) throws IOException {
		if (output != null)
			output.writeShort(v);
	}

	@Override
	public void writeChar(int v) throws IOException {
		if (output != null)
			output.writeChar(v);
	}

	@Override
	public void writeInt(int v) throws IOException {
		if (output != null)
			output.writeInt(v);
	}

	@Override
	public void writeLong(long v) throws IOException {
		if (output != null)
			output.writeLong(v);
	}

	@Override
	public void writeFloat(float v) throws IOException {
		if (output != null)
			output.writeFloat(v);

	}

	@Override
	public void writeDouble(double v) throws IOException {
		if (output != null)
			output.writeDouble(v);

	}

	@Override
	public void writeBytes(String s) throws IOException {
		if (output != null)
			output.writeBytes(s);
	}

	@Override
	public void writeChars(String s) throws IOException {
		if (output != null)
			output.writeChars(s);
	}

	@Override
	public void writeUTF(String s) throws IOException {
		if (output != null)
			output.writeUTF(s);

	}

}
