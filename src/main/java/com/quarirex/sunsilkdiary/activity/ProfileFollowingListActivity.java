/*
 * Lists whom the current user follows, refreshing on open and on pull-down. Both fetches go
 * through User.getFollowing for the profile's uid and end by telling the adapter to redraw.
 */
package com.quarirex.sunsilkdiary.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.widget.ListView;

import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.adapter.FollowingAdapter;
import com.quarirex.sunsilkdiary.manager.User;
import com.quarirex.sunsilkdiary.util.SSK;

import org.json.JSONObject;

public class ProfileFollowingListActivity extends ActionBarActivity {
	
	private SwipeRefreshLayout pullToRefreshLayout;
	private ListView           followingList;
	private FollowingAdapter   followingAdapter;
	
	private void assignViews(){
		pullToRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.pullToRefreshLayout);
		followingList       = (ListView          )findViewById(R.id.followingList      );
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SSK.getInstance().setCurrentActivity(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_following);
	
		SSK.getInstance().setCurrentActivity(this);
		SSK.getInstance().initActionBarWithTitle();
		SSK.getInstance().setActionBarWithTitle("FOLLOWING");
		SSK.getInstance().setActionBarWithTitleButton(true);
		
		assignViews();
		
		// The adapter wraps User's followingList itself, so after getFollowing returns,
		// notifyDataSetChanged redraws from whatever that list now holds.
		followingAdapter = new FollowingAdapter(this, 0, User.getInstance().followingList);
		followingList.setAdapter(followingAdapter);
		
		User.getInstance().getFollowing(User.getInstance().userProfile.uid, new SSK.Callback() {
			@Override
			public void doCallback(JSONObject result) {
				followingAdapter.notifyDataSetChanged();
			}
		});
		
		pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	        @Override
	        public void onRefresh() {
	            // The refresh spinner is stopped only inside this callback, after the list has
	            // been redrawn.
	            User.getInstance().getFollowing(User.getInstance().userProfile.uid, new SSK.Callback() {
	    			@Override
	    			public void doCallback(JSONObject result) {
	    				followingAdapter.notifyDataSetChanged();
	    				pullToRefreshLayout.setRefreshing(false);
	    			}
	    		});
	        }
	    });
	}
	
	
}
