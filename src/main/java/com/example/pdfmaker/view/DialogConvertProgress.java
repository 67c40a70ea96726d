/*
 * Shows a conversion popup with a looping Lottie animation and a percentage driven by a timer
 * rather than by real conversion progress. Cancel logs an event, stops the timer and dismisses,
 * and tapping outside does not close the dialog. szTag is only stored and returned through setTag
 * and getTag.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.FirebaseUtils;

public class DialogConvertProgress extends BaseDialogView {
    TextView tv_progress;
    int nProgress = 0;
    Handler mHandler;
    String szTag = "";

    public DialogConvertProgress(Context ctx) {
        super(ctx);
    }

    /**
     * Adds 1% every 600 ms and stops at 100, so it reaches 100% after about 60 s, or once the
     * dialog is gone. mHandler, made in showDialogView, binds to the main thread's looper.
     */
    private void postDelayProgress() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Ends the chain once the text view is detached, so no further updates are posted
                // after dismissal.
                if(!tv_progress.isAttachedToWindow()) return;
                nProgress++;
                tv_progress.setText(nProgress + "%");

                if(nProgress < 100) {
                    postDelayProgress();
                }
            }
        }, 600);
    }

    public String getTag() {
        return szTag;
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_convert_progress, null);
    }

    public void setTag(String szTag) {
        this.szTag = szTag;
    }

    @Override
    public void showDialogView() {
        super.showDialogView();
        if(mView == null) return;
        FirebaseUtils.logEvent("POPUP_FORMATCONVERT_DISPLAY");
        setWidthP90();
        getDlg().setCanceledOnTouchOutside(false);
        LottieAnimationView lot_animation = mView.findViewById(R.id.lot_animation);
        lot_animation.setAnimation("lottie/convert_progress.json");
        lot_animation.setRepeatCount(LottieDrawable.INFINITE);
        lot_animation.playAnimation();

        tv_progress = mView.findViewById(R.id.tv_progress);
        // The handler is reused across shows. Clearing its pending callbacks before resetting
        // nProgress to 0 stops a chain left from a previous show from running alongside the new
        // one and counting twice as fast.
        if(mHandler == null) mHandler = new Handler();
        mHandler.removeCallbacksAndMessages(null);
        nProgress = 0;
        postDelayProgress();

        TextView tv_cancel = mView.findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(vv -> {
            FirebaseUtils.logEvent("POPUP_FORMATCONVERT_CANCEL_TAP");
            // Dropping the pending runnable before dismissing ends the counter at once, instead of
            // leaving it to the next tick's attach check.
            mHandler.removeCallbacksAndMessages(null);
            dismiss();
        });
    }
}
