/*
 * Hosts the four home tabs as fragments inside R.id.fl_container. Each fragment is created the
 * first time its tab is chosen, then kept and only shown or hidden. All tab switches go through
 * setSelectIndex, which records the tab in static fields that other methods here read. Activity
 * results are handed to the current tab, and the back key is first offered to the Doc tab.
 */
package com.example.pdfmaker.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragment;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.fragment.FragmentDoc;
import com.example.pdfmaker.fragment.FragmentHome;
import com.example.pdfmaker.fragment.FragmentSetting;
import com.example.pdfmaker.fragment.FragmentTools;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.SpUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * Home screen: tabs 0 home, 1 documents, 2 tools, 3 settings, and the camera button.
 */
@ContentView(R.layout.activity_new_tab_main)
public class NewTabMainActivity extends BaseFragmentActivity {
    /**
     * Static and set in onBaseCreate, so it stays true for the rest of the process once this
     * screen has been created.
     */
    public static boolean bIsEnterMain = false;
    /**
     * The tab currently shown, written only by setSelectIndex. It picks which fragment gets
     * activity results and whether the home camera tips may show.
     */
    public static int currentPageIndex = 0;
    /**
     * Set by the camera button and cleared at the end of every setSelectIndex call.
     */
    public static boolean mIsCameraClick = false;

    @ViewInject(R.id.ll_bottom)
    LinearLayout ll_bottom;
    @ViewInject(R.id.tv_home_camera_tips)
    TextView tv_home_camera_tips;
    @ViewInject(R.id.tv_camera)
    TextView tv_camera;

    /**
     * Position i is both the tab label and mFragments[i], in the same order as newFragment's
     * switch.
     */
    final int[] mTabIds = {R.id.tv_tab_home, R.id.tv_tab_doc, R.id.tv_tab_tools, R.id.tv_tab_setting};
    /**
     * Entries stay null until their tab is first selected, so other methods null-check them.
     */
    final BaseFragment[] mFragments = new BaseFragment[4];

    public static void navThis(Context ctx) {
        Intent intent = new Intent(ctx, NewTabMainActivity.class);
        ctx.startActivity(intent);
    }

    @Override
    public void onBaseCreate() {
        bIsEnterMain = true;
    }

    @Override
    public void initControl() {
        for (int i = 0; i < mTabIds.length; i++) {
            final int index = i;
            // The lambda captures a final copy of i; the loop variable itself cannot be captured.
            findViewById(mTabIds[i]).setOnClickListener(v -> setSelectIndex(index));
        }
        tv_camera.setOnClickListener(v -> {
            FirebaseUtils.logEvent("HOME_CAMERA_TAP");
            mIsCameraClick = true;
            // The camera screen opens only from the permission callback, that is, after camera
            // permission has been granted.
            onRequestPermissionCamera(() -> NewCameraActivity.navThis(mCtx));
        });
    }

    @Override
    public void initData() {
        setSelectIndex(0);
    }

    public void setSelectIndex(int index) {
        currentPageIndex = index;
        // The tips are only ever hidden here; showHomeCameraTips is what shows them, and only on
        // tab 0.
        if (index != 0) {
            tv_home_camera_tips.setVisibility(View.GONE);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < mFragments.length; i++) {
            ((TextView) findViewById(mTabIds[i])).setTextColor(Color.parseColor(i == index ? "#297EE6" : "#8A8F99"));
            // The fragment is added once, on its first selection, tagged "tab" plus its index, for
            // example "tab2" for tools.
            if (mFragments[i] == null && i == index) {
                mFragments[i] = newFragment(i);
                transaction.add(R.id.fl_container, mFragments[i], "tab" + i);
            }
            if (mFragments[i] != null) {
                if (i == index) transaction.show(mFragments[i]);
                else transaction.hide(mFragments[i]);
            }
        }
        // The commit runs at once, so the show and hide are applied before onSelected is called.
        // It still runs if the state has already been saved.
        transaction.commitNowAllowingStateLoss();
        // No onSelected call is made while the fragment has no view yet.
        if (mFragments[index].getView() != null) {
            mFragments[index].onSelected();
        }
        mIsCameraClick = false;
    }

    private BaseFragment newFragment(int index) {
        switch (index) {
            case 1:
                return new FragmentDoc();
            case 2:
                return new FragmentTools();
            case 3:
                return new FragmentSetting();
            default:
                // Index 0, and any index without a case, gives the home fragment.
                return new FragmentHome();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The tabs start screens for a result through this activity, so the result is theirs.
        if (mFragments[currentPageIndex] != null) {
            mFragments[currentPageIndex].onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // back first leaves the Doc tab's selection
        if (currentPageIndex == 1 && ((FragmentDoc) mFragments[1]).isSelectedView()) return;
        super.onBackPressed();
    }

    public void refreshHomeFragment() {
        if (mFragments[0] != null && mFragments[0].getView() != null) {
            mFragments[0].onSelected();
        }
    }

    public void showHomeCameraTips(boolean show) {
        // Example: the tips show only when show is true, tab 0 is current and
        // SpUtils.isHomeCameraTips() returns true. If any one of these fails, they are hidden.
        tv_home_camera_tips.setVisibility(show && currentPageIndex == 0 && SpUtils.isHomeCameraTips() ? View.VISIBLE : View.GONE);
    }

    public void showOrHiddenBottom(boolean show) {
        ll_bottom.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
