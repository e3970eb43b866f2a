/*
 * Wraps the default thread factory so each new thread gets a pool-based sequential name and a
 * fixed priority.
 */
package com.rensato.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedAndPrioritizedThreadFactory implements ThreadFactory {
	private final AtomicInteger threadNumber = new AtomicInteger(1);
	private final String namePrefix;
	private final int priority;

	public NamedAndPrioritizedThreadFactory(String poolName, int priority) {
		this.priority = priority;
		namePrefix = poolName + "-thread-";
	}

	@Override
	public Thread newThread(Runnable runnable) {
		Thread thread = Executors.defaultThreadFactory().newThread(runnable);
		// Numbering starts at 1 and increments atomically, so concurrent calls never share a
		// suffix: pool "io" yields io-thread-1, then io-thread-2.
		thread.setName(namePrefix + threadNumber.getAndIncrement());
		thread.setPriority(priority);
		return thread;
	}
}
