/*
 * Lets a thread block until another thread calls signalReply with the same id. Each wait takes a
 * ReplyWaiter, a lock with a condition, from a pool and registers it in a map under the id. It
 * then awaits for up to 3000 ms, and finally unregisters the waiter and returns it to the pool.
 * The pool and the map each have their own lock.
 */
package com.dornero.uvs.core.jar.channel;

import android.util.Log;

import java.util.AbstractList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ReplyWaitMap
{
	HashMap<Long, ReplyWaiter> waiters = new HashMap<Long, ReplyWaiter>();
	AbstractList<ReplyWaiter> pool = new LinkedList<ReplyWaiter>();
	Object poolLock = new Object();
	Object mapLock = new Object();

	class ReplyWaiter
	{
		final Lock lock = new ReentrantLock();
		final Condition condition = lock.newCondition();
	}
	
	/**
	 * Pre-fills the pool with size waiters; obtain creates new ones when the pool is empty and
	 * recycle keeps them all, so the pool can grow past size.
	 */
	public ReplyWaitMap(int size)
	{
		for ( int i = 0; i < size; i++ )
		{
			pool.add(new ReplyWaiter());
		}
	}
	
	ReplyWaiter obtain()
	{
		ReplyWaiter waiter;
		synchronized (poolLock){
			if ( pool.isEmpty() )
			{
				waiter = new ReplyWaiter();
			}else{
				waiter = pool.remove(0);
			}
		}
		return waiter;
	}
	
	void recycle(ReplyWaiter waiter)
	{
		synchronized (poolLock)
		{
			pool.add(waiter);
		}
	}
	
	private ReplyWaiter register(long uuid, ReplyWaiter waiter)
	{
		synchronized (mapLock)
		{
			return waiters.put(uuid, waiter);
		}
	}
	
	private void unregister(long uuid, ReplyWaiter waiter)
	{
		synchronized (mapLock)
		{
			if ( waiters.get(uuid) == waiter )
			{
				waiters.remove(uuid);
			}
		}
	}
	
	public void waitForReply( long uuid )
	{	
		ReplyWaiter waiter = obtain();
		// The lock is taken before registering, so a signaller that finds the waiter blocks on its
		// lock until await releases it and the signal cannot be lost.
		waiter.lock.lock();
		ReplyWaiter alreadyExistWaiter = register(uuid, waiter);
		if ( alreadyExistWaiter != null )
		{
			// Wakes the earlier waiter for the same id; that waiter's unregister compares
			// identity, so it leaves the new entry alone.
			signalWaiter(alreadyExistWaiter);
			Log.e("WaitingMap","Wait for UUID "+uuid+" is already exist");
		}
	
		// wait
		try {
			// Returns normally after a signal or after 3000 ms, logging only in the timeout case.
			if ( !waiter.condition.await(3000, TimeUnit.MILLISECONDS) )
			{
				Log.e("WaitingMap","waiting for UUID "+uuid+" TIMEOUT!!!!!!!!!!!!!!!! ");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}finally
		{

			waiter.lock.unlock();
			unregister(uuid, waiter);
			recycle(waiter);
		}
	}
	
	public void signalReply( long uuid )
	{		
		// The reply may arrive before the waiter is registered, so retry a few times.
		ReplyWaiter waiter = null;
		int trying = 0;
		// Makes five attempts and sleeps 10 ms after each miss, about 50 ms in all before giving
		// up.
		while ( trying++ < 5 )
		{
			synchronized (mapLock)
			{
				waiter = waiters.get(uuid);
				// Signalled under the map lock, so the waiter cannot be unregistered and reused meanwhile.
				if ( waiter != null )
				{
					signalWaiter(waiter);
				}
			}
			if ( waiter != null )
			{
				break;
			}
			Log.e("WaitingMap","cannot find waiting for UUID "+uuid);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}

		if ( waiter == null )
		{
			return;
		}
		
	}
	
	private void signalWaiter(ReplyWaiter waiter)
	{
		waiter.lock.lock();
		waiter.condition.signal();
		waiter.lock.unlock();
	}
}
