/*
 * Shows the pages passed in the intent, lets the user stamp them with an anti-theft text
 * watermark, and then returns, saves or shares them. The watermark dialog opens by itself shortly
 * after start. Its settings are kept in mImageAntiTheftConfigModel and GlobalSetting.
 * addImageAntiTheft then renders a watermarked copy of each image on a background task and points
 * each ImageFile's view path at the copy, while imagePath keeps the source. The add button is
 * enabled exactly when edit and clear are disabled. Confirming and sharing both require VIP.
 */
package com.example.pdfmaker.activity.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.BaseNewAdapter;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.callback.OnCreatePdfCallback;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.executor.DispatcherTask;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.createpdf.interfaces.OnPDFCreatedInterface;
import com.example.pdfmaker.service.createpdf.model.ImageToPDFOptions;
import com.example.pdfmaker.service.createpdf.util.CreatePdf;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.FileUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.PdfUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.utils.WatermarkUtils;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.DialogAddImageAntiTheft;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.ImageAntiTheftConfigModel;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 防盗水印界面
 */
@ContentView(R.layout.activity_anti_watermark)
public class AntiWatermarkActivity extends BaseFragmentActivity {

	/**
	 * Shown only to non-VIP users; its visibility is updated in onResume.
	 */
	@ViewInject(R.id.img_small_vip)
	ImageView img_small_vip;
	@ViewInject(R.id.cv_ok)
	CardView cv_ok;
	@ViewInject(R.id.ll_share)
	LinearLayout ll_share;
	@ViewInject(R.id.ll_add)
	LinearLayout ll_add;
	@ViewInject(R.id.ll_edit)
	LinearLayout ll_edit;
	@ViewInject(R.id.ll_clear)
	LinearLayout ll_clear;
	@ViewInject(R.id.lv_data)
	ListView lv_data;

	ImageAdapter mAdapterImage = null;
	/**
	 * Pages received through the intent in onBaseCreate. The list and the PDF both use each
	 * ImageFile's view path, while imagePath stays the unwatermarked source until cv_ok saves the
	 * view path.
	 */
	ArrayList<ImageFile> mArrayDatas = null;
	PdfFile mPdfFile;
	String mszFrom;
	String mszSubFrom;
	/**
	 * Set when a watermark is applied and reset by ll_clear. While it is true, leaving the screen
	 * asks for confirmation before discarding.
	 */
	boolean mIsEdited = false;
	/**
	 * Last watermark settings, passed to the dialog as its starting values. Null means none were
	 * chosen yet, which also decides the initial button state.
	 */
	ImageAntiTheftConfigModel mImageAntiTheftConfigModel;
	/**
	 * 分享的PDF文件名称
	 */
	String mszSharePdfFileName;
	/**
	 * 需要分享的PDF的全路径名称
	 */
	String mszSharedPdfFullPath;
	/**
	 * 分享的PDF文件所在的路径
	 */
	String mszSharePdfPath = "";
	/**
	 * 保存的PDF的文件名称
	 */
	String mszPdfFileName;
	/**
	 * 保存的PDF文件所在的路径
	 */
	String mszPdfPath = "";
	/**
	 * 是否是新增
	 */
	boolean mIsSaveNew = false;


	/**
	 * Reads the extras written by navThis; isSaveNew defaults to false when absent.
	 */
	@Override
	public void onBaseCreate() {
		mArrayDatas = (ArrayList<ImageFile>) mIntent.getSerializableExtra("arrayImages");
		mPdfFile = (PdfFile)mIntent.getSerializableExtra("pdfFile");
		mszFrom = mIntent.getStringExtra("from");
		mszSubFrom = mIntent.getStringExtra("subFrom");
		mIsSaveNew = mIntent.getBooleanExtra("isSaveNew", false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so the badge updates after returning from VipActivity.
		if (GlobalSetting.isVip) {
			img_small_vip.setVisibility(View.INVISIBLE);
		} else {
			img_small_vip.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void initControl() {
		FirebaseUtils.logEvent("ANTITHEFT_DISPLAY");
		// ID-card scans reuse the settings from the previous watermark, so the dialog opens
		// prefilled.
		if ("scanIdCard".equals(mszFrom)) {
			mImageAntiTheftConfigModel = GlobalSetting.mImageAntiTheftConfigModel;
		}
		ll_share.setOnClickListener(v -> {
			FirebaseUtils.logEvent("ANTITHEFT_SHARE_TAP");
			if (GlobalSetting.isVip) {
				share();
			} else {
				VipActivity.navThis(mCtx, "antitheftShare");
			}
		});
		ll_add.setOnClickListener(v -> {
			FirebaseUtils.logEvent("ANTITHEFT_ADDANTITHEFT_TAP");
			showAntitheft();
		});
		ll_edit.setOnClickListener(v -> {
			FirebaseUtils.logEvent("ANTITHEFT_EDITCONTENT_TAP");
			ViewUtils.showAddImageAntiTheft(mCtx, mImageAntiTheftConfigModel, new DialogAddImageAntiTheft.IOnAddImageAntiThefeCallback() {
				@Override
				public void onOk(ImageAntiTheftConfigModel m) {
					mIsEdited = true;
					mImageAntiTheftConfigModel = m;
					GlobalSetting.mImageAntiTheftConfigModel = mImageAntiTheftConfigModel;
					addImageAntiTheft(m.content, m.hexColor, m.fontSize, m.transparency);

					ll_add.setAlpha(0.5f);
					ll_add.setEnabled(false);

					ll_edit.setAlpha(1);
					ll_edit.setEnabled(true);

					ll_clear.setAlpha(1);
					ll_clear.setEnabled(true);

					// Redraws now; addImageAntiTheft redraws again when its background rendering
					// finishes.
					mAdapterImage.notifyDataSetChanged();
				}
			});
		});
		ll_clear.setOnClickListener(v -> {
			FirebaseUtils.logEvent("ANTITHEFT_CLEARCONTENT_TAP");
			mIsEdited = false;
			// Clearing only points each view path back to imagePath. Watermarked files already
			// written are left in place, and mImageAntiTheftConfigModel keeps its values for the
			// next add.
			for (ImageFile m : mArrayDatas) {
				m.setViewImagePath(m.imagePath);
			}

			ll_add.setAlpha(1);
			ll_add.setEnabled(true);

			ll_edit.setAlpha(0.5f);
			ll_edit.setEnabled(false);

			ll_clear.setAlpha(0.5f);
			ll_clear.setEnabled(false);

			mAdapterImage.notifyDataSetChanged();
		});
		cv_ok.setOnClickListener(v -> {
			if (GlobalSetting.isVip) {
				if ("scanIdCard".equals(mszFrom)) {
					if ("idCard_Single".equals(mszSubFrom)) {
						FirebaseUtils.logEvent("IDCARD_SINGLE_CROP_WATERMARK_NEXT_TAP");
					} else if ("idCard_Double".equals(mszSubFrom)) {
						FirebaseUtils.logEvent("IDCARD_DOUBLE_CROP_WATERMARK_NEXT_TAP");
					} else if ("idCard_Passport".equals(mszSubFrom)) {
						FirebaseUtils.logEvent("IDCARD_PASSPORT_CROP_WATERMARK_NEXT_TAP");
					}
				} else {
					FirebaseUtils.logEvent("ANTITHEFT_OK_TAP");
				}

				// A new document goes on to PageListActivity with the watermarked list. Otherwise
				// scanIdCard and pageList callers get the list back as the result of
				// RQ_ANTI_THEFT, and any other caller has the view paths saved in place.
				if (mIsSaveNew) {
					PageListActivity.navThis(mCtx, mszFrom, null, mArrayDatas);
					finish();
				} else {
					if ("scanIdCard".equals(mszFrom) || "pageList".equals(mszFrom)) {
						Intent intent = new Intent();
						intent.putExtra("arrayImages", mArrayDatas);
						setResult(RESULT_OK, intent);
						finish();
					} else {
						if (mArrayDatas.size() > 0) {
							for (ImageFile imageFile : mArrayDatas) {
								// Makes the watermark permanent by storing the view path as both
								// the image path and the result path.
								imageFile.imagePath = imageFile.getViewImagePath();
								imageFile.imageResultPath = imageFile.imagePath;
								DBService.getInstance().saveOrUpdate(imageFile);
							}
							ImageFile firstImageFile = mArrayDatas.get(0);
							// The first page's watermarked image becomes the document's thumbnail.
							DBService.getInstance().updatePdfThumbPath(firstImageFile.pdfId, firstImageFile.getViewImagePath());
						}
						NewTabMainActivity.navThis(mCtx);
					}
				}
			} else {
				VipActivity.navThis(mCtx, "anti-theft");
			}
		});

		// Initial button state. With no settings, only add is usable. With settings carried over
		// from a previous scan, add is disabled and edit and clear are enabled.
		if (mImageAntiTheftConfigModel == null) {
			ll_edit.setAlpha(0.5f);
			ll_edit.setEnabled(false);

			ll_clear.setAlpha(0.5f);
			ll_clear.setEnabled(false);
		} else {
			ll_add.setAlpha(0.5f);
			ll_add.setEnabled(false);

			ll_edit.setAlpha(1);
			ll_edit.setEnabled(true);

			ll_clear.setAlpha(1);
			ll_clear.setEnabled(true);
		}
	}

	/**
	 * Watermarks the pages and builds the PDF off the main thread. The callback clears
	 * GlobalSetting.canTempRemoWatermark, then switches to the main thread before closing the
	 * dialog or showing the share view.
	 */
	private void share() {
		mProgressDlg.showDialog();
		handleImageAndCreatePdf(true, true, new OnCreatePdfCallback() {
			@Override
			public void onCreateSuccess(boolean bCloseProgress, final String szPdfPath) {
				GlobalSetting.canTempRemoWatermark = false;
				DispatcherTask.getInstance().executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (bCloseProgress) {
							mProgressDlg.closeProgressDlg();
						}
						showShared(szPdfPath);
					}
				});
			}

			@Override
			public void onProgress(int percent) {

			}
		});
	}

	@Override
	public void initData() {
		mAdapterImage = new ImageAdapter(mCtx);
		lv_data.setAdapter(mAdapterImage);
		// Folders and file names are fixed once per screen from Utility.getStrDateByCurrentDate,
		// so repeated exports from the same screen reuse the same names.
		mszSharePdfPath = PathUtils.getPdfSharedPath();
		mszPdfPath = PathUtils.getPdfPath();
		mszSharePdfFileName = Utility.getStrDateByCurrentDate();
		mszPdfFileName = Utility.getStrDateByCurrentDate();

		// 稍后自动弹出添加水印对话框
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				showAntitheft();
			}
		}, 600);
	}

	private void showAntitheft() {
		// Does the same as the edit button's callback except that it does not call
		// notifyDataSetChanged itself. The list refreshes when addImageAntiTheft's background work
		// completes.
		ViewUtils.showAddImageAntiTheft(mCtx, mImageAntiTheftConfigModel, new DialogAddImageAntiTheft.IOnAddImageAntiThefeCallback() {
			@Override
			public void onOk(ImageAntiTheftConfigModel m) {
				mIsEdited = true;
				mImageAntiTheftConfigModel = m;
				GlobalSetting.mImageAntiTheftConfigModel = mImageAntiTheftConfigModel;
				addImageAntiTheft(m.content, m.hexColor, m.fontSize, m.transparency);

				ll_add.setAlpha(0.5f);
				ll_add.setEnabled(false);

				ll_edit.setAlpha(1);
				ll_edit.setEnabled(true);

				ll_clear.setAlpha(1);
				ll_clear.setEnabled(true);
			}
		});
	}

	class ImageAdapter extends BaseNewAdapter {

		public ImageAdapter(Context ctx) {
			setInflater(ctx);
		}

		@Override
		public int getCount() {
			return mArrayDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return mArrayDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ImageFile imageFile = mArrayDatas.get(position);
			View view = convertView;
			if (null == view) {
				view = getView(R.layout.item_anti_watermark);
			}

			ImageView img_preview = view.findViewById(R.id.img_preview);
			// Loads the view path, so a row shows the watermarked copy once one exists. Decoding
			// is capped at the screen's pixel size.
			Glide.with(mCtx).load(new File(imageFile.getViewImagePath())).override(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels).into(img_preview);
			return view;
		}
	}

	/**
	 * 添加防盗图片
	 */
	final void addImageAntiTheft(final String szContent, final String szHexColor, final int nSize, final int nTransparency) {
		// Rendering runs in doInBackground, and onMainExecute then refreshes the list on the main
		// thread.
		mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
			@Override
			public Object doInBackground(String... arg0) {
				for (final ImageFile model : mArrayDatas) {
					String szOriginalPath = model.imagePath;
					// ID-card scans are watermarked from szOriginA4Path and other pages from
					// imagePath. Each reapplication therefore starts from the source, not from an
					// earlier watermarked copy.
					if ("scanIdCard".equals(mszFrom)) {
						szOriginalPath = model.szOriginA4Path;
					}
					// Images whose source file is missing are skipped and keep their previous view
					// path.
					if (FileUtils.isFileExists(szOriginalPath)) {
						// 加防盗水印
						model.bitmapAntiTheft = BitmapUtils.getWatermarkBitmap(mCtx, szOriginalPath, szContent, szHexColor, nSize, nTransparency);
						// The path returned by BitmapUtils.saveBitmap becomes the view path, and
						// the bitmap is also kept on the model.
						model.setViewImagePath(BitmapUtils.saveBitmap(model.bitmapAntiTheft, "", 100));
					}
				}
				return null;
			}

			@Override
			public void onMainExecute(Object result) {
				mAdapterImage.notifyDataSetChanged();
			}
		});
	}

	/**
	 * 由当前图片生成PDF并显示
	 */
	private void createPdf(String szPassword, boolean isShare, final boolean bCloseProgress) {
		// Sharing and saving use separate folders and names, prepared in initData.
		String szPdfPath;
		String szPdfFileName;
		if (isShare) {
			szPdfPath = mszSharePdfPath;
			szPdfFileName = mszSharePdfFileName;
		} else {
			szPdfPath = mszPdfPath;
			szPdfFileName = mszPdfFileName;
		}
		String szPdfDir = szPdfPath + File.separator;
		ArrayList<String> arrayImagePaths = new ArrayList<>();
		// 所有图片都与第一张横向图片尺寸相同时，按该尺寸生成页面
		int[] sameSize = null;
		for (int index = 0; index < mArrayDatas.size(); index++) {
			String szImagePath = mArrayDatas.get(index).getViewImagePath();
			arrayImagePaths.add(szImagePath);
			int[] bitmapSize = com.example.pdfmaker.common.BitmapUtils.getBitmapSize(szImagePath);
			System.out.println("第" + (index + 1) + "张图 宽=" + bitmapSize[0] + " 高=" + bitmapSize[1]);
			if (index == 0 && bitmapSize[0] > bitmapSize[1]) {
				sameSize = bitmapSize;
			} else if (index > 0 && sameSize != null && (sameSize[0] != bitmapSize[0] || sameSize[1] != bitmapSize[1])) {
				sameSize = null;
			}
		}
		ImageToPDFOptions options = new ImageToPDFOptions();
		options.setImagesUri(arrayImagePaths);
		options.setPageSize("A4");
		options.setImageScaleType("maintain_aspect_ratio");
		options.setPageNumStyle(null);
		options.setMasterPwd("PDF Maker");
		options.setPageColor(-1);
		options.setOutFileName(szPdfFileName);
		// A password is set only when StringUtil.isEmpty reports it as non-empty; otherwise the
		// PDF has no user password.
		if (!StringUtil.isEmpty(szPassword)) {
			options.setPassword(szPassword);
			options.setPasswordProtected(true);
		}
		if (sameSize != null) {
			options.setSize(sameSize[0], sameSize[1]);
		}
		try {
			new CreatePdf(options, szPdfDir, mPdfFile, new OnPDFCreatedInterface() {
				@Override
				public void onPDFCreated(boolean success, String szPath) {
					if (bCloseProgress) {
						mProgressDlg.closeProgressDlg();
					}
					showShared(szPath);
				}

				@Override
				public void onPDFCreationStarted() {

				}
			}, false).execute();
		} catch (OutOfMemoryError e) {
			// Out-of-memory errors and other exceptions from setting up or starting CreatePdf both
			// show the same tip10 toast.
			e.printStackTrace();
			Toast.makeText(mCtx, R.string.tip10, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mCtx, R.string.tip10, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * After edits, asks before discarding and finishes only on OK. Without edits, it leaves
	 * normally.
	 */
	@Override
	public void onBackClick(View view) {
		FirebaseUtils.logEvent("ANTITHEFT_RETURN_TAP");
		if (mIsEdited) {
			ViewUtils.showSignatureDiscard(mCtx, new BaseDialogView.IOnClickedCallback() {
				@Override
				public void onOk() {
					finish();
				}

				@Override
				public void onCancel() {

				}
			});
		} else {
			super.onBackClick(view);
		}
	}

	@Override
	public void onBackPressed() {
		// Sends system back through onBackClick without calling super, so the discard prompt
		// cannot be bypassed.
		onBackClick(null);
	}

	/**
	 * 在线程中创建防盗水印图片并生成PDF
	 */
	private void handleImageAndCreatePdf(boolean isShare, boolean bCloseProgress, OnCreatePdfCallback onCreatePdfCallback) {
		// Runs on the disk I/O executor. Results arrive through onCreatePdfCallback, which must
		// switch to the main thread before touching views, as share does.
		DispatcherTask.getInstance().executeOnDiskIO(new Runnable() {
			@Override
			public void run() {
			int index = 0;
					for (final ImageFile model : mArrayDatas) {
						// Entries whose imagePath is "add" are skipped and do not advance index.
						// For pages A, add, B, the indexes passed are 0 and 1.
						if ("add".equals(model.imagePath)) {
							continue;
						}
						WatermarkUtils.createWatermarkImage(model, isShare, index);
						index++;
					}

						// The file name and password of mPdfFile are used for both the shared copy
						// and the saved copy.
						PdfUtils.createPdf(mArrayDatas, PathUtils.getPdfSharedPath(), PathUtils.getPdfPath()
								, mPdfFile.fileName, mPdfFile.fileName, mPdfFile.password, isShare, bCloseProgress, mPdfFile, onCreatePdfCallback);
			}
		});
	}

	/**
	 * Same as the full overload, with an empty subFrom.
	 */
	public static void navThis(Context ctx, String szFrom, PdfFile pdfFile, List<ImageFile> arrayDatas, boolean isSaveNew) {
		navThis(ctx, szFrom, "", pdfFile, arrayDatas, isSaveNew);
	}

	/**
	 * ctx must be an Activity, because the screen is started for a result with
	 * ConstValue.RQ_ANTI_THEFT. The list is cast to Serializable, so it must be a serializable
	 * implementation such as ArrayList.
	 */
	public static void navThis(Context ctx, String szFrom, String szSubFrom, PdfFile pdfFile, List<ImageFile> arrayDatas, boolean isSaveNew) {
		Intent intent = new Intent(ctx, AntiWatermarkActivity.class);
		intent.putExtra("pdfFile", pdfFile);
		intent.putExtra("from", szFrom);
		intent.putExtra("subFrom", szSubFrom);
		intent.putExtra("arrayImages", (Serializable) arrayDatas);
		intent.putExtra("isSaveNew", isSaveNew);
		((Activity)ctx).startActivityForResult(intent, ConstValue.RQ_ANTI_THEFT);
	}
}
