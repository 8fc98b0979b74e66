/*
 * Shows, in a grid with pull-to-refresh, the tag timeline loaded for the signed-in member's uid.
 * onCreateView binds a GalleryTagAdapter to Timeline's shared timelineTag list, starts loadUserTag
 * and wires the refresh gesture to repeat that call. Unlike GalleryGrid and GalleryRow, it ignores
 * currentViewId and does not clear its list first.
 */
package com.quarirex.sunsilkdiary.fragment.profile;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.adapter.GalleryTagAdapter;
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.manager.User;
import com.quarirex.sunsilkdiary.util.SSK;

import org.json.JSONObject;

public class GalleryMe extends Fragment {

    private SwipeRefreshLayout pullToRefreshLayout;
    private GridView profileGridView;
    private GalleryTagAdapter galleryTagAdapter;

    public static GalleryMe newInstance() {
        GalleryMe fragment = new GalleryMe();
        return fragment;
    }

    public GalleryMe() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // โชว์หน้า GalleryMe ของแอพ
    // อ้างถึง fragment_profile_grid.xml ที่อยู่ใน layout
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the same layout file as GalleryGrid, so the view ids looked up below are the same
        // ones.
        View rootView = inflater.inflate(R.layout.fragment_profile_grid, container, false);

        // pullToRefreshLayout - ดึงหน้าจอลงเพื่ออัพเดท data ในหน้า
        pullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        // profileGridView - gridview แสดงรูป diary ที่ถูก tag
        profileGridView = (GridView) rootView.findViewById(R.id.profileGridView);

        // adapter - GalleryTagAdapter.java
        galleryTagAdapter = new GalleryTagAdapter(getActivity(), 0, Timeline.getInstance().timelineTag);
        profileGridView.setAdapter(galleryTagAdapter);

        // profileGridView - ดึง diary ที่ member ถูก tag ล่าสุด
        Timeline.getInstance().loadUserTag(true, User.getInstance().userProfile.uid, new SSK.Callback() {
            @Override
            public void doCallback(JSONObject data) {
                pullToRefreshLayout.setRefreshing(false);
                galleryTagAdapter.notifyDataSetChanged();
            }
        });

        // pullToRefreshLayout - ดึงข้อมูล diary ที่ถูก tag ล่าสุดมาอัพเดท
        pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Same call as the initial load; its callback stops the spinner before redrawing.
                Timeline.getInstance().loadUserTag(true, User.getInstance().userProfile.uid, new SSK.Callback() {
                    @Override
                    public void doCallback(JSONObject data) {
                        pullToRefreshLayout.setRefreshing(false);
                        galleryTagAdapter.notifyDataSetChanged();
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
