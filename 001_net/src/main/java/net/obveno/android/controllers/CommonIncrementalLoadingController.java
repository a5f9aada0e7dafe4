/*
 * Keeps the offset for controllers whose pages are generic responses with a values array. The
 * offset is the number of values received since the last reload, so subclasses only implement the
 * request itself.
 */
package net.obveno.android.controllers;

import android.content.Context;

import net.obveno.api.client.response.VZCommonResponse;

public abstract class CommonIncrementalLoadingController extends
		AbstractIncrementalLoadingController<VZCommonResponse, Integer> {
	protected static final String TAG = CommonIncrementalLoadingController.class.getSimpleName();

	private Integer offset = new Integer(0);
	
	public CommonIncrementalLoadingController(Context context) {
		super(context);
	}

	public CommonIncrementalLoadingController(Context context, int limit) {
		super(context, limit);
	}

	@Override
	protected int getCount(VZCommonResponse data) {
		// A null response counts as zero items.
		return (data == null) ? 0 : data.getValues().length();
	}

	/**
	 * Advances the offset by the number of loaded items, or resets it when
	 * data is null
	 * 
	 * @param data
	 *            the data
	 */
	protected void setOffset(VZCommonResponse data) {
		if (data == null) {
			offset = 0;
		} else {
			offset += getCount(data);
		}		
	}
	
    @Override
    protected Integer getOffset() {
        return offset;
    }

	@Override
	protected boolean hasData() {
		return offset != 0;
	}
	
	public void itemHasBeenRemoved() {
		// Lowers the offset by one after a loaded item is removed, never going below zero: 10
		// becomes 9, and 0 stays 0.
		offset = Math.max(0, offset - 1);
	}
}
