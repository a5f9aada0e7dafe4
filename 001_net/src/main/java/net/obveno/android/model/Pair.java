/*
 * Holds two values of any types, set through the constructor or create and read back through the
 * two getters.
 */
package net.obveno.android.model;

/**
 * Two values kept together.
 */
public class Pair<A, B> {

	protected A value1;
	protected B value2;

	public Pair(A value1, B value2) {
		this.value1 = value1;
		this.value2 = value2;
	}

	public static <A, B> Pair<A, B> create(A value1, B value2) {
		return new Pair<A, B>(value1, value2);
	}

	public A getValue1() {
		return value1;
	}

	public B getValue2() {
		return value2;
	}
}
