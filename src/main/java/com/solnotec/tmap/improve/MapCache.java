/*
 * Keeps the eight most recently used maps, keyed by the exact ordered marker list and the split
 * flag, with the newest at index 0. A hit in getMap moves that entry to the front, and cacheMap
 * inserts at the front and drops the last entry. Both entry points are synchronized because
 * lookups and inserts come from different threads.
 */
package com.solnotec.tmap.improve;

import com.solnotec.tmap.compute.Map;
import com.solnotec.tmap.compute.MarkerPosition;

import java.util.Arrays;

/** Class which caches maps for a component. 
 */
class MapCache {
	private CacheElement[] cache;
	private static final int kCacheSize = 8;

	/**
	 * Every slot starts as the same empty-list entry, so lookups never meet null and a request for
	 * no markers returns the empty map.
	 */
	MapCache() {
		Map dummy = new Map(new MarkerPosition[0]);
		CacheElement dumel = new CacheElement(new String[0], false, dummy);
		cache = new CacheElement[kCacheSize];
		for (int i=0; i<cache.length; i++) {
			cache[i] = dumel;
		}
	}

	synchronized Map getMap(String[] markerNames, boolean split) {
		for (int i=0; i<cache.length; i++) {
			// Arrays.equals compares element by element in order, so a reversed marker list is a
			// different key.
			if (cache[i].split == split && Arrays.equals(cache[i].markerNames, markerNames)) {
				Map ret = cache[i].result;
				// A hit at index 3 shifts entries 0 to 2 into 1 to 3 and puts the hit at 0,
				// overwriting its old slot.
				cacheMap(markerNames, split, ret, i);
				return ret;
			}
		}
		return null;
	}

	synchronized void cacheMap(String[] markerNames, boolean split, Map result) {
		// Shifting from the last index pushes the oldest entry off the end.
		cacheMap(markerNames, split, result, cache.length - 1);
	}

	private void cacheMap(String[] markerNames, boolean split, Map result, int firstShift) {
		for (int i=firstShift; i>0; i--) {
			cache[i] = cache[i-1];
		}
		cache[0] = new CacheElement(markerNames, split, result);
	}

	private class CacheElement {
		String[] markerNames;
		boolean split;
		Map result;

		CacheElement(String[] markerNames, boolean split, Map result) {
			this.markerNames = markerNames;
			this.split = split;
			this.result = result;
		}
    };
}
