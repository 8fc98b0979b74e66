/*
 * Shows the all-diary feed in a grid with pull-to-refresh. onCreateView binds an AllFeedAdapter to
 * News' shared timelineItems list, starts loadAllDiary for the signed-in member's uid and wires
 * the refresh gesture to repeat that call. The initial callback only notifies the adapter, while
 * the refresh callback also stops the spinner.
 */
package com.quarirex.sunsilkdiary.fragment.news;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.adapter.AllFeedAdapter;
import com.quarirex.sunsilkdiary.manager.News;
import com.quarirex.sunsilkdiary.manager.User;
import com.quarirex.sunsilkdiary.util.SSK;

import org.json.JSONObject;

public class FeedAllFragment extends Fragment {

    private SwipeRefreshLayout pullToRefreshLayout;
    private GridView diaryGridView;
    private AllFeedAdapter allFeedAdapter;

    public static FeedAllFragment newInstance() {
        FeedAllFragment fragment = new FeedAllFragment();
        return fragment;
    }

    public FeedAllFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // โชว์หน้า FeedAllFragment ของแอพ
    // อ้างถึง fragment_feed_all.xml ที่อยู่ใน layout
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feed_all, container, false);

        // แถบ action ด้านบนของแอพ ปรับปุ่มกดแต่ละหน้า Mainmenu
        SSK.getInstance().setActionBarNewsActive(0);

        // diaryGridView - gridview แสดงอัลบั้มลิ้น
        diaryGridView = (GridView) rootView.findViewById(R.id.feedAllGridView);
        // pullToRefreshLayout - ดึงหน้าจอลงเพื่ออัพเดท data ในหน้า
        pullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);

        // adapter - AllFeedAdapter.java
        allFeedAdapter = new AllFeedAdapter(getActivity(), 0, News.getInstance().timelineItems);
        diaryGridView.setAdapter(allFeedAdapter);

        // diaryGridView - ดึง diary ทั้งหมด
        News.getInstance().loadAllDiary(true, User.getInstance().userProfile.uid, new SSK.Callback() {
            @Override
            public void doCallback(JSONObject data) {
                allFeedAdapter.notifyDataSetChanged();
            }
        });

        // pullToRefreshLayout - ดึงข้อมูลใน diary ล่าสุดมาอัพเดทหน้า
        pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                News.getInstance().loadAllDiary(true, User.getInstance().userProfile.uid, new SSK.Callback() {
                    @Override
                    public void doCallback(JSONObject data) {
                        // Only the refresh path stops the spinner; the callback of the initial
                        // load above leaves it alone.
                        pullToRefreshLayout.setRefreshing(false);
                        allFeedAdapter.notifyDataSetChanged();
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
