/*
 * Shows the list of likes on the timeline item held in Timeline.currentTimelineItem. The adapter
 * starts from the item's like.data already in memory. getGallery is then called with the item's
 * gid, and its callback refills the adapter from like.data as it stands after the load; each swipe
 * on the refresh layout repeats that load. The item must be chosen before this screen opens, and
 * the screen closes itself when none is set.
 */
package com.quarirex.sunsilkdiary.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.widget.ListView;

import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.adapter.LikeAdapter;
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.util.SSK;

import org.json.JSONObject;

public class FeedDetailLikeActivity extends ActionBarActivity {
	
	// ---------------------[ WIDGETS ]---------------------
    
	private SwipeRefreshLayout pullToRefreshLayout;
	private ListView           likeList;
	
	// ---------------------[ VARIABLES ]---------------------
    
	private LikeAdapter likeAdapter;
	
	// ---------------------[ FUNCTIONS ]---------------------
    
	private void assignViews() {
    	
		// Assign views
		pullToRefreshLayout = (SwipeRefreshLayout)this.findViewById(R.id.pullToRefreshLayout);
		likeList            = (ListView)this.findViewById(R.id.likeList);
		
    }
	
	// ---------------------[ EVENT METHODS ]---------------------
    
    @Override
	protected void onResume() {
		super.onResume();
		
		// Set current activity
		SSK.getInstance().setCurrentActivity(this);
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_feed_detail_like);
		
		// Check valid status
		if (Timeline.getInstance().currentTimelineItem == null) {
			finish();
			return;
		}
		
		// Set current activity
		SSK.getInstance().setCurrentActivity(this);
		
		// Init action bar
		SSK.getInstance().initActionBarWithTitle();
		// The title is the fixed text "LIKE", not taken from the item.
		SSK.getInstance().setActionBarWithTitle("LIKE");
		SSK.getInstance().setActionBarWithTitleButton(true);
		
		// Assign views
		this.assignViews();
		
		// Setup list view
		likeAdapter = new LikeAdapter(this, 0, Timeline.getInstance().currentTimelineItem.like.data);
		likeList.setAdapter(likeAdapter);
		Timeline.getInstance().getGallery(Timeline.getInstance().currentTimelineItem.gid, new SSK.Callback() {
			@Override
			public void doCallback(JSONObject json) {
				// like.data is read again here rather than reusing the list given to the
				// constructor, so a list object replaced during the load is also picked up.
				likeAdapter.clear();
				likeAdapter.addAll(Timeline.getInstance().currentTimelineItem.like.data);
				likeAdapter.notifyDataSetChanged();
			}
		});
		
		// Set refresh listener
		pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
		    @Override
		    public void onRefresh() {
		    	Timeline.getInstance().getGallery(Timeline.getInstance().currentTimelineItem.gid, new SSK.Callback() {
		    		@Override
					public void doCallback(JSONObject json) {
		    			likeAdapter.clear();
		    			likeAdapter.addAll(Timeline.getInstance().currentTimelineItem.like.data);
		    			likeAdapter.notifyDataSetChanged();
		    			// Only the swipe path turns the spinner off, since the first load is not
		    			// started by a swipe and shows no spinner.
		    			pullToRefreshLayout.setRefreshing(false);
					}
				});
		    }
		});
		
	}
	
}
