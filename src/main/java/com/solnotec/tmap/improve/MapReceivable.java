package com.solnotec.tmap.improve;

import com.solnotec.tmap.compute.Map;

/** Interface which allows a receiver of 
 * maps to accept the map which it requested. 
 */
public interface MapReceivable {
	/**
	 * Receives each requested map, directly on a cache hit, otherwise on the event thread.
	 */
	void mapResult(Map result);
}
