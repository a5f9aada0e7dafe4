package net.obveno.android.rpc;

/**
 * This interface is used to preprocess a result before it is passed on to
 * the original callback.
 */
public interface ResultPreprocessor<T> {

	/**
	 * Runs before delivery to the callback and may change the result in place.
	 */
	public void preprocess(T result);
}
