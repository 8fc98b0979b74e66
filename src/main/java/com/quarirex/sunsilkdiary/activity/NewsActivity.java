/*
 * A tab screen, with tab btnMain02 active, that sets up the news action bar and puts a
 * FeedAllFragment into R.id.container. The fragment is added only on a fresh start, since after
 * recreation the fragment manager restores the one already there. Back opens FeedActivity and
 * closes this screen instead of using the default back behaviour.
 */
package com.quarirex.sunsilkdiary.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.fragment.TabBarMain;
import com.quarirex.sunsilkdiary.fragment.news.FeedAllFragment;
import com.quarirex.sunsilkdiary.util.SSK;

public class NewsActivity extends ActionBarActivity {
	
	// ---------------------[ EVENT METHODS ]---------------------
    
	@Override
	public void onBackPressed() {
		
		// Switch to other activity
		SSK.getInstance().newIntent(this, FeedActivity.class);
		// finish() follows newIntent, so this screen is not left behind under the feed.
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
		this.setContentView(R.layout.activity_news);
		
		// Set current activity
		SSK.getInstance().setCurrentActivity(this);
		
		// Init action bar
		SSK.getInstance().initActionBarNews();
		SSK.getInstance().setActionBarNewsButton();
		
		// Init tab bar
		SSK.getInstance().initTabBar(TabBarMain.class, R.id.btnMain02);
		
		// Init first page view
		if (savedInstanceState == null) SSK.getInstance().replaceFragment(R.id.container, new FeedAllFragment().newInstance(), "AllDiary", false);
		
	}
	
}
