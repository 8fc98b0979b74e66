/*
 * Shows the user's timeline in a list built over Timeline.timelineFeed, and every load callback
 * only calls notifyDataSetChanged to show new rows. The first page loads in onCreate, further
 * pages load when the list scrolls near its end, and pull-to-refresh reloads from the start. All
 * three loads use the current user's uid from User.
 */
package com.quarirex.sunsilkdiary.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.widget.ListView;

import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.adapter.FeedAdapter;
import com.quarirex.sunsilkdiary.fragment.TabBarMain;
import com.quarirex.sunsilkdiary.listener.EndlessScrollListener;
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.manager.User;
import com.quarirex.sunsilkdiary.util.SSK;

import org.json.JSONObject;

public class FeedActivity extends ActionBarActivity {

    private ListView feedList;
    private SwipeRefreshLayout pullToRefreshLayout;
    private FeedAdapter feedAdapter;
    private TabBarMain tabBarMain;

    @Override
    protected void onResume() {
        super.onResume();
        SSK.getInstance().setCurrentActivity(this);

        // Marks the first tab active again each time the feed comes back to the front.
        tabBarMain.setActive(R.id.btnMain01);


        Timeline.getInstance().currentViewId = "";
        Timeline.getInstance().currentViewName = "";

        // The adapter is null only before onCreate has run. updateAdapter refreshes it with data
        // that may have changed while another screen was shown.
        if(feedAdapter!=null) {
            feedAdapter.updateAdapter();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed);

        SSK.getInstance().setCurrentActivity(this);

        SSK.getInstance().initActionBar();
        SSK.getInstance().setActionBarButton(R.drawable.action_bar_home, 0);
        SSK.getInstance().initTabBar(TabBarMain.class, R.id.btnMain01);

        pullToRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.pullToRefreshLayout);
        feedList = (ListView) findViewById(R.id.feedList);
        tabBarMain = (TabBarMain) getSupportFragmentManager().findFragmentById(R.id.tabMenu);

        // Built over Timeline's shared timelineFeed. The load callbacks below only notify, so new
        // rows reach the list through that shared collection.
        feedAdapter = new FeedAdapter(this, 0, Timeline.getInstance().timelineFeed);
        feedList.setAdapter(feedAdapter);

        feedList.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {

                // Paging continues from Timeline.timelineFeedNext, and the page number and item
                // count from the scroll listener are not used.
                Timeline.getInstance().loadFeedTimeline(User.getInstance().userProfile.uid, Timeline.getInstance().timelineFeedNext, new SSK.Callback() {
                    @Override
                    public void doCallback(JSONObject response) {
                        feedAdapter.notifyDataSetChanged();
                    }
                });

            }
        });

        // The overload with true serves the first load and the refresh, while paging uses the
        // other overload with the next cursor.
        Timeline.getInstance().loadFeedTimeline(true, User.getInstance().userProfile.uid, new SSK.Callback() {
            @Override
            public void doCallback(JSONObject response) {
                feedAdapter.notifyDataSetChanged();
            }
        });


        pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                Timeline.getInstance().loadFeedTimeline(true, User.getInstance().userProfile.uid, new SSK.Callback() {
                    @Override
                    public void doCallback(JSONObject response) {
                        // The spinner stops only inside the callback, so it keeps spinning until
                        // the reload reports back.
                        pullToRefreshLayout.setRefreshing(false);
                        feedAdapter.notifyDataSetChanged();
                    }
                });

            }
        });

    }

}
