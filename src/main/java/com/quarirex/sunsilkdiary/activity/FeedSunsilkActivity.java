/*
 * A tab screen, with tab btnMain05 active, that lists the feed held in the shared list
 * Timeline.timelineFeed. The adapter is built on that list, and loadFeedTimeline is called once on
 * creation and again on each swipe. Both callbacks only notify the adapter, so the rows shown
 * follow whatever the load leaves in that list. Back opens FeedActivity and closes this screen
 * instead of returning to the previous one.
 */
package com.quarirex.sunsilkdiary.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.widget.ListView;

import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.adapter.FeedAdapter;
import com.quarirex.sunsilkdiary.fragment.TabBarMain;
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.util.SSK;

import org.json.JSONObject;

public class FeedSunsilkActivity extends ActionBarActivity {

	// ---------------------[ WIDGETS ]---------------------
    
	private TabBarMain         tabBarMain;
	private SwipeRefreshLayout pullToRefreshLayout;
	private ListView           feedList;
	
	// ---------------------[ VARIABLES ]---------------------
    
	private FeedAdapter feedAdapter;
	
	// ---------------------[ EVENT METHODS ]---------------------
	
	@Override
	public void onBackPressed() {
		
		// Switch to other activity
		SSK.getInstance().newIntent(this, FeedActivity.class);
		// super.onBackPressed is not called, so the default back handling does not run; the next
		// screen comes from newIntent, and finish() removes this one.
		finish();
		
	}
	
	@Override
	protected void onResume() {
		// tabBarMain is found in onCreate, which always runs before onResume. Setting btnMain05
		// active again here puts the tab back on this screen's button each time the screen returns
		// to the front.
		super.onResume();
		
		// Set current activity
		SSK.getInstance().setCurrentActivity(this);
		
		// Init tab bar
		tabBarMain.setActive(R.id.btnMain05);
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_feed);
		
		// Set current activity
		SSK.getInstance().setCurrentActivity(this);
		
		// Init action bar
		SSK.getInstance().initActionBar();
		SSK.getInstance().setActionBarButton(R.drawable.action_bar_home, 0);
		
		// Init tab bar
		SSK.getInstance().initTabBar(TabBarMain.class, R.id.btnMain05);
		
		// Init widgets
		pullToRefreshLayout = (SwipeRefreshLayout)this.findViewById(R.id.pullToRefreshLayout);
		feedList            = (ListView)this.findViewById(R.id.feedList);
		// The tab bar fragment is looked up in the container R.id.tabMenu only after initTabBar
		// has been called for it.
		tabBarMain          = (TabBarMain)this.getSupportFragmentManager().findFragmentById(R.id.tabMenu);
		
		// Setup list view
		feedAdapter = new FeedAdapter(this, 0, Timeline.getInstance().timelineFeed);
		feedList.setAdapter(feedAdapter);
		// Same call as pull-to-refresh: the brand account's uid "1" with the first flag true.
		Timeline.getInstance().loadFeedTimeline(true, "1", new SSK.Callback() {
			@Override
			public void doCallback(JSONObject json) {
				// Only a notify is needed here, because the adapter reads from timelineFeed itself
				// rather than from a copy filled here.
				feedAdapter.notifyDataSetChanged();
			}
		});
		
		// Set refresh listener
		pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
		    @Override
		    public void onRefresh() {
		    	Timeline.getInstance().loadFeedTimeline(true, "1", new SSK.Callback() {
					@Override
					public void doCallback(JSONObject json) {
						// The spinner is stopped before the rows are refreshed; only this path
						// stops it, because the first load is not started by a swipe.
						pullToRefreshLayout.setRefreshing(false);
						feedAdapter.notifyDataSetChanged();
					}
				});
		    }
		});
    	
	}

}
