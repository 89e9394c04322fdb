/*
 * Stand-in for the leak watcher: the application keeps its instance a; it watches nothing here.
 */
package com.squareup.a;

public final class a {
	public static final a a = new a();

	private a() {
	}
}
