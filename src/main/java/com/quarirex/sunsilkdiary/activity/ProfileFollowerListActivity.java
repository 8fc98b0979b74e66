/*
 * Lists who follows the current user, refreshing on open and on pull-down. Both fetches go through
 * User.getFollower for the profile's uid and end by telling the adapter to redraw.
 */
package com.quarirex.sunsilkdiary.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.widget.ListView;

import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.adapter.FollowerAdapter;
import com.quarirex.sunsilkdiary.manager.User;
import com.quarirex.sunsilkdiary.util.SSK;

import org.json.JSONObject;

public class ProfileFollowerListActivity extends ActionBarActivity {
	
	private SwipeRefreshLayout pullToRefreshLayout;
	private ListView           followerList;
	private FollowerAdapter followerAdapter;
	
	private void assignViews(){
		pullToRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.pullToRefreshLayout);
		followerList        = (ListView          )findViewById(R.id.followerList       );
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SSK.getInstance().setCurrentActivity(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_follower);
	
		SSK.getInstance().setCurrentActivity(this);
		SSK.getInstance().initActionBarWithTitle();
		SSK.getInstance().setActionBarWithTitle("FOLLOWER");
		SSK.getInstance().setActionBarWithTitleButton(true);
		
		assignViews();
	
		// The adapter wraps User's followerList itself, so after getFollower returns,
		// notifyDataSetChanged redraws from whatever that list now holds.
		followerAdapter = new FollowerAdapter(this, 0, User.getInstance().followerList);
		followerList.setAdapter(followerAdapter);
		
		User.getInstance().getFollower(User.getInstance().userProfile.uid, new SSK.Callback() {
			@Override
			public void doCallback(JSONObject result) {
				followerAdapter.notifyDataSetChanged();
			}
		});
		
		pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	        @Override
	        public void onRefresh() {
	            // The refresh spinner is stopped only inside this callback, after the list has
	            // been redrawn.
	            User.getInstance().getFollower(User.getInstance().userProfile.uid, new SSK.Callback() {
	    			@Override
	    			public void doCallback(JSONObject result) {
	    				followerAdapter.notifyDataSetChanged();
	    				pullToRefreshLayout.setRefreshing(false);
	    			}
	    		});
	        }
	    });
	}
	
	
}
