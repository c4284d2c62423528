/*
 * Null-tolerant equality check, used e.g. to compare playlist ids.
 */
package com.zalvador.newsongs;

final class ObjectUtils {

	private ObjectUtils() {
	}

	/**
	 * @return true when both are null or equal.
	 */
	static boolean equal(final Object a, final Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
