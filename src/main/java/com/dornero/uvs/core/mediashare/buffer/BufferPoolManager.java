package com.dornero.uvs.core.mediashare.buffer;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class BufferPoolManager {
    private LinkedList<BufferPool> pools = new LinkedList<>();
    private PoolComparator comparator = new PoolComparator();

    private static class PoolComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return comparePools((BufferPool) lhs, (BufferPool) rhs);
        }

        /**
         * Never returns 0, so pools of equal capacity have no defined order between them.
         */
        public int comparePools(BufferPool lhs, BufferPool rhs) {
            return lhs.getCapacity() < rhs.getCapacity() ? -1 : 1;
        }
    }

    public void addPool(BufferPool p) {
        this.pools.add(p);
        Collections.sort(this.pools, this.comparator);
    }

    public MediaBuffer acquire(int capacity, boolean cancelable) {
        if (capacity == 0) {
            // Capacity 0 means the largest pool. With no pools getLast throws
            // NoSuchElementException.
            return this.pools.getLast().acquire(cancelable);
        }

        // pools are sorted by capacity, so the first fitting pool is the smallest
        for (BufferPool p : this.pools) {
            // A request equal to a pool's capacity is served by that pool. A
            // null from an exhausted pool is returned without trying a larger one.
            if (capacity <= p.getCapacity()) {
                return p.acquire(cancelable);
            }
        }

        throw new IllegalArgumentException("too big buffer");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MBPM=[ ");
        sb.append("count=").append(this.pools.size());
        sb.append(", ").append("list=");
        for (BufferPool pool : this.pools) {
            sb.append(pool);
        }
        sb.append("]");
        return sb.toString();
    }
}
