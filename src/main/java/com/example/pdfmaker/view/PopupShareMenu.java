/*
 * Shows a share popup for a PDF. It has a horizontal strip of page thumbnails and four share rows
 * (PDF, single image, multiple images, Word); each row dismisses the popup and reports the choice
 * through IOnShareMenuCallback. showDialogView must run first: it wires the views, builds
 * BannerAdapter and then calls refreshView. refreshView picks which remove-watermark prompts are
 * visible from the VIP flag, the rich-country check and the reward-ad test flag. After a reward is
 * earned, tempRemoWatermark is set and rebinding the strip hides the watermark overlay on the
 * thumbnails.
 */
package com.example.pdfmaker.view;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvishew.xlog.XLog;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.itemspace.HorizontalSpaceItemDecoration;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.GoogleAdsUtils;
import com.example.pdfmaker.utils.ImageLoadingUtils;
import com.example.pdfmaker.utils.RichCountryUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.ToastUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import java.util.ArrayList;
import java.util.List;

public class PopupShareMenu extends BasePopupView {
    private BannerAdapter adapterBanner;
    private ImageView img_small_vip;
    private Activity context;
    public PopupShareMenu(Activity ctx) {
        super(ctx);
        context = ctx;
        // Every new popup starts with the global temporary-removal flag cleared; only a reward
        // earned through ll_remove_ads_low sets it back to true.
        GlobalSetting.canTempRemoWatermark=false;
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.popup_share_menu, null);
    }

    @Override
    protected void onDialogDismiss() {
        super.onDialogDismiss();

    }

    private LinearLayout ll_remove_ads, ll_remove_ads_low;

    /**
     * Set only by the reward callback in refreshView; BannerAdapter reads it on each bind, so
     * overlays disappear only once notifyDataSetChanged rebinds the items.
     */
    private boolean tempRemoWatermark=false;
    // 是否临时关闭 水印功能
    public void refreshView() {

        // Needs adapterBanner from showDialogView; called earlier it throws a
        // NullPointerException. Rebinding first lets thumbnails pick up a changed VIP or reward
        // state.
        adapterBanner.notifyDataSetChanged();

        // VIP users get no upsell, so the remove-ads row and the small VIP badge are hidden; rows
        // not hidden here keep the visibility set in the inflated layout.
        if (GlobalSetting.isVip) {
            ll_remove_ads.setVisibility(View.GONE);
            img_small_vip.setVisibility(View.GONE);
        }

        // Outside rich countries the remove-ads row is replaced by the reward-ad row, which is
        // offered only to non-VIP users in the reward test group.
        if (!RichCountryUtils.getInstance().isRichCountry()) {
            ll_remove_ads.setVisibility(View.GONE);
            if (GlobalSetting.isVip) {
                ll_remove_ads_low.setVisibility(View.GONE);
            } else {
                if (SpUtils.isRewardAdRemoveWMABAdTest()) {
                    ll_remove_ads_low.setVisibility(View.VISIBLE);
                    // The listener is set again on each refreshView call, and setOnClickListener
                    // replaces the previous one, so one tap starts one ad request.
                    ll_remove_ads_low.setOnClickListener(vv -> {
                        FirebaseUtils.logEvent("ADS_REWARD_DISPLAY_TAP_SHARE");
                        // On reward the row is hidden, both the local and global removal flags are
                        // set, and the strip is rebound so the overlays vanish.
                        GoogleAdsUtils.getInstance().showRewardAds(context, 1, rewardItem -> {
                            GoogleAdsUtils.gotRewardEarn = true;
                            XLog.e("admob reward onUserEarnedReward: " + " amount:" + rewardItem.getAmount() + "  type:" + rewardItem.getType());
                            ll_remove_ads_low.setVisibility(View.GONE);
                            tempRemoWatermark = true;
                            adapterBanner.notifyDataSetChanged();
                            GlobalSetting.canTempRemoWatermark=true;
                            FirebaseUtils.logEvent("PAGELIST_SHAREMENU_REMOVE_TAP_POOLCOUNTRY");
                        }, () -> {
                            ToastUtils.showToast(R.string.watermark_has_been_removed);
                        });

                    });
                } else
                    ll_remove_ads_low.setVisibility(View.GONE);
            }

        } else {
            // In rich countries only the reward row is hidden here; ll_remove_ads keeps its layout
            // visibility unless the user is VIP.
            ll_remove_ads_low.setVisibility(View.GONE);
        }
    }

    public void showDialogView(View rootView,
                               PdfFile pdfFile,
                               ArrayList<ImageFile> arrImage, IOnShareMenuCallback ckShuareMenu) {
        // Uses a transparent background; if the base class left mView null, the method returns
        // before anything is wired, and refreshView is never called.
        super.showDialogView(rootView, "#00000000", false);

        if (mView == null) {
            return;
        }

        FirebaseUtils.logEvent("MENU_SHAREFORMAT_DISPLAY");

        LinearLayout ll_share_pdf = (LinearLayout) mView.findViewById(R.id.ll_share_pdf);
        LinearLayout ll_share_image = (LinearLayout) mView.findViewById(R.id.ll_share_image);
        LinearLayout ll_share_mul_image = (LinearLayout) mView.findViewById(R.id.ll_share_mul_image);
        LinearLayout ll_share_as_word = (LinearLayout) mView.findViewById(R.id.ll_share_as_word);
        img_small_vip = (ImageView) mView.findViewById(R.id.img_small_vip);
        TextView tv_title = (TextView) mView.findViewById(R.id.tv_title);
        // pdfFile may be null, in which case the title keeps its layout text.
        if (null != pdfFile) {
            tv_title.setText(Utility.getSafeString(pdfFile.fileName));
        }

        ImageView iv_cancel = (ImageView) mView.findViewById(R.id.img_close);
        iv_cancel.setOnClickListener((v) -> {
            FirebaseUtils.logEvent("SHAREFORMAT_CLOSE_TAP");
            dismiss();
        });

        RecyclerView rv_banner_pdf = (RecyclerView) mView.findViewById(R.id.rv_banner);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mCtx);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv_banner_pdf.setLayoutManager(linearLayoutManager);
        rv_banner_pdf.addItemDecoration(new HorizontalSpaceItemDecoration());

        // Opens the purchase screen tagged "shareRemove" without dismissing the popup.
        mView.findViewById(R.id.ll_remove).setOnClickListener((v) -> {
            FirebaseUtils.logEvent("SHAREFORMAT_REMOVEWATERMARK_TAP");
            VipActivity.navThis(mCtx,"shareRemove");
        });

        // Each share row dismisses before handing the chosen format to the caller; the
        // single-image row is the only one that logs no event.
        ll_share_pdf.setOnClickListener((v) -> {
            dismiss();
            FirebaseUtils.logEvent("SHAREFORMAT_SHAREPDF_TAP");
            ckShuareMenu.onShareMenuClicked(SHARE_MENU.SHARE_MENU_PDF);
        });

        ll_share_image.setOnClickListener((v) -> {
            dismiss();
            ckShuareMenu.onShareMenuClicked(SHARE_MENU.SHARE_MENU_IMAGE);
        });

        ll_share_mul_image.setOnClickListener((v) -> {
            dismiss();
            FirebaseUtils.logEvent("SHAREFORMAT_SHAREJPG_TAP");
            ckShuareMenu.onShareMenuClicked(SHARE_MENU.SHARE_MENU_MUL_IMAGE);
        });

        ll_share_as_word.setOnClickListener((v) -> {
            FirebaseUtils.logEvent("SHAREFORMAT_SHAREWORD_TAP");
            dismiss();
            ckShuareMenu.onShareMenuClicked(SHARE_MENU.SHARE_MENU_WORD);
        });

        // Works on a copy so the caller's list is untouched; arrImage must not be null, since
        // addAll on null throws. A trailing entry flagged by isAddMark is dropped, so three pages
        // plus that entry give three thumbnails.
        final List<ImageFile> arrImageFile = new ArrayList<>();
        arrImageFile.addAll(arrImage);
        if (arrImageFile.size() > 0 && arrImageFile.get(arrImageFile.size() - 1).isAddMark()) {
            arrImageFile.remove(arrImageFile.size() - 1);
        }

        adapterBanner = new BannerAdapter(arrImageFile);
        rv_banner_pdf.setAdapter(adapterBanner);

        // Looked up after the adapter exists and right before refreshView, which needs both.
        ll_remove_ads = (LinearLayout) mView.findViewById(R.id.ll_remove_ads);
        ll_remove_ads_low = (LinearLayout) mView.findViewById(R.id.ll_remove_ads_low);
        refreshView();
    }

    public interface IOnShareMenuCallback {
        void onShareMenuClicked(SHARE_MENU shareMenu);
    }

    public enum SHARE_MENU {
        SHARE_MENU_PDF,
        SHARE_MENU_IMAGE,
        SHARE_MENU_MUL_IMAGE,
        SHARE_MENU_WORD
    }

    /**
     * Index 0 is always a blank spacer, so real pages sit at positions 1 to n and getItemCount is
     * the page count plus one.
     */
    class BannerAdapter extends RecyclerView.Adapter<BannerViewHolder> {
        List<ImageFile> mArrayDatas;

        public BannerAdapter(List<ImageFile> arrayDatas) {
            mArrayDatas = new ArrayList<>();
            // first item is a placeholder used as leading blank space
            mArrayDatas.add(new ImageFile());
            mArrayDatas.addAll(arrayDatas);
        }

        @Override
        public int getItemCount() {
            return mArrayDatas.size();
        }

        @Override
        public void onBindViewHolder(BannerViewHolder holder, int position) {
            // The spacer offsets the first thumbnail from the left edge: on a 1080-pixel screen
            // where dip2px gives 600 for 200, sMargin is 1080 - 300 = 780 and the spacer becomes
            // 195 pixels wide.
            if (position == 0) {
                holder.view_blank.setVisibility(View.VISIBLE);
                float wWin = Utility.dip2px(mCtx, 200);
                int mWid = mCtx.getResources().getDisplayMetrics().widthPixels;

                int sMargin = (int) (mWid - 0.5f * wWin);
                holder.view_blank.getLayoutParams().width = (int) (0.25f * sMargin);

                holder.cv_container.setVisibility(View.GONE);
            } else {
                holder.view_blank.setVisibility(View.GONE);
                holder.cv_container.setVisibility(View.VISIBLE);
                ImageFile imgCur = mArrayDatas.get(position);
                // Because of the spacer, the adapter position equals the 1-based page number.
                holder.tv_page_num.setText(String.valueOf(position));
                ImageLoadingUtils.loadingImageWithOriScaleType(holder.img_cover, imgCur.getViewImagePath());
                // The overlay shows only for non-VIP users who are in a rich country or in the
                // reward test group, and only until a reward sets tempRemoWatermark. Views are
                // recycled, so the else branch must hide it explicitly.
                if (!GlobalSetting.isVip && (RichCountryUtils.getInstance().isRichCountry() || SpUtils.isRewardAdRemoveWMABAdTest()) && !tempRemoWatermark) {
                    holder.rl_watermark_container.setVisibility(View.VISIBLE);
                    holder.fl_delete_watermark.setVisibility(View.VISIBLE);
                    Typeface typeface = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Regular.ttf");
                    holder.tv_watermark.setTypeface(typeface);
                    // In the reward test group the delete badge is hidden and the watermark text
                    // moves up to a zero top margin; the text alone remains as the overlay.
                    if (SpUtils.isRewardAdRemoveWMABAdTest()) {
                        holder.fl_delete_watermark.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.tv_watermark.getLayoutParams();
                        layoutParams.topMargin = 0;
                        holder.tv_watermark.setLayoutParams(layoutParams);
                    }
                } else {
                    holder.rl_watermark_container.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public BannerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(mCtx).inflate(R.layout.item_share_imagefile, parent, false);
            BannerViewHolder holder = new BannerViewHolder(v);
            // Listeners are attached once per created holder, not per bind, so the test flag is
            // read at tap time: outside the test group a tap opens the purchase screen, inside it
            // only logs.
            holder.tv_watermark.setOnClickListener(view -> {
                FirebaseUtils.logEvent("SHAREFORMAT_WATERMARK_TAP");
                if (!SpUtils.isRewardAdRemoveWMABAdTest())
                    VipActivity.navThis(mCtx,"pagelist_item_share_remove");
                else
                    FirebaseUtils.logEvent("PAGELIST_SHAREMENU_WATERMARK_TAP_POOLCOUNTRY");
            });
            // The delete badge forwards to the watermark text so both share one handler.
            holder.fl_delete_watermark.setOnClickListener(view -> holder.tv_watermark.performClick());
            holder.img_cover.setOnClickListener(view -> FirebaseUtils.logEvent("SHAREFORMAT_IMAGE_TAP"));
            return holder;
        }
    }

    /**
     * Each item holds both the spacer and the card; binding shows one and hides the other.
     */
    class BannerViewHolder extends RecyclerView.ViewHolder {
        View view_blank;

        CardView cv_container;
        TextView tv_page_num;
        RelativeLayout rl_watermark_container;
        ImageView img_cover;
        TextView tv_watermark;
        View fl_delete_watermark;

        public BannerViewHolder(View v) {
            super(v);

            cv_container = v.findViewById(R.id.cv_container);
            view_blank = v.findViewById(R.id.view_blank);
            tv_page_num = v.findViewById(R.id.tv_page_num);
            rl_watermark_container = v.findViewById(R.id.rl_watermark_container);
            img_cover = v.findViewById(R.id.img_cover);
            tv_watermark = v.findViewById(R.id.tv_watermark);
            fl_delete_watermark = v.findViewById(R.id.fl_delete_watermark);

        }
    }
}
