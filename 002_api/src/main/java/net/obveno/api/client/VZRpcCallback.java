package net.obveno.api.client;

import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;

/**
 * A callback object for {@link VZRpcClient#invokeAsync(VZApiRequest, VZRpcCallback)}.
 * 
 * 
 * @param <T> type of the return value.
 */
public interface VZRpcCallback<T> {
	
	/**
	 * Will be called, the request has been processed without errors.
	 * 
	 * @param result the parsed result
	 */
	void onSuccess(T result);
	
	/**
	 * Will be called, if the request couldn't be executed
	 * 
	 * @param exception
	 */
	void onRpcException(RpcException exception);
	
	/**
	 * Will be called, if the server returned an error
	 * 
	 * @param exception
	 */
	void onVZServerException(VZServerException exception);
	
}
