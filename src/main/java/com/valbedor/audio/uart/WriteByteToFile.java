/*
 * Buffers text in memory and appends it to one file through a FileWriter opened in append mode.
 * appandLine adds CRLF-ended lines and writes them out every bufferLength lines. appandData adds
 * comma-ended values and writes once 10240 characters are buffered. The buffering, writing and
 * closing methods hold lock, and close writes what is left, releases the writer and resets the
 * fields that hasClosed checks.
 */
package com.valbedor.audio.uart;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 支持缓存多次字符串的写入 切记使用 flush和close释放资源.
 * 
 */
public class WriteByteToFile {

	File file = null;
	FileWriter writer = null;
	public static final String RETURN = "\r\n";

	public String getmFileName() {
		return fileName;
	}

	public String getmFileDir() {
		return fileDir;
	}

	public void setBUFFER_LENGTH(long bUFFER_LENGTH) {
		bufferLength = bUFFER_LENGTH;
	}

	public File getFile() {
		return file;
	}

	public long getLineNum() {
		return lineNum;
	}

	Object lock = new Object();
	long lineNum = 0;
	long bufferLength = 10;
	StringBuffer buffer;
	int dataCount = 0;
	String fileName;
	String fileDir;

	public WriteByteToFile(String fileName) {
		synchronized (lock) {
			file = new File(fileName);
			try {
				// A new file starts with the three UTF-8 byte order mark bytes, written before the
				// appending writer opens, so they stay first.
				if (!file.exists()) {
					file.createNewFile();
					FileOutputStream tmp = new FileOutputStream(file);

					// BOM utf-8
				
					tmp.write(new byte[] { (byte) 0xef, (byte) 0xbb, (byte) 0xbf });
					tmp.close();
				} else {

					Log.v("fileToWrite", "file exists");
				}

				// On failure writer stays null and fileName stays unset, but the object still
				// accepts text.
				writer = new FileWriter(file, true);
				// maybe you should not user writer method to
				// write byte to file.
				// because writer would change underlying byte.

				this.fileName = fileName;
			} catch (IOException e) {

				Log.e("FileToWrite", "create file failed." + "file name:" + fileName);
				e.printStackTrace();
			}
		}
	}

	private void countLine() {
		lineNum++;
	}

	public void appandLine(String text) {
		appandLine(text, false);
	}

	/**
	 * 当追加的text满bufferLength时候刷新一次文件输入流.
	 */
	public void appandLine(String text, boolean flush) {
		synchronized (lock) {
			if (buffer == null) {
				buffer = new StringBuffer();
			}
			buffer.append(text);
			buffer.append(RETURN);
			countLine();
			if (flush || (lineNum % bufferLength == 0)) {
				write();

			}
		}
	}


	/**
	 * 用于输出数据 ,数据之间以 逗号间隔
	 */
	public void appandData(String text) {
		synchronized (lock) {
			if (buffer == null) {
				buffer = new StringBuffer();
			}
			buffer.append(text);
			buffer.append(",");
			dataCount++;
			// Data text waits for this limit, for flush or close, or for the next write triggered
			// by a line.
			if (buffer.length() >= 1024 * 10) {
				write();

			}
		}
	}

	/**
	 * 刷新缓冲区,写出所有缓冲的字符串
	 */
	public void flush() {

		synchronized (lock) {
			write();
		}

	}

	private void write() {
		if (buffer == null) {
			return;
		}
		if (writer == null) {
			buffer = null;
			return;
		}
		try {
			
			writer.write(buffer.toString());
			writer.flush();
			// Cleared after a successful write, or dropped when no writer was opened. On
			// IOException the text stays buffered for the next write.
			buffer = null;
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getPos() {

		return 0;
	}

	public FileWriter getFileWriter() {
		return writer;
	}

	/**
	 * 关闭文件输出流,同时lineNum清零
	 */
	public void close() {
		synchronized (lock) {
			if (buffer != null) {
				write();
			}
			if (writer != null) {
				try {
					Log.v("close", "lastLineNum:" + lineNum);
					writer.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Resets the line count along with the handles, which makes hasClosed true.
			lineNum = 0;
			file = null;
			buffer = null;
			writer = null;
		}

	}
	
	/**
	 * 判断对象是否关闭
	 */
	public boolean hasClosed(){
		
		// file is set even when the constructor fails, so this stays false until close is called.
		return file==null && buffer==null && writer==null;
	}

	public static void testWriter() {

	}

}
