/*
 * Chooses among several BufferPools by requested size, and keeps them sorted by ascending capacity
 * after every addPool.
 */
package com.dornero.uvs.core.mediashare.buffer;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class BufferPoolManager {
	private LinkedList<BufferPool> pools = new LinkedList<BufferPool>();
	private PriorityComparator pcomp = new PriorityComparator();

	public void addPool(BufferPool pool) {
		pools.add(pool);
		Collections.sort(pools, pcomp);
	}
	
	public MediaBuffer acquire(int capacity, boolean overwritable) {
		// A zero capacity takes the largest pool. Any other request goes to the first pool
		// strictly larger than it, so with 10240 and 1048576 pools a 10240-byte request gets a 1
		// MiB buffer. The chosen pool may return null, and an empty manager throws
		// NoSuchElementException here.
		if (capacity == 0) {
			return pools.getLast().acquire(overwritable);
		} else {
			for(BufferPool pool : pools) {
				if (capacity < pool.getCapacity()) {
					return pool.acquire(overwritable);
				}
			}

			throw new IllegalArgumentException("too big buffer");
		}
	}

	private static class PriorityComparator implements Comparator<Object> {
		@Override
		public int compare(Object lhs, Object rhs) {
			return compareCapacity((BufferPool) lhs, (BufferPool) rhs);
		}

		public int compareCapacity(BufferPool lhs, BufferPool rhs) {
			// Never returns 0: equal capacities compare as 1.
			return lhs.getCapacity() < rhs.getCapacity() ? -1 : 1;
		}
	}
	

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("MBPM=[");
		sb.append(" count=").append(pools.size());
		sb.append(", list=");

		for (BufferPool pool : pools) {
			sb.append(pool);
		}

		sb.append("]");

		return sb.toString();
	}
}
