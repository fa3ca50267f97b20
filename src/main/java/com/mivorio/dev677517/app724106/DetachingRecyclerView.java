/*
 * A RecyclerView that drops its adapter whenever it is detached from its window.
 */
package com.mivorio.dev677517.app724106;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView (Context context)
	{
		super(context);
	}

	public DetachingRecyclerView (Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DetachingRecyclerView (Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow ()
	{
		super.onDetachedFromWindow();

		// Passing true also removes and recycles the views it already shows; the adapter is not
		// set again if the view is later reattached.
		swapAdapter(null, true);
	}
}
