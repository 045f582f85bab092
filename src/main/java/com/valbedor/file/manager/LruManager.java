/*
 * Keeps one shared cache of byte arrays keyed by string in an access-ordered LRUMap capped at
 * lruSize, which starts at 30. Every read, write and resize holds lruLock.
 */
package com.valbedor.file.manager;

import java.util.Map;
import java.util.Set;

public class LruManager {
	private int lruSize = 30;
	private Object lruLock = new Object();
	
	private  LRUMap<String, byte[]> fileDataMap = null;
	
	private static class SingletonHolder {
		private static final LruManager INSTANCE = new LruManager();
	}

	public static LruManager instance() {
		return SingletonHolder.INSTANCE;
	}

	
	LruManager() {
		lruSize = 30;
		changeSize(lruSize);
	}
	public long getlruSize() {
		return lruSize;
	}
	
	/**
	 * Copies the entries eldest-first into a map of the new size. When shrinking, the new map's
	 * eviction keeps the most recently used entries: 30 entries copied into size 10 keep the last
	 * 10.
	 */
	public void changeSize(int size){
		synchronized (lruLock) {
			if(fileDataMap==null){
				fileDataMap = new LRUMap<String, byte[]>(size);
			}else{
				LRUMap<String, byte[]> tempmap = new LRUMap<String, byte[]>(size);
				Set<Map.Entry<String,byte[]>>set = fileDataMap.entrySet();
				for(Map.Entry<String, byte[]> entry:set){
					tempmap.put(entry.getKey(), entry.getValue());
				}
				fileDataMap = tempmap;
			}
			
			lruSize =size;
		}
	}
	
	/**
	 * Keeps the first value stored under a key. A repeat put only refreshes that key's recency
	 * through the get.
	 */
	public void putData(String key,byte[] bt){
		synchronized (lruLock) {
			if(fileDataMap.get(key)==null){
				fileDataMap.put(key, bt);
			}
		}
	}

	public byte[] getData(String key){
		synchronized (lruLock) {
			return (byte[]) fileDataMap.get(key);
		}
	}

}
