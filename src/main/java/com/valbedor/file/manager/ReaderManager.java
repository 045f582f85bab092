/*
 * Caches Reader objects by tag in two LRU maps, one for readers opened on byte arrays and one for
 * file readers, each guarded by its own ReentrantLock. The public open methods reuse or create a
 * Reader, open it, and then make sure a background sweep thread is running. While the static
 * running flag is set, that thread wakes every checkSleepTime milliseconds and removes readers
 * whose count is at most zero and whose last open is older than holdTime. When both maps are empty
 * it clears running, leaves its loop, clears both maps and sets closed; a later open starts a
 * fresh thread.
 */
package com.valbedor.file.manager;

import com.valbedor.file.Reader;
import com.valbedor.file.exception.UnknowFileException;
import com.valbedor.file.exception.UnsupportedVersionException;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class ReaderManager {

	/**
	 * These flags are static, so they are shared by the singleton and its sweep thread. running
	 * governs both open() and the sweep loop; closed is false only while a sweep thread is inside
	 * run.
	 */
	private static AtomicBoolean closed = new AtomicBoolean(true);
	private static AtomicBoolean running = new AtomicBoolean(false);
	/**
	 * Both values are in milliseconds and default to 30 seconds.
	 */
	private long holdTime = 30 * 1000;
	private long checkSleepTime = 30 * 1000;
	private int lruSize = 30;
	
	private static class SingletonHolder {
		private static final ReaderManager INSTANCE = new ReaderManager();
	}

	public static ReaderManager instance() {
		return SingletonHolder.INSTANCE;
	}
	


	class CheckThread{
		
	}
	
	/**
	 * Field initializers run in declaration order, so lruSize is already 30 when these maps are
	 * built.
	 */
	private  LRUMap<String, Reader> byteDataMap = new LRUMap<String, Reader>(lruSize);
	private ReentrantLock lockbyteDataMap = new ReentrantLock();
	private  LRUMap<String, Reader> fileDataMap = new LRUMap<String, Reader>(lruSize);
	private ReentrantLock lockfileDataMap = new ReentrantLock();

	public void setCheckSleepTime(long checkSleepTime) {
		this.checkSleepTime = checkSleepTime;
	}

	public long getCheckSleepTime() {
		return checkSleepTime;
	}

	public void setReaderHoldTime(long holdTime) {
		this.holdTime = holdTime;
	}

	public long getlruSize() {
		return lruSize;
	}

	/**
	 * Acts only when the size really changes. Each map is then rebuilt at the new size, so
	 * shrinking drops the least recently used readers.
	 */
	public void setLRUMapSize(int size) {
		if(lruSize != size){
			lruSize = size;
			changByteDataMapSize();
			changFileDataMapSize();
		}
	}

	public long getReaderHoldTime() {
		return holdTime;
	}

	/**
	 * Sums getFileLength over the byte-array readers only. It works on a copy, so the lock is not
	 * held while summing.
	 */
	public long getLRUMapCacheBytes() {
		LRUMap<String, Reader> tempMap = copyByteDataMap();
		System.out.println("ReaderManager  checkByteArrays--  size:" + tempMap.size());

		if (tempMap.isEmpty()) {
			return 0;
		}
		long bytes = 0;
		Set<Map.Entry<String, Reader>> set = tempMap.entrySet();
		for (Map.Entry<String, Reader> entry : set) {
			bytes += entry.getValue().getFileLength();
		}

		System.out.println("ReaderManager  checkByteArrays--  mapSize:" + tempMap.size() + ",bytes=" + bytes);
		return bytes;
	}

	public Reader open(String tag, byte[] bt) throws UnknowFileException, UnsupportedVersionException, IOException {
		return openByteArray(tag, bt);
	}

	public Reader open(String tag, String filename) throws UnknowFileException, UnsupportedVersionException, IOException {
		return openFile(tag, filename);
	}

	/**
	 * A null tag gives null. A cached reader for the tag is reused and bt is ignored. Otherwise a
	 * new Reader is built from bt and cached; if bt is also null, the result is null.
	 */
	private Reader openByteArray(String tag, byte[] bt) throws UnknowFileException, UnsupportedVersionException, IOException {
		if (tag == null) {
			return null;
		}
		System.currentTimeMillis();
		Reader reader = null;
		try {
			lockbyteDataMap.lock();
			reader = (Reader) getByteDataMap().get(tag);
		} catch (Exception e) {
		} finally {
			lockbyteDataMap.unlock();
		}
		if (reader == null && bt != null) {
			reader = new Reader();
			reader.setTag(tag);
			// The reader is opened before it is cached, so if open throws, the exception
			// propagates and nothing is stored.
			reader.open(bt);
			try {
				lockbyteDataMap.lock();
				getByteDataMap().put(tag, reader);
			} catch (Exception e) {
			} finally {
				lockbyteDataMap.unlock();
			}

			System.out.println("ReaderManager  --  openByteArray  put tag=" + tag);
		}
		// The no-argument open is called on every reader returned, whether it was reused or newly
		// made.
		if (reader != null) {
			reader.open();
		}
		open();
		return reader;
	}

	/**
	 * Unlike the byte-array path, a new reader is cached before it is opened, so it stays in the
	 * map if open(filename) throws. open(filename) runs on every call, including for a reused
	 * reader.
	 */
	private Reader openFile(String tag, String filename) throws UnknowFileException, UnsupportedVersionException, IOException {
		if (tag == null) {
			return null;
		}
		Reader reader = null;
		try {
			lockfileDataMap.lock();
			reader = (Reader) getFileDataMap().get(tag);
		} catch (Exception e) {
		} finally {
			lockfileDataMap.unlock();
		}
		if (reader == null && filename != null) {
			reader = new Reader();
			reader.setTag(tag);
			try {
				lockfileDataMap.lock();
				getFileDataMap().put(tag, reader);
			} catch (Exception e) {
			} finally {
				lockfileDataMap.unlock();
			}

			System.out.println("ReaderManager  --  openFile  put openFile=" + tag + ",filename=" + filename);
		}
		if (reader != null) {
			reader.open(filename);
		}
		open();
		return reader;
	}

	/**
	 * Returns at once while running is set. Otherwise it sets the flag and starts a thread running
	 * the singleton's check loop.
	 */
	private static void open() {
		if (ReaderManager.running.get()) {
			return;
		}
		ReaderManager.running.set(true);
		new Thread(instance().check).start();
	}

	private final Runnable check = new Runnable() {
		@Override
		public void run() {
			ReaderManager.closed.set(false);
			while (ReaderManager.running.get()) {
				// With both maps empty, the flag is cleared and continue skips the sleep, so the
				// loop ends at once.
				if (ReaderManager.this.getFileDataMap().isEmpty() && ReaderManager.this.getByteDataMap().isEmpty()) {
					ReaderManager.stopThread();
					continue;
				}
				ReaderManager.this.check();
				try {
					Thread.sleep(ReaderManager.this.checkSleepTime);
				} catch (InterruptedException e) {
					// An interrupt is only printed, and the loop goes on while running stays set.
					e.printStackTrace();
				}
			}
			// Clearing after the loop means any readers added during the last pass are dropped.
			ReaderManager.this.clearAll();
			ReaderManager.closed.set(true);
		}
	};

	private void check() {
		System.out.println("ReaderManager  --  check  ");
		checkFile();
		checkByteArrays();
	}

	/**
	 * Candidates are picked from an unlocked snapshot, and each is then checked again against the
	 * live map before removal. A reader reopened between the two passes is therefore kept.
	 */
	private void checkByteArrays() {
		LRUMap<String, Reader> tempMap = copyByteDataMap();
		System.out.println("ReaderManager  checkByteArrays--  size:" + tempMap.size());

		if (tempMap.isEmpty()) {
			return;
		}
		Set<Map.Entry<String, Reader>> set = tempMap.entrySet();
		LinkedList<String> list = new LinkedList<String>();
		for (Map.Entry<String, Reader> entry : set) {
			String key = entry.getKey();
			if (checkReaderNeedClear(entry.getValue())) {
				list.add(key);
			}
		}
		for (String key : list) {
			Reader reader = null;
			try {
				lockbyteDataMap.lock();
				reader = (Reader) getByteDataMap().get(key);
			} catch (Exception e) {
			} finally {
				lockbyteDataMap.unlock();
			}

			if (reader != null) {
				if (checkReaderNeedClear(reader)) {
					try {
						lockbyteDataMap.lock();
						getByteDataMap().remove(key);
					} catch (Exception e) {
					} finally {
						lockbyteDataMap.unlock();
					}
					System.out.println("ReaderManager  check--  removebyte[] tag:" + key);
				}
			}
		}
	}

	/**
	 * Same two-pass sweep as checkByteArrays, applied to the file readers.
	 */
	private void checkFile() {
		LRUMap<String, Reader> tempMap = copyFileDataMap();
		System.out.println("ReaderManager  fileDataMap--  size:" + tempMap.size());
		if (tempMap.isEmpty()) {
			return;
		}
		Set<Map.Entry<String, Reader>> set = tempMap.entrySet();
		LinkedList<String> list = new LinkedList<String>();
		for (Map.Entry<String, Reader> entry : set) {
			String key = entry.getKey();
			if (checkReaderNeedClear(entry.getValue())) {
				list.add(key);
			}
		}
		for (String key : list) {
			Reader reader = null;
			try {
				lockfileDataMap.lock();
				reader = (Reader) getFileDataMap().get(key);
			} catch (Exception e) {
			} finally {
				lockfileDataMap.unlock();
			}
			if (reader != null) {
				if (checkReaderNeedClear(reader)) {
					try {
						lockfileDataMap.lock();
						getFileDataMap().remove(key);
					} catch (Exception e) {
					} finally {
						lockfileDataMap.unlock();
					}
					System.out.println("ReaderManager  check--  removefile tag:" + key);
				}
			}
		}
	}

	/**
	 * Example: with holdTime 30000, a reader last opened 31000 ms ago gives true at count 0 and
	 * false at count 1.
	 */
	public boolean checkReaderNeedClear(Reader reader) {
		if (reader.getAtomicInteger().get() <= 0 && System.currentTimeMillis() - reader.lastOpenTime() > holdTime) {
			return true;
		}
		return false;
	}

	/**
	 * Each map is cleared under its own lock, and exceptions are swallowed.
	 */
	public void clearAll() {
		try {
			lockfileDataMap.lock();
			getFileDataMap().clear();
		} catch (Exception e) {
		} finally {
			lockfileDataMap.unlock();
		}

		try {
			lockbyteDataMap.lock();
			getByteDataMap().clear();
		} catch (Exception e) {
		} finally {
			lockbyteDataMap.unlock();
		}

	}

	private static void stopThread() {
		ReaderManager.running.set(false);
		System.out.println("ReaderManager  --  stopThread  ");
	}

	/**
	 * Returns early when the map's maxSize already equals lruSize. The lock is taken again inside
	 * copyByteDataMap, which is fine because ReentrantLock allows the same thread to lock twice.
	 */
	private void changByteDataMapSize() {
		if(lruSize == getByteDataMap().getMaxSize()){
			return;
		}
		lockbyteDataMap.lock();
		try {
			byteDataMap = copyByteDataMap();
		} finally {
			lockbyteDataMap.unlock();
		}
	}
	
	private LRUMap<String, Reader> getByteDataMap() {
		return byteDataMap;
	}
	
	/**
	 * Builds a new map at the current lruSize; putAll adds entries eldest-first, so a smaller cap
	 * keeps the newest. If an exception occurs, the copy holds whatever was added before it.
	 */
	private LRUMap<String, Reader> copyByteDataMap() {
		LRUMap<String, Reader> tempMap = new LRUMap<String, Reader>(lruSize);
		try {
			lockbyteDataMap.lock();
			tempMap.putAll(byteDataMap);
		} catch (Exception e) {
		} finally {
			lockbyteDataMap.unlock();
		}
		return tempMap;
	}
	/**
	 * Same early return and rebuild as changByteDataMapSize, for the file map.
	 */
	private void changFileDataMapSize() {
		if(lruSize == getFileDataMap().getMaxSize()){
			return;
		}
		lockfileDataMap.lock();
		try {
			fileDataMap = copyFileDataMap();
		} finally {
			lockfileDataMap.unlock();
		}
	}
	
	private LRUMap<String, Reader> getFileDataMap() {
		return fileDataMap;
	}

	/**
	 * Copies the file map the same way copyByteDataMap copies the byte map.
	 */
	private LRUMap<String, Reader> copyFileDataMap() {
		LRUMap<String, Reader> tempMap = new LRUMap<String, Reader>(lruSize);
		try {
			lockfileDataMap.lock();
			tempMap.putAll(fileDataMap);
		} catch (Exception e) {
		} finally {
			lockfileDataMap.unlock();
		}
		return tempMap;
	}
	

}
