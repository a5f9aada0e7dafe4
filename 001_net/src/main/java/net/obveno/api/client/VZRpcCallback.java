/*
 * Callback that receives the outcome of an asynchronous RPC call: a typed result, or one of two
 * exception kinds.
 */
package net.obveno.api.client;

import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;

public interface VZRpcCallback<T> {
	public void onSuccess(T result);

	public void onRpcException(RpcException e);

	public void onVZServerException(VZServerException e);
}
