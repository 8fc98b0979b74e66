/*
 * Shows a member's diary photos as a grid that loads more as it scrolls and reloads on pull.
 * Timeline.currentViewId picks the member: when it is empty the signed-in member's uid is used,
 * otherwise the id it holds. onCreateView empties Timeline's shared timelineUser list, starts the
 * first page for that member, and attaches both the endless-scroll and the refresh handlers. Every
 * callback ends by notifying the adapter. GalleryRow draws from the same timelineUser list and
 * clears it as well, so the two views show the same data.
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
import com.quarirex.sunsilkdiary.adapter.GalleryGridAdapter;
import com.quarirex.sunsilkdiary.listener.EndlessScrollListener;
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.manager.User;
import com.quarirex.sunsilkdiary.util.SSK;

import org.json.JSONObject;

public class GalleryGrid extends Fragment {

    private SwipeRefreshLayout pullToRefreshLayout;
    private GridView profileGridView;
    private GalleryGridAdapter galleryGridAdapter;

    public static GalleryGrid newInstance() {
        GalleryGrid fragment = new GalleryGrid();
        return fragment;
    }

    public GalleryGrid() {
    }

    /**
     * Redraws from timelineUser whenever the fragment comes back into view, because another
     * fragment may have changed or cleared that shared list in the meantime. Skipped when no
     * adapter has been built yet.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (galleryGridAdapter != null) {
            galleryGridAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // โชว์หน้า GalleryGrid ของแอพ
    // อ้างถึง fragment_profile_grid.xml ที่อยู่ใน layout
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_grid, container, false);

        // pullToRefreshLayout - ดึงหน้าจอลงเพื่ออัพเดท data ในหน้า
        pullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        // profileGridView - gridview แสดงรูป diary โปรไฟล์
        profileGridView = (GridView) rootView.findViewById(R.id.profileGridView);

        // adapter - GalleryGridAdapter.java
        galleryGridAdapter = new GalleryGridAdapter(getActivity(), 0, Timeline.getInstance().timelineUser);
        profileGridView.setAdapter(galleryGridAdapter);

        // profileGridView - เลื่อนจอจะดึงรูป timeline ส่วนถัดไปขึ้นมาเอง
        profileGridView.setOnScrollListener(new EndlessScrollListener() {
            // Example: after a tab press has reset currentViewId to "", scrolling loads further
            // pages of the signed-in member's uid; with a member id set, it loads further pages
            // for that id.
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // page and totalItemsCount are not used. The next page comes from
                // Timeline.timelineUserNext, for the same user as the first page.
                Timeline.getInstance().loadUserTimeline(Timeline.getInstance().currentViewId.isEmpty() ? User.getInstance().userProfile.uid : Timeline.getInstance().currentViewId, Timeline.getInstance().timelineUserNext, new SSK.Callback() {
                    @Override
                    public void doCallback(JSONObject data) {
                        galleryGridAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

        // view diary จากอัลบั้มลิ้น / โพรไฟล์ตัวเอง
        Timeline.getInstance().timelineUser.clear();
        // The list was emptied just before this, so the grid starts blank instead of showing the
        // previous member's photos while the first page loads. The branch only chooses which id to
        // load, and both sides use the same callback.
        if (Timeline.getInstance().currentViewId.isEmpty()) {
            // Own profile: User.userProfile must be set, because its uid is dereferenced here.
            Timeline.getInstance().loadUserTimeline(true, User.getInstance().userProfile.uid, new SSK.Callback() {
                @Override
                public void doCallback(JSONObject data) {
                    pullToRefreshLayout.setRefreshing(false);
                    galleryGridAdapter.notifyDataSetChanged();
                }
            });
        } else {
            // A member selected earlier through currentViewId; the id is read at this moment, so
            // later changes to it only take effect on the next refresh or scroll load.
            Timeline.getInstance().loadUserTimeline(true, Timeline.getInstance().currentViewId, new SSK.Callback() {
                @Override
                public void doCallback(JSONObject data) {
                    pullToRefreshLayout.setRefreshing(false);
                    galleryGridAdapter.notifyDataSetChanged();
                }
            });
        }

        // pullToRefreshLayout - ดึงข้อมูลใน diary profile ล่าสุดมาอัพเดทหน้า
        pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The id is read again on each pull instead of being captured at view creation, so
                // the refresh follows whatever currentViewId holds at that time.
                if (Timeline.getInstance().currentViewId.isEmpty()) {
                    Timeline.getInstance().loadUserTimeline(true, User.getInstance().userProfile.uid, new SSK.Callback() {
                        @Override
                        public void doCallback(JSONObject data) {
                            pullToRefreshLayout.setRefreshing(false);
                            galleryGridAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    Timeline.getInstance().loadUserTimeline(true, Timeline.getInstance().currentViewId, new SSK.Callback() {
                        @Override
                        public void doCallback(JSONObject data) {
                            pullToRefreshLayout.setRefreshing(false);
                            galleryGridAdapter.notifyDataSetChanged();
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
