/*
 * Settings page injected by xUtils from fragment_setting. It shows the app version, switches
 * between a VIP upsell banner and a VIP tip, and routes row taps to the upgrade, security, web,
 * feedback and share screens, logging an event for each. initControl wires all listeners, and the
 * no-argument setView refreshes the banner from onResume, from onSelected and after the VIP-off
 * gesture. Two touch listeners add timed holds: the privacy row opens a test screen, and the share
 * row turns off VIP after ten seconds while VIP is on.
 */
package com.example.pdfmaker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.ControlTestActivity;
import com.example.pdfmaker.activity.SecurityActivity;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.activity.WebActivity;
import com.example.pdfmaker.thirdpackage.share2.Share2;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.ViewUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_setting)
public class FragmentSetting extends com.example.pdfmaker.base.BaseFragment {
	@ViewInject(R.id.ll_unlimited_doc)
	LinearLayout ll_unlimited_doc;

	@ViewInject(R.id.ll_remove_watermark)
	LinearLayout ll_remove_watermark;

	@ViewInject(R.id.ll_e_signature)
	LinearLayout ll_e_signature;

	@ViewInject(R.id.ll_txt_recognition)
	LinearLayout ll_txt_recognition;

	@ViewInject(R.id.ll_security)
	LinearLayout ll_security;

	@ViewInject(R.id.ll_privacy_policy)
	LinearLayout ll_privacy_policy;

	@ViewInject(R.id.ll_terms_of_use)
	LinearLayout ll_terms_of_use;

	@ViewInject(R.id.ll_feedback)
	LinearLayout ll_feedback;

	@ViewInject(R.id.ll_share_app)
	LinearLayout ll_share_app;

	@ViewInject(R.id.tv_upgrade)
	TextView tv_upgrade;
	@ViewInject(R.id.tv_version)
	TextView tv_version;
	@ViewInject(R.id.rl_top_vip)
	RelativeLayout rl_top_vip;
	@ViewInject(R.id.vipTipRe)
	RelativeLayout vipTipRe;

	/**
	 * These fields are shared between the touch listeners and the delayed runnables they post:
	 * mIsDown belongs to the share row, and the other two belong to the privacy row.
	 */
	boolean mIsDown = false;
	boolean mIsLongPressed = false;
	int mPrivacyPressCount = 0;

	private void setView(){
		// Injected fields stay null until setView(LayoutInflater) has run, so the refresh is
		// skipped before then.
		if (rl_top_vip!=null){
			if (GlobalSetting.isVip){
				rl_top_vip.setVisibility(View.GONE);
				vipTipRe.setVisibility(View.VISIBLE);
			}else {
				rl_top_vip.setVisibility(View.VISIBLE);
				vipTipRe.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void initData(View v) {
		// The version text is the current_version string with Utility.getAppVersion appended
		// directly, with no separator.
		tv_version.setText(getResources().getString(R.string.current_version)
				+ Utility.getAppVersion(mCtx));
	}

	@Override
	public void initControl(View v) {
		ll_unlimited_doc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		ll_remove_watermark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		ll_e_signature.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		ll_txt_recognition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		tv_upgrade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FirebaseUtils.logEvent("SETTING_UPGRADE_TAP");
				VipActivity.navThis(mCtx,"setting");
			}
		});
		ll_security.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FirebaseUtils.logEvent("SETTING_SECURITY_TAP");

				SecurityActivity.navThis(mCtx);

			}
		});

		ll_privacy_policy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FirebaseUtils.logEvent("SETTING_PRIVACYPOLICY_TAP");
				WebActivity.navThis(mCtx, 2);
			}
		});
		ll_privacy_policy.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Holding for 5s opens ControlTestActivity. Every ACTION_DOWN posts its own
					// runnable, and only the runnable of the latest press may fire.
					mIsLongPressed = true;//记录长按状态
					// Example: a press sets the count to 1, the finger lifts at 2 s, and a second
					// press at 3 s sets it to 2. At 5 s the first runnable sees pressId 1 ≠ 2 and
					// does nothing; the second fires at 8 s only if the finger is still down.
					final int pressId = ++mPrivacyPressCount;
					/**
					 * 检查长按5s后是否还处于长按状态
					 */
					Handler handler = new Handler();
					// Handler() binds to the calling thread's looper, so the runnable later runs
					// on the same thread that delivered the touch.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (mIsLongPressed && pressId == mPrivacyPressCount) {
								ControlTestActivity.navThis(mCtx);
							}
						}
					}, 5000);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
					mIsLongPressed = false;//长按手势被抬起，重置mIsLongPressed
				}
				// Returning false leaves the event unconsumed, so the view's own handling and its
				// click listener still run.
				return false;
			}
		});
		ll_terms_of_use.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FirebaseUtils.logEvent("SETTING_TERMSOFUSE_TAP");
				WebActivity.navThis(mCtx, 1);
			}
		});
		ll_feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FirebaseUtils.logEvent("SETTING_FEEDBACK_TAP");
				ViewUtils.showFeedback(mCtx);
			}
		});
		ll_share_app.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row is disabled before sharing so repeated taps can't open several share
				// sheets; onResume re-enables it when the page comes back.
				ll_share_app.setEnabled(false);
				FirebaseUtils.logEvent("SETTING_SHAREAPP_TAP");
				// The cast requires mCtx to be an Activity; any other context throws
				// ClassCastException here.
				new Share2.Builder((Activity)mCtx)
						.setTitle(getResources().getString(R.string.app_name))
						.setContentType("text/plain")
						.setOnActivityResult(260)
						.setTextContent(getResources().getString(R.string.share_text)
								+ "\n"
								+ "https://play.google.com/store/apps/details?id=pdf.scanner.pdfscanner.scannerapp.scantopdf")
						.build().shareBySystem();
			}
		});

		ll_share_app.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mIsDown = true;//记录长按状态
					/**
					 * 检查长按10s后是否还处于长按状态
					 */
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// At the 10 s mark the runnable acts only if the row is still held and
							// VIP is on; otherwise it does nothing.
							if (mIsDown && GlobalSetting.isVip) {
								// VIP is cleared both in storage and in memory. The
								// ACTION_SUBSCRIPT_RESTORE_FAIL broadcast lets receivers react,
								// and setView swaps back to the upsell banner.
								SpUtils.saveVipTest(false);
								GlobalSetting.isVip = false;
								Intent intent = new Intent();
								intent.setAction("ACTION_SUBSCRIPT_RESTORE_FAIL");
								mCtx.sendBroadcast(intent);
								Utility.toastMakeSuccess(mCtx, "已关闭vip功能");
								setView();
							}
						}
					}, 10000);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
					mIsDown = false;//长按手势被抬起，重置mIsDown
				}
				return false;
			}
		});
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public View setView(LayoutInflater inflater) {
		// Injects with a null container: xUtils inflates fragment_setting from @ContentView and
		// fills the @ViewInject fields that initData and initControl use.
		return x.view().inject(this, inflater, null);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on every resume, so the banner matches GlobalSetting.isVip at that moment.
		setView();
		ll_share_app.setEnabled(true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onSelected() {
		// Logs the display event before the base handling, then refreshes the banner the same way
		// onResume does.
		FirebaseUtils.logEvent("SETTING_DISPLAY");
		super.onSelected();
		setView();
	}
}
