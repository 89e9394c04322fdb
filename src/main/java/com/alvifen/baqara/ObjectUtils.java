/*
 * Null-tolerant equality: two nulls count as equal, and a null first argument equals only null.
 */
package com.alvifen.baqara;

final class ObjectUtils {
	private ObjectUtils() {
	}

	static boolean equal(final Object a, final Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
