/*
 * Hands out 1, 2, 3... from one AtomicInteger, so concurrent callers get distinct ids until it
 * wraps past Integer.MAX_VALUE.
 */
package com.zalvador.newsongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives ids that are unique within the process, e.g. PendingIntent request codes.
 */
final class IdGenerator {
	private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

	private IdGenerator() {
	}

	static int nextId() {
		return NEXT_ID.getAndIncrement();
	}
}
