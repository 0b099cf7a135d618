package com.dornero.uvs.core.utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One-shot: after release, every await returns at once, and further releases change nothing.
 */
public class CountDownGate {

	CountDownLatch latch = new CountDownLatch(1);

	public boolean awaitMillis(long millis) {
		try {
			return latch.await(millis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// Returns false on timeout or interrupt. The interrupt status is cleared here, unlike
			// in await.
			return false;
		}
	}

	public void await() {
		try {
			latch.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void release() {
		latch.countDown();
	}
}
