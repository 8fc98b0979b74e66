/*
 * Shows the member's activity list with pull-to-refresh. onCreateView binds an ActivityAdapter to
 * Timeline's shared activityUser list, starts a load for the signed-in member's uid and wires the
 * refresh gesture to run the same load. Both callbacks only stop the spinner and tell the adapter
 * its data changed.
 */
package com.quarirex.sunsilkdiary.fragment.news;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.adapter.ActivityAdapter;
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.manager.User;
import com.quarirex.sunsilkdiary.util.SSK;

import org.json.JSONObject;

public class FeedActivityFragment extends Fragment {

    private SwipeRefreshLayout pullToRefreshLayout;
    private ListView activityList;
    private ActivityAdapter activityAdapter;

    public static FeedActivityFragment newInstance() {
        FeedActivityFragment fragment = new FeedActivityFragment();
        return fragment;
    }

    public FeedActivityFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // โชว์หน้า FeedActivityFragment ของแอพ
    // อ้างถึง fragment_feed_activity.xml ที่อยู่ใน layout
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feed_activity, container, false);

        // แถบ action ด้านบนของแอพ ปรับปุ่มกดแต่ละหน้า Mainmenu
        SSK.getInstance().setActionBarNewsActive(1);

        // pullToRefreshLayout - ดึงหน้าจอลงเพื่ออัพเดท data ในหน้า
        pullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        // activityList - listview แสดงรายการ activity
        activityList = (ListView) rootView.findViewById(R.id.activityList);
        // adapter - ActivityAdapter.java
        activityAdapter = new ActivityAdapter(getActivity(), 0, Timeline.getInstance().activityUser);
        activityList.setAdapter(activityAdapter);

        // ดึง data activity ของ member
        Timeline.getInstance().loadActivity(true, User.getInstance().userProfile.uid, new SSK.Callback() {
            @Override
            public void doCallback(JSONObject data) {
                // Clears the spinner on the first load too, in case the user pulled while it was
                // running; when no refresh is showing, this has no visible effect.
                pullToRefreshLayout.setRefreshing(false);
                activityAdapter.notifyDataSetChanged();
            }
        });

        // pullToRefreshLayout - ดึงข้อมูลใน activity ล่าสุดมาอัพเดทหน้า
        pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Same call with the same arguments as the initial load, so a pull simply repeats
                // it.
                Timeline.getInstance().loadActivity(true, User.getInstance().userProfile.uid, new SSK.Callback() {
                    @Override
                    public void doCallback(JSONObject data) {
                        pullToRefreshLayout.setRefreshing(false);
                        activityAdapter.notifyDataSetChanged();
                    }
                });

            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
