/*
 * Shows a member's diaries as a vertical list that reloads on pull; it works like GalleryGrid but
 * has no endless scrolling. onCreateView binds a GalleryRowAdapter to Timeline's shared
 * timelineUser list and clears that list. It then loads the first page for the signed-in member
 * when Timeline.currentViewId is empty, or for the member it names otherwise. The refresh handler
 * makes the same choice again at pull time, and every callback stops the spinner and notifies the
 * adapter.
 */
package com.quarirex.sunsilkdiary.fragment.profile;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.adapter.GalleryRowAdapter;
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.manager.User;
import com.quarirex.sunsilkdiary.util.SSK;

import org.json.JSONObject;

public class GalleryRow extends Fragment {

    private SwipeRefreshLayout pullToRefreshLayout;
    private ListView profileRowView;
    /**
     * Adapter over timelineUser, the same list that GalleryGrid draws from.
     */
    private GalleryRowAdapter galleryRowAdapter;

    public static GalleryRow newInstance() {
        GalleryRow fragment = new GalleryRow();
        return fragment;
    }

    public GalleryRow() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // โชว์หน้า GalleryRow ของแอพ
    // อ้างถึง fragment_profile_row.xml ที่อยู่ใน layout
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_row, container, false);

        // pullToRefreshLayout - ดึงหน้าจอลงเพื่ออัพเดท data ในหน้า
        pullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        // profileRowView - ListView แสดงรูป diary โปรไฟล์
        profileRowView = (ListView) rootView.findViewById(R.id.profileRowView);

        // adapter - GalleryRowAdapter.java
        galleryRowAdapter = new GalleryRowAdapter(getActivity(), 0, Timeline.getInstance().timelineUser);
        profileRowView.setAdapter(galleryRowAdapter);

        // view diary จากอัลบั้มลิ้น / โพรไฟล์ตัวเอง
        Timeline.getInstance().timelineUser.clear();
        // Clearing first means the list shows nothing until the first page arrives. Because both
        // fragments hold the same list, it also empties GalleryGrid's data if that fragment is
        // still alive.
        if (Timeline.getInstance().currentViewId.isEmpty()) {
            // The signed-in member's uid is read now, so userProfile must be set or this throws.
            Timeline.getInstance().loadUserTimeline(true, User.getInstance().userProfile.uid, new SSK.Callback() {
                @Override
                public void doCallback(JSONObject data) {
                    pullToRefreshLayout.setRefreshing(false);
                    galleryRowAdapter.notifyDataSetChanged();
                }
            });
        } else {
            // Example: when currentViewId holds another member's id, that id is loaded and the
            // signed-in member's uid is never read.
            Timeline.getInstance().loadUserTimeline(true, Timeline.getInstance().currentViewId, new SSK.Callback() {
                @Override
                public void doCallback(JSONObject data) {
                    pullToRefreshLayout.setRefreshing(false);
                    galleryRowAdapter.notifyDataSetChanged();
                }
            });
        }

        // pullToRefreshLayout - ดึงข้อมูลใน diary profile ล่าสุดมาอัพเดทหน้า
        pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Reads currentViewId again at pull time; if a tab press has reset it to "" since
                // the view was built, the refresh loads the signed-in member instead of the member
                // shown first.
                if (Timeline.getInstance().currentViewId.isEmpty()) {
                    Timeline.getInstance().loadUserTimeline(true, User.getInstance().userProfile.uid, new SSK.Callback() {
                        @Override
                        public void doCallback(JSONObject data) {
                            pullToRefreshLayout.setRefreshing(false);
                            galleryRowAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    Timeline.getInstance().loadUserTimeline(true, Timeline.getInstance().currentViewId, new SSK.Callback() {
                        @Override
                        public void doCallback(JSONObject data) {
                            pullToRefreshLayout.setRefreshing(false);
                            galleryRowAdapter.notifyDataSetChanged();
                        }
                    });
                }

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
