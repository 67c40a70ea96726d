/*
 * Shows the device's images grouped by folder in a three-column grid and lets the user pick some.
 * Selection works by tap, select-all or long-press drag, capped at a limit that depends on how the
 * screen was opened. On import, each picked image is processed on a progress dialog and the list
 * is handed to the next screen chosen by the "from" extra. selectedImageList is the shared
 * selection state: it is seeded from the intent, given to PhotosAdapter, and rebuilt from the
 * adapter before import and preview. onCreate must run initView before initData, because the
 * gallery callback relies on views and fields that initView sets.
 */
package com.example.pdfmaker.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.blankj.utilcode.util.ImageUtils;
import com.elvishew.xlog.XLog;
import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.edit.AddImageActivity;
import com.example.pdfmaker.adapter.ImageFolderAdapter;
import com.example.pdfmaker.adapter.PhotosAdapter;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.common.LauncherUtil;
import com.example.pdfmaker.dialog.ExportProgressDialog;
import com.example.pdfmaker.recyclehelper.MyGradLayoutManager;
import com.example.pdfmaker.service.GalleryService;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.ClickUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.StatusBarUtil;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.DialogFileSort;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.view.helper.ViewEditFilterHelper;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.ImageFolder;
import com.example.pdfmaker.vo.PdfFile;
import com.example.pdfmaker.widget.DragMultiSelectHelper;
import com.google.zxing.Result;
import com.top.zibin.luban.Luban;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.common.util.DensityUtil;
import org.xutils.view.annotation.ViewInject;

public class ImportActivity extends BaseActivity {
    @ViewInject(R.id.toolbarView)
    private RelativeLayout toolbarView;
    @ViewInject(R.id.maskView)
    private LinearLayout maskView;
    @ViewInject(R.id.ll_switch_folder)
    private LinearLayout ll_switch_folder;
    @ViewInject(R.id.backView)
    private ImageView backView;
    @ViewInject(R.id.folderView)
    private TextView folderView;
    @ViewInject(R.id.arrowView)
    private ImageView arrowView;
    @ViewInject(R.id.importTextView)
    private TextView importTextView;
    @ViewInject(R.id.ll_select_all)
    private LinearLayout ll_select_all;
    @ViewInject(R.id.rl_bottom_container)
    private RelativeLayout rl_bottom_container;
    @ViewInject(R.id.img_unselect_all)
    ImageView img_unselect_all;
    @ViewInject(R.id.img_select_all)
    ImageView img_select_all;

    @ViewInject(R.id.rv_photos)
    private RecyclerView rv_photos;

    @ViewInject(R.id.img_more)
    ImageView img_more;

    @ViewInject(R.id.img_sort)
    ImageView img_sort;


    @ViewInject(R.id.rl_alpha_guider)
    RelativeLayout rl_alpha_guider;

    @ViewInject(R.id.tv_ok)
    TextView tv_ok;

    /**
     * Rebuilt on every changeImageFolder call and null until the first folder loads, which is why
     * the click handlers null-check it before use.
     */
    PhotosAdapter photosAdapter;

    @ViewInject(R.id.fl_drag_multi_selected_mask)
    private FrameLayout fl_drag_multi_selected_mask;

    @ViewInject(R.id.fl_i_know)
    private FrameLayout fl_i_know;

    @ViewInject(R.id.lottie_drag_multi_selected)
    private LottieAnimationView lottie_drag_multi_selected;

    ExportProgressDialog mExportProgressDlg;

    private MyGradLayoutManager gridLayoutManager;
    private List<ImageFolder> imageFolderList;
    /**
     * Comes from the "arrayImages" extra, or is a new list when absent. The same object is handed
     * to each PhotosAdapter and to PdfApplication.mSelectImageList, so it is refilled in place
     * rather than replaced.
     */
    private ArrayList<ImageFile> selectedImageList;
    private ImageFolderAdapter imageFolderAdapter;
    /**
     * A new PopupWindow is built every time the folder list opens; this field keeps the latest one
     * so the mask, the back key and changeImageFolder can dismiss it.
     */
    private PopupWindow imageFolderWindow = null;
    /**
     * ll_select_all's checked state is not stored anywhere; it is read back by comparing the
     * image's current drawable with these two instances by identity.
     */
    private Drawable drawableOn;
    private Drawable drawableOff;
    /**
     * initView sets this to false before initData runs, so on the onCreate path the camera
     * placeholder in initData's success callback is not inserted.
     */
    private boolean isShowCamara = true;
    /**
     * Entry mode taken from the "from" extra; it picks the selection limit, whether auto-crop is
     * shown and which screen importImage opens.
     */
    private String from = null;
    private PdfFile pdfFile;
    private ProgressDlg progressDlg;
    @ViewInject(R.id.ll_auto_crop)
    LinearLayout ll_auto_crop;
    @ViewInject(R.id.lot_animation)
    LottieAnimationView lot_animation;

    @ViewInject(R.id.img_auto_crop)
    ImageView img_auto_crop;
    private DragMultiSelectHelper mDragMultiSelectHelper;
    private DragMultiSelectHelper.AdvanceCallback<String> mDragSelectTouchHelperCallback;
    /**
     * The auto-crop toggle keeps its state only as which of these two drawables is on
     * img_auto_crop; importImage tests it by identity.
     */
    Drawable mDrawCircleOn, mDrawCircleOff;
    /**
     * Static and public, so every instance and other classes share one value; initView resets it
     * to 200 and then lowers it for single-image and two-sided ID modes.
     */
    public static int MAX_SELECTED_COUNT = 200;
    private String mszSubfrom;
    /**
     * Built in initView once the final limit is known, then shown whenever a tap or a drag would
     * pass the limit.
     */
    String szFullTips = "";


    /**
     * Clears and refills the existing list object instead of assigning a new one, so the adapter
     * and PdfApplication keep seeing the same reference; with no adapter yet, the list is left
     * empty.
     */
    private void getSelectedImageList() {
        if (selectedImageList == null) {
            selectedImageList = new ArrayList<>();
        }
        selectedImageList.clear();
        if (photosAdapter != null) {
            List<ImageFile> selectedImages = photosAdapter.getSelectedImageList();
            if (selectedImages != null && selectedImages.size() > 0) {
                selectedImageList.addAll(selectedImages);
            }
        }
    }

    /**
     * Expects selectedImageList to have just been rebuilt by getSelectedImageList; the import
     * button's handler does this. The source and sub-source are written to PageListActivity's
     * static fields before the empty check, so they are set even when nothing is imported.
     */
    private void importImage() {
        PageListActivity.FROM = from;
        PageListActivity.SUBFROM = mszSubfrom;

        // An empty selection shows only a toast; no dialog is created and nothing is processed.
        if (selectedImageList.size() <= 0) {
            Toast.makeText(this, R.string.tip12, Toast.LENGTH_SHORT).show();
        } else {
            // Two dialogs work together: progressDlg runs the work through its callback, while
            // mExportProgressDlg shows the "n of total" count that the loop updates.
            progressDlg = new ProgressDlg(mCtx);
            mExportProgressDlg = new ExportProgressDialog(mCtx);
            mExportProgressDlg.show();
            // The toggle is read once here and copied into GlobalSetting.isAutoCrop, which the
            // loop below reads; changing the toggle later does not affect this run.
            if (img_auto_crop.getDrawable() == mDrawCircleOn) {
                GlobalSetting.isAutoCrop = true;
            } else {
                GlobalSetting.isAutoCrop = false;
            }
            if (GlobalSetting.isAutoCrop){
                FirebaseUtils.logEvent("IMPORTIMAGE_AUTOCROP_YES");
            }else {
                FirebaseUtils.logEvent("IMPORTIMAGE_AUTOCROP_NO");
            }
            progressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
                @Override
                public Object doInBackground(String... strings) {
                    long lS = System.currentTimeMillis();
                    int nCount = 0;
                    ArrayList<Bitmap> bitmapSafeList = new ArrayList<>();
                    // Two-sided ID mode holds decoded bitmaps across iterations so both sides can
                    // be combined after the loop; replace mode always turns it off.
                    boolean bIsRepLace = "replace".equals(from);
                    boolean bIsDoublePage = !(bIsRepLace) && "idCard_Double".equals(mszSubfrom);
                    for (int i = 0; i < selectedImageList.size(); i++) {
                        int currentIndex = i;
                        // currentIndex is a fresh copy per pass, because the lambda can only
                        // capture an effectively final variable; for three images the dialog shows
                        // 1/3, 2/3 and then 3/3.
                        runOnUiThread(() -> mExportProgressDlg.setProgress(currentIndex + 1, selectedImageList.size()));

                        ImageFile selectedImage = selectedImageList.get(i);
                        // Each image takes the filter type currently held by ViewEditFilterHelper,
                        // so every image in one import gets the same value.
                        selectedImage.filterType = ViewEditFilterHelper.getFilterType();
                        long lst = System.currentTimeMillis();
                        try {
                            // Luban writes a compressed copy under the original-image directory
                            // and imagePath is moved to it; if it throws IOException, imagePath
                            // keeps the source path and processing goes on with that file.
                            File imageFile = Luban.with(mCtx)
                                    .setTargetDir(PathUtils.getOriImageRootPath())
                                    .get(selectedImage.imagePath);
                            selectedImage.imagePath = imageFile.getAbsolutePath();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // A non-zero EXIF rotation causes the decoded image to be rotated and
                        // saved under a date-based name that keeps the old extension. imagePath
                        // moves to that file only when saveBitmap returns a non-empty path.
                        int nOri = BitmapUtils.readPictureDegree(selectedImage.imagePath);
                        Bitmap sourceBitmap;
                        if (nOri != 0) {

                            sourceBitmap = BitmapUtils.rotateBitmap(nOri, BitmapFactory.decodeFile(selectedImage.imagePath));
                            long langemin = System.currentTimeMillis();
                            String tmpCorpPath = PathUtils.getOriImageRootPath() + File.separator
                                    + Utility.getStrDateByCurrentDate()
                                    + Utility.getFileExtends(selectedImage.imagePath, true);
                            String szPth = BitmapUtils.saveBitmap(sourceBitmap, tmpCorpPath, ConstValue.BITMAP_COMPRESS_QUALITY);
                            if (!Utility.isNullOrEmpty(szPth)) {
                                selectedImage.imagePath = szPth;
                            }
                            XLog.i("保存旋转图片耗时:索引-" + (i + 1) + "时长:" + (System.currentTimeMillis() - langemin) + " ms");

                        } else {
                            sourceBitmap = BitmapFactory.decodeFile(selectedImage.imagePath);
                        }
                        long lenAdd = System.currentTimeMillis();
                        // Edge detection runs on the first ten images when auto-crop is on, and on
                        // every image in ID-scan mode. nCount rises on each pass, so with fifteen
                        // images and auto-crop on, images 1 to 10 are processed and 11 to 15 are
                        // not.
                        if ((GlobalSetting.isAutoCrop && nCount < 10) || ("scanIdCard".equals(from))) {
                            boolean isScanIdCard = "scanIdCard".equals(from);

                            // The check-rect path in SpUtils is set to this image's view path only
                            // for the duration of handleBitmap, and is cleared right after.
                            SpUtils.saveTempCheckRectPath(selectedImage.getViewImagePath());
                            sourceBitmap.recycle();
                            // Re-decodes from imagePath after recycling, so handleBitmap gets a
                            // live bitmap of the current file, which is the rotated copy when one
                            // was saved.
                            sourceBitmap = BitmapFactory.decodeFile(selectedImage.imagePath);
                            sourceBitmap = handleBitmap(sourceBitmap, selectedImage,
                                    isScanIdCard);
                            SpUtils.clearTempCheckRectPath();
                            selectedImage.setDefaultAllAutoStatus(getResources().getString(R.string.all));
                        }
                        nCount++;
                        // Both paths default to the processed imagePath; the single-sided ID
                        // branch below replaces the A4 path with the composed page.
                        selectedImage.szCurrentImagePath = selectedImage.imagePath;
                        selectedImage.szOriginA4Path = selectedImage.imagePath;
                        XLog.i("检测图片边缘耗时:索引-" + (i + 1) + "时长:" + (System.currentTimeMillis() - lenAdd) + " ms");

                        // Single-sided ID scans are placed on an A4 page and saved under the crop
                        // directory. The view path and szOriginA4Path point to that page, while
                        // imagePath keeps the uncomposed image.
                        if ("scanIdCard".equals(from) && !("idCard_Double".equals(mszSubfrom))) {
                            sourceBitmap = createA4Page(sourceBitmap);
                            String tmpCorpPath = PathUtils.getCropImagePath() + File.separator
                                    + Utility.getStrDateByCurrentDate()
                                    + Utility.getFileExtends(selectedImage.imagePath, true);
                            BitmapUtils.saveBitmap(sourceBitmap, tmpCorpPath, ConstValue.BITMAP_COMPRESS_QUALITY);
                            selectedImage.setViewImagePath(tmpCorpPath);
                            selectedImage.szOriginA4Path = tmpCorpPath;
                        }


                        // In two-sided mode the bitmap is kept for handDoubleA4Page; otherwise its
                        // pixels are released before the next image is decoded.
                        if (bIsDoublePage) {
                            bitmapSafeList.add(sourceBitmap);
                        } else {
                            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                                sourceBitmap.recycle();
                            }
                        }
                        // Records the final imagePath after compression and rotation.
                        selectedImage.imageTmpPath = selectedImage.imagePath;
                    }
                    // Runs once after the loop with every kept bitmap; the two-sided ID mode caps
                    // selection at 2, so this normally gets the front and the back.
                    if (bIsDoublePage) {
                        handDoubleA4Page(bitmapSafeList, selectedImageList);
                    }
                    // The result is unused: onMainExecute below decides everything from from and
                    // selectedImageList.
                    return null;
                }

                @Override
                public void onMainExecute(Object o) {
                    // Closes both dialogs before navigating. The isDestroyed check skips
                    // dismissing when the activity was destroyed while the work ran.
                    if (progressDlg != null) {
                        progressDlg.closeProgressDlg();
                    }
                    if (mExportProgressDlg != null) {
                        if (!isDestroyed() && mExportProgressDlg.isShowing()) {
                            mExportProgressDlg.dismiss();
                        }
                    }


                    // In "addEdit" mode the processed list goes back to the caller as the activity
                    // result under "arrayImages"; no new screen is opened.
                    if ("addEdit".equals(from)) {
                        Intent intent = new Intent();
                        intent.putExtra("arrayImages", selectedImageList);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else if ("noShadow".equals(from) || ("imageToText".equals(from))
                            || ("scanIdCard".equals(from))) {
                        // These three modes always go to the multi-page editor, even for a single
                        // image.
                        MulPageListEditActivity.navThis(mCtx, from, mszSubfrom, pdfFile, selectedImageList);
                    } else if ("editAddImage".equals(from)) {
                        FirebaseUtils.logEvent("INSERTIMAGE_NEXT_TAP");
                        // Only the first image is passed on; initView caps this mode at one
                        // selection.
                        AddImageActivity.navThis(mCtx, selectedImageList.get(0));
                        finish();
                    } else if ("replace".equals(from)) {
                        Intent intent = new Intent();
                        intent.setAction("ACTION_REPLACE");
                        // The cast chooses the Serializable overload of putExtra. This activity's
                        // own receiver also listens for ACTION_REPLACE and finishes on it, besides
                        // the direct finish call.
                        intent.putExtra("imageFile", (Serializable) selectedImageList.get(0));

                        sendBroadcast(intent);
                        finish();
                    } else if ("qrcode".equals(from)) {
                        // QR mode is capped at one image and empty selections were rejected
                        // earlier, so size 1 is the expected case; any other size does nothing
                        // here.
                        if (selectedImageList.size() == 1) {
                            new ProgressDlg(mCtx).showDialog(new ProgressDlg.EventsInProgressDlg() {
                                @Override
                                public Object doInBackground(String... strings) {
                                    // Decodes in the dialog's work step; a null result from
                                    // syncDecodeQRCode ends in the recognize_err toast, and on
                                    // success the file is decoded again for onDecodeSuccess.
                                    Bitmap bitmap = BitmapFactory.decodeFile(selectedImageList.get(0).imagePath);

                                    Result result = syncDecodeQRCode(bitmap);
                                    return result;
                                }

                                @Override
                                public void onMainExecute(Object o) {
                                    if (o != null) {
                                        Result result = (Result) o;
                                        onDecodeSuccess(result, BitmapFactory.decodeFile(selectedImageList.get(0).imagePath));
                                    } else {
                                        Utility.toastMakeError(mCtx, getResources().getString(R.string.recognize_err));
                                    }
                                }
                            });
                        }
                    } else {
                        if (selectedImageList.size() == 1) {
                            Cut2Activity.navThis(mCtx, from, pdfFile, selectedImageList);
                        } else {
                            MulPageListEditActivity.navThis(mCtx, from, mszSubfrom, pdfFile, selectedImageList);
                        }

                    }


                }
            }, false);

        }
    }

    /**
     * Copies every file from an assets folder into the app's external "test" directory and adds
     * each copy to the first folder, the adapter and selectedImageList, then turns auto-crop on.
     * It needs imageFolderList to be non-empty and photosAdapter to exist, so it can only run
     * after changeImageFolder has built the grid.
     */
    private void initInnerImageTest() {

        String szImPath = getExternalFilesDir("test").getAbsolutePath();
        AssetManager am = getAssets();
        try {
            // 获取assets目录下的所有文件及目录名
            String[] fileNames = am.list("测试图片");
            for (String fileName : fileNames) {

                InputStream szIn = getAssets().open("测试图片" + "/" + fileName);

                ImageFile imageFile = new ImageFile();
                imageFile.isChecked = 2;
                imageFile.imagePath = szImPath + File.separator
                        + Utility.getLastFileName(fileName, true);
                imageFile.ablumImageId = fileName;
                Utility.copyFile(szIn, new File(imageFile.imagePath));
                imageFolderList.get(0).imageFileList.add(imageFile);
                selectedImageList.add(imageFile);
                photosAdapter.add(imageFile);
            }
            img_auto_crop.setImageDrawable(mDrawCircleOn);
            photosAdapter.notifyDataSetChanged();
            refreshImportNum();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the five-argument form with an empty sub-source.
     */
    public static void navThis(Context context, String szfrom,
                               PdfFile pdfFile, ArrayList<ImageFile> selectedImageList) {
        ImportActivity.navThis(context, szfrom, "", pdfFile, selectedImageList);
    }

    /**
     * Packs the extras that initView reads back under the same keys. The context must be an
     * Activity because of the cast; the caller gets the result under ConstValue.RQ_SELECTED_IMAGE.
     */
    public static void navThis(Context context, String szfrom, String szSubfrom,
                               PdfFile pdfFile, ArrayList<ImageFile> selectedImageList) {
        Intent intent = new Intent(context, ImportActivity.class);
        Bundle b = new Bundle();
        b.putString("from", szfrom);
        b.putSerializable("arrayImages", selectedImageList);
        b.putSerializable("pdfFile", pdfFile);
        b.putString("subFrom", szSubfrom);
        intent.putExtras(b);
        ((Activity) context).startActivityForResult(intent, ConstValue.RQ_SELECTED_IMAGE);
        Activity activity = (Activity) context;
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }


    /**
     * Registered in onCreate and unregistered in onDestroy. The clear action empties both the
     * local list and the adapter's selection; the replace action closes the screen.
     */
    BroadcastReceiver mBroadcastRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_CLEAR_IMPORT_IMAGE".equals(intent.getAction())) {
                selectedImageList.clear();
                if (photosAdapter != null) {
                    photosAdapter.deselectAll();
                    photosAdapter.notifyDataSetChanged();
                }
            } else if ("ACTION_REPLACE".equals(intent.getAction())) {
                finish();
            }
        }
    };


    /**
     * Recomputes the button text and icons from the adapter's selection count. Any literal "(0)"
     * in the formatted text is removed, so an empty selection shows no count. With 0 selected the
     * button is disabled; with all 5 of 5 selected, the select-all icon switches to its disabled
     * form.
     */
    private void refreshImportNum() {
        int length = (photosAdapter != null) ? photosAdapter.getSelectionList().size() : 0;
        String szName = String.format(getResources().getString(R.string.gallery_import),
                "" + length);
        szName = szName.replace("(0)", "");
        importTextView.setText(szName);
        if (length == 0) {
            importTextView.setEnabled(false);
            Drawable background = ContextCompat.getDrawable(this, R.drawable.shape_button_background_disable_1);
            importTextView.setBackground(background);
            img_unselect_all.setImageResource(R.mipmap.ic_unselect_all_white);
            img_select_all.setImageResource(R.mipmap.ic_select_all_white);
        } else {
            importTextView.setEnabled(true);
            Drawable background = ContextCompat.getDrawable(this, R.drawable.selector_button_style);
            importTextView.setBackground(background);
            img_unselect_all.setImageResource(R.mipmap.ic_unselect_all_white_enable);
            img_select_all.setImageResource(R.mipmap.ic_select_all_white);
            if (photosAdapter != null) {
                if (length == photosAdapter.getAll().size()) {
                    img_select_all.setImageResource(R.mipmap.ic_select_all_white_disable);
                }
            }

        }
    }

    /**
     * Works as a toggle: a second tap while the window is showing closes it and returns. Otherwise
     * a full-width, 460dp-high window is built over imageFolderList. Being focusable and
     * outside-touchable lets a tap outside close it, and the dismiss listener hides the mask and
     * resets the arrow.
     */
    private void showImageFolderPopwindow() {
        // 利用layoutInflater获得View
        if (imageFolderWindow != null && imageFolderWindow.isShowing()) {
            imageFolderWindow.dismiss();
            return;
        }
        View v = getLayoutInflater().inflate(R.layout.mk_pop_import_gallery, null);
        RecyclerView folderRecyclerView = (RecyclerView) v.findViewById(R.id.folderRecyclerView);

        imageFolderWindow = new PopupWindow(v, DensityUtil.getScreenWidth(),
                DensityUtil.dip2px(460));

        folderRecyclerView.setHasFixedSize(false);
        folderRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        imageFolderAdapter = new ImageFolderAdapter(imageFolderList, this);
        folderRecyclerView.setAdapter(imageFolderAdapter);

        imageFolderWindow.setFocusable(true);
        imageFolderWindow.setOutsideTouchable(true);
        imageFolderWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                maskView.setVisibility(View.GONE);
                arrowView.setImageResource(R.mipmap.ic_drop_down_blue_1);
            }
        });
        imageFolderWindow.update();
        imageFolderWindow.showAsDropDown(toolbarView);
        maskView.setVisibility(View.VISIBLE);
        arrowView.setImageResource(R.mipmap.ic_dropdown_up_blue);
    }

    /**
     * Returns the text before the first dot: "a.b.jpg" gives "a", and ".hidden" gives "". For a
     * name like "..." split returns an empty array, so the name comes back unchanged.
     */
    private String removeExts(String szOriName) {
        String[] szSpots = szOriName.split("[.]");
        if (szSpots.length > 0) {
            return szSpots[0];
        }
        return szOriName;
    }

    /**
     * Only sorts on API 24 and up, where List.sort exists; below that the list keeps its order.
     * The comparator reduces differences to -1, 0 or 1. Any sort type other than the two fileName
     * values makes all items compare equal, so the stable sort leaves them as they are.
     */
    private void sortByDisplayName(List<ImageFile> fileList, boolean bIsNumber, String szSortType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileList.sort(new Comparator<ImageFile>() {
                @Override
                public int compare(ImageFile imageFile, ImageFile t1) {
                    int nCount = 0;
                    if ("fileName asc".equals(szSortType)) {
                        if (bIsNumber) {
                            nCount = imageFile.numberDisplayName - t1.numberDisplayName;
                        } else {
                            nCount = imageFile.displayName.compareToIgnoreCase(t1.displayName);
                        }
                    } else if ("fileName desc".equals(szSortType)) {
                        if (bIsNumber) {
                            nCount = t1.numberDisplayName - imageFile.numberDisplayName;
                        } else {
                            nCount = t1.displayName.compareToIgnoreCase(imageFile.displayName);
                        }
                    }

                    if (nCount > 0) {
                        return 1;
                    } else if (nCount < 0) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        }
    }

    /**
     * Names whose part before the first dot parses as an int are sorted by number, and the rest
     * case-insensitively. Ascending puts numbers first: "10.jpg", "2.jpg", "b.png", "A.png" become
     * 2, 10, A, b. Descending gives b, A, 10, 2.
     */
    private void sortImageByName(List<ImageFile> fileList, String szSortType) {
        List<ImageFile> hasNumFiles = new ArrayList<>();
        List<ImageFile> hasNoNumFiles = new ArrayList<>();
        for (ImageFile imageFile : fileList) {
            String szDispName = removeExts(imageFile.displayName);
            Integer n = Utility.getSafeInt32DefaultNative(szDispName);
            if (n != null) {
                imageFile.numberDisplayName = n;
                hasNumFiles.add(imageFile);
            } else {
                hasNoNumFiles.add(imageFile);
            }
        }
        // The caller's list is cleared and refilled, so the adapter's backing list is reordered in
        // place and only needs notifyDataSetChanged.
        fileList.clear();
        sortByDisplayName(hasNumFiles, true, szSortType);
        sortByDisplayName(hasNoNumFiles, false, szSortType);
        if ("fileName desc".equals(szSortType)) {
            fileList.addAll(hasNoNumFiles);
            fileList.addAll(hasNumFiles);
        } else {
            fileList.addAll(hasNumFiles);
            fileList.addAll(hasNoNumFiles);
        }

    }

    /**
     * Reads the stored sort type on each call. Any value containing "fileName" goes to name
     * sorting; the four date values compare the long fields, and the desc forms swap the operands.
     * As with name sorting, date sorting does nothing below API 24.
     */
    final void sortImageFile(List<ImageFile> imageFiles) {
        String szSortType = SpUtils.getimageSortType();
        if (szSortType.contains("fileName")) {
            sortImageByName(imageFiles, szSortType);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageFiles.sort(new Comparator<ImageFile>() {
                @Override
                public int compare(ImageFile imageFile, ImageFile t1) {
                    long lD = 0;
                    if ("lastModified desc".equals(szSortType)) {
                        lD = t1.lastModified - imageFile.lastModified;
                    } else if ("lastModified asc".equals(szSortType)) {
                        lD = imageFile.lastModified - t1.lastModified;
                    } else if ("createTime desc".equals(szSortType)) {
                        lD = t1.createTime - imageFile.createTime;
                    } else if ("createTime asc".equals(szSortType)) {
                        lD = imageFile.createTime - t1.createTime;
                    }

                    if (lD > 0) {
                        return 1;
                    } else if (lD < 0) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        }

    }


    /**
     * Shows a loading dialog and asks GalleryService for the folders. Success and error both end
     * in changeImageFolder(0): on error the list is null, so that method shows the all-photos
     * title. It then replaces the title with select_photo, because this is its first call.
     */
    @Override
    protected void initData() {
        showLoadingDialog(R.string.loading, true);
        GalleryService.getInstance().getImages(this, new Callback.CommonCallback<List<ImageFolder>>() {
            @Override
            public void onSuccess(List<ImageFolder> result) {
                hideLoadingDialog();
                imageFolderList = result;
                if (isShowCamara && null != imageFolderList && imageFolderList.size() > 0) {
                    ImageFolder imageFolder = imageFolderList.get(0);
                    ImageFile imageFile = new ImageFile();
                    imageFile.imagePath = "camera";
                    // The placeholder goes to index 0 of the first folder, with "camera" as its
                    // path, so it heads the grid.
                    imageFolder.imageFileList.add(0, imageFile);
                }

                changeImageFolder(0);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                hideLoadingDialog();
                imageFolderList = null;
                changeImageFolder(0);
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }


    /**
     * Reads every extra and fixes the selection limit before any handler can run. The order
     * matters: the limit is reset to 200 first, then lowered to 1 for editAddImage or qrcode, or
     * to 2 when the extra sub-source or the PDF's own subfrom is idCard_Double. szFullTips is
     * built only after that.
     */
    @Override
    protected void initView() {
        FirebaseUtils.logEvent("IMPORTIMAGE_DISPLAY");
        super.initView();
        drawableOn = ContextCompat.getDrawable(this, R.mipmap.ic_checked);
        drawableOff = ContextCompat.getDrawable(this, R.mipmap.ic_un_checked);

        mDrawCircleOff = getResources().getDrawable(R.mipmap.ic_circle_white_uncheck);
        mDrawCircleOn = getResources().getDrawable(R.mipmap.ic_circle_checked);
        img_auto_crop.setImageDrawable(mDrawCircleOff);

        isShowCamara = false;

        from = getIntent().getStringExtra("from");
        mszSubfrom = getIntent().getStringExtra("subFrom");
        selectedImageList = (ArrayList<ImageFile>) getIntent().getSerializableExtra("arrayImages");
        pdfFile = (PdfFile) getIntent().getSerializableExtra("pdfFile");
        MAX_SELECTED_COUNT = 200;
        if (("editAddImage".equals(from) || ("qrcode".equals(from)))) {//如果从编辑页面添加图片也只可选择单页
            findViewById(R.id.ll_auto_crop_container).setVisibility(View.GONE);
            MAX_SELECTED_COUNT = 1;
        } else if ("idCard_Double".equals(mszSubfrom)) {
            MAX_SELECTED_COUNT = 2;
        }

        if (this.pdfFile != null && "idCard_Double".equals(
                Utility.getSafeString(this.pdfFile.subfrom))) {
            MAX_SELECTED_COUNT = 2;
        }

        // Any literal "49" in the tip4 text is replaced with the limit just chosen.
        szFullTips = getResources().getString(R.string.tip4).replace("49", "" + MAX_SELECTED_COUNT);

        if (selectedImageList == null) {
            selectedImageList = new ArrayList<>();
        }

        LauncherUtil.addAcvivity(this);

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUtils.logEvent("IMPORTIMAGE_EXIT_TAP");
                finish();
            }
        });

        ll_switch_folder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUtils.logEvent("IMPORTIMAGE_FOLDER_TAP");
                showImageFolderPopwindow();
            }
        });
        // The overflow menu reuses the existing buttons through performClick, so their logging and
        // state updates run unchanged.
        img_more.setOnClickListener(v -> {
            FirebaseUtils.logEvent("IMPORTIMAGE_MORE_TAP");
            ViewUtils.showPopupImportMore(mCtx, img_more, new BaseDialogView.IOnClickedWithParamCallback() {
                @Override
                public void onOk(String value) {
                    switch (value) {
                        case "selectAll":
                            img_select_all.performClick();
                            break;
                        case "unSelectAll":
                            img_unselect_all.performClick();
                            break;
                        case "sort":
                            img_sort.performClick();
                            break;
                    }
                }
            });
        });
        maskView.setVisibility(View.GONE);
        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageFolderWindow != null && imageFolderWindow.isShowing()) {
                    imageFolderWindow.dismiss();
                }
            }
        });
        // The first child of ll_select_all holds the checkbox image; the lambda below flips it by
        // comparing drawable identity and selects or clears everything to match.
        ImageView imageView = (ImageView) ll_select_all.getChildAt(0);
        imageView.setImageDrawable(drawableOff);
        ll_select_all.setOnClickListener(v -> {
            FirebaseUtils.logEvent("IMPORTIMAGE_ALL_TAP");
            if (imageView.getDrawable() == drawableOff) {
                imageView.setImageDrawable(drawableOn);

                if (photosAdapter != null) {
                    photosAdapter.selectAll();
                }
            } else {
                imageView.setImageDrawable(drawableOff);
                if (photosAdapter != null) {
                    photosAdapter.deselectAll();
                }
            }
            refreshImportNum();

        });
        img_unselect_all.setOnClickListener(v -> {
            FirebaseUtils.logEvent("IMPORTIMAGE_ALLCANCEL_TAP");


            if (photosAdapter != null) {
                photosAdapter.deselectAll();
            }
            refreshImportNum();
            // These icon changes run after refreshImportNum and override what it set; select-all
            // always leaves its icon in the disabled form afterwards.
            img_unselect_all.setImageResource(R.mipmap.ic_unselect_all_white);
            img_select_all.setImageResource(R.mipmap.ic_select_all_white);

        });
        img_select_all.setOnClickListener(v -> {
            FirebaseUtils.logEvent("IMPORTIMAGE_ALL_TAP");

            if (photosAdapter != null) {
                photosAdapter.selectAll();
            }
            refreshImportNum();
            img_unselect_all.setImageResource(R.mipmap.ic_unselect_all_white_enable);
            img_select_all.setImageResource(R.mipmap.ic_select_all_white_disable);
        });
        // Fast repeated taps are ignored. The selection is rebuilt from the adapter before the
        // count check. Over the limit, a dialog asks first and on confirmation keeps only the
        // first MAX_SELECTED_COUNT entries: with 205 selected and a limit of 200, entries 200 to
        // 204 are removed before importing.
        importTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick()) {
                    return;
                }
                getSelectedImageList();
                Bundle bundle = new Bundle();
                bundle.putString("num", "" + selectedImageList.size());
                FirebaseUtils.logEvent("IMPORTIMAGE_IMPORT_TAP", bundle);
                if (selectedImageList.size() > MAX_SELECTED_COUNT) {
                    FirebaseUtils.logEvent("IMPORTIMAGE_IMAGE200_CHECKED");
                    ViewUtils.showTooManyPictures(mCtx, new BaseDialogView.IOnClickedWithParamCallback() {
                        @Override
                        public void onOk(String value) {
                            List<ImageFile> removeImageFiles = new ArrayList<>();
                            for (int i = MAX_SELECTED_COUNT; i < selectedImageList.size(); i++) {
                                ImageFile imageFile = selectedImageList.get(i);
                                removeImageFiles.add(imageFile);
                            }
                            selectedImageList.removeAll(removeImageFiles);
                            importImage();
                        }
                    });
                } else {
                    importImage();
                }
            }
        });
        // Closing the first-run guide marks it as seen and then starts the drag-select guide if
        // that one is still pending, clearing its flag first so it shows once.
        tv_ok.setOnClickListener(v -> {
            FirebaseUtils.logEvent("NEWGUIDE_IMPORTIMAGE_FOLDER_CLOSE");
            rl_alpha_guider.setVisibility(View.GONE);
            SpUtils.setIsNotFirstGuiderImport();
            if (SpUtils.isDragMultiSelectedGuide()) {
                SpUtils.setDragMultiSelectedGuide(false);
                startAnim();
            }
        });

        rl_alpha_guider.setOnClickListener(v -> {
            tv_ok.performClick();
        });

        // The szSortType passed to onSort is not used. sortImageFile reads
        // SpUtils.getimageSortType() instead, so the order applied is whatever is stored there
        // when the callback runs; the adapter's own list is sorted in place.
        img_sort.setOnClickListener(v -> {
            FirebaseUtils.logEvent("IMPORTIMAGE_SORT_TAP");
            ViewUtils.showImageSort(mCtx, new DialogFileSort.IOnSortCallback() {
                @Override
                public void onSort(String szSortType) {
                    if (photosAdapter != null) {
                        List<ImageFile> imageFiles = photosAdapter.getAll();
                        sortImageFile(imageFiles);
                        photosAdapter.notifyDataSetChanged();
                    }
                }
            });
        });

        ll_auto_crop.setOnClickListener(v -> {
            if (img_auto_crop.getDrawable() == mDrawCircleOff) {
                img_auto_crop.setImageDrawable(mDrawCircleOn);
            } else {
                img_auto_crop.setImageDrawable(mDrawCircleOff);
            }
        });


        // The guide animation loops until stopAnim. The pending flag is cleared before startAnim,
        // so an interrupted guide is not shown again.
        lottie_drag_multi_selected.setRepeatCount(LottieDrawable.INFINITE);
        lottie_drag_multi_selected.setAnimation("drag_multi_selected_image.json");
        if (SpUtils.isDragMultiSelectedGuide()) {
            SpUtils.setDragMultiSelectedGuide(false);
            startAnim();
        }


    }


    /**
     * Any RESULT_OK from a screen started here is passed straight to this activity's caller with
     * the same data, and this screen closes, so the result travels back up the chain.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initView must come before initData, because the gallery callback uses the views, from,
        // selectedImageList and isShowCamara that initView sets up.
        setContentView(R.layout.mk_activity_import);
        initView();
        initData();

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_CLEAR_IMPORT_IMAGE");
        filter.addAction("ACTION_REPLACE");
        registerReceiver(mBroadcastRecv, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastRecv);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only replaces what getIntent returns; the fields initView read from the old intent are
        // not read again here.
        setIntent(intent);
    }

    /**
     * Back first closes the drag guide if it is showing, and consumes the key. Otherwise any open
     * folder window is dismissed. In "add" mode PageListActivity is started without finishing this
     * screen; all other modes finish. The event still reaches super in both of those cases.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // 返回键抬起时
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {

            if (fl_drag_multi_selected_mask.getVisibility() == View.VISIBLE) {
                fl_drag_multi_selected_mask.performClick();
                return true;
            }
            if (imageFolderWindow != null && imageFolderWindow.isShowing()) {
                imageFolderWindow.dismiss();
            }
            if ("add".equals(from)) {
                Intent intent = new Intent(ImportActivity.this, PageListActivity.class);
                startActivity(intent);
            } else {
                finish();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the count and icons whenever the screen returns to the front, so changes made
        // to the adapter's selection while away are reflected.
        refreshImportNum();
    }

    private void startAnim() {
        FirebaseUtils.logEvent("IMPORTIMAGE_NEWGUIDE_DISPLAY");
        fl_drag_multi_selected_mask.setVisibility(View.VISIBLE);
        fl_drag_multi_selected_mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUtils.logEvent("IMPORTIMAGE_NEWGUIDE_CLOSE");
                SpUtils.setDragMultiSelectedGuide(false);
                stopAnim();
            }
        });
        fl_i_know.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUtils.logEvent("IMPORTIMAGE_NEWGUIDE_CLOSE");
                SpUtils.setDragMultiSelectedGuide(false);
                stopAnim();
            }
        });
        lottie_drag_multi_selected.setVisibility(View.VISIBLE);
        if (lottie_drag_multi_selected.isAnimating()) {
            return;
        }
        lottie_drag_multi_selected.playAnimation();
    }

    private void stopAnim() {
        // Resets the status bar to the main color, puts the animation back at its first frame, and
        // hides every guide view.
        StatusBarUtil.setColor(this, getResources().getColor(R.color.color_main), 1);
        if (lottie_drag_multi_selected.isAnimating()) {
            lottie_drag_multi_selected.clearAnimation();
        }
        lottie_drag_multi_selected.setProgress(0.0f);
        lottie_drag_multi_selected.setVisibility(View.GONE);
        fl_i_know.setVisibility(View.GONE);
        fl_drag_multi_selected_mask.setVisibility(View.GONE);
    }

    /**
     * index must be valid in imageFolderList. Only that folder is marked selected; its file list
     * is sorted in place and wrapped in a new PhotosAdapter that shares selectedImageList. A new
     * three-column layout manager and a new drag helper are attached. A null or empty list only
     * sets the all-photos title.
     */
    public void changeImageFolder(int index) {
        if (null != imageFolderList && imageFolderList.size() > 0) {
            for (ImageFolder imageFolder : imageFolderList) {
                imageFolder.isSelected = false;
            }
            imageFolderList.get(index).isSelected = true;
            folderView.setText(imageFolderList.get(index).name);
            RecyclerView.ItemAnimator itemAnimator = rv_photos.getItemAnimator();
            if (itemAnimator != null) {
                ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
            }
            gridLayoutManager = new MyGradLayoutManager(this, 3);
            rv_photos.setLayoutManager(gridLayoutManager);
            // addOnScrollListener adds a listener on every folder change, and each listener logs
            // an event when scrolling stops.
            rv_photos.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        FirebaseUtils.logEvent("IMPORTIMAGE_IMAGE_DRAG");
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                }
            });
            List<ImageFile> imageFileList = imageFolderList.get(index).imageFileList;
            sortImageFile(imageFileList);
            photosAdapter = new PhotosAdapter(this, imageFileList, selectedImageList, new PhotosAdapter.OnItemClickListener() {
                @Override
                public void onClickPhoto(ImageFile imageFile, int position) {
                }

                @Override
                public void onClickPhotoPreview(ImageFile imageFile, int position) {
                    FirebaseUtils.logEvent("IMPORTIMAGE_IMAGEPREVIEW_TAP");
                    getSelectedImageList();
                    // The preview screen reads the folder's full list and the current selection
                    // from these static fields rather than from intent extras.
                    PdfApplication.mImageList = (ArrayList<ImageFile>) imageFolderList.get(index).imageFileList;
                    PdfApplication.mSelectImageList = selectedImageList;
                    ImagePreviewActivity.start(mCtx, from, mszSubfrom, pdfFile, imageFile, position);
                }

                @Override
                public void onClickPhotoSelector(ImageFile imageFile, int position) {
                    if ("editAddImage".equals(from)) {
                        FirebaseUtils.logEvent("INSERTIMAGE_RECORDIMAGE_TAP");
                    } else {
                        FirebaseUtils.logEvent("IMPORTIMAGE_IMAGE_TAP");
                    }
                    // Tapping a selected image removes it from both the adapter and the local
                    // list. Tapping an unselected one first checks that the file is an image.
                    if (imageFile.isSelected) {
                        photosAdapter.remove(imageFile);
                        selectedImageList.remove(imageFile);
                    } else {
                        if (!ImageUtils.isImage(imageFile.imagePath)) {
                            Utility.toastMakeError(mCtx,
                                    getResources().getString(R.string.wrong_image_format));
                            return;
                        } else {
                            int nCount = photosAdapter.getSelectionList().size();
                            // Replace mode allows one image. Otherwise an image is added only
                            // while fewer than the limit are selected: with a limit of 2 and 2
                            // already chosen, the third tap shows szFullTips.
                            if ("replace".equals(from) && nCount >= 1) {
                                Toast.makeText(ImportActivity.this, R.string.only_one_select,
                                        Toast.LENGTH_SHORT).show();
                                return;
                            } else if (nCount < MAX_SELECTED_COUNT) {
                                photosAdapter.add(imageFile);
                                selectedImageList.add(imageFile);
                            } else {
                                FirebaseUtils.logEvent("IMPORTIMAGE_IMAGE200_CHECKED");
                                Toast.makeText(ImportActivity.this, szFullTips,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    refreshImportNum();
                }

                @Override
                public boolean onLongClickPhoto(ImageFile imageFile, int position) {
                    FirebaseUtils.logEvent("IMPORTIMAGE_IMAGE_PRESS");
                    // A long press starts drag-select from the pressed cell; later cells are
                    // handled through updateSelectState.
                    mDragMultiSelectHelper.activeDragSelect(position);
                    return true;
                }
            });
            rv_photos.setAdapter(photosAdapter);
            // Connects the drag helper to the adapter by position, using the adapter's string ids.
            // The count shown on screen is refreshed once a drag ends, not on every cell.
            mDragSelectTouchHelperCallback = new DragMultiSelectHelper.AdvanceCallback<String>() {
                @Override
                public List<String> currentSelectedId() {
                    return photosAdapter.getSelectionList();
                }

                @Override
                public String getItemId(int position) {
                    return photosAdapter.getItemInfo(position);
                }

                @Override
                public void onSelectEnd(int end) {
                    super.onSelectEnd(end);
                    refreshImportNum();
                }

                @Override
                public void onSelectStart(int start) {
                    super.onSelectStart(start);
                }

                @Override
                public boolean updateSelectState(int position, boolean isSelect) {
                    int nCount = photosAdapter.getSelectionList().size();
                    // Deselecting is always passed to the adapter; selecting is refused, with the
                    // tip, once the selection has reached the limit, and false reports that the
                    // cell did not change.
                    if (!isSelect || nCount < MAX_SELECTED_COUNT) {
                        return photosAdapter.select(position, isSelect);
                    } else {
                        FirebaseUtils.logEvent("IMPORTIMAGE_IMAGE200_CHECKED");
                        Toast.makeText(ImportActivity.this, szFullTips,
                                Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
            };
            // SelectAndReverse lets one drag both select and unselect. The limit in
            // updateSelectState still applies to each selecting step; unselecting is always allowed.
            mDragSelectTouchHelperCallback.setBehavior(DragMultiSelectHelper.AdvanceCallback.Behavior.SelectAndReverse);
            mDragMultiSelectHelper = new DragMultiSelectHelper(mDragSelectTouchHelperCallback)
                    .setEdgeType(DragMultiSelectHelper.EdgeType.INSIDE_EXTEND) //设置拖拽多选的特性，可以不设置使用默认
                    .setRelativeHotspotEdges(0.2f)
                    .setMaximumHotspotEdges(Float.MAX_VALUE)
                    .setRelativeVelocity(2)
                    .setAutoEnterSlideState(true) //设置根据长按按下自动激活混合模式
                    .setAllowDragInSlideState(true);  //设置在滑动多选时允许拖拽对调位置
            mDragMultiSelectHelper.attachToRecyclerView(rv_photos);
            mDragMultiSelectHelper.activeSlideSelect();
            refreshImportNum();
        } else {
            folderView.setText(R.string.all_photos);
        }

        // Choosing a folder from the popup also closes the popup.
        if (imageFolderWindow != null && imageFolderWindow.isShowing()) {
            imageFolderWindow.dismiss();
        }

        if (bIsFirst) {
            bIsFirst = false;
            folderView.setText(R.string.select_photo);
        }
    }

    /**
     * Makes the first changeImageFolder call, the one from initData, show the select_photo title
     * instead of a folder name; later folder switches show the folder name.
     */
    boolean bIsFirst = true;
    int nStartPos = 0;
    float fStartY = 0;

}
