/*
 * Runs the document camera on the legacy android.hardware.Camera API, which navThis picks below
 * API 30 (NewCamera2Activity is started otherwise). A shutter tap goes through takePhoto, whose
 * JPEG callback has savePhoto write and re-orient the picture inside a background dialog and
 * append it to imageFileList; the thumbnail, count and fly-in animation are then updated on the UI
 * thread. A ViewPager of blank pages with a MagicIndicator switches between to-text, docs, ID-card
 * and QR modes by rewriting from, and mode changes empty the list through clearCapture. Continuing
 * hands the list to Cut2Activity, CutActivity or navMultiplyPage, which compresses and crops each
 * image before opening MulPageListEditActivity, while "replace" and "addEdit" callers get the
 * images back directly. onCreate has to run initView before initData, because initData reads the
 * from value and the list that initView sets up; onResume reopens the camera and resets capture
 * state each time the screen comes back.
 */
package com.example.pdfmaker.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.elvishew.xlog.XLog;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.qrcode.QRCodeActivity;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.callback.IOnRequestPermissionCallback;
import com.example.pdfmaker.common.LauncherUtil;
import com.example.pdfmaker.dialog.ExportProgressDialog;
import com.example.pdfmaker.fragment.FragmentEmpty;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.DensityUtil;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.Logger;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.PopupVipTips;
import com.example.pdfmaker.utils.SensorEvent;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.view.camera.CameraPreview;
import com.example.pdfmaker.view.camera.OverCameraView;
import com.example.pdfmaker.view.helper.ViewEditFilterHelper;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.google.zxing.Result;
import com.gyf.immersionbar.ImmersionBar;
import com.lihang.ShadowLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.selrarix.CaptureEngine;
import com.top.zibin.luban.Luban;
import com.zxing.view.ViewfinderView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ClipPagerTitleView;

import org.xutils.view.annotation.ViewInject;

@SuppressLint({ "NewApi", "SimpleDateFormat" })
public class NewCameraActivity extends BaseActivity {
	// 镜头对焦一次的时间
	private final static int DELAY_FOCUS_TIME = 3000;

	// 预览图显示的画布大小（dp）
	private int preview_width = 30;
	private int preview_height = 44;

	@ViewInject(R.id.img_guider)
	ImageView img_guider;
	@ViewInject(R.id.img_guider_preview)
	ImageView img_guider_preview;
	@ViewInject(R.id.ll_guider)
	LinearLayout ll_guider;
	@ViewInject(R.id.tv_skip)
	TextView tv_skip;
	@ViewInject(R.id.tv_next)
	TextView tv_next;
	@ViewInject(R.id.lot_animation)
	LottieAnimationView lot_animation;
	@ViewInject(R.id.viewfinder_view)
	ViewfinderView viewfinder_view;
	@ViewInject(R.id.backView)
	private ImageView backView;
	@ViewInject(R.id.importImageView)
	private ImageView importImageView;
	@ViewInject(R.id.closeImageView)
	private ImageView closeImageView;
	@ViewInject(R.id.iv_preview_image)
	private ImageView iv_preview_image;
	@ViewInject(R.id.countView)
	private TextView countView;
	@ViewInject(R.id.toolbarView)
	private LinearLayout toolbarView;
	@ViewInject(R.id.rl_take_image)
	private RelativeLayout rl_take_image;
	@ViewInject(R.id.photoView)
	private RoundedImageView photoView;
	@ViewInject(R.id.gridImageView)
	private ImageView gridImageView;
	@ViewInject(R.id.photoAllView)
	RelativeLayout photoAllView;
	@ViewInject(R.id.photoAllView_1)
	RelativeLayout photoAllView_1;
	@ViewInject(R.id.img_back)
	ImageView img_back;
	@ViewInject(R.id.ll_rect_a4)
	View ll_rect_a4;
	@ViewInject(R.id.ll_rect_passport)
	View ll_rect_passport;
	@ViewInject(R.id.tv_tap_camera_tips)
	TextView tv_tap_camera_tips;
	@ViewInject(R.id.tv_double_page_tip)
	TextView tv_double_page_tip;
	@ViewInject(R.id.countView_1)
	TextView countView_1;
	@ViewInject(R.id.photoView_1)
	RoundedImageView photoView_1;
	@ViewInject(R.id.gridAllView)
	private RelativeLayout gridAllView;
	@ViewInject(R.id.flashImageView)
	private ImageView flashImageView;
	@ViewInject(R.id.nextStepTextView)
	private TextView nextStepTextView;
	@ViewInject(R.id.nextStepView)
	private ShadowLayout nextStepView;
	@ViewInject(R.id.preAllView)
	private FrameLayout preAllView;
	@ViewInject(R.id.ll_center)
	LinearLayout ll_center;

	@ViewInject(R.id.img_batch_scann)
	ImageView img_batch_scann;
	@ViewInject(R.id.tv_batch_scann)
	TextView tv_batch_scann;

	@ViewInject(R.id.ll_batch_scann_container)
	LinearLayout ll_batch_scann_container;

	// Each child of this container is cast to a LinearLayout whose child 0 is the underline view
	// and whose child 1 is either a TextView or a LinearLayout wrapping one. onPageSelected and
	// resetAllIndicator rely on this shape, and initView hides child 1 when an existing document
	// is being edited.
	@ViewInject(R.id.rl_indicator_container)
	RelativeLayout rl_indicator_container;

	@ViewInject(R.id.magic_indicator)
	MagicIndicator magic_indicator;
	@ViewInject(R.id.vp_scroll)
	ViewPager vp_scroll;

	@ViewInject(R.id.ll_id_card_container)
	LinearLayout ll_id_card_container;

	@ViewInject(R.id.ll_import)
	LinearLayout ll_import;

	@ViewInject(R.id.img_next)
	ImageView img_next;

	@ViewInject(R.id.ll_passport)
	LinearLayout ll_passport;

	@ViewInject(R.id.ll_double_side)
	LinearLayout ll_double_side;

	// For each of the three ID-card layouts, child 0 gets the blue border drawable when that
	// layout is chosen and a null background otherwise. The three click handlers in initView keep
	// exactly one of them bordered.
	@ViewInject(R.id.ll_single_side)
	LinearLayout ll_single_side;

	@ViewInject(R.id.rl_center_passport)
	RelativeLayout rl_center_passport;

	@ViewInject(R.id.view_l_h_pp)
	View view_l_h_pp;
	@ViewInject(R.id.view_r_h_pp)
	View view_r_h_pp;

	@ViewInject(R.id.rl_center_a4)
	RelativeLayout rl_center_a4;

	@ViewInject(R.id.view_l_h_a4)
	View view_l_h_a4;
	@ViewInject(R.id.view_r_h_a4)
	View view_r_h_a4;

	@ViewInject(R.id.tv_batch_scann_tip)
	TextView tv_batch_scann_tip;

	public Handler getHandler() {
		return null;
	}

	public void drawViewfinder() {
		viewfinder_view.drawViewfinder();
	}

	public ViewfinderView getViewfinderView() {
		return viewfinder_view;
	}

	// Mode string that most branches test: "doc", "imageToText", "scanIdCard", "qrcode",
	// "replace", "addEdit", "idCard", "importPicture" or "smartScan". initView turns a null or
	// empty extra into "doc", and onPageSelected overwrites it whenever the user swipes to another
	// mode.
	String from = null;

	// 批量扫描保存的图片
	ArrayList<ImageFile> imageFileList;
	// Document being extended, when the caller passes one. Its from_ and subfrom choose the
	// ID-card layout in initView and clearCapture, its subfrom sets the capture mode in
	// importImage, and it is passed on unchanged to every following screen.
	private PdfFile pdfFile;

	// Created 100 ms into initView. It supplies one blank FragmentEmpty per title in mArrayPagers,
	// so the pages exist only to let the user swipe between modes.
	EmptyAdapter mAdapterEmpty;

	PopupVipTips mPopupVipTips;

	// Value of the "cameraMode" extra. Only "idCard_Double" changes behaviour: the delayed setup
	// in initView jumps to page 2 and selects the double-side layout.
	private String mszCameraMode;

	// Runs last in onCreate, after initView has set from and created imageFileList; calling it
	// earlier would fail on imageFileList.clear(). It reads the pdfFile extra a second time and
	// removes it, so later reads of that extra from this intent return null.
	@Override
	protected void initData() {
		Intent intent = this.getIntent();
		if (intent != null) {
			if ("scanIdCard".equals(from)) {
				imageFileList.clear();
				photoAllView.setVisibility(View.INVISIBLE);
				nextStepView.setVisibility(View.GONE);
			}
		}
		PdfFile pdfFile = (PdfFile) getIntent().getSerializableExtra("pdfFile");
		if (pdfFile != null) {
			this.pdfFile = pdfFile;
			intent.removeExtra("pdfFile");
		}
	}

	// Main-looper handler shared by the focus-reset runnable, the delayed overlay focus in
	// setCameraPreview and the tip-hiding runnable. showThisTips removes its own runnable before
	// posting it again.
	private Handler mHandler = new Handler(Looper.getMainLooper());

	// Passes visibility changes on to the shared SensorEvent instance whose focus listener
	// onCreate installs, together with the matching call in onStop.
	@Override
	protected void onStart() {
		super.onStart();
		if (sensorEvent != null) {
			sensorEvent.onStart();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (sensorEvent != null) {
			sensorEvent.onStop();
		}
	}

	// Two dialogs are needed because takePhoto shows mProgDlg as a plain overlay while
	// mProgTakePhotoDlg runs the save task. mProgDlg also runs the crop task in navMultiplyPage
	// and the delete task behind img_back.
	ProgressDlg mProgDlg;
	ProgressDlg mProgTakePhotoDlg;

	// Obtained through SensorEvent.getInstance() in onCreate. lockFocus and unlockFocus bracket
	// every focus and capture, and isFocusLocked stops the sensor-driven refocus while one of them
	// is in progress.
	SensorEvent sensorEvent;

	// Page titles and the adapter's page count. initView starts with four titles whose order
	// matches positions 0 to 3 in onPageSelected, then cuts the array to one title when an
	// existing document is being edited.
	String[] mArrayPagers = null;

	// Every overload ends in the five-argument form. This one passes an empty from and cameraMode,
	// and initView then treats the empty from as "doc".
	public static void navThis(Context ctx) {
		navThis(ctx, "", "");

	}

	public static void navThis(Context ctx, String from) {
		navThis(ctx, from, "");

	}

	// Goes through the four-argument overload, which sets cameraMode to "docs"; that value matches
	// none of the modes initView tests.
	public static void navThis(Context ctx, String from, PdfFile pdfFile) {
		navThis(ctx, from, pdfFile, null);
	}

	public static void navThis(Context ctx, String from, String cameraMode) {
		navThis(ctx, from, null, null, cameraMode);
	}

	public static void navThis(Context ctx, String from, PdfFile pdfFile, ArrayList<ImageFile> imageFiles) {
		navThis(ctx, from, pdfFile, imageFiles, "docs");
	}

	// ctx has to be an Activity, because it is cast for startActivityForResult. The result comes
	// back under RQ_SELECTED_IMAGE, and this activity's own onActivityResult passes that code back
	// up and finishes.
	public static void navThis(Context ctx, String from, PdfFile pdfFile, ArrayList<ImageFile> imageFiles,
			String cameraMode) {

		Intent intent = null;
		// Screens below API 30 get this class; API 30 and above get the Camera2 version, and both
		// receive the same extras.
		if (Build.VERSION.SDK_INT < 30) {
			intent = new Intent(ctx, NewCameraActivity.class);
			XLog.e("android " + Build.VERSION.SDK_INT + "  用老版camera api");
		} else {
			intent = new Intent(ctx, NewCamera2Activity.class);
			XLog.e("android " + Build.VERSION.SDK_INT + "  用camera2");
		}
		intent.putExtra("from", from);
		intent.putExtra("pdfFile", pdfFile);
		intent.putExtra("cameraMode", cameraMode);
		// arrayImages is attached only when a list is given. Without it initView reads null and
		// creates an empty list.
		if (imageFiles != null) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("arrayImages", imageFiles);
			intent.putExtras(bundle);
		}
		((Activity) ctx).startActivityForResult(intent, ConstValue.RQ_SELECTED_IMAGE);
		((Activity) ctx).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	// Reads the extras, chooses the mode and page titles, restores the thumbnail for images passed
	// in and installs every click handler. The pager adapter and indicator are built 100 ms later,
	// and initArea sizes the A4 and passport frames.
	@Override
	protected void initView() {
		mArrayPagers = new String[] { getString(R.string.to_text), getString(R.string.docs),
				getString(R.string.id_card), getString(R.string.qr_code) };
		FirebaseUtils.logEvent("CAMERA_DISPLAY");
		super.initView();

		mProgDlg = new ProgressDlg(mCtx);
		mProgTakePhotoDlg = new ProgressDlg(mCtx);
		// 判断当前打开的Activity

		LauncherUtil.addAcvivity(this);
		// This has to be read before the null check below turns an empty value into "doc".
		from = getIntent().getStringExtra("from");
		// The shot limit is the import's static one, which a finished import may have left at 1
		// or 2; the camera starts from the default, as the import does.
		ImportActivity.MAX_SELECTED_COUNT = 200;
		// May be null when the caller passed no images. The list is created further down, after
		// the mode has been chosen.
		imageFileList = (ArrayList<ImageFile>) getIntent().getSerializableExtra("arrayImages");
		pdfFile = (PdfFile) getIntent().getSerializableExtra("pdfFile");
		mszCameraMode = getIntent().getStringExtra("cameraMode");
		if (Utility.isNullOrEmpty(from)) {
			from = "doc";
		}

		// Editing an existing document: the mode comes from pdfFile or, for "replace" and
		// "addEdit" without one, from the static PageListActivity.FROM and SUBFROM that
		// navMultiplyPage stored on the previous pass.
		if (pdfFile != null || from.equals("replace") || from.equals("addEdit")) {
			rl_indicator_container.getChildAt(1).setVisibility(View.INVISIBLE);
			String mszFrom = "";
			String mszSubfrom = "";
			if (pdfFile != null) {
				mszFrom = pdfFile.from_;
				mszSubfrom = pdfFile.subfrom;
			} else {
				mszFrom = PageListActivity.FROM;
				mszSubfrom = PageListActivity.SUBFROM;
			}
			// Copying subfrom here lets the double-side rules in takePhoto and photoAllView apply
			// while editing an existing ID card.
			mszIdCardCaptureMode = mszSubfrom;
			if ("scanIdCard".equals(Utility.getSafeString(mszFrom))) {
				ll_import.setVisibility(View.INVISIBLE);
				ll_id_card_container.setVisibility(View.VISIBLE);

				((TextView) ll_center.getChildAt(1)).setText(R.string.id_card);

				mArrayPagers = new String[] { getString(R.string.id_card) };

				// Each ID subfrom hides the other layout choices and shows its own frame: the A4
				// frame for single and double, the passport frame for passport.
				if ("idCard_Single".equals(Utility.getSafeString(mszSubfrom))) {
					ll_single_side.performClick();
					ll_double_side.setVisibility(View.GONE);
					ll_passport.setVisibility(View.GONE);
					ll_rect_a4.setVisibility(View.VISIBLE);
				} else if ("idCard_Double".equals(Utility.getSafeString(mszSubfrom))) {
					ll_single_side.setVisibility(View.GONE);
					ll_double_side.performClick();
					ll_passport.setVisibility(View.GONE);
					ll_rect_a4.setVisibility(View.VISIBLE);
					tv_double_page_tip.setVisibility(View.VISIBLE);
					// Index 1 means the back page of a double-sided card is being edited, so the
					// tip reads "back page". The value is reset to -1 just below, so it affects
					// only this launch.
					if (GlobalSetting.mCurrentEditDoublePageIndex == 1) {
						tv_double_page_tip.setText(R.string.back_page);
					}

				} else if ("idCard_Passport".equals(Utility.getSafeString(mszSubfrom))) {
					ll_single_side.setVisibility(View.GONE);
					ll_double_side.setVisibility(View.GONE);
					ll_passport.performClick();
					ll_rect_passport.setVisibility(View.VISIBLE);
				}

			} else if ("imageToText".equals(mszSubfrom)) {
				mArrayPagers = new String[] { getString(R.string.to_text) };
			} else {
				mArrayPagers = new String[] { getString(R.string.docs) };
			}

		}
		// Reset after it is read, so that a later camera launch that does not set it starts from
		// the front page.
		GlobalSetting.mCurrentEditDoublePageIndex = -1;
		if (imageFileList == null) {
			imageFileList = new ArrayList<ImageFile>();
		}

		if (from.equals("idCard")) {
			ll_id_card_container.setVisibility(View.VISIBLE);
		}

		// Images passed in from an earlier pass are shown as a thumbnail of the first image with
		// the total count. The batch toggle is hidden because the screen is already past its first
		// shot.
		if (imageFileList.size() > 0) {
			Glide.with(this).load(new File(imageFileList.get(0).imagePath))
					.override(DensityUtil.dp2px(mCtx, preview_width), DensityUtil.dp2px(mCtx, preview_height))
					.into(photoView);

			Glide.with(this).load(new File(imageFileList.get(0).imagePath))
					.override(DensityUtil.dp2px(mCtx, preview_width), DensityUtil.dp2px(mCtx, preview_height))
					.into(photoView_1);

			countView.setText(String.valueOf(imageFileList.size()));

			countView_1.setText(countView.getText());

			photoAllView.setVisibility(View.VISIBLE);

			ll_batch_scann_container.setVisibility(View.INVISIBLE);

		}

		setFocusTouchListener();
		// The confirmation dialog appears only when there are captures to lose; with an empty list
		// the screen closes at once.
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (imageFileList.size() > 0) {
					ViewUtils.showCameraNoteTip(mCtx, new BaseDialogView.IOnClickedWithParamCallback() {

						@Override
						public void onOk(String value) {
							FirebaseUtils.logEvent("CAMERA_EXIT_TAP");
							NewCameraActivity.this.finish();
						}
					});
				} else {
					NewCameraActivity.this.finish();
				}

			}
		});

		((View) importImageView.getParent()).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Only the analytics event name depends on the mode; every mode then runs
				// importImage.
				if ("qrcode".equals(from)) {
					FirebaseUtils.logEvent("CAMERA_QRCODE_IMPORT_TAP");
				} else if ("imageToText".equals(from)) {
					FirebaseUtils.logEvent("CAMERA_2TEXT_IMPORT_TAP");
				} else {
					FirebaseUtils.logEvent("CAMERA_IMAGE_TAP");
				}

				importImage();
			}
		});

		// The selected state of img_batch_scann is the batch-mode flag that takePhoto and
		// loadPreviewImage read. When it is off, the docs and to-text modes continue to the next
		// screen right after each shot. Each toggle also shows a 2-second tip naming the new mode.
		ll_batch_scann_container.setOnClickListener(v -> {
			img_batch_scann.setSelected(!img_batch_scann.isSelected());
			if (img_batch_scann.isSelected()) {

				if ("doc".equals(from)) {
					FirebaseUtils.logEvent("CAMERA_BATCHSCAN_ON");
				} else if ("imageToText".equals(from)) {
					FirebaseUtils.logEvent("CAMERA_2TEXT_BATCHSCAN_ON");
				}
				img_batch_scann.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.theme_btn_color)));
				tv_batch_scann.setTextColor(getResources().getColor(R.color.theme_btn_color));
				showThisTips(getResources().getString(R.string.batch_scan));
			} else {
				if ("doc".equals(from)) {
					FirebaseUtils.logEvent("CAMERA_BATCHSCAN_OFF");
				} else if ("imageToText".equals(from)) {
					FirebaseUtils.logEvent("CAMERA_2TEXT_BATCHSCAN_OFF");
				}
				img_batch_scann.setImageTintList(ColorStateList.valueOf(Color.WHITE));
				tv_batch_scann.setTextColor(Color.WHITE);
				showThisTips(getResources().getString(R.string.single_scan));
			}
		});

		// While the guide preview is visible, the shutter runs the sample image flow instead. A
		// capture is refused once the list reaches MAX_SELECTED_COUNT. The literal
		// "49" in tip4 is replaced with that limit.
		rl_take_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (img_guider_preview.getVisibility() == View.VISIBLE) {
					navGuilderTest();
					return;
				}
				if (imageFileList.size() >= ImportActivity.MAX_SELECTED_COUNT) {
					String errorTxt = getResources().getString(R.string.tip4).replace("49",
							"" + ImportActivity.MAX_SELECTED_COUNT);
					Toast.makeText(NewCameraActivity.this, errorTxt, Toast.LENGTH_SHORT).show();
					return;
				}

				// Hidden before the capture starts, so that it is not visible while the picture is
				// taken.
				closeImageView.setVisibility(View.GONE);

				if ("imageToText".equals(from)) {
					FirebaseUtils.logEvent("CAMERA_2TEXT_CAMERA_TAP");
				} else if (!"qrcode".equals(from)) {
					Bundle bundle = null;
					FirebaseUtils.logEvent("CAMERA_CAMERA_TAP", bundle);

				}

				// 拍摄异步过程
				takePhoto();

				// Records the guide flag through SpUtils, which onCreate checks before playing the
				// Lottie guide, and hides the guide animation on screen.
				SpUtils.setIsNotFirstCameraGuider();
				lot_animation.setVisibility(View.INVISIBLE);
			}

		});

		flashImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if ("qrcode".equals(from)) {
					FirebaseUtils.logEvent("CAMERA_QRCODE_FLASH_TAP");
				} else {

					FirebaseUtils.logEvent("CAMERA_FLASH_TAP");
				}
				switchFlash();
			}
		});

		// The visibility of gridAllView holds the grid state, and the icon is switched to match
		// it.
		gridImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				FirebaseUtils.logEvent("CAMERA_GRIDLINES_TAP");
				if (gridAllView.getVisibility() == View.GONE) {
					gridAllView.setVisibility(View.VISIBLE);
					gridImageView.setImageResource(R.mipmap.ic_grid_on);
				} else {
					gridAllView.setVisibility(View.GONE);
					gridImageView.setImageResource(R.mipmap.ic_grid_off);
				}

			}
		});

		// The continue action, also reached through img_next and after each single shot in docs or
		// to-text mode. Double-sided ID capture needs both sides unless a single page is being
		// replaced. After that, "addEdit" returns the list to the caller, to-text and ID modes
		// crop through navMultiplyPage, and other modes send one image to Cut2Activity and several
		// to navMultiplyPage.
		photoAllView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if ("idCard_Double".equals(mszIdCardCaptureMode)
						&& !"replace".equals(from)) {
					if (imageFileList.size() < 2) {
						Utility.toastMakeError(mCtx, getResources().getString(R.string.please_capture_both));
						return;
					}
				}
				// Set on every route taken by this handler, before any of the following screens is
				// opened.
				GlobalSetting.isAutoCrop = true;
				Bundle bundle = new Bundle();
				bundle.putString("num", imageFileList.size() + "");
				Bundle bundle_2 = new Bundle();
				bundle_2.putString("num_2", imageFileList.size() + "");
				if ("addEdit".equals(from)) {
					/**
					 * 续扫动作直接返回文件列表
					 */
					Intent intent = new Intent();
					intent.putExtra("arrayImages", imageFileList);
					setResult(Activity.RESULT_OK, intent);
					finish();
				} else if (from.equals("imageToText")) {

					if (imageFileList.size() == 1) {
						FirebaseUtils.logEvent("CAMERA_2TEXT_PHOTOSINGLE_TAP");
					} else {
						FirebaseUtils.logEvent("CAMERA_2TEXT_PHOTOBATCH_TAP");
					}

					navMultiplyPage();
				} else if (from.equals("scanIdCard")) {
					navMultiplyPage();
				} else {
					if (imageFileList.size() == 1) {
						FirebaseUtils.logEvent("CAMERA_PHOTOSINGLE_TAP", bundle);
						FirebaseUtils.logEvent("CAMERA_PHOTOSINGLE_TAP_2", bundle_2);

						// A single image has not been through navMultiplyPage, so its current and
						// temp paths are set to the raw capture, and it takes the current filter
						// type.
						imageFileList.get(0).filterType = ViewEditFilterHelper.getFilterType();
						imageFileList.get(0).szCurrentImagePath = imageFileList.get(0).imagePath;
						imageFileList.get(0).imageTmpPath = imageFileList.get(0).imagePath;
						Cut2Activity.navThis(mCtx, from, pdfFile, imageFileList);
					} else {
						FirebaseUtils.logEvent("CAMERA_PHOTOBATCH_TAP", bundle);
						FirebaseUtils.logEvent("CAMERA_PHOTOBATCH_TAP_2", bundle_2);
						navMultiplyPage();
					}

				}

			}
		});

		// Uses the same continue logic as tapping the thumbnail.
		img_next.setOnClickListener(v -> {
			photoAllView.performClick();
		});

		// Passes the list under the key "imageFileList", not "arrayImages", together with from and
		// pdfFile. With an empty list only the tip12 toast is shown.
		nextStepTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (imageFileList.size() > 0) {
					Intent intent = new Intent();
					intent.setClass(mCtx, CutActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("imageFileList", imageFileList);
					intent.putExtras(bundle);
					intent.putExtra("from", from);
					intent.putExtra("pdfFile", pdfFile);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				} else {
					Toast.makeText(mCtx, R.string.tip12, Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Discards the captures after confirmation. With images present, the files are deleted
		// inside a background progress dialog and the screen closes in onMainExecute; the screen
		// closes right away when the list is empty or the activity is already destroyed.
		img_back.setOnClickListener(v -> {
			ViewUtils.showCameraNoteTip(mCtx, new BaseDialogView.IOnClickedWithParamCallback() {

				@Override
				public void onOk(String value) {

					if (imageFileList != null && imageFileList.size() > 0) {

						if (mCtx != null && !isDestroyed()) {
							mProgDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {

								@Override
								public Object doInBackground(String... paramVarArgs) {
									if (imageFileList != null && imageFileList.size() > 0) {
										for (int i = 0; i < imageFileList.size(); i++) {
											ImageFile imageFile = imageFileList.get(i);
											FileUtils.delete(imageFile.imagePath);
											// When the capture and the current path are the same
											// file, imagePath is moved to szOriginA4Path before
											// the current path is deleted. For a cropped image
											// both the raw capture and the crop are removed.
											if (imageFile.imagePath.equals(imageFile.szCurrentImagePath)) {

												imageFile.imagePath = imageFile.szOriginA4Path;
											}

											if (!Utility.isNullOrEmpty(imageFile.szCurrentImagePath)) {
												FileUtils.delete(imageFile.szCurrentImagePath);
											}

										}

									}
									return null;
								}

								@Override
								public void onMainExecute(Object paramObject) {

									FirebaseUtils.logEvent("CAMERA_EXIT_TAP");
									NewCameraActivity.this.finish();
								}
							}, false);
						} else {
							FirebaseUtils.logEvent("CAMERA_EXIT_TAP");
							NewCameraActivity.this.finish();
						}

					} else {
						FirebaseUtils.logEvent("CAMERA_EXIT_TAP");
						NewCameraActivity.this.finish();
					}
				}
			});

		});

		// A swipe resets every mode-specific control, highlights the selected indicator and sets
		// from by position. clearCapture then drops any images taken in the previous mode.
		vp_scroll.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				ll_id_card_container.setVisibility(View.GONE);
				ll_rect_a4.setVisibility(View.GONE);
				ll_rect_passport.setVisibility(View.GONE);
				ll_batch_scann_container.setVisibility(View.INVISIBLE);
				mszIdCardCaptureMode = "";
				tv_double_page_tip.setVisibility(View.INVISIBLE);
				photoAllView.setVisibility(View.INVISIBLE);
				nextStepView.setVisibility(View.GONE);
				tv_tap_camera_tips.setVisibility(View.GONE);
				resetAllIndicator();
				// Same child shape that resetAllIndicator walks: the underline is made visible and
				// the title is set to the highlight colour.
				LinearLayout curLL = (LinearLayout) rl_indicator_container.getChildAt(position);
				curLL.getChildAt(0).setVisibility(View.VISIBLE);
				if (curLL.getChildAt(1) instanceof LinearLayout) {
					LinearLayout ll_vp = (LinearLayout) curLL.getChildAt(1);
					TextView tv = (TextView) ll_vp.getChildAt(0);
					tv.setTextColor(android.graphics.Color.parseColor("#297ee6"));

				} else {
					TextView tv = (TextView) curLL.getChildAt(1);
					tv.setTextColor(android.graphics.Color.parseColor("#297ee6"));
				}

				viewfinder_view.setVisibility(View.INVISIBLE);

				if (position == 0) {
					FirebaseUtils.logEvent("CAMERA_2TEXT_DISPLAY");
					from = "imageToText";
				} else if (position == 1) {
					FirebaseUtils.logEvent("CAMERA_DOCS_DISPLAY");
					from = "doc";
					tv_tap_camera_tips.setVisibility(View.VISIBLE);
				} else if (position == 2) {
					FirebaseUtils.logEvent("CAMERA_IDCARD_DISPLAY");
					ll_id_card_container.setVisibility(View.VISIBLE);
					ll_double_side.performClick();
					from = "scanIdCard";
				} else if (position == 3) {
					// The QR page opens its own screen and returns before mLastPosition changes.
					// The RQ_QRCODE branch of onActivityResult uses that older position to move
					// the pager back.
					QRCodeActivity.navThis(mCtx);
					return;
				}
				mLastPosition = position;

				// Runs after from has been updated, because clearCapture decides which controls to
				// show from the new mode.
				clearCapture();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// clearCapture runs first so that images from another ID layout are not mixed into this
		// one. The mode string set here is what takePhoto, photoAllView and navMultiplyPage test.
		ll_single_side.setOnClickListener(v -> {
			FirebaseUtils.logEvent("CAMERA_IDCARD_SINGLE_TAP");
			clearCapture();
			mszIdCardCaptureMode = "idCard_Single";
			tv_double_page_tip.setVisibility(View.INVISIBLE);
			ll_rect_a4.setVisibility(View.VISIBLE);
			ll_rect_passport.setVisibility(View.GONE);
			ll_single_side.getChildAt(0).setBackground(getResources().getDrawable(R.drawable.shape_border_blue_1));
			ll_passport.getChildAt(0).setBackground(null);
			ll_double_side.getChildAt(0).setBackground(null);

		});

		// Double-side capture counts shots in nCameraCount. It is reset to 1 here and the tip goes
		// back to "front page"; takePhoto then raises the count once per shot.
		ll_double_side.setOnClickListener(v -> {
			FirebaseUtils.logEvent("CAMERA_IDCARD_DOUBLE_TAP");
			clearCapture();
			mszIdCardCaptureMode = "idCard_Double";
			tv_double_page_tip.setVisibility(View.VISIBLE);
			ll_rect_a4.setVisibility(View.VISIBLE);
			ll_rect_passport.setVisibility(View.GONE);
			ll_double_side.getChildAt(0).setBackground(getResources().getDrawable(R.drawable.shape_border_blue_1));
			ll_passport.getChildAt(0).setBackground(null);
			ll_single_side.getChildAt(0).setBackground(null);
			tv_double_page_tip.setText(getResources().getString(R.string.front_page));
			nCameraCount = 1;
		});

		// The passport layout swaps the A4 frame for the taller passport frame that initArea
		// sized.
		ll_passport.setOnClickListener(v -> {
			FirebaseUtils.logEvent("CAMERA_IDCARD_PASSPORT_TAP");
			clearCapture();
			mszIdCardCaptureMode = "idCard_Passport";
			tv_double_page_tip.setVisibility(View.INVISIBLE);
			ll_rect_a4.setVisibility(View.GONE);
			ll_rect_passport.setVisibility(View.VISIBLE);
			ll_single_side.getChildAt(0).setBackground(null);
			ll_double_side.getChildAt(0).setBackground(null);
			ll_passport.getChildAt(0).setBackground(getResources().getDrawable(R.drawable.shape_border_blue_1));
		});

		// Builds the pager adapter and title strip 100 ms after initView, then jumps to the page
		// for the starting mode. A cameraMode of "idCard_Double" overrides the side that was
		// chosen, and the import and smart-scan entry points hide the whole mode strip.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mAdapterEmpty = new EmptyAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
				vp_scroll.setAdapter(mAdapterEmpty);
				initIndicatorNav();
				ViewPagerHelper.bind(magic_indicator, vp_scroll);
				if ("imageToText".equals(from)) {
					vp_scroll.setCurrentItem(0);
				} else if ("doc".equals(from)) {
					vp_scroll.setCurrentItem(1);
				} else if ("scanIdCard".equals(from)) {
					vp_scroll.setCurrentItem(2);
					ll_single_side.performClick();
				}

				if ("idCard_Double".equals(mszCameraMode)) {
					vp_scroll.setCurrentItem(2);
					ll_double_side.performClick();
				}
				if ("importPicture".equals(from) || "smartScan".equals(from)) {
					vp_scroll.setVisibility(View.GONE);
					((View) magic_indicator.getParent()).setVisibility(View.GONE);
					magic_indicator.setVisibility(View.GONE);
				}
			}
		}, 100);
		// Called last, after the click handlers have been installed; the passport part waits for
		// layout through post.
		initArea();
	}

	// Sizes the two framing guides. The A4 frame is 80% of the screen width with a fixed ratio: on
	// a 1080 px wide screen it is 864 px wide and (int)(864 × 0.7070707) = 610 px high. The side
	// bars get the same height as the frame.
	private void initArea() {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl_center_a4.getLayoutParams();
		float width = mCtx.getResources().getDisplayMetrics().widthPixels * 0.8f;
		layoutParams.width = (int) width;
		layoutParams.height = (int) (width * 0.7070707f);

		view_l_h_a4.getLayoutParams().height = layoutParams.height;
		view_r_h_a4.getLayoutParams().height = layoutParams.height;

		// Posted so that preAllView has been laid out and getHeight returns its real height.
		preAllView.post(new Runnable() {

			@Override
			public void run() {
				float preHeight = preAllView.getHeight();

				// 140 dp of the preview height is held back before the passport frame is fitted.
				preHeight -= Utility.dip2px(mCtx, 140);

				float width = mCtx.getResources().getDisplayMetrics().widthPixels * 0.8f;
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl_center_passport.getLayoutParams();

				// The passport frame is 1.408 times as tall as it is wide. If that height does not
				// fit, the height is clamped and the width is scaled as 250/352 of it, which keeps
				// the same ratio; for example a width of 864 would need 1216 px, so with 1000 px
				// free the frame becomes about 710 × 1000.
				float height = width * 1.408f;
				if (height > preHeight) {

					width = 250 * (preHeight / 352f);
					height = preHeight;
				}
				layoutParams.width = (int) width;
				layoutParams.height = (int) height;

				view_l_h_pp.getLayoutParams().height = layoutParams.height;
				view_r_h_pp.getLayoutParams().height = layoutParams.height;

			}
		});

	}

	private void initIndicator() {
		for (int i = 0; i < rl_indicator_container.getChildCount(); i++) {

			LinearLayout ll_ = (LinearLayout) rl_indicator_container.getChildAt(i);

			ll_.setTag(i);
			ll_.setOnClickListener(view -> {
				int index = Utility.getSafeInt32(view.getTag());
				vp_scroll.setCurrentItem(index);
			});

		}
	}

	/**
	 * @category 拍摄次数
	 */
	int nCameraCount = 1;
	CommonNavigator mCommonNavigator;

	// Builds the scrolling title strip from mArrayPagers. The half-screen padding on both sides
	// lets the first and last titles scroll to the centre, and the line indicator in the theme
	// colour sits 34 dp below the top.
	private void initIndicatorNav() {

		mCommonNavigator = new CommonNavigator(mCtx, false);

		mCommonNavigator.setAdjustMode(false);
		mCommonNavigator.setSkimOver(true);

		int padding = UIUtil.getScreenWidth(this) / 2;

		mCommonNavigator.setRightPadding(padding);
		mCommonNavigator.setLeftPadding(padding);

		mCommonNavigator.setAdapter(new CommonNavigatorAdapter() {

			@Override
			public int getCount() {
				return mArrayPagers.length;
			}

			@SuppressLint("NewApi")
			@Override
			public IPagerIndicator getIndicator(Context context) {
				LinePagerIndicator indicator = new LinePagerIndicator(context);

				indicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT);
				indicator.setTopMargin(Utility.dip2px(mCtx, 34));
				indicator.setColors(false, mArrayPagers.length, getResources().getColor(R.color.theme_btn_color));
				return indicator;
			}

			@Override
			public IPagerTitleView getTitleView(Context context, final int index) {
				ClipPagerTitleView simplePagerTitleView = new ClipPagerTitleView(context);

				simplePagerTitleView.setText(mArrayPagers[index]);
				simplePagerTitleView.setTextColor(Color.WHITE);

				simplePagerTitleView.setTextSize(Utility.dip2px(mCtx, 12));
				simplePagerTitleView.setClipColor(getResources().getColor(R.color.theme_btn_color));
				simplePagerTitleView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						vp_scroll.setCurrentItem(index);
					}
				});

				simplePagerTitleView.setTag(index);
				simplePagerTitleView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						vp_scroll.setCurrentItem(Utility.getSafeInt32(view.getTag()));
					}
				});
				return simplePagerTitleView;

			}
		});

		magic_indicator.setNavigator(mCommonNavigator);
	}

	// Whites every title and hides every underline, so that onPageSelected can then highlight the
	// one selected item.
	private void resetAllIndicator() {
		for (int i = 0; i < rl_indicator_container.getChildCount(); i++) {

			LinearLayout curLL = (LinearLayout) rl_indicator_container.getChildAt(i);
			View v_ = curLL.getChildAt(0);

			if (curLL.getChildAt(1) instanceof LinearLayout) {
				LinearLayout ll_vp = (LinearLayout) curLL.getChildAt(1);
				TextView tv = (TextView) ll_vp.getChildAt(0);
				tv.setTextColor(Color.WHITE);

			} else {
				TextView tv = (TextView) curLL.getChildAt(1);
				tv.setTextColor(Color.WHITE);
			}

			v_.setVisibility(View.INVISIBLE);
		}

	}

	// Only RESULT_OK results are handled, and each request code has its own branch.
	@SuppressLint({ "SetTextI18n", "NewApi" })
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			// Request 100 comes back from the storage-access prompt. On API 30 and above, the
			// import screen opens only if all-files access is now granted; otherwise the tip29
			// toast is shown.
			if (requestCode == 100) {
				if (Build.VERSION.SDK_INT >= 30) {
					if (!Environment.isExternalStorageManager()) {
						Toast.makeText(mCtx, R.string.tip29, Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent(mCtx, ImportActivity.class);

						intent.putExtra("from", "camera");
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
				}
			} else if (requestCode == ConstValue.RQ_SELECTED_IMAGE) {
				// A screen opened from here under RQ_SELECTED_IMAGE returned a result, which is
				// passed up to this activity's caller before this activity closes.
				setResult(Activity.RESULT_OK, data);
				finish();
			} else if (requestCode == ConstValue.RQ_QRCODE) {
				// Moves the pager back to the mode that was showing before the QR page was chosen.
				vp_scroll.setCurrentItem(mLastPosition);
			}
		}
	}

	// Closes the screen without the confirmation dialog; the back key itself is handled in
	// onKeyUp.
	@Override
	public void onBackPressed() {
		finish();
	}

	// The back key logs its analytics event and asks for confirmation only when captures exist.
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Bundle bundle = new Bundle();
			bundle.putString("pageName", "camera");
			FirebaseUtils.logEvent("DEVICE_BACK_TAP", bundle);
			if (imageFileList.size() > 0) {
				ViewUtils.showCameraNoteTip(mCtx, new BaseDialogView.IOnClickedWithParamCallback() {

					@Override
					public void onOk(String value) {
						FirebaseUtils.logEvent("CAMERA_EXIT_TAP");
						NewCameraActivity.this.finish();
					}
				});
			} else {
				finish();
			}
			// super.onKeyUp is not called for the back key, so only the handling above runs.
			return false;
		}
		return super.onKeyUp(keyCode, event);
	}

	// Order matters here: the layout and initView come first, then the sensor refocus, the guide,
	// the receiver and the sound check, and initData runs last because it reads state that
	// initView prepared.
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_new_camera);
		initView();
		sensorEvent = SensorEvent.getInstance();
		// When the sensor reports, the camera refocuses on a fixed point: the horizontal centre
		// and 100 dp above the vertical centre. On a 1080 × 2340 screen at density 3 that point is
		// (540, 870). Nothing happens when no camera is open or focus is locked.
		sensorEvent.setCameraFocusListener(new SensorEvent.CameraFocusListener() {

			@Override
			public void onFocus() {
				if (mCamera == null) {
					return;
				}
				DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
				if (displayMetrics != null) {

					int screenWidth = displayMetrics.widthPixels;
					int screenHeight = displayMetrics.heightPixels;

					if (sensorEvent != null && sensorEvent.isFocusLocked() == false) {
						float x = screenWidth / 2;

						float y = (float) (screenHeight / 2) - SizeUtils.dp2px(100);

						isFocusing = true;
						setFocus(x, y);
					}

				}

			}
		});

		// Plays the guide animation until a shutter tap records the guide flag.
		if (SpUtils.getIsFirstCameraGuider()) {
			lot_animation.setAnimation("lottie/guider_camera.json");
			lot_animation.playAnimation();
		}

		tv_skip.setOnClickListener(v -> {
			FirebaseUtils.logEvent("NEWGUIDE_CAMERA_SKIP_TAP");
			ll_guider.setAnimation(AnimationUtils.loadAnimation(mCtx, R.anim.out_from_top));
			ll_guider.setVisibility(View.INVISIBLE);
		});
		// Next, unlike skip, shows the guide preview and hides the import button. The next shutter
		// tap then runs navGuilderTest instead of a capture.
		tv_next.setOnClickListener(v -> {
			ll_guider.setAnimation(AnimationUtils.loadAnimation(mCtx, R.anim.out_from_top));
			ll_guider.setVisibility(View.INVISIBLE);
			img_guider_preview.setVisibility(View.VISIBLE);
			((View) importImageView.getParent()).setVisibility(View.INVISIBLE);
			FirebaseUtils.logEvent("NEWGUIDE_CAMERA_NEXT_TAP");
		});

		// The receiver is registered as not exported, so it receives these app-defined actions
		// only from this app. onDestroy unregisters it.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_DELETE_IMAGE");
		intentFilter.addAction("ACTION_REPLACE");
		registerReceiver(mBroadcastRecv, intentFilter, Context.RECEIVER_NOT_EXPORTED);

		// Checked once, 50 ms after creation: the shutter sound is enabled only when the
		// notification stream volume is not zero.
		ThreadUtils.getMainHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
				if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
					canPlaySound = true;
				}
			}
		}, 50);

		initData();
	}

	// Last mode page before the QR page was chosen, restored in onActivityResult.
	int mLastPosition = 0;

	// Set only by the delayed volume check in onCreate and read by takePhoto before it plays the
	// shutter sound.
	private boolean canPlaySound = false;

	// ACTION_DELETE_IMAGE removes the first entry whose imagePath matches and refreshes the
	// thumbnail. ACTION_REPLACE closes this screen, including when takePhoto itself sends it.
	BroadcastReceiver mBroadcastRecv = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if ("ACTION_DELETE_IMAGE".equals(intent.getAction())) {
				ImageFile imageFile = (ImageFile) intent.getSerializableExtra("imageFile");
				for (int i = 0; i < imageFileList.size(); i++) {
					ImageFile imageFileLoop = imageFileList.get(i);
					// Paths are compared rather than objects, because the ImageFile arrives
					// deserialized from the intent.
					if (imageFile.imagePath.equals(imageFileLoop.imagePath)) {
						imageFileList.remove(i);
						refreshView();
						break;
					}
				}
			} else if ("ACTION_REPLACE".equals(intent.getAction())) {
				finish();
			}

		}
	};

	// Empties the list in memory without deleting any files, clears the capture lock and resets
	// the bottom controls for the current mode. It runs on every resume, on mode and ID-layout
	// changes and after each QR decode.
	final void clearCapture() {
		imageFileList.clear();
		isTakePhoto = false;
		iv_preview_image.setVisibility(View.GONE);

		if ("scanIdCard".equals(from)) {
			ll_import.setVisibility(View.INVISIBLE);
		} else {
			ll_import.setVisibility(View.VISIBLE);
		}

		if ("qrcode".equals(from) || "scanIdCard".equals(from)) {
			ll_batch_scann_container.setVisibility(View.INVISIBLE);
		} else {
			ll_batch_scann_container.setVisibility(View.VISIBLE);
		}
		photoAllView.setVisibility(View.INVISIBLE);
		img_next.setVisibility(View.GONE);
		img_back.setVisibility(View.GONE);
		// When editing an ID document the import button stays hidden, using the same source for
		// from_ as initView.
		if (pdfFile != null || "replace".equals(from)) {
			String mszFrom = "";
			String mszSubfrom = "";
			if (pdfFile != null) {
				mszFrom = pdfFile.from_;
				mszSubfrom = pdfFile.subfrom;
			} else {
				mszFrom = PageListActivity.FROM;
				mszSubfrom = PageListActivity.SUBFROM;
			}
			if ("scanIdCard".equals(Utility.getSafeString(mszFrom))) {
				ll_import.setVisibility(View.INVISIBLE);
			}
		}
	}

	// Unregisters the receiver that onCreate registered.
	@SuppressLint("NewApi")
	@Override
	protected void onDestroy() {
		unregisterReceiver(mBroadcastRecv);
		super.onDestroy();
	}

	private void copyTest(String szFileName) {
		try {

			InputStream myInput;

			myInput = getAssets().open("test/" + szFileName);

			byte[] buffer = new byte[1024 * 1024];
			int length;

			File tmp = new File(PathUtils.getImageTempPath() + File.separator + szFileName);
			OutputStream myOutput = new FileOutputStream(tmp);
			while ((length = myInput.read(buffer, 0, buffer.length)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			myOutput.close();
			myInput.close();

			ImageFile imageFile = new ImageFile();
			imageFile.imagePath = tmp.getAbsolutePath();
			imageFile.lastModified = tmp.lastModified();
			imageFileList.add(imageFile);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Runs the guide's sample flow: the bundled raw image is copied to the temp folder, used as
	// the capture, current and A4 path, added to the list and sent to the crop screen.
	private void navGuilderTest() {
		String szPath = PathUtils.getImageTempPath() + File.separator + "guider_test.jpg";
		com.example.pdfmaker.utils.FileUtils.copyRawFileToSdcard(mCtx, R.raw.guider_test, szPath);

		ImageFile imageFile = new ImageFile();
		imageFile.imagePath = szPath;
		imageFile.szCurrentImagePath = szPath;
		imageFile.szOriginA4Path = szPath;
		imageFileList.add(imageFile);

		Cut2Activity.navThis(mCtx, from, pdfFile, imageFileList);
	}

	// A pdfFile's subfrom becomes the capture mode, so an import into an existing ID document
	// keeps its layout. Above API 21 the import screen opens only from the storage-permission
	// success callback.
	private void importImage() {
		String mszSubfrom = "";
		if (pdfFile != null) {
			mszSubfrom = pdfFile.subfrom;
			mszIdCardCaptureMode = Utility.getSafeString(mszSubfrom);
		}
		// Requests storage permission before ImportActivity opens, on API levels above 21.
		if (Build.VERSION.SDK_INT > 21) {
			onRequestPermissionStore(new IOnRequestPermissionCallback() {

				@Override
				public void onPermissionSuccess() {
					ImportActivity.navThis(mCtx, from, pdfFile, null);
				}
			});

		} else {
			ImportActivity.navThis(mCtx, from, pdfFile, null);
		}

	}

	// Opens camera 0, reapplies the saved flash mode and mounts a new preview plus focus overlay
	// in preAllView. It runs on every resume, so old child views are removed first to keep exactly
	// one preview in the container.
	private void setCameraPreview() {

		try {
			// If opening fails, the tip22 toast is shown and the activity finishes.
			mCamera = Camera.open(0);
			flashStatus = SpUtils.getCameraFlashMode();
			setFlashStatus();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.tip22, Toast.LENGTH_SHORT).show();
			finish();
		}

		if (sensorEvent != null) {
			sensorEvent.restFocus();
		}

		if (preAllView.getChildCount() > 0) {
			preAllView.removeAllViews();
		}

		CameraPreview mCameraPreview = new CameraPreview(this, mCamera);
		mOverCameraView = new OverCameraView(this);

		preAllView.addView(mCameraPreview);
		preAllView.addView(mOverCameraView);

		mCameraPreview.setOnCameraPreviewCallback(new CameraPreview.IOnCameraPreviewCallback() {

			@Override
			public void onSurfaceCreated() {

			}
		});

		// After 300 ms the overlay starts a focus at the screen centre using autoFocusCallback.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mOverCameraView != null) {
					mOverCameraView.setTouchFoucusRect(mCamera, autoFocusCallback, mCtx.getResources().getDisplayMetrics().widthPixels * 0.5f,
							mCtx.getResources().getDisplayMetrics().heightPixels * 0.5f);
				}
			}
		}, 300);

	}

	/**
	 * 是否正在对焦中
	 */
	private boolean isFocusing;
	// Opened in setCameraPreview. setFocus, the sensor listener and takePhoto use it, and the
	// sensor listener checks it for null first.
	private Camera mCamera;

	// Both the pager and the preview container start a focus where a finger goes down, unless a
	// focus is already running.
	private void setFocusTouchListener() {
		vp_scroll.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (!isFocusing) {
						isFocusing = true;
						float x = event.getX();
						float y = event.getY();
						setFocus(x, y);
					}
				}
				// Returning false leaves the event to the view, so a tap that starts a focus can
				// still turn into a pager swipe.
				return false;
			}
		});
		preAllView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (!isFocusing) {
						isFocusing = true;
						float x = event.getX();
						float y = event.getY();
						setFocus(x, y);
					}
				}
				return false;
			}
		});
	}

	// Locks the sensor, lets the overlay focus at the tapped point and posts a reset after
	// DELAY_FOCUS_TIME (3000 ms). That reset clears isFocusing if autoFocusCallback has not run by
	// then.
	private void setFocus(final float x, final float y) {
		if (sensorEvent != null) {
			sensorEvent.lockFocus();
		}
		// No new focus area is set while a capture is in progress, though the reset is still
		// scheduled.
		if (mCamera != null && !isTakePhoto) {
			mOverCameraView.setTouchFoucusRect(mCamera, autoFocusCallback, x, y);
		}
		// Each call replaces mRunnable, so autoFocusCallback can cancel only the most recent
		// reset.
		mRunnable = new Runnable() {
			@Override
			public void run() {
				isFocusing = false;
				mOverCameraView.setFocusing(false);
				mOverCameraView.disDrawTouchFocusRect();
			}
		};
		mHandler.postDelayed(mRunnable, DELAY_FOCUS_TIME);
	}

	private Runnable mRunnable;

	// Replaces the stored intent. initView and initData are not run again, so the new extras are
	// read only by later getIntent calls.
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	private String szSubfrom;
	// Either empty outside ID mode, or one of "idCard_Single", "idCard_Double" or
	// "idCard_Passport". navMultiplyPage also copies it into PageListActivity.SUBFROM.
	String mszIdCardCaptureMode = "";

	// Each time the screen comes back, for example from the crop screen, the list is emptied, the
	// double-side count and tip return to the front page and the camera is opened again.
	@Override
	public void onResume() {
		super.onResume();
		clearCapture();
		nCameraCount = 1;
		tv_double_page_tip.setText(getResources().getString(R.string.front_page));
		setCameraPreview();
	}

	// Hides the batch-mode tip and is posted by showThisTips.
	Runnable mToashRunnable = new Runnable() {

		@Override
		public void run() {
			tv_batch_scann_tip.setVisibility(View.INVISIBLE);
		}
	};

	// The hide is removed and posted again, so quick repeated toggles keep the tip up for 2 s
	// after the last one.
	private void showThisTips(String szTips) {
		tv_batch_scann_tip.setVisibility(View.VISIBLE);
		tv_batch_scann_tip.setText(szTips);
		mHandler.removeCallbacks(mToashRunnable);
		mHandler.postDelayed(mToashRunnable, 2000);
	}

	// Supplies one FragmentEmpty per title, with the count taken from mArrayPagers. This means the
	// title array must not change after the adapter has been set.
	class EmptyAdapter extends FragmentPagerAdapter {
		@Override
		public int getCount() {
			return mArrayPagers.length;
		}

		public EmptyAdapter(FragmentManager fm, int behavior) {
			super(fm, behavior);
		}

		@Override
		public Fragment getItem(int position) {
			return new FragmentEmpty();
		}

		@Override
		public CharSequence getPageTitle(int position) {

			return mArrayPagers[position];
		}

	}

	// Ends a focus: the state and overlay rectangle are cleared, the flash mode is reapplied, the
	// sensor is unlocked and the 3-second fallback reset is cancelled.
	private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			isFocusing = false;
			mOverCameraView.setFocusing(false);
			mOverCameraView.disDrawTouchFocusRect();

			setFlashStatus();

			if (sensorEvent != null) {
				sensorEvent.unlockFocus();
			}

			mHandler.removeCallbacks(mRunnable);
		}
	};

	// Holds "auto", "on" or "off", which are the string values of the Camera.Parameters flash-mode
	// constants. setCameraPreview loads it from SpUtils and switchFlash saves it back.
	private String flashStatus = "auto";

	// Shows the icon for the current state, then pushes the mode to the camera. If the camera
	// rejects it, the tip23 toast is shown and the icon still displays the requested mode.
	private void setFlashStatus() {
		if ("auto".equals(flashStatus)) {
			flashImageView.setImageResource(R.mipmap.ic_flash_auto);
		} else if ("on".equals(flashStatus)) {
			flashImageView.setImageResource(R.mipmap.ic_flash_on);
		} else if ("off".equals(flashStatus)) {
			flashImageView.setImageResource(R.mipmap.ic_flash_off);
		}

		try {
			Camera.Parameters param = mCamera.getParameters();
			param.setFlashMode(flashStatus);
			mCamera.setParameters(param);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.tip23, Toast.LENGTH_SHORT).show();
		}
	}

	// Cycles auto → on → off → auto; any other value goes back to auto. The choice is saved only
	// after the camera has accepted it.
	private void switchFlash() {
		if ("auto".equals(flashStatus)) {
			flashStatus = "on";
			flashImageView.setImageResource(R.mipmap.ic_flash_on);
		} else if ("on".equals(flashStatus)) {
			flashStatus = "off";
			flashImageView.setImageResource(R.mipmap.ic_flash_off);
		} else {
			flashStatus = "auto";
			flashImageView.setImageResource(R.mipmap.ic_flash_auto);
		}

		try {
			Camera.Parameters param = mCamera.getParameters();
			param.setFlashMode(flashStatus);
			mCamera.setParameters(param);
			SpUtils.setCameraFlashMode(flashStatus);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.tip23, Toast.LENGTH_SHORT).show();
		}
	}

	public void stopPreview() {
		try {
			if (mCamera != null) {
				mCamera.stopPreview();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Called after each handled capture, because the legacy Camera API stops the preview once
	// takePicture delivers its picture.
	public void startPreview() {
		try {
			if (mCamera != null) {

				mCamera.startPreview();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * ---------------------------------- 拍照动画
	 * ----------------------------------
	 */

	boolean isTakePhoto;
	// Created in setCameraPreview together with the preview. setFocus and autoFocusCallback use it
	// without a null check.
	private OverCameraView mOverCameraView;

	/**
	 * @category 拍照动作
	 */
	private void takePhoto() {

		// isTakePhoto is set true for each capture and reset once its picture has been handled (or
		// in clearCapture). Until then, further shutter taps return here and do nothing.
		if (isTakePhoto) {
			return;
		}

		// Takes one picture: an optional shutter sound, a sensor lock and takePicture with only a
		// JPEG callback. The callback saves the image in the background and then routes by mode,
		// either to another screen or back to a live preview.
		try {
			isTakePhoto = true;
			// A new MediaPlayer is made for each shot and released in its own completion listener.
			if (canPlaySound) {
				MediaPlayer mediaPlayer = MediaPlayer.create(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
				if (mediaPlayer != null) {
					mediaPlayer.setOnCompletionListener(mp -> mp.release());
					mediaPlayer.start();
				}
			}

			// The preview container's size is read here and later given to savePhoto, which uses
			// it to orient the saved image.
			final int nWidth = preAllView.getWidth();
			final int nHeight = preAllView.getHeight();
			XLog.i("nWidth = " + nWidth + "\t nHeight = " + nHeight);

			if (sensorEvent != null) {
				sensorEvent.lockFocus();
			}
			mCamera.takePicture(null, null, null, (data, camera) -> {
				// mProgDlg stays up during the save running under mProgTakePhotoDlg and closes 300 ms
				// after that save finishes.
				mProgDlg.showDialog();

				// 拍摄异步过程。
				mProgTakePhotoDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {

					@Override
					public Object doInBackground(String... paramVarArgs) {
						// Success means savePhoto grew the list. Any exception it caught or an
						// out-of-memory error leaves the list as it was, and the result is false.
						int nBefore = imageFileList.size();
						savePhoto(data, nWidth, nHeight);
						return imageFileList.size() > nBefore;
					}

					@Override
					public void onMainExecute(Object result) {
						if (sensorEvent != null) {
							sensorEvent.unlockFocus();
						}

						new Handler().postDelayed(new Runnable() {
							public void run() {
								mProgDlg.closeProgressDlg();
							}
						}, 300);
						// On a failed save the capture lock is released and the preview restarts,
						// so the user can shoot again.
						if (!Boolean.TRUE.equals(result)) {
							Utility.toastMakeError(mCtx, getResources().getString(R.string.save_err));
							startPreview();
							isTakePhoto = false;
							return;
						}
						// Double-sided ID trace: nCameraCount starts at 1, the first shot raises
						// it to 2 and switches the tip to "back page", and the second shot raises
						// it to 3 and crops both images. That return skips restarting the preview;
						// the resume after the editor closes resets the lock.
						if ("idCard_Double".equals(mszIdCardCaptureMode) && !"replace".equals(from)) {
							nCameraCount++;
							if (nCameraCount != 2) {
								navMultiplyPage();
								return;
							} else {
								tv_double_page_tip.setText(getResources().getString(R.string.back_page));
							}
						}

						// For "replace", savePhoto has already set the result and called finish;
						// this branch also broadcasts the first image as ACTION_REPLACE.
						if ("replace".equals(from)) {
							if ((imageFileList != null) && (imageFileList.size() > 0)) {
								Intent intentReplace = new Intent();
								intentReplace.setAction("ACTION_REPLACE");
								intentReplace.putExtra("imageFile", (Serializable) imageFileList.get(0));
								sendBroadcast(intentReplace);
							}
							finish();
						} else {
							if ("addEdit".equals(from)) {
								if (!img_batch_scann.isSelected()) {
									Intent intentLi = new Intent();
									intentLi.putExtra("arrayImages", imageFileList);
									// Batch mode skips this and keeps the camera open.
									setResult(Activity.RESULT_OK, intentLi);
									finish();
									return;
								}
							} else if ("qrcode".equals(from)) {
								// The QR result is decoded from the first saved image. The preview
								// restarts inside the callback, which is why this branch returns early.
								new ProgressDlg(mCtx).showDialog(new ProgressDlg.EventsInProgressDlg() {
									public Object doInBackground(String... params) {
										if (imageFileList.isEmpty()) {
											return null;
										}
										Bitmap bm = BitmapFactory.decodeFile(imageFileList.get(0).imagePath);
										return syncDecodeQRCode(bm);
									}

									public void onMainExecute(Object arg2) {
										if (arg2 != null) {
											onDecodeSuccess((Result) arg2, BitmapFactory.decodeFile(imageFileList.get(0).imagePath));
										} else {
											Utility.toastMakeError(mCtx, getResources().getString(R.string.recognize_err));
										}
										clearCapture();
										startPreview();
										isTakePhoto = false;
									}
								});
								return;
							} else if (("imageToText".equals(from)) || ("doc".equals(from))) {
								// In single-shot docs or to-text mode, each photo goes straight on
								// through the continue action.
								if (!img_batch_scann.isSelected()) {
									photoAllView.callOnClick();
								}
							}
							// Batch mode and all other modes not handled above stay on the camera:
							// the preview restarts and the lock is released for the next tap.
							startPreview();
							isTakePhoto = false;
						}
					}
				}, true);
			});

		} catch (Exception e) {
			// Failures while starting the capture, such as a null camera, close the screen with
			// the tip22 toast.
			Logger.i("xxxxxxxxxx", e.toString());
			e.printStackTrace();
			Toast.makeText(this, R.string.tip22, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * 预览图片缩小并移动到缩略图位置
	 */
	private void previewImageMoveAnim() {

		// Shrinks the full-screen preview to the thumbnail. The X shift is −dp2px(−110), which is
		// a move of 110 dp to the right (330 px at density 3); both scales go from 1 to 90/1500 =
		// 0.06.
		float translationX = -SizeUtils.dp2px(-90 - 20);
		// transY is computed only once and then reused. Example with a 2340 px screen, 80 px
		// status bar, no action bar and density 3: (2340 − 80 − 453) / 2 = 903, plus dp2px(69.5) =
		// 209, gives 1112.
		if (transY == 0) {
			int statusBarHeight = ImmersionBar.getStatusBarHeight(this);
			int actionBarHeight = ImmersionBar.getActionBarHeight(this);
			int previewHeight = SizeUtils.dp2px(151);

			int targetHeight = (ScreenUtils.getScreenHeight() - statusBarHeight - previewHeight - actionBarHeight) / 2;

			transY = targetHeight + SizeUtils.dp2px(59 + 10.5f);
		}

		PropertyValuesHolder pvh = PropertyValuesHolder.ofFloat("translationX", 0, translationX);
		PropertyValuesHolder pvh1 = PropertyValuesHolder.ofFloat("translationY", 0, transY);
		final PropertyValuesHolder pvh2 = PropertyValuesHolder.ofFloat("scaleX", 1, 90 / 1500f);
		PropertyValuesHolder pvh3 = PropertyValuesHolder.ofFloat("scaleY", 1, 90 / 1500f);

		// 启动移动动画
		ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(iv_preview_image, pvh, pvh1, pvh2, pvh3);
		animator.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				iv_preview_image.setVisibility(View.GONE);

				// When the 500 ms animation ends, the thumbnail shows the newest capture with the
				// total count, and the import and batch controls are hidden while images exist.
				int countTake = imageFileList.size();
				if (countTake > 0) {

					photoAllView.setVisibility(View.VISIBLE);
					ll_batch_scann_container.setVisibility(View.INVISIBLE);
					img_back.setVisibility(View.VISIBLE);

					ImageFile lastImageFile = imageFileList.get(countTake - 1);
					if (!isDestroyed()) {

						Glide.with(mCtx).load(new File(lastImageFile.imagePath))
								.override(DensityUtil.dp2px(mCtx, preview_width), DensityUtil.dp2px(mCtx, preview_height))
								.transition(new DrawableTransitionOptions().crossFade()).into(photoView);

						Glide.with(mCtx).load(new File(lastImageFile.imagePath))
								.override(DensityUtil.dp2px(mCtx, preview_width), DensityUtil.dp2px(mCtx, preview_height))
								.transition(new DrawableTransitionOptions().crossFade()).into(photoView_1);

						countView.setText(String.valueOf(countTake));
						countView_1.setText(countView.getText());

						ll_import.setVisibility(View.GONE);

					}

				} else {
					ll_import.setVisibility(View.VISIBLE);
					img_next.setVisibility(View.GONE);
				}
			}
		});
		animator.setDuration(500);
		animator.start();
	}

	/**
	 * 预览图Y轴移动的距离
	 */
	private float transY = 0;

	// Shows the last image and the count after a deletion. When the list becomes empty nothing is
	// changed.
	private void refreshView() {

		if (imageFileList.size() > 0) {

			Glide.with(mCtx).load(new File(imageFileList.get(imageFileList.size() - 1).imagePath))

					.override(DensityUtil.dp2px(mCtx, preview_width), DensityUtil.dp2px(mCtx, preview_height))

					.transition(new DrawableTransitionOptions().crossFade()).into(photoView);

			Glide.with(mCtx).load(new File(imageFileList.get(imageFileList.size() - 1).imagePath))

					.override(DensityUtil.dp2px(mCtx, preview_width), DensityUtil.dp2px(mCtx, preview_height))

					.transition(new DrawableTransitionOptions().crossFade()).into(photoView_1);

			countView.setText(imageFileList.size() + "");
			countView_1.setText(countView.getText());
		}

	}

	// Shows the new capture full width, with its height set to the screen height minus 156 dp.
	// When Glide has loaded it, batch mode and ID mode run the shrink animation, while single-shot
	// mode hides it at once because takePhoto is already moving on.
	private void loadPreviewImage(String imagePath) {

		iv_preview_image.setVisibility(View.VISIBLE);

		/**
		 * 动态设置预览图大小
		 */
		DisplayMetrics dm = getResources().getDisplayMetrics();
		if (dm != null) {
			int width = dm.widthPixels;
			int height = dm.heightPixels;
			ViewGroup.LayoutParams layoutParams = iv_preview_image.getLayoutParams();
			layoutParams.width = width;
			layoutParams.height = height - SizeUtils.dp2px(151 + 5);
			iv_preview_image.setLayoutParams(layoutParams);
		}

		Glide.with(mCtx).load(new File(imagePath)).listener(new RequestListener<Drawable>() {

			@Override
			public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
					boolean isFirstResource) {
				return false;
			}

			@Override
			public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource,
					boolean isFirstResource) {

				/**
				 * 图片加载完毕动画
				 */
				if (!"scanIdCard".equals(from)) {
					if (img_batch_scann.isSelected()) {
						previewImageMoveAnim();
					} else {
						iv_preview_image.setVisibility(View.GONE);
					}
				} else {
					previewImageMoveAnim();
				}
				// Returning false lets Glide still place the drawable into the view.
				return false;
			}
		}).into(iv_preview_image);

	}

	// Crops every captured image in the background while an export dialog shows progress as 1/n,
	// 2/n and so on, then opens MulPageListEditActivity. from and the capture mode are stored
	// first in PageListActivity's static fields, which the next camera launch reads in initView
	// and clearCapture.
	final void navMultiplyPage() {
		if (isDestroy) {
			return;
		}
		PageListActivity.FROM = from;
		PageListActivity.SUBFROM = mszIdCardCaptureMode;

		mExportProgressDlg = new ExportProgressDialog(mCtx);
		mExportProgressDlg.show();
		if (mCaptureEngine == null) {
			mCaptureEngine = new CaptureEngine(this);
		}

		mProgDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {

			@Override
			public Object doInBackground(String... paramVarArgs) {
				// For a double-sided ID card the cropped bitmaps are kept here and not recycled,
				// so that handDoubleA4Page can combine both sides after the loop.
				ArrayList<Bitmap> lsitA4Image = new ArrayList<Bitmap>();
				boolean isIdCard = "scanIdCard".equals(from);

				boolean isDoubleIdCard = "idCard_Double".equals(mszIdCardCaptureMode);
				for (int i = 0; i < imageFileList.size(); i++) {
					ImageFile imageFile = imageFileList.get(i);
					final int FIN_I = i;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mExportProgressDlg.setProgress(FIN_I + 1, imageFileList.size());
						}
					});
					imageFile.filterType = ViewEditFilterHelper.getFilterType();
					try {
						// Luban's compressed copy replaces imagePath. If that throws an
						// IOException, the original path is kept and processing goes on.
						String szImageOpTmpPath = Luban.with(mCtx).get(imageFile.imagePath).getAbsolutePath();

						imageFile.imagePath = szImageOpTmpPath;
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The bitmap is recompressed to at most ConstValue.MAX_BITMAP_SIZE and decoded
					// again before the edge handling.
					byte[] contents = ImageUtils.compressByQuality(imageFile.getBitmap(), ConstValue.MAX_BITMAP_SIZE);

					Bitmap tempBitmap = BitmapFactory.decodeByteArray(contents, 0, contents.length);
					Logger.d(TAG, "开始检测边缘....");
					// The temp check path is saved only for the duration of handleBitmap and
					// cleared right after it.
					SpUtils.saveTempCheckRectPath(imageFile.getViewImagePath());

					Bitmap cropBitmap = handleBitmap(tempBitmap, imageFile, isIdCard);

					SpUtils.clearTempCheckRectPath();
					Logger.d(TAG, "检测边缘成功....");
					if (isDoubleIdCard) {
						lsitA4Image.add(cropBitmap);
					}

					// Single-side and passport ID crops go through createA4Page. Double-side ones
					// are left to handDoubleA4Page.
					if ("scanIdCard".equals(from) && !"idCard_Double".equals(mszIdCardCaptureMode)) {
						cropBitmap = createA4Page(cropBitmap);
					}

					String cameraTempDirPath = getExternalFilesDir("temp").getPath() + File.separator + "camera_crop";
					File cameraTempDir = new File(cameraTempDirPath);

					if (!cameraTempDir.exists()) {
						cameraTempDir.mkdirs();
					}
					// The crop is saved at quality 100 to temp/camera_crop, with a file name built
					// from the time down to the millisecond. Both szCurrentImagePath and
					// szOriginA4Path point to it.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
					String imagePath = cameraTempDir.getAbsolutePath() + File.separator + "IMG_" + dateFormat.format(new Date())
							+ ".jpg";
					BitmapUtils.saveBitmap(cropBitmap, imagePath, 100);
					imageFile.szCurrentImagePath = imagePath;
					imageFile.szOriginA4Path = imagePath;

					if (!isDoubleIdCard) {
						cropBitmap.recycle();
					}

				}

				if (isDoubleIdCard) {
					handDoubleA4Page(lsitA4Image, imageFileList);
				}
				return null;
			}

			@Override
			public void onMainExecute(Object result) {

				// The early returns for "replace" and "addEdit" happen only on this branch, when
				// the export dialog is gone or the activity is destroyed. While the dialog is
				// still showing it is dismissed here and the editor opens for every mode.
				if (mExportProgressDlg == null || isDestroyed() || !mExportProgressDlg.isShowing()) {
					if ("replace".equals(from)) {
						Intent intent = new Intent();
						intent.setAction("ACTION_REPLACE");
						intent.putExtra("imageFile", (Serializable) imageFileList.get(0));
						sendBroadcast(intent);
						NewCameraActivity.this.finish();
						return;
					}

					if ("addEdit".equals(from)) {
						/**
						 * 续扫动作直接返回文件列表
						 */
						Intent intent = new Intent();
						intent.putExtra("arrayImages", imageFileList);
						setResult(Activity.RESULT_OK, intent);
						NewCameraActivity.this.finish();
						return;
					}
				} else {
					mExportProgressDlg.dismiss();
				}

				MulPageListEditActivity.navThis(mCtx, from, mszIdCardCaptureMode, pdfFile, imageFileList, false, false, 0);
				// Resets double-side counting for the next pass; the tip returns to "front page"
				// 1.5 s later.
				nCameraCount = 1;
				new Handler().postDelayed(new Runnable() {
					public void run() {

						tv_double_page_tip.setText(getResources().getString(R.string.front_page));
					}
				}, 1500);
			}
		}, false);

	}

	ExportProgressDialog mExportProgressDlg;

	// Runs inside the background save task in takePhoto. It writes the raw JPEG, decodes and
	// re-orients it with the preview size, overwrites the same file and appends a new ImageFile.
	// That append is the success signal that takePhoto checks.
	final void savePhoto(byte[] data, int nWidth, int nHeight) {
		// 保存到临时目录下
		File cameraTempDir = getExternalFilesDir("temp");

		// The external storage root is used as a fallback when the app-specific external temp
		// directory is unavailable (null).
		String camera_path = (cameraTempDir == null ? Environment.getExternalStorageDirectory() : cameraTempDir).getPath() + File.separator + "camera";

		File cameraDir = new File(camera_path);
		if (!cameraDir.exists()) {
			cameraDir.mkdirs();
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
		final String imagePath = cameraDir.getAbsolutePath() + File.separator + "IMG_" + dateFormat.format(new Date()) + ".jpg";
		File tmp = new File(imagePath);

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(tmp);
			out.write(data);

			// The file written just above is overwritten with the re-oriented bitmap, and the
			// bitmap is recycled right away to free memory.
			Bitmap takenImage = BitmapFactory.decodeByteArray(data, 0, data.length);
			takenImage = com.example.pdfmaker.common.BitmapUtils.setTakePicktrueOrientation(0, takenImage, nWidth, nHeight);
			com.example.pdfmaker.common.BitmapUtils.saveBitmap(takenImage, imagePath);
			takenImage.recycle();

			XLog.i("-->imagePath = " + imagePath);
			final ImageFile imageFile = new ImageFile();
			imageFile.imagePath = imagePath;
			imageFile.lastModified = tmp.lastModified();
			imageFile.imageTmpPath = imagePath;
			// Appended only when every step above succeeded, which is why the list size tells
			// takePhoto whether the save worked.
			imageFileList.add(imageFile);

			// "replace" returns this single image as the activity result and finishes without
			// showing a preview.
			if ("replace".equals(from)) {
				Intent replaceIntent = new Intent();
				replaceIntent.putExtra("imageFile", imageFile);
				setResult(Activity.RESULT_OK, replaceIntent);
				NewCameraActivity.this.finish();
				return;
			} else {
				// The preview has to load on the UI thread, and it is skipped once the activity
				// has been destroyed.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (!isDestroyed()) {
							loadPreviewImage(imagePath);
						}
					}
				});
			}

		} catch (OutOfMemoryError out_of_memory_error) {
			// Out-of-memory errors are caught along with ordinary exceptions; in both cases no
			// entry is added to the list.
			out_of_memory_error.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
