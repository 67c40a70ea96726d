/*
 * Prompts the user to watch a rewarded ad to remove the watermark. On a reward it sets
 * GlobalSetting.canTempRemoWatermark, posts a RewardCloseMsg with source 2 on the default
 * EventBus, and closes. When showNever is true, a checkbox row lets the user stop the tip from
 * appearing, and each toggle writes the choice to SpUtils.
 */
package com.example.pdfmaker.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvishew.xlog.XLog;
import com.example.pdfmaker.R;
import com.example.pdfmaker.model.RewardCloseMsg;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.GoogleAdsUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.ToastUtils;

import org.greenrobot.eventbus.EventBus;

public class RemoveWatermarkTipDialog extends BaseDialogView {

    private Activity activity;
    public RemoveWatermarkTipDialog(Activity ctx,boolean showNever) {
        super(ctx);
        this.activity=ctx;
        this.showNever=showNever;
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_tip_remove_watermark, null);
    }

    /**
     * selected mirrors the checkbox and starts unchecked; showNever is fixed by the constructor.
     */
    private boolean selected=false,showNever;

    @Override
    public void showDialogView() {
        super.showDialogView();
        setWidthP(0.78f);
        LinearLayout linearLayout=mView.findViewById(R.id.checkLin);
        ImageView imageView=mView.findViewById(R.id.checkImg);
        ImageView doClose=mView.findViewById(R.id.doClose);
        LinearLayout watchAd=mView.findViewById(R.id.watchAd);

        if(showNever){
            linearLayout.setVisibility(View.VISIBLE);
            // Each tap flips selected and its icon, then stores the inverse, so a checked box
            // saves false for showing the tip next time.
            linearLayout.setOnClickListener(view -> {
                if(!selected) {
                    selected=true;
                    imageView.setImageResource(R.mipmap.ic_checked);
                }else{
                    selected=false;
                    imageView.setImageResource(R.mipmap.ic_un_checked);
                }
                SpUtils.setRewardRemoveWatermarkTipShowNextTime(!selected);
            });
        }else{
            linearLayout.setVisibility(View.GONE);
        }

        doClose.setOnClickListener(view -> {
            FirebaseUtils.logEvent("POPUP_REMOVEWATERMARK_EXIT_TAP");
            dismiss();
        });

        watchAd.setOnClickListener(view -> {
            FirebaseUtils.logEvent("POPUP_REMOVEWATERMARK_WATCHAD_TAP");
            FirebaseUtils.logEvent("ADS_REWARD_DISPLAY_TAP_PREVIEW");
            // The same value 2 goes to showRewardAds and to setFrom. Only the reward callback sets
            // the global flag, notifies subscribers and closes the dialog.
            GoogleAdsUtils.getInstance().showRewardAds(activity, 2, rewardItem -> {
                GoogleAdsUtils.gotRewardEarn=true;
                XLog.e("admob reward onUserEarnedReward: "+" amount:"+rewardItem.getAmount()+"  type:"+rewardItem.getType());
                GlobalSetting.canTempRemoWatermark=true;
                RewardCloseMsg rewardCloseMsg=new RewardCloseMsg();
                rewardCloseMsg.setFrom(2);
                EventBus.getDefault().post(rewardCloseMsg);
                dismiss();
            }, () -> {
                ToastUtils.showToast(R.string.watermark_has_been_removed);
            });
        });

        // The nevermind event is logged on cancel only when the box is checked; the close button
        // goes through dismiss, which does not fire the cancel listener.
        getDlg().setOnCancelListener(dialogInterface -> {
            if(selected)
            FirebaseUtils.logEvent("POPUP_REMOVEWATERMARK_NEVERMIND_TAP");
        });
    }
}
