/*
 * Bottom tab bar shown on the app's main screens: five image buttons, each opening one main
 * screen. onCreateView finds the buttons and sends all of their clicks to onClick. onClick first
 * highlights the pressed button through setActive and clears the shared Timeline view selection.
 * Then, unless the screen SSK reports as current is already the target, it asks SSK to open the
 * target activity and finishes the host. Because onClick empties currentViewId, the profile
 * galleries opened after a tab press load the signed-in member's own timeline.
 */
package com.quarirex.sunsilkdiary.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.activity.CreateActivity;
import com.quarirex.sunsilkdiary.activity.FeedActivity;
import com.quarirex.sunsilkdiary.activity.FeedSunsilkActivity;
import com.quarirex.sunsilkdiary.activity.NewsActivity;
import com.quarirex.sunsilkdiary.activity.ProfileActivity;
import com.quarirex.sunsilkdiary.manager.Timeline;
import com.quarirex.sunsilkdiary.util.SSK;

public class TabBarMain extends Fragment implements View.OnClickListener {

    /**
     * References to the five tab buttons, assigned in onCreateView; setActive and onClick
     * dereference them, so neither may run before the view has been created.
     */
    private ImageButton btn01;
    private ImageButton btn02;
    private ImageButton btn03;
    private ImageButton btn04;
    private ImageButton btn05;

    public TabBarMain() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // เรียกใช้ Tab Menu ด้านล่างสุดในทุกหน้าเมนูหลักของแอพ
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tab_menu, container, false);

        btn01 = (ImageButton) rootView.findViewById(R.id.btnMain01);
        btn02 = (ImageButton) rootView.findViewById(R.id.btnMain02);
        btn03 = (ImageButton) rootView.findViewById(R.id.btnMain03);
        btn04 = (ImageButton) rootView.findViewById(R.id.btnMain04);
        btn05 = (ImageButton) rootView.findViewById(R.id.btnMain05);

        // This fragment is the only listener for all five buttons, so onClick can tell them apart
        // by view id alone.
        btn01.setOnClickListener(this);
        btn02.setOnClickListener(this);
        btn03.setOnClickListener(this);
        btn04.setOnClickListener(this);
        btn05.setOnClickListener(this);

        return rootView;
    }

    // เปลี่ยนสี icon TabMenu เมื่อเข้ามาในแต่ละหน้า
    public void setActive(int id) {
        // Every button is cleared first so that only the id passed in stays selected afterwards.
        // getView() is null before onCreateView returns and after the view is destroyed, and the
        // id must belong to a view in this layout, or findViewById returns null.
        btn01.setSelected(false);
        btn02.setSelected(false);
        btn03.setSelected(false);
        btn04.setSelected(false);
        btn05.setSelected(false);
        getView().findViewById(id).setSelected(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    // setOnClickListener - ปุ่มกดเรียกแต่ละหน้าเมนูหลักของแอพ
    // กด btn01 เข้าไป FeedActivity [ อัลบั้มลิ้น ]
    // กด btn02 เข้าไป NewsActivity [ ข่าวสาร ]
    // กด btn03 เข้าไป CreateActivity [ สร้างลิ้น ]
    // กด btn04 เข้าไป ProfileActivity [ โพรไฟล์ ]
    // กด btn05 เข้าไป FeedSunsilkActivity [ อัลบั้มซันซิล ]
    @Override
    public void onClick(View v) {
        // The highlight happens before the navigation check, so pressing the tab of the screen
        // already showing just re-selects that button and does nothing more.
        setActive(v.getId());
        switch (v.getId()) {

            case R.id.btnMain01:
                // Empty strings reset the Timeline view selection. GalleryGrid and GalleryRow
                // treat an empty currentViewId as the signed-in member, so any tab press drops a
                // previously viewed member.
                Timeline.getInstance().currentViewId = "";
                Timeline.getInstance().currentViewName = "";
                // Compares exact classes; when the target is already the current screen, nothing
                // is started or finished and only the reset above has taken effect.
                if (!SSK.getInstance().getCurrentActivity().getClass().equals(FeedActivity.class)) {
                    SSK.getInstance().newIntent(getActivity(), FeedActivity.class);
                    // Finishing the host after asking SSK to open the target keeps the previous
                    // main screen from staying beneath the new one. Each case below repeats the
                    // same reset, check, open and finish steps.
                    getActivity().finish();
                }
                break;

            case R.id.btnMain02:
                Timeline.getInstance().currentViewId = "";
                Timeline.getInstance().currentViewName = "";
                if (!SSK.getInstance().getCurrentActivity().getClass().equals(NewsActivity.class)) {
                    SSK.getInstance().newIntent(getActivity(), NewsActivity.class);
                    getActivity().finish();
                }
                break;

            case R.id.btnMain03:
                Timeline.getInstance().currentViewId = "";
                Timeline.getInstance().currentViewName = "";
                if (!SSK.getInstance().getCurrentActivity().getClass().equals(CreateActivity.class)) {
                    SSK.getInstance().newIntent(getActivity(), CreateActivity.class);
                    getActivity().finish();
                }
                break;

            case R.id.btnMain04:
                Timeline.getInstance().currentViewId = "";
                Timeline.getInstance().currentViewName = "";
                if (!SSK.getInstance().getCurrentActivity().getClass().equals(ProfileActivity.class)) {
                    SSK.getInstance().newIntent(getActivity(), ProfileActivity.class);
                    getActivity().finish();
                }
                break;

            // The fifth tab follows the same sequence as the first, with FeedSunsilkActivity as
            // its target.
            case R.id.btnMain05:
                Timeline.getInstance().currentViewId = "";
                Timeline.getInstance().currentViewName = "";
                if (!SSK.getInstance().getCurrentActivity().getClass().equals(FeedSunsilkActivity.class)) {
                    SSK.getInstance().newIntent(getActivity(), FeedSunsilkActivity.class);
                    getActivity().finish();
                }
                break;

        }
    }

}
