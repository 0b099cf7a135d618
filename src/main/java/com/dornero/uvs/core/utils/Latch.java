/*
 * One-shot gate over a CountDownLatch with a count of one: waiters block until a single countDown
 * call opens it.
 */
package com.dornero.uvs.core.utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Latch {

	CountDownLatch latch;

	public Latch() {
		latch = new CountDownLatch(1);
	}

	/**
	 * Returns true once opened, and false on timeout or interruption.
	 */
	public boolean awaitTimeout(long timeout) {
		try {
			return latch.await(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
		}
		return false;
	}

	public void await() {
		try {
			latch.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void countDown() {
		latch.countDown();
	}
}
