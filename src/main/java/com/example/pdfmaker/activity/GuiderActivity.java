/*
 * Shows a four-page introductory carousel and then sends the user on to a subscription screen.
 * initData fills mArrayDatas with resource names for each page, and initControl builds the banner
 * adapter over that same list, so both work on one shared list. Selecting a page recolours the
 * indicator bar and logs a display event. The last page's button, or a back press from any page
 * but the first, opens one of two VIP screens chosen by SpUtils.isVIPTest.
 */
package com.example.pdfmaker.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.StringUtils;
import com.example.pdfmaker.utils.Utility;
import com.gyf.immersionbar.ImmersionBar;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerAdapter;
import com.youth.banner.listener.OnPageChangeListener;
import com.youth.banner.transformer.AlphaPageTransformer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_guider)
public class GuiderActivity extends BaseFragmentActivity {

    @ViewInject(R.id.banner)
    Banner banner;

    @ViewInject(R.id.ll_indicator_container)
    LinearLayout ll_indicator_container;


    GuiderAdapter mAdapterGuider;
    /**
     * Shared by the adapter and the button click handler, which compares a tag against its size to
     * detect the last page.
     */
    ArrayList<GuiderInfo> mArrayDatas = new ArrayList<>();

    /**
     * Indicator colours: nNormalColor for unselected pages, nSelectColor for the current one.
     */
    int nNormalColor;
    int nSelectColor;

    @ViewInject(R.id.toTest)
    View toTest;

    public static void navThis(Context ctx) {
        Intent intent = new Intent(ctx, GuiderActivity.class);
        ctx.startActivity(intent);
    }


    boolean mIsLongPressed = false;
    /**
     * Each press gets its own number so that a stale delayed check can tell it is outdated. For
     * example, press 1 comes at 0 s and is released, then press 2 comes at 3 s. At 10 s, press 1's
     * check sees pressId 1 against mTestPressCount 2 and does nothing.
     */
    int mTestPressCount = 0;

    @Override
    public void initControl() {
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(true).autoStatusBarDarkModeEnable(true, 0.16f).init();

        // Holding the hidden test view for 10 seconds opens the control test screen
        toTest.setOnTouchListener((v, event) -> {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                mIsLongPressed = true;
                final int pressId = ++mTestPressCount;
                // The check runs 10 seconds after the press and opens the test screen only if no
                // ACTION_UP or later press has come by then.
                new Handler().postDelayed(() -> {
                    if (mIsLongPressed && pressId == mTestPressCount) {
                        ControlTestActivity.navThis(mCtx);
                    }
                }, 10000);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mIsLongPressed = false;
            }
            // Returning false does not consume the event, so the view's own touch handling still
            // runs.
            return false;
        });

        GlobalSetting.appLaunch = 0;

        nNormalColor = Color.parseColor("#E1E7ED");
        nSelectColor = Color.parseColor("#297EE6");

        mAdapterGuider = new GuiderAdapter(mArrayDatas);
        banner.setAdapter(mAdapterGuider);
        banner.setPageTransformer(new AlphaPageTransformer());

        banner.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // position is zero-based, so page 0 logs INTRODUCE1_DISPLAY and page 3 logs
                // INTRODUCE4_DISPLAY.
                FirebaseUtils.logEvent(String.format(Locale.US, "INTRODUCE%d_DISPLAY", position+1));

                // Every bar is reset first and only the selected one is highlighted. Child i of
                // the container stands for page i.
                for (int i = 0; i < ll_indicator_container.getChildCount(); i++) {
                    ll_indicator_container.getChildAt(i).setBackgroundColor(nNormalColor);
                }
                ll_indicator_container.getChildAt(position).setBackgroundColor(nSelectColor);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Logs the first page's display event once, during setup.
        FirebaseUtils.logEvent(String.format(Locale.US, "INTRODUCE%d_DISPLAY", 1));
        // Tapping the indicator moves forward one page and stops at the last page with no
        // wrap-around. The size check keeps an empty banner from being moved.
        ll_indicator_container.setOnClickListener(v -> {
            if (banner.getItemCount() > 0
                    && banner.getCurrentItem() < banner.getItemCount() - 1) {
                banner.setCurrentItem(banner.getCurrentItem() + 1);
            }
        });
    }

    @Override
    public void initData() {
        // Builds four pages whose names differ only by suffix. For example, i = 0 gives
        // "guider_1", "guider_title_1", "guider_subtitle_1" and "guider_content_1".
        for (int i=0; i<4; i++) {
            GuiderInfo guider = new GuiderInfo();
            int nNum = i+1;
            guider.imageResId = "guider_"+nNum;
            guider.title = "guider_title_"+nNum;
            guider.subTitle = "guider_subtitle_"+nNum;
            guider.content = "guider_content_"+nNum;
            mArrayDatas.add(guider);
        }
    }

    @Override
    public void onBaseCreate() {

    }

    /**
     * Holds resource names rather than ids. They are turned into an image or text only when a page
     * is bound.
     */
    class GuiderInfo {
        public String imageResId;
        public String title;
        public String subTitle;
        public String content;
    }

    class GuiderViewHolder extends RecyclerView.ViewHolder {
        LinearLayout ll_container;
        ImageView img_conver;

        TextView tv_title;

        TextView tv_subtitle;

        TextView tv_content;

        TextView tv_use_now;

        public GuiderViewHolder(View view) {
            super(view);
            ll_container = view.findViewById(R.id.ll_container);
            img_conver = view.findViewById(R.id.img_conver);
            tv_title = view.findViewById(R.id.tv_title);
            tv_subtitle = view.findViewById(R.id.tv_subtitle);
            tv_content = view.findViewById(R.id.tv_content);
            tv_use_now = view.findViewById(R.id.tv_use_now);
        }
    }

    class GuiderAdapter extends BannerAdapter<GuiderInfo, GuiderViewHolder> {

        public GuiderAdapter(List<GuiderInfo> datas) {
            super(datas);
        }

        /**
         * Height-to-width ratio of the cover image, about 1.111. With a screen 1080 px wide,
         * nWidth is 1090 and the height is (int)(1090 × 1.111…) = 1211.
         */
        float fRate = 1000f/900;
        @Override
        public void onBindView(GuiderViewHolder holder, GuiderInfo data, int position, int size) {
            int nWidth =  mCtx.getResources().getDisplayMetrics().widthPixels + 10;

            // getIdentifier returns 0 when no mipmap of that name exists in the package.
            int resId = getResources().getIdentifier(data.imageResId, "mipmap", getPackageName());
            // The decode size and the view's layout size both use the same nWidth and height, so
            // the image is loaded at the size it is shown.
            Glide.with(mCtx).load(resId).override(nWidth, (int) (nWidth * fRate)).into(holder.img_conver);
            ViewGroup.LayoutParams params = holder.img_conver.getLayoutParams();
            params.width = nWidth;
            params.height = (int) (nWidth * fRate);
            holder.img_conver.setLayoutParams(params);

            holder.tv_title.setText(StringUtils.getRsString(mCtx, data.title));
            holder.tv_subtitle.setText(StringUtils.getRsString(mCtx, data.subTitle));
            holder.tv_content.setText(StringUtils.getRsString(mCtx, data.content));
            // Stores the page position on the button, because the single click listener from
            // onCreateHolder is shared by whichever page the holder shows.
            holder.tv_use_now.setTag(position);
            holder.tv_use_now.setText(R.string.next);
        }

        @Override
        public GuiderViewHolder onCreateHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so full-size layout params are set on the next line.
            View view = LayoutInflater.from(mCtx).inflate(R.layout.item_guider, null);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            GuiderViewHolder holder = new GuiderViewHolder(view);
            holder.tv_use_now.setOnClickListener(v -> {
                // Reads back the position stored at bind time. With four pages, only position 3
                // counts as the last page.
                int position = Utility.getSafeInt32(v.getTag());
                if (position == mArrayDatas.size() - 1) {
                    FirebaseUtils.logEvent("INTRODUCE4_START_TAP");

                    if (SpUtils.isVIPTest())
                        VipForPlanBActivity.navThis(mCtx, VipForPlanBActivity.VIP_SOURCE_INTRODUCE);
                    else
                        VipActivity.navThis(mCtx, VipActivity.VIP_SOURCE_INTRODUCE);

                    // Closes the guide after opening the subscription screen, so it is not left
                    // behind it in the back stack.
                    finish();
                } else {
                    // Any earlier page moves to the next one with a smooth scroll.
                    banner.setCurrentItem(position + 1, true);
                }
            });

            // Tapping anywhere on a page advances it the same way as the indicator, and the last
            // page stays put.
            holder.ll_container.setOnClickListener(v -> {
                int nPos = banner.getCurrentItem();
                if (nPos < banner.getItemCount() - 1) {
                    banner.setCurrentItem(nPos + 1, true);
                }
            });

            return holder;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored on the first page, so the guide cannot be left from there.
        if (banner.getCurrentItem() == 0) {
            return;
        }
        FirebaseUtils.logEvent("DEVICE_BACK_INTRODUCE_TAP");

        // The default handling finishes this screen before the same subscription screen as the
        // last-page button is opened.
        super.onBackPressed();
        if (SpUtils.isVIPTest())
            VipForPlanBActivity.navThis(mCtx, VipForPlanBActivity.VIP_SOURCE_INTRODUCE);
        else
            VipActivity.navThis(mCtx, VipActivity.VIP_SOURCE_INTRODUCE);
    }
}
