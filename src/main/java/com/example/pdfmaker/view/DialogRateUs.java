/*
 * Shows a star-rating dialog and sends the user either to the Play Store or to a feedback dialog,
 * depending on the star chosen. showDialogView calls the base showDialogView, then reads every
 * view from mView. It tags each star image with its order and wires taps on close, cancel, the
 * stars and the rate button. A star tap goes through imgRate_onClicked to setRate, which stores
 * the count in nSelRateStar, repaints the stars, title and face, and then clicks tv_rate itself.
 * The tv_rate listener then logs events and branches on nSelRateStar: 5 dismisses and opens the
 * store page, and any other value dismisses and opens the feedback dialog. The source value given
 * to showDialogView picks which analytics event names are logged at each step.
 */
package com.example.pdfmaker.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.Logger;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;

public class DialogRateUs extends BaseDialogView {

    final String TAG = "DialogRateUs";
    /**
     * Number of stars chosen: 0 until a star is tapped, then 1 to 5 as set by setRate.
     */
    int nSelRateStar = 0;
    /**
     * Source codes passed to showDialogView; the lambdas capture the code to pick event names, and
     * DialogRateUsFeedback also compares against SOURCE_FROM_PAGELIST_1 and
     * SOURCE_FROM_EDIT_SHARE_3.
     */
    public static final int SOURCE_FROM_PAGELIST_1 = 1;
    public static final int SOURCE_FROM_EDIT_SHARE_2 = 2;
    public static final int SOURCE_FROM_EDIT_SHARE_3 = 3;
    public static final int SOURCE_FROM_FINISH_4 = 4;
    public static final int SOURCE_FROM_AB_HOME_5 = 5;

    RelativeLayout rl_container;
    ImageView img_face0;
    TextView tv_default_title;
    LinearLayout ll_title;
    TextView tv_title;
    TextView tv_subtitle;
    LinearLayout ll_rate_container;
    TextView tv_rate;
    float fScaleY = 11;

    public DialogRateUs(Context ctx) {
        super(ctx);
    }

    /**
     * Display events are logged only for sources 3, 4 and 5, and source 3 is the only one that
     * passes mCtx. Any other value, including 1 and 2, shows the dialog without a display event.
     */
    public void showDialogView(final int source) {

        switch (source) {
            case SOURCE_FROM_PAGELIST_1: {
            }
            break;

            case SOURCE_FROM_EDIT_SHARE_2: {

            }
            break;

            case SOURCE_FROM_EDIT_SHARE_3: {
                FirebaseUtils.logEvent(mCtx, "POPUP_RATEFROMFINISH_DISPLAY");
            }
            break;

            case SOURCE_FROM_FINISH_4:{
                FirebaseUtils.logEvent("POPUP_RATE_DISPLAY");
            }
            break;
            case SOURCE_FROM_AB_HOME_5:{
                FirebaseUtils.logEvent("POPUP_RATE_DISPLAY");
            }
            break;
        }

        super.showDialogView();

        // If the base call produced no dialog, this returns before any view lookup or listener
        // setup.
        if (getDlg() == null) {
            return;
        }

        getDlg().setCanceledOnTouchOutside(true);
        getDlg().setCancelable(true);

        rl_container = mView.findViewById(R.id.rl_container);

        // The container takes 85% of the screen width, truncated to int; for example, 1080 px
        // gives 918 px.
        rl_container.getLayoutParams().width = (int) ((mCtx.getResources().getDisplayMetrics().widthPixels) * 0.85f);

        img_face0 = mView.findViewById(R.id.img_face_0);
        tv_default_title = mView.findViewById(R.id.tv_default_title);
        ImageView img_close = mView.findViewById(R.id.img_close);
        // A close tap logs a cancel event for sources 2, 3 and 4 only; sources 1 and 5 just
        // dismiss.
        img_close.setOnClickListener(view -> {
            switch (source) {
                case SOURCE_FROM_PAGELIST_1: {
                }
                break;

                case SOURCE_FROM_EDIT_SHARE_2: {
                    FirebaseUtils.logEvent(mCtx, "POPUP_RATEFROMGOOD_CANCEL_TAP");

                }
                break;

                case SOURCE_FROM_EDIT_SHARE_3: {
                    FirebaseUtils.logEvent(mCtx, "POPUP_RATEFROMFINISH_CANCEL_TAP");

                }
                break;
                case SOURCE_FROM_FINISH_4: {
                    FirebaseUtils.logEvent("POPUP_RATE_CANCEL_TAP");
                }
                break;
            }

            dismiss();
        });

        ll_title = mView.findViewById(R.id.ll_title);
        tv_title = mView.findViewById(R.id.tv_title);
        tv_subtitle = mView.findViewById(R.id.tv_subtitle);

        ll_rate_container = mView.findViewById(R.id.ll_rate_container);
        tv_rate = mView.findViewById(R.id.tv_rate);

        TextView tv_cancel = mView.findViewById(R.id.tv_cancel);

        // The cancel button logs for sources 3 and 4 only, unlike the close icon, which also logs
        // for source 2.
        tv_cancel.setOnClickListener(view -> {
            switch (source) {
                case SOURCE_FROM_PAGELIST_1: {
                }
                break;

                case SOURCE_FROM_EDIT_SHARE_2: {

                }
                break;

                case SOURCE_FROM_EDIT_SHARE_3: {
                    FirebaseUtils.logEvent(mCtx, "POPUP_RATEFROMFINISH_CANCEL_TAP");

                }
                break;

                case SOURCE_FROM_FINISH_4: {
                    FirebaseUtils.logEvent("POPUP_RATE_CANCEL_TAP");
                }
                break;
            }

            dismiss();
        });

        // ntmp counts only ImageView children, so the stars get tags 0, 1, 2 and so on in order,
        // and other children are skipped. imgRate_onClicked later reads the tag back as the star
        // index.
        int ntmp = 0;
        for (int i = 0; i < ll_rate_container.getChildCount(); i++) {
            if (ll_rate_container.getChildAt(i) instanceof ImageView) {

                ll_rate_container.getChildAt(i).setTag(ntmp);
                ll_rate_container.getChildAt(i).setOnClickListener(imgRate_onClicked());
                ntmp++;
            }

        }

        // On screens narrower than 540 px, each star image is set to 24 dp wide to fit; fScaleY is
        // also lowered to 9.
        if (mCtx.getResources().getDisplayMetrics().widthPixels < 540) {
            fScaleY = 9;
            int nStarW = Utility.dip2px(mCtx, 24);

            for (int i = 0; i < ll_rate_container.getChildCount(); i++) {
                if (!(ll_rate_container.getChildAt(i) instanceof ImageView)) {
                    continue;
                }

                if (ll_rate_container.getChildAt(i) instanceof ImageView) {
                    ((ImageView) ll_rate_container.getChildAt(i)).getLayoutParams().width = nStarW;
                }
            }
        }

        // setRate fires this listener through performClick, and a direct tap on tv_rate fires it
        // too. nSelRateStar decides the branch, so the store path runs only for exactly 5.
        tv_rate.setOnClickListener(view -> {
            if (nSelRateStar == 5) {

                // 5星：关闭并跳转到应用商店
                SpUtils.setFiveStar();
                switch (source) {
                    case SOURCE_FROM_PAGELIST_1: {
                    }
                    break;

                    case SOURCE_FROM_EDIT_SHARE_2: {
                        FirebaseUtils.logEvent(mCtx, "POPUP_RATEFROMGOOD_RATE_TAP");

                    }
                    break;

                    case SOURCE_FROM_EDIT_SHARE_3: {
                        FirebaseUtils.logEvent(mCtx, "POPUP_RATEFROMFINISH_RATE_TAP");
                    }
                    break;
                    case SOURCE_FROM_FINISH_4:{
                        FirebaseUtils.logEvent("POPUP_RATE_5STAR_TAP");
                    }
                    break;

                    case SOURCE_FROM_AB_HOME_5: {
                        FirebaseUtils.logEvent("POPUP_RATE_5_STAR_TAP");
                    }
                    break;
                }

                // The dialog is closed before the store is launched, so it is gone whether or not
                // a store activity opens.
                mDlg.dismiss();
                String szPackageName = mCtx.getPackageName();
                Uri uri = null;
                try {
                    // The market: URI is tried first. If no app handles it, startActivity throws
                    // ActivityNotFoundException and the https store page is tried instead. Any
                    // failure of that second attempt is swallowed, so the tap then only closes the
                    // dialog.
                    uri = Uri.parse("market://details?id=" + szPackageName);
                    final Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                    mCtx.startActivity(marketIntent);
                } catch (final ActivityNotFoundException e) {
                    try {
                        uri = Uri.parse("https://play.google.com/store/apps/details?id=" + szPackageName);
                        final Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                        mCtx.startActivity(marketIntent);
                    } catch (Exception e1) {

                    }

                }
            } else {

                // 1234星反馈
                Bundle bundle = new Bundle();
                // The else branch runs for any count other than 5, including 0. The bundle carries
                // the star count, but only sources 2 and 3 log it, and only when the count is 1 to
                // 4. Sources 4 and 5 log a plain event for any count here.
                bundle.putInt("star", nSelRateStar);

                switch (source) {
                    case SOURCE_FROM_PAGELIST_1: {
                    }
                    break;

                    case SOURCE_FROM_EDIT_SHARE_2: {
                        if (nSelRateStar > 0 && nSelRateStar < 5) {
                            FirebaseUtils.logEvent(mCtx, "POPUP_RATEFROMGOOD_FEEDBACK_TAP", bundle);
                        }

                    }
                    break;

                    case SOURCE_FROM_EDIT_SHARE_3: {
                        if (nSelRateStar > 0 && nSelRateStar < 5) {
                            FirebaseUtils.logEvent(mCtx, "POPUP_RATEFROMFINISH_FEEDBACK_TAP", bundle);
                        }
                    }
                    break;
                    case SOURCE_FROM_FINISH_4:{
                        FirebaseUtils.logEvent("POPUP_RATE_1234STAR_TAP");
                    }
                    break;

                    case SOURCE_FROM_AB_HOME_5:{
                        FirebaseUtils.logEvent("POPUP_RATE_1_4_STAR_TAP");
                    }
                    break;
                }

                mDlg.dismiss();
                // After dismissing, control passes to ViewUtils.showRateUsFeedback with mCtx and
                // the fixed value 2.
                ViewUtils.showRateUsFeedback(mCtx, 2);
            }

        });
    }

    /**
     * Each star shares this listener. Utility.getSafeInt32 turns the tag set in showDialogView
     * back into the zero-based star index.
     */
    private View.OnClickListener imgRate_onClicked() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int nIdx = Utility.getSafeInt32(view.getTag());
                setRate(nIdx);
            }
        };
    }

    /**
     * nIdx is zero-based. For example, nIdx 2 sets nSelRateStar to 3, draws children 0 to 2 as
     * checked stars and the rest as normal, and switches the text to the feedback version. tv_rate
     * is enabled here so that the click that follows is handled.
     */
    private void setRate(int nIdx) {
        tv_rate.setEnabled(true);
        nSelRateStar = nIdx + 1;
        for (int i = 0; i < ll_rate_container.getChildCount(); i++) {
            if (!(ll_rate_container.getChildAt(i) instanceof ImageView)) {
                continue;
            }

            ImageView imgStar = (ImageView) ll_rate_container.getChildAt(i);
            if (i <= nIdx) {
                imgStar.setImageResource(R.mipmap.star_check);
            } else {
                imgStar.setImageResource(R.mipmap.star_normal);
            }
        }

        if (nSelRateStar == 5) {
            tv_rate.setText(R.string.rate_us_on_googleplay);
            tv_title.setText(R.string.rate_desc_default_1);
            img_face0.setImageResource(R.mipmap.ic_rate_face_five);
        } else {
            tv_rate.setText(R.string.feedback);
            tv_title.setText(R.string.rate_desc_default);
            img_face0.setImageResource(R.mipmap.ic_rate_face_other);
        }

        // The programmatic click runs the tv_rate listener at once, so one star tap commits the
        // rating and dismisses the dialog.
        tv_rate.performClick();
    }

    private void animateLast() {
        // 做一个转动动画
        ImageView imgStar = (ImageView) ll_rate_container.getChildAt(ll_rate_container.getChildCount() - 1);
        RotateAnimation rotateAnimation = new RotateAnimation(-45, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        rotateAnimation.setDuration(800);
        rotateAnimation.setRepeatCount(2);
        rotateAnimation.setRepeatMode(Animation.REVERSE);
        imgStar.startAnimation(rotateAnimation);
    }

    private void setStarNormal() {
        for (int i = 0; i < ll_rate_container.getChildCount(); i++) {
            ((ImageView) ll_rate_container.getChildAt(i)).setImageResource(R.mipmap.star_normal);
        }
    }

    private void animation(int pos) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pos < ll_rate_container.getChildCount()) {
                    // 从pos到ll_rate_container.getChildCount()-1，其中pos为自然数
                    ImageView imgStar = (ImageView) ll_rate_container.getChildAt(pos);
                    int nW = imgStar.getWidth();

                    int pos2[] = new int[2];
                    imgStar.getLocationInWindow(pos2);
                    Logger.i(TAG, "pos: " + pos2[0] + " " + pos2[1]);

                    if (Build.VERSION.SDK_INT <= 21) {
                        pos2[1] -= Utility.dip2px(mCtx, 45);
                    }

                    View portal = new View(mCtx);
                    portal.setBackgroundResource(R.drawable.shape_rate_circle);

                    int nCircle = Utility.dip2px(mCtx, 10);

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(nCircle, nCircle);

                    layoutParams.leftMargin = pos2[0] + (nW - nCircle) / 2;
                    layoutParams.topMargin = pos2[1] + (nW - nCircle) / 2;

                    portal.setLayoutParams(layoutParams);

                    rl_container.addView(portal);

                    // 做一个弹开的动画
                    ScaleAnimation scaleAnimation = new ScaleAnimation(1.2f, 0.3f, 1.2f, 0.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(300);
                    scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    imgStar.startAnimation(scaleAnimation);

                    imgStar.setImageResource(R.mipmap.star_check);

                    // 做一个扩大及闪烁的动画
                    ScaleAnimation sa = new ScaleAnimation(1f, fScaleY, 1f, fScaleY, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    AlphaAnimation aa = new AlphaAnimation(1, 0);


                    AnimationSet as = new AnimationSet(true);
                    as.setInterpolator(new LinearInterpolator());
                    as.setDuration(1200);
                    as.addAnimation(sa);
                    as.addAnimation(aa);
                    as.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            rl_container.getChildAt(pos + 1).setVisibility(View.GONE);
                            if (pos + 1 == ll_rate_container.getChildCount()) {
                                setStarNormal();
                                animateLast();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    portal.startAnimation(as);

                    animation(pos + 1);
                }
            }
        }, 160);

    }

    /**
     * Inflates dialog_rate_us with no parent; showDialogView then finds its views through mView.
     */
    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_rate_us, null);
    }
}
