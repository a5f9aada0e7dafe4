package net.obveno.android.controllers;

import android.content.Context;

import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;

/**
 * The Class AbstractIncrementalLoadingController should be the super class of
 * all list-controllers which load their data step by step.
 * 
 * @param <T>
 *            the generic type to be loaded
 */
public abstract class AbstractIncrementalLoadingController<T, S extends Number> {
	public static final int DEFAULT_LIMIT = 10;

	protected static final String TAG = AbstractIncrementalLoadingController.class.getSimpleName();

	protected Context context;

	/**
	 * Page size for every call; a page holding fewer items than this marks the end of the list.
	 */
	private int limit = DEFAULT_LIMIT;
	private boolean moreItemsAvailable = true;
	/**
	 * Set before the request goes out and cleared in every callback path, so only one request runs
	 * at a time per reload.
	 */
	private boolean loading = false;
	/**
	 * Incremented on every reload; responses to requests from an earlier reload are ignored.
	 */
	private int generation = 0;

	protected abstract void load(int limit, S offset,
			VZRpcCallback<T> callback);

	protected abstract boolean hasData();

	protected abstract void setOffset(T data);

	protected abstract S getOffset();

	/**
	 * Method returning the number of loaded items
	 * 
	 * @param data
	 *            loaded data
	 * @return number of loaded items
	 */
	protected abstract int getCount(T data);

	/**
	 * Instantiates a new incremental loading controller with default limit (10
	 * items per call)
	 * 
	 * @param context
	 *            the context
	 */
	public AbstractIncrementalLoadingController(Context context) {
		this.context = context;
	}

	/**
	 * Instantiates a new incremental loading controller with an individual
	 * limit per call (e.g. you should call {@link #loadAdditional(VZRpcCallback)} to
	 * load data incrementally)
	 * 
	 * @param context
	 *            the context
	 * @param limit
	 *            the limit
	 */
	public AbstractIncrementalLoadingController(Context context, int limit) {
		this.context = context;
		this.limit = limit;
	}

	/**
	 * Loads data (calls API) with state reset. (So set methods resets offset
	 * and all flags immediately without waiting for response)
	 * 
	 * @param callback
	 *            the callback to return to
	 */
	public void load(final VZRpcCallback<T> callback) {
		// Resets the offset, the end flag and the loading flag before calling loadAdditional, so a
		// reload starts at the first page even after the list was exhausted or while a request runs.
		generation++;
		setOffset(null);
		moreItemsAvailable = true;
		loading = false;
		loadAdditional(callback);
	}

	/**
	 * Indicator whether more data is available when calling
	 * {@link #loadAdditional(VZRpcCallback)}.
	 * 
	 * @return true, if more items are available
	 */
	public boolean isMoreItemsAvailable() {
		return moreItemsAvailable;
	}

	/**
	 * Checks if is loading.
	 * 
	 * @return true, if controller is loading asynchronously
	 */
	public boolean isLoading() {
		return loading;
	}

	/**
	 * Checks if is empty.
	 * 
	 * @return true, if empty
	 */
	public boolean isEmpty() {
		return !hasData() && !moreItemsAvailable;
	}

	/**
	 * Load additional data, use callback to get informed about the
	 * asynchronous job.
	 * 
	 * @param callback
	 *            the callback
	 * 
	 * @return true, if loading has started or is already in progress. If the
	 *         result is false, no more items are available and the
	 *         application *must* not wait for a callback.
	 */
	public boolean loadAdditional(final VZRpcCallback<T> callback) {
		// A call made while a request is still running does not register its callback; only the
		// first caller is notified.
		if (loading) {
			return true;
		} else if (!moreItemsAvailable) {
			return false;
		} else {
			loading = true;
		}

		// Each wrapped callback clears the loading flag before forwarding, so the caller may start
		// the next page from inside its own callback.
		final int requestGeneration = generation;
		load(limit, getOffset(), new VZRpcCallback<T>() {
			@Override
			public void onVZServerException(VZServerException caught) {
				if (requestGeneration != generation) {
					return;
				}
				loading = false;
				callback.onVZServerException(caught);
			}

			@Override
			public void onSuccess(T result) {
				if (requestGeneration != generation) {
					return;
				}
				loading = false;
				adjustOffsetAndFlags(result);
				callback.onSuccess(result);
			}

			@Override
			public void onRpcException(RpcException caught) {
				if (requestGeneration != generation) {
					return;
				}
				loading = false;
				callback.onRpcException(caught);
			}
		});

		return true;
	}

	/**
	 * Runs before the caller's onSuccess, so offset and moreItemsAvailable already describe the
	 * new page when the caller reads them. Example: limit 10 and 7 items returned means no more
	 * items.
	 */
	private void adjustOffsetAndFlags(T result) {
		try {
			setOffset(result);
			// If setOffset or getCount throws, moreItemsAvailable keeps its old value and the
			// exception is swallowed.
			moreItemsAvailable = getCount(result) >= limit;
		} catch (Exception e) {
			// if setting offset fails, ignore because it is not crucial for the
			// result
		}

	}
}
