/*
 * Shows the timeline of one user, chosen through Timeline.currentViewId and currentViewName, which
 * are set before this screen opens. The id picks the timeline that loadUserTimeline fills into the
 * shared list timelineUser, and the name becomes the title. The list loads once on creation and
 * again on each swipe. Back empties both values.
 */
package com.quarirex.sunsilkdiary.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.widget.ListView;

import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.adapter.FeedAdapter;
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.util.SSK;

import org.json.JSONObject;

public class FeedViewActivity extends ActionBarActivity {
	
	// ---------------------[ WIDGETS ]---------------------
    
	private SwipeRefreshLayout pullToRefreshLayout;
	private ListView           feedList;
	
	// ---------------------[ VARIABLES ]---------------------
    
	private FeedAdapter feedAdapter;
	
	// ---------------------[ EVENT METHODS ]---------------------
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// Reset variables
		Timeline.getInstance().currentViewId   = "";
		Timeline.getInstance().currentViewName = "";
		finish();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Set current activity
		SSK.getInstance().setCurrentActivity(this);
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_feed_view);
		
		// Check valid status
		if (Timeline.getInstance().currentViewId.isEmpty()) {
			finish();
			return;
		}
		
		// Set current activity
		SSK.getInstance().setCurrentActivity(this);
		
		// Init action bar
		SSK.getInstance().initActionBarWithTitle();
		// The action bar title is whatever name was stored with the id, for example the name of
		// the user whose timeline was picked.
		SSK.getInstance().setActionBarWithTitle(Timeline.getInstance().currentViewName);
		SSK.getInstance().setActionBarWithTitleButton(true);
		
		// Init widgets
		pullToRefreshLayout = (SwipeRefreshLayout)this.findViewById(R.id.pullToRefreshLayout);
		feedList            = (ListView)this.findViewById(R.id.feedList);
		
		// Setup list view
		feedAdapter = new FeedAdapter(this, 0, Timeline.getInstance().timelineUser);
		feedList.setAdapter(feedAdapter);
		Timeline.getInstance().loadUserTimeline(true, Timeline.getInstance().currentViewId, new SSK.Callback() {
			@Override
			public void doCallback(JSONObject json) {
				// The callbacks only notify the adapter; the rows themselves come from
				// timelineUser as the load leaves it.
				feedAdapter.notifyDataSetChanged();
			}
		});
		
		// Set refresh listener
		pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
		    @Override
		    public void onRefresh() {
		    	// currentViewId is read when the swipe happens, not captured when the screen was
		    	// created.
		    	Timeline.getInstance().loadUserTimeline(true, Timeline.getInstance().currentViewId, new SSK.Callback() {
					@Override
					public void doCallback(JSONObject json) {
						pullToRefreshLayout.setRefreshing(false);
						feedAdapter.notifyDataSetChanged();
					}
				});
		    }
		});
		
	}
	
}
