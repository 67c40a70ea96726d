/*
 * Lets the user place signature images as movable stickers over a scrolling list of page images,
 * then draws each sticker into the pages beneath it and returns the updated page list. navThis
 * passes the pages and the PDF record in, onBaseCreate reads them, and initData fills the list and
 * the strip of saved signatures. Tapping a saved signature, or coming back with a newly drawn one,
 * adds a StickerView to fl_signaute_container. mArrayFiles tracks the strip and mArrayStickerViews
 * tracks the placed stickers. onOk then runs createSignatureImage for each visible page row.
 */
package com.example.pdfmaker.activity.edit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.R;
import com.example.pdfmaker.adapter.EditShareAdapter;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.service.FileService;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.ImageLoadingUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.SignatureFileUtils;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.view.sticker.StickerView;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import java.io.File;
import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_mul_signature)
public class MulSignatureActivity extends BaseFragmentActivity {

	// 提交
	@ViewInject(R.id.cv_ok)
	CardView cv_ok;
	// 签名贴图的容器
	@ViewInject(R.id.fl_signaute_container)
	FrameLayout fl_signaute_container;
	@ViewInject(R.id.img_back)
	ImageView img_back;
	@ViewInject(R.id.tv_title)
	TextView tv_title;
	@ViewInject(R.id.lv_data)
	ListView lv_data;
	// 添加签名
	@ViewInject(R.id.ll_add_signature)
	LinearLayout ll_add_signature;
	// 签名容器
	@ViewInject(R.id.ll_sign_container)
	LinearLayout ll_sign_container;

	/**
	 * Shows mArrayDatas; it is created once in initData, so the list and this adapter share the
	 * same page objects.
	 */
	EditShareAdapter mAdapterImage = null;

	/**
	 * Page list received from the caller; createSignatureImage updates its entries in place, and
	 * the same list is sent back as the result.
	 */
	ArrayList<ImageFile> mArrayDatas = null;
	// 是否在显示删除模式
	boolean bIsShowDel = false;

	/**
	 * PDF record whose fileName is shown in the title and changed by the rename dialog.
	 */
	PdfFile mPdfFile;
	// 存入的签名File
	ArrayList<File> mArrayFiles;

	/**
	 * ctx must be an Activity, because the cast is needed to start for a result.
	 */
	public static void navThis(Context ctx, final PdfFile pdfFile, ArrayList<ImageFile> arrayFile) {
		Intent itt = new Intent(ctx, MulSignatureActivity.class);

		itt.putExtra("arrayImages", arrayFile);
		itt.putExtra("pdfFile", pdfFile);

		// The signed pages come back to the caller under request code 256 ("arrayImages").
		((Activity) ctx).startActivityForResult(itt, ConstValue.RQ_SIGNATURE);
	}

	@Override public void onBaseCreate() {
		// Both extras are read back as Serializable under the same keys navThis used.
		mArrayDatas = (ArrayList<ImageFile>) mIntent.getSerializableExtra("arrayImages");
		mPdfFile = (PdfFile) mIntent.getSerializableExtra("pdfFile");
	}

	@Override public void initControl() {
		img_back.setOnClickListener(v -> {
			finish();
		});

		// 编辑名称
		tv_title.setOnClickListener(v -> {
			FileService fileService = new FileService();

			// The dialog updates mPdfFile itself, so onOk only copies the new name into the title.
			fileService.showRenameWindow(mCtx, mPdfFile, null, new BaseDialogView.IOnClickedCallback() {
				@Override public void onOk() {
					tv_title.setText(mPdfFile.fileName);
				}

				@Override public void onCancel() {

				}
			});
		});

		lv_data.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			lv_data.setOnScrollChangeListener(new View.OnScrollChangeListener() {
				@Override public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

				}
			});
		}

		cv_ok.setOnClickListener(v -> {
			onOk();
		});

		// 添加签名: draw a new one (SignatureActivity, request code 256)
		ll_add_signature.setOnClickListener(v -> ViewUtils.showPopupSignDialog(this, getWindow().getDecorView()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A new signature joins the strip and is placed at once, as a tap on a saved one does.
		if (resultCode == RESULT_OK && requestCode == ConstValue.RQ_SIGNATURE) {
			// The drawn image's path comes back under SignatureActivity.KEY_IMAGE_PATH. Index 0
			// puts it at the front of the strip.
			File f = new File(data.getStringExtra(SignatureActivity.KEY_IMAGE_PATH));
			mArrayFiles.add(f);
			addSignature(f, 0);
			createStickView(f.getAbsolutePath());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void initData() {

		if (null != mPdfFile) {
			tv_title.setText(mPdfFile.fileName);
		}

		mAdapterImage = new EditShareAdapter(mCtx, mArrayDatas);
		lv_data.setAdapter(mAdapterImage);

		initSignature();
	}

	/**
	 * The strip follows the file order returned by listFileSortByModifyTime, because index -1
	 * appends each row.
	 */
	private void initSignature() {
		mArrayFiles = SignatureFileUtils.listFileSortByModifyTime(PathUtils.getImageSignRootPath());

		for (File f : mArrayFiles) {
			addSignature(f, -1);
		}
	}

	/**
	 * index 0 or more inserts the row at that position, and a negative index appends it. The row
	 * and both image views are tagged with the same File object, so removeItem can match them by
	 * reference.
	 */
	private void addSignature(final File f, int index) {

		View v = LayoutInflater.from(mCtx).inflate(R.layout.item_signature_history, null);

		if (index >= 0) {
			ll_sign_container.addView(v, index);
		} else {
			ll_sign_container.addView(v);
		}

		v.setTag(f);

		ImageView img_signature = (ImageView)v.findViewById(R.id.img_signature);
		img_signature.setTag(f);
		ImageView img_delete = v.findViewById(R.id.img_delete);
		img_delete.setTag(f);

		ImageLoadingUtils.loadingImageWithOriScaleType(img_signature, f.getAbsolutePath());

		// 长按切换删除模式
		img_signature.setOnLongClickListener( v2 ->{
			FirebaseUtils.logEvent("SIGN_OLDSIGN_PRESS");

			// One long press on any signature switches delete mode for the whole strip, and
			// another turns it off.
			bIsShowDel = !bIsShowDel;

			showDel(bIsShowDel);

			return  true;
		});

		img_signature.setOnClickListener(v1 ->{
			FirebaseUtils.logEvent("SIGN_OLDSIGN_TAP");

			File f1 = (File)v1.getTag();
			createStickView(f1.getAbsolutePath());
		});

		// 单击删除
		img_delete.setOnClickListener(v1 ->{
			FirebaseUtils.logEvent("SIGN_OLDSIGN_DELETE");

			File f1 = (File)v1.getTag();
			removeItem(f1);
		});

	}

	// 显示删除按钮
	private void showDel(boolean bisshow) {
		for (int i = 0; i < ll_sign_container.getChildCount(); i++) {
			// The casts need each strip row root to be a LinearLayout, and the add button's first
			// two children to be an ImageView and a TextView.
			LinearLayout ll_demo = (LinearLayout)ll_sign_container.getChildAt(i);
			ImageView img_delete = ll_demo.findViewById(R.id.img_delete);

			if (bisshow) {
				img_delete.setVisibility(View.VISIBLE);

			} else {
				img_delete.setVisibility(View.INVISIBLE);
			}
		}

		ImageView img_sign = (ImageView)ll_add_signature.getChildAt(0);
		TextView tv_text = (TextView)ll_add_signature.getChildAt(1);

		if (bisshow) {
			img_sign.setAlpha(0.6f);
			// While delete mode is on, the add button is dimmed and disabled.
			ll_add_signature.setEnabled(false);
		} else {
			img_sign.setAlpha(1f);
			ll_add_signature.setEnabled(true);
		}

	}

	// 删除某个
	private void removeItem(File f) {
		mArrayFiles.remove(f);

		// 进行删除
		for (int i = 0; i < ll_sign_container.getChildCount(); i++) {
			View v = ll_sign_container.getChildAt(i);

			File f1 = (File)v.getTag();
			// A reference comparison works here because the delete button's tag is the same File
			// object as the row's tag.
			if (f == f1) {
				//删除视图
				ll_sign_container.removeView(v);
				break;
			}
		}

		//删除文件
		f.delete();

	}
	// 生成新的签名贴图
	private void createStickView(String sfile) {
		// The sticker gets the container's current size, so the container must already be laid
		// out. Each sticker covers the whole container, and its own matrix places the signature
		// inside it.
		Bitmap bitmap = BitmapFactory.decodeFile(sfile);
		StickerView stickerView = new StickerView(mCtx);

		int width = fl_signaute_container.getWidth();
		int height = fl_signaute_container.getHeight();

		stickerView.setSize(width,height);
		stickerView.setBitmap(bitmap);
		stickerView.setInEdit(true);
		stickerView.setOperationListener(new StickerView.OperationListener() {
			@Override
			public void onEdit(StickerView stickerView) {
				stickerView.showEditController();
			}

			@Override public void onDeleteClick(StickerView stickerView) {
				FirebaseUtils.logEvent("SIGN_DELETESIGN_TAP");

				mArrayStickerViews.remove(stickerView);
				fl_signaute_container.removeView(stickerView);
			}

			@Override
			public void onTop(StickerView view) {

			}
		});

		// 添加事件
		stickerView.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					FirebaseUtils.logEvent("SIGN_EDITSIGN_TAP");
				}

				// Returning false lets the sticker's own touch handling still move and scale it;
				// this listener only logs the tap.
				return false;
			}
		});

		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width, height);

		fl_signaute_container.addView(stickerView,param);

		mArrayStickerViews.add(stickerView);
	}

	// 存储正在使用的sticker
	ArrayList<StickerView> mArrayStickerViews = new ArrayList<>();

	// Each placed signature is drawn into the pages it lies over; the pages go back to the caller.
	private void onOk() {
		// Only rows attached to the list are processed. Row i maps to page firstVisiblePosition +
		// i. With no stickers placed, the loop is skipped and the pages are returned unchanged.
		for (int i = 0; i < lv_data.getChildCount() && mArrayStickerViews.size() > 0; i++) {
			ImageView img = lv_data.getChildAt(i).findViewById(R.id.img_preview);
			createSignatureImage(mArrayDatas.get(lv_data.getFirstVisiblePosition() + i), img, i);
		}
		Intent intent = new Intent();
		intent.putExtra("arrayImages", mArrayDatas);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * n is the visible row index and is used only to make the output file name unique.
	 */
	private void createSignatureImage(ImageFile imageFile, ImageView img, int n) {
		Bitmap page = BitmapFactory.decodeFile(imageFile.getViewImagePath());
		if (page == null || img.getDrawable() == null) return;
		// Where the page is shown in the container, and from there to the page's pixels.
		RectF shown = new RectF(0, 0, img.getDrawable().getIntrinsicWidth(), img.getDrawable().getIntrinsicHeight());
		img.getImageMatrix().mapRect(shown);
		Rect at = new Rect();
		// An empty Rect at (0,0) becomes the view's top-left corner in container coordinates. img
		// must be a descendant of the container.
		fl_signaute_container.offsetDescendantRectToMyCoords(img, at);
		shown.offset(at.left + img.getPaddingLeft(), at.top + img.getPaddingTop());
		Matrix toPage = new Matrix();
		// For example, if the page shows 500 px wide starting at container x=40 and its bitmap is
		// 1000 px wide, a sticker point at x=140 lands at page x=(140-40)*2=200.
		toPage.setRectToRect(shown, new RectF(0, 0, page.getWidth(), page.getHeight()), Matrix.ScaleToFit.FILL);

		// A Canvas needs a mutable bitmap, so the decoded page is copied as mutable ARGB_8888.
		Bitmap bitmap = page.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(bitmap);
		boolean bDrawn = false;
		for (StickerView sv : mArrayStickerViews) {
			// The sticker's matrix maps its bitmap into the sticker view. Shifting it by the
			// view's left/top moves that into container coordinates, where it can be tested
			// against shown.
			Matrix m = new Matrix(sv.getMatrix());
			m.postTranslate(sv.getLeft(), sv.getTop());
			RectF r = new RectF(0, 0, sv.getBitmap().getWidth(), sv.getBitmap().getHeight());
			m.mapRect(r);
			// Stickers that do not touch this page's shown area are skipped. A sticker that spans
			// two pages is drawn into both, and each canvas clips its part.
			if (!RectF.intersects(r, shown)) continue;
			m.postConcat(toPage);
			canvas.drawBitmap(sv.getBitmap(), m, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			bDrawn = true;
		}
		// If no sticker touched the page, no file is written and the page keeps its old path.
		if (!bDrawn) return;
		String path = BitmapUtils.saveBitmap(bitmap, mCtx.getExternalFilesDir("sign") + File.separator + System.currentTimeMillis() + "_" + n + ".jpg", 100);
		// An empty path from saveBitmap leaves the entry unchanged. Otherwise both paths point to
		// the new JPEG, saved at quality 100 in the app's external "sign" folder.
		if (path.isEmpty()) return;
		imageFile.imagePath = path;
		imageFile.setViewImagePath(path);
	}

}
