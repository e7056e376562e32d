/*
 * Runs map computations on a single background worker and keeps only the most recent pending
 * request. computeMap answers a cache hit at once on the calling thread; on a miss it stores the
 * request and starts a worker if none is running. The worker repeatedly takes the pending request
 * under the lock, computes and caches outside it, then posts the map to the event thread unless a
 * cache hit answered in the meantime. It stops when nothing is pending, and all shared flags are
 * read and written under this object's lock.
 */
package com.solnotec.tmap.improve;

import com.solnotec.tmap.compute.Map;
import com.solnotec.tmap.compute.Pedigree;

import java.awt.EventQueue;

/** Class which runs a pedigree computing thread. 
 */
class PedigreeThread implements Runnable {
	private MapReceivable recv;
	private Pedigree ped;
	private String[] order;
	private boolean split;
	private boolean running;
	private boolean relevant;
	private MapCache cache;

	PedigreeThread(MapReceivable recv, Pedigree ped) {
		this.recv = recv;
		this.ped = ped;
		order = null;
		running = false;
		relevant = true;
		cache = new MapCache();
	}

	public synchronized void computeMap(String[] order, boolean split) {
		Map map;

		map = cache.getMap(order, split);
		if (map != null) {
			// A cache hit drops any pending request and marks the map being computed as stale, so
			// it cannot overwrite this answer.
			this.order = null;
			relevant = false;
			recv.mapResult(map);
		} else {
			this.order = order;
			this.split = split;

			// running is set under the same lock that the worker uses to clear it, so at most one
			// worker runs.
			if (!running) {
				(new Thread(this)).start();
				running = true;	
			}
		}
	}

	public void run() {
		for (;;) {
			Map map;
			String[] order;
			boolean split;

			synchronized (this) {
				order = this.order;
				if (order == null) {
					// running is cleared in the same locked block that finds no request, so a
					// later computeMap always starts a new worker.
					running = false;
					break;
				}
				split = this.split;
				this.order = null;
				relevant = true;
			}

			map = ped.computeMap(order, split);
			cache.cacheMap(order, split, map);

			synchronized (this) {
				// Only a cache hit clears relevant; a newer uncached request does not, so the map
				// it replaced is still delivered first.
				if (relevant) {
					EventQueue.invokeLater(new ResultTask(map));
				}
			}
		}
	}

	/** Delivers a computed map to the receiver on the event thread. 
	 */
	private class ResultTask implements Runnable {
		Map map;

		ResultTask(Map map) {
			this.map = map;
		}

		/**
		 * Runs on the event thread, so the receiver updates its Swing labels there.
		 */
		public void run() {
			recv.mapResult(map);
		}
    }
}
