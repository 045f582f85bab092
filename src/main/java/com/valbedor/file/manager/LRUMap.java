package com.valbedor.file.manager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Access-ordered map that drops its eldest entry once it holds more than maxSize entries.
 *
 * @param <K>
 * @param <V>
 */
public class LRUMap<K, V> extends LinkedHashMap {

	/**
	 * Default only; the constructor always replaces it with the requested size.
	 */
	private int maxSize = 20;

	public LRUMap(int size) {
		// Capacity of size/0.75 + 1 keeps maxSize entries under the load factor, so filling never
		// rehashes (30 gives 41); true orders entries by access, so get() also marks an entry
		// recent.
		super((int) (Math.ceil(size / 0.75f) + 1), 0.75f, true);
		this.maxSize = size;
	}

	public int getMaxSize() {
		return maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry eldest) {
		// Runs after each put; returning true drops the least recently accessed entry, so the map
		// never holds more than maxSize.
		return size() > maxSize;
	}

}
