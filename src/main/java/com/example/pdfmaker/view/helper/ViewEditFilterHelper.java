/*
 * Builds and manages the horizontal strip of filter thumbnails for image editing, and reports
 * which filter the user taps. initFilter must run first: it fills the container, renders or reuses
 * a small cached preview for each entry in ConstValue.FILTERS, and tags every item with its
 * numeric filter type. The click listener, refreshFilter, resetSelected and setSelected all read
 * those tags or the stored container and current view. A tap is debounced, logged to analytics,
 * optionally highlighted, and then passed to the callback. The last chosen filter type is kept in
 * a key-value store through the static accessors.
 */
package com.example.pdfmaker.view.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.utils.widget.ImageFilterView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.elvishew.xlog.XLog;
import com.example.pdfmaker.R;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.ClickUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.utils.kv.KVUtils;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.selrarix.CaptureEngine;

import java.util.ArrayList;

public class ViewEditFilterHelper {

    /**
     * Key under which the last chosen filter type is persisted; getFilterType and
     * saveLastFilterType share it.
     */
    private static final String LAST_FILTER_TYPE = "LAST_FILTER_TYPE";
    Activity mActivity;
    LinearLayout mLlContainer;
    IOnFilterCallback mOnFilterCallback;
    /**
     * Item view tapped most recently; setSelected highlights this view.
     */
    View mViewCurrent;
    View mViewBeforeCurrent;
    CaptureEngine mCaptureEngine;

    /**
     * Filter type codes that count as pro; isProFilter and refreshFilter look codes up here.
     */
    ArrayList<Integer> mArrayFilterPro = new ArrayList<>();

    /**
     * Screen the strip is shown on; firebaseLog turns 2 and 3 into different event prefixes.
     */
    int mFromSource;

    public ViewEditFilterHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * A new listener is created for each item, but all of them write to the same shared
     * mViewCurrent.
     */
    private View.OnClickListener filter_onClicked() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops taps that ClickUtils treats as too quick after the previous one, so no
                // event is logged and the callback is not called.
                if (ClickUtils.isFastClick()) {
                    return;
                }
                mViewCurrent = v;
                // The tag is the filter type code that initFilter stored on this item, for example
                // 5 for magic color or -1 for original.
                int filterType = Utility.getSafeInt32(v.getTag());

                // log in firebase
                firebaseLog(filterType);

                // refresh UI before onFilter()
                if (mOnFilterCallback != null && mOnFilterCallback.canSelected()) {
                    resetSelected();
                    setSelected();
                }

                if (mOnFilterCallback != null) {
                    mOnFilterCallback.onFilter(filterType);
                }
            }
        };
    }

    /**
     * Builds an analytics event name from the filter type; any code not from 1 to 5, including -1,
     * falls through to the original event.
     */
    private void firebaseLog(int filterType) {
        String typeName;
        switch (filterType) {
            case 1: // FILTERS_NO_SHADOWS:
                typeName = "EDITSINGLE_FILTERNOSHADOW_TAP";
                break;
            case 2: // FILTERS_GRAY_SCALE:
                typeName = "EDITSINGLE_FILTERGRAY_TAP";
                break;
            case 3: // FILTERS_BLACK_WHITE:
                typeName = "EDITSINGLE_FILTERBW_TAP";
                break;
            case 4: // FILTERS_LIGHTEN:
                typeName = "EDITSINGLE_FILTERLIGHTEN_TAP";
                break;
            case 5: // FILTERS_MAGIC_COLOR:
                typeName = "EDITSINGLE_FILTERMAGIC_TAP";
                break;
            default: // original: FILTERS_ORIGINAL:
                typeName = "EDITSINGLE_FILTERORIGINAL_TAP";
                break;
        }
        // Only the prefix changes; for example, type 3 with source 2 logs PAGEEDIT_FILTERBW_TAP,
        // and any source other than 2 or 3 keeps EDITSINGLE_.
        if (mFromSource == 2) {
            typeName = typeName.replace("EDITSINGLE_", "PAGEEDIT_");
        } else if (mFromSource == 3) {
            typeName = typeName.replace("EDITSINGLE_", "EDITBATCH_");
        }
        FirebaseUtils.logEvent(typeName);
    }

    public static int getFilterType() {
        // Returns 5 (magic color) when nothing has been saved yet.
        int filterType = KVUtils.getDefault().getInt(LAST_FILTER_TYPE, 5/**default select Magic Color*/);
        return filterType;
    }

    public static void saveLastFilterType(int filterType) {
        KVUtils.getDefault().saveInt(LAST_FILTER_TYPE, filterType);
    }

    /**
     * 底部的filter列表
     */
    public void initFilter(Activity activity, LinearLayout linearLayout, ImageFile imageFile, int fromSource, String imagePath, int filterType, IOnFilterCallback onCallback) {
        mLlContainer = linearLayout;
        mFromSource = fromSource;
        // The original item is tagged -1 in the loop below, so mapping 0 to -1 makes that item
        // match and be highlighted.
        if (filterType == 0) {
            // no filter set: select the original item
            filterType = -1;
        }
        // Clears items left from an earlier call, so calling this method again rebuilds the strip
        // instead of adding a second set.
        linearLayout.removeAllViews();
        mOnFilterCallback = onCallback;
        // 下方各个滤镜图片需要 低清晰度的图片
        Bitmap sourceBm = BitmapUtils.decodeBitmapFromFilePath(imagePath, 100, 100);
        mCaptureEngine = new CaptureEngine(mActivity);
        for (int i = 0; i < ConstValue.FILTERS.length; i++) {
            View itemFilter = LayoutInflater.from(mActivity)
                    .inflate(
                            R.layout.item_edit_filter,
                            null);
            linearLayout.addView(itemFilter);
            ImageFilterView imgCover = itemFilter.findViewById(R.id.img_cover);
            TextView tvFilter = itemFilter.findViewById(R.id.tv_filter);

            int filterItemType;
            // Maps each filter name to the type code used in tags, analytics and callbacks; a name
            // not listed gets -1, the same code as original.
            switch (ConstValue.FILTERS[i]) {
                case "b_w":
                    filterItemType = 3;
                    break;
                case "grayscale":
                    filterItemType = 2;
                    break;
                case "no_shadows":
                    filterItemType = 1;
                    break;
                case "magic_color":
                    filterItemType = 5;
                    break;
                case "lighten":
                    filterItemType = 4;
                    break;
                default:
                    filterItemType = -1;
                    break;
            }

            if (filterItemType == filterType) {
                itemFilter.findViewById(R.id.view_alpha).setVisibility(View.VISIBLE);
                tvFilter.setBackgroundResource(R.color.cr_297EE6);
            } else {
                tvFilter.setBackgroundResource(R.color.cr_99000000);
            }

            // 滤镜效果图片显示到底部列表小图上
            if (filterItemType > 0 && sourceBm != null) {
                // Looks for a thumbnail this ImageFile has already saved for this filter; an empty
                // path means none exists yet and one is rendered below.
                String bottomTempImgPath = imageFile.getBottomTempFilterImgPath(PathUtils.getFilterTempPath(), ConstValue.FILTERS[i]);
                if (!StringUtil.isEmpty(bottomTempImgPath)) {
                    // Glide.with throws for a destroyed Activity, so the image is loaded only
                    // while the Activity is still alive.
                    if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                        Glide.with(activity)
                                .load(bottomTempImgPath)
                                .format(DecodeFormat.PREFER_RGB_565)
                                .into(imgCover);
                    }
                } else {
                    // 应用滤镜效果
                    Bitmap targetBitmap = Bitmap.createBitmap(sourceBm.getWidth(), sourceBm.getHeight(), sourceBm.getConfig());
                    // The image path stays recorded only while filterImage runs; if that call
                    // throws, the clear below is never reached and the path stays saved.
                    SpUtils.saveTempFilterExceptionPath(imagePath);
                    FilterHelper.filterImage(mCaptureEngine, sourceBm, targetBitmap, filterItemType);
                    // 清除临时过滤器的缓存文件记录
                    SpUtils.clearTempFilterExceptionPath();
                    String saveImgPath = imageFile.saveBottomTempFilterImgPath(targetBitmap, PathUtils.getFilterTempPath(), ConstValue.FILTERS[i]);
                    // 回收targetBitmap
                    targetBitmap.recycle();
                    if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                        Glide.with(activity)
                                .load(saveImgPath)
                                .format(DecodeFormat.PREFER_RGB_565)
                                .into(imgCover);
                    }
                }
            } else { // original 滤镜，或源图片解码失败
                String bottomTempImgPath = imageFile.getBottomTempFilterImgPath(PathUtils.getFilterTempPath(), ConstValue.FILTERS[i]);
                if (!StringUtil.isEmpty(bottomTempImgPath)) {
                    XLog.e("filter 底部滤镜图片之前已存在，直接加载 1  " + bottomTempImgPath);
                    if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                        Glide.with(activity)
                                .load(bottomTempImgPath)
                                .format(DecodeFormat.PREFER_RGB_565)
                                .into(imgCover);
                    }
                } else {
                    // The original item stores the unfiltered small source as its thumbnail, so
                    // later calls find it through the lookup above.
                    String saveImgPath = imageFile.saveBottomTempFilterImgPath(sourceBm, PathUtils.getFilterTempPath(), ConstValue.FILTERS[i]);
                    XLog.e("filter 底部滤镜图片不存在，存储 1 " + saveImgPath);
                    if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                        Glide.with(activity)
                                .load(saveImgPath)
                                .format(DecodeFormat.PREFER_RGB_565)
                                .into(imgCover);
                    }
                }
            }

            String filterStr = "filter_" + ConstValue.FILTERS[i];
            tvFilter.setText(StringUtil.getRsString(mActivity, filterStr));
            // This tag is the only link from an item view to its filter type; the click listener
            // and refreshFilter both read it.
            itemFilter.setTag(filterItemType);
            itemFilter.setOnClickListener(filter_onClicked());
        }
    }

    /**
     * VIP users never see a filter as pro; for everyone else, only the codes in mArrayFilterPro
     * are pro.
     */
    public boolean isProFilter(int filterType) {
        if (GlobalSetting.isVip) {
            return false;
        } else {
            return mArrayFilterPro.contains(filterType);
        }
    }

    /**
     * Does nothing before initFilter has set the container.
     */
    public void refreshFilter(boolean isUnlockedPro) {
        if (mLlContainer == null) {
            return;
        }
        // VIP status overrides the argument, so pro badges are hidden for VIP users whatever the
        // caller passes.
        if (GlobalSetting.isVip) {
            isUnlockedPro = true;
        }
        for (int i = 0; i < mLlContainer.getChildCount(); i++) {
            View view = mLlContainer.getChildAt(i);
            int filterType = Utility.getSafeInt32(view.getTag());
            ImageView imgPro = view.findViewById(R.id.img_pro);
            // Each badge is hidden first, so items that are not pro always end up without a badge.
            imgPro.setVisibility(View.GONE);
            if (mArrayFilterPro.contains(filterType)) {
                imgPro.setVisibility(isUnlockedPro ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Clears the highlight on every item; it expects initFilter to have set the container already.
     */
    public void resetSelected() {
        for (int i = 0; i < mLlContainer.getChildCount(); i++) {
            View view = mLlContainer.getChildAt(i);
            View viewAlpha = view.findViewById(R.id.view_alpha);
            // INVISIBLE rather than GONE, so the overlay still takes up space and item sizes do
            // not change when the selection moves.
            viewAlpha.setVisibility(View.INVISIBLE);
            TextView tvFilter = view.findViewById(R.id.tv_filter);
            tvFilter.setBackgroundResource(R.color.cr_99000000);
        }
    }

    /**
     * Highlights only the last tapped item; before any tap this does nothing, so the highlight set
     * in initFilter stays.
     */
    public void setSelected() {
        if (mViewCurrent == null) {
            return;
        }
        View viewAlpha = mViewCurrent.findViewById(R.id.view_alpha);
        viewAlpha.setVisibility(View.VISIBLE);
        TextView tvFilter = mViewCurrent.findViewById(R.id.tv_filter);
        tvFilter.setBackgroundResource(R.color.cr_297EE6);
    }

    /**
     * onFilter receives the tag code of the tapped item; canSelected decides whether the strip
     * moves its highlight before that call.
     */
    public interface IOnFilterCallback {
        void onFilter(int filterType);

        boolean canSelected();
    }
}
