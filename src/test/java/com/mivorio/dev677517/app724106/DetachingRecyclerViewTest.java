/*
 * Checks that DetachingRecyclerView lets go of its adapter when it is removed from its parent
 * inside a live activity. The one-item adapter only gives the view something to lay out, and the
 * assertion before removal shows that attaching alone keeps the adapter set.
 */
package com.mivorio.dev677517.app724106;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest
{
	@Test
	public void dropsItsAdapterWhenItLeavesTheWindow()
	{
		// setup() takes the activity to resumed, so its content frame is attached to a window and
		// the recycler is attached once it is added.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout content = new FrameLayout(activity);
		activity.setContentView(content);
		DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
		{
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
			{
				return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
			{
			}

			@Override
			public int getItemCount()
			{
				return 1;
			}
		});
		content.addView(recycler);
		assertNotNull(recycler.getAdapter());

		// Removing the view from the attached frame detaches it from the window, which must clear
		// the adapter.
		content.removeView(recycler);
		assertNull(recycler.getAdapter());
	}
}
