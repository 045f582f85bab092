/*
 * Buffers text in memory and appends it to a file through a FileWriter that the constructor opens
 * in append mode, creating the file if needed. appandLine and appandData add to one shared pending
 * buffer and call write once a line-count or size threshold is reached, and flush forces a write.
 * All buffer and writer access goes through one lock object. close writes any remainder, closes
 * the writer and clears the fields that hasClosed checks.
 */
package test.com;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public class WriteByteToFile {

	static final byte[] utf8Bom = new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
	public static final String RETURN = "\r\n";
	File file = null;
	FileWriter writer = null;
	Object lock = new Object();
	long lineCount = 0;
	long bufferLength = 10;
	StringBuffer pendingBuffer;
	String fileDir;
	String fileName;
	int dataCount = 0;

	/**
	 * If creating or opening the file fails, the exception is only logged and writer stays null,
	 * so later writes discard the buffered text.
	 */
	public WriteByteToFile(String fileName) {
		synchronized (lock) {

			file = new File(fileName);
			try {
				if (!(file.exists())) {
					file.createNewFile();
					FileOutputStream out = new FileOutputStream(file);
					out.close();
				} else {
					Log.v("fileToWrite", "file exists");
				}
				writer = new FileWriter(file, true);
				this.fileName = fileName;
			} catch (IOException e) {
				Log.e("FileToWrite", "create file failed.file name:" + fileName);
				e.printStackTrace();
			}
		}
	}

	public String getmFileName() {
		return fileName;
	}

	public String getmFileDir() {
		return fileDir;
	}

	/**
	 * len must be nonzero, because appandLine takes lineCount modulo it.
	 */
	public void setBUFFER_LENGTH(long len) {
		bufferLength = len;
	}

	public File getFile() {
		return file;
	}

	public long getLineNum() {
		return lineCount;
	}

	private void countLine() {
		this.lineCount++;
	}

	public void appandLine(String string) {
		appandLine(string, false);
	}

	public void appandLine(String string, boolean forceWrite) {
		synchronized (lock) {
			if (pendingBuffer == null) {
				pendingBuffer = new StringBuffer();
			}
			if (pendingBuffer != null) {
				pendingBuffer.append(string).append(RETURN);
				countLine();
				// With the default length of 10, the 10th, 20th and 30th lines trigger a write,
				// since lineCount keeps growing across writes.
				if (forceWrite || (lineCount % bufferLength) == 0) {
					write();
				}
			}
		}
	}

	public void appandData(String string) {

		synchronized (lock) {
			if (pendingBuffer == null) {
				pendingBuffer = new StringBuffer();
			}
			if (pendingBuffer != null) {
				pendingBuffer.append(string).append(",");
				dataCount++;
				// This path does not change lineCount, so only the 10240-character size limit
				// triggers a write here.
				if (pendingBuffer.length() >= 10240) {
					write();
				}
			}
		}
	}

	public void flush() {
		synchronized (lock) {
			write();
		}
	}

	public int getPos() {
		return 0;
	}

	/**
	 * A successful write clears pendingBuffer, so the next append starts a fresh buffer. On
	 * IOException the text stays pending and is retried by the next write.
	 */
	private void write() {
		StringBuffer newBuffer;
		synchronized (lock) {
			newBuffer = pendingBuffer;
		}
		if (newBuffer == null) {
			return;
		} else {
			try {
				if (writer != null) {
					writer.write(newBuffer.toString());
					writer.flush();
				}
				pendingBuffer = null;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public FileWriter getFileWriter() {
		return writer;
	}

	public void close() {
		synchronized (lock) {
			if (pendingBuffer != null) {
				write();
			}

			try {
				if (writer != null) {
					Log.v("close", "lastLineNum:" + lineCount + ",Encoding" + writer.getEncoding());
					try {
						writer.flush();
					} finally {
						writer.close();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Clearing these fields together with file and writer is what makes hasClosed return
			// true.
			lineCount = 0;
			file = null;
			pendingBuffer = null;
			writer = null;
		}
	}

	public static void testWriter() {

	}

	public boolean hasClosed() {
		return file == null && pendingBuffer == null
				&& writer == null;
	}
}
