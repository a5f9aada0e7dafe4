/*
 * Single-method test used by the JSON equality predicates here.
 */
package net.obveno.android.model;

public interface Predicate<T> {
	boolean test(T t);
}
