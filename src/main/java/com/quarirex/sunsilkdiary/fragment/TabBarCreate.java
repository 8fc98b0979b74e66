/*
 * Drives a bar of five tool buttons that chooses which tool fragment fills the activity's tabTool
 * container and whether that container is visible. One button at a time is shown selected,
 * starting with btnCreate01 unless newInstance(int) names another. A click marks its button, then
 * compares the simple class name of the fragment now in tabTool with that button's tool. A
 * different tool is swapped in through SSK and the container is shown 100 ms later; the same tool
 * toggles the container between shown and gone. The fifth button is only marked.
 */
package com.quarirex.sunsilkdiary.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.quarirex.sunsilkdiary.R;
import com.quarirex.sunsilkdiary.util.SSK;

public class TabBarCreate extends Fragment implements View.OnClickListener {

    private ImageButton btn01;
    private ImageButton btn02;
    private ImageButton btn03;
    private ImageButton btn04;
    private ImageButton btn05;

    private FrameLayout frameLayout;

    /**
     * Kept as a plain field, not in the arguments Bundle, so an instance recreated through the
     * empty constructor starts again from btnCreate01.
     */
    private int currentBtn = R.id.btnCreate01;

    public static TabBarCreate newInstance() {
        TabBarCreate fragment = new TabBarCreate();
        return fragment;
    }

    public static TabBarCreate newInstance(int currentBtn) {
        TabBarCreate fragment = new TabBarCreate();
        fragment.currentBtn = currentBtn;
        return fragment;
    }

    public TabBarCreate() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_menu, container, false);
        btn01 = (ImageButton) view.findViewById(R.id.btnCreate01);
        btn02 = (ImageButton) view.findViewById(R.id.btnCreate02);
        btn03 = (ImageButton) view.findViewById(R.id.btnCreate03);
        btn04 = (ImageButton) view.findViewById(R.id.btnCreate04);
        btn05 = (ImageButton) view.findViewById(R.id.btnCreate05);

        btn01.setOnClickListener(this);
        btn02.setOnClickListener(this);
        btn03.setOnClickListener(this);
        btn04.setOnClickListener(this);
        btn05.setOnClickListener(this);

        // currentBtn must be an id inside fragment_create_menu; otherwise findViewById returns
        // null and setSelected throws.
        view.findViewById(currentBtn).setSelected(true);

        // The container belongs to the activity layout, not to this fragment's view.
        frameLayout = (FrameLayout) getActivity().findViewById(R.id.tabTool);

        return view;
    }

    /**
     * Clears all five buttons, then selects the one with the given id, so when the id is one of
     * the five exactly one stays selected. It needs getView to be non-null, and an id outside this
     * layout makes findViewById return null.
     */
    public void setActive(int id) {
        btn01.setSelected(false);
        btn02.setSelected(false);
        btn03.setSelected(false);
        btn04.setSelected(false);
        btn05.setSelected(false);

        this.getView().findViewById(id).setSelected(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        setActive(v.getId());
        // Expects a fragment to be in tabTool already; if the container is empty, fragment is null
        // and the next line throws.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.tabTool);
        // Tools are matched by simple class name, so renaming ApplyFrame, ApplySticker,
        // ApplyFilter or ApplyText would make its button always replace instead of toggle.
        String name = fragment.getClass().getSimpleName();
        switch (v.getId()) {
            case R.id.btnCreate01:
                if (!name.equals("ApplyFrame")) {
                    SSK.getInstance().replaceFragment(R.id.tabTool, new ApplyFrame().newInstance(), "TabFrame", false);
                    // Shows the container through a Runnable posted on it to run 100 ms later, not
                    // at once.
                    frameLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            frameLayout.setVisibility(View.VISIBLE);
                        }
                    }, 100);
                } else if (frameLayout.isShown()) {
                    // isShown is true only when the container and all its ancestors are visible,
                    // so a container hidden by an ancestor takes the else branch and is set
                    // VISIBLE.
                    frameLayout.setVisibility(View.GONE);
                } else {
                    frameLayout.setVisibility(View.VISIBLE);
                }
                break;
            // Same three cases as btnCreate01, here for ApplySticker; the next two buttons do the
            // same for ApplyFilter and ApplyText.
            case R.id.btnCreate02:
                if (!name.equals("ApplySticker")) {
                    SSK.getInstance().replaceFragment(R.id.tabTool, new ApplySticker().newInstance(), "TabSticker", false);
                    frameLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            frameLayout.setVisibility(View.VISIBLE);
                        }
                    }, 100);
                } else if (frameLayout.isShown()) {
                    frameLayout.setVisibility(View.GONE);
                } else {
                    frameLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btnCreate03:
                if (!name.equals("ApplyFilter")) {
                    SSK.getInstance().replaceFragment(R.id.tabTool, new ApplyFilter().newInstance(), "TabFilter", false);
                    frameLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            frameLayout.setVisibility(View.VISIBLE);
                        }
                    }, 100);
                } else if (frameLayout.isShown()) {
                    frameLayout.setVisibility(View.GONE);
                } else {
                    frameLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btnCreate04:
                if (!name.equals("ApplyText")) {
                    SSK.getInstance().replaceFragment(R.id.tabTool, new ApplyText().newInstance(), "TabText", false);
                    frameLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            frameLayout.setVisibility(View.VISIBLE);
                        }
                    }, 100);
                } else if (frameLayout.isShown()) {
                    frameLayout.setVisibility(View.GONE);
                } else {
                    frameLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btnCreate05:
                // Only the selection set by setActive changes; tabTool and its visibility are left
                // as they are.
                break;
        }
    }
}
