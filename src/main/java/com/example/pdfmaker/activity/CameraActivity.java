/*
 * Runs a document camera screen on the legacy android.hardware.Camera API. Each resume opens
 * camera 0, rebuilds the preview and overlay, and applies the next flash mode, while taps on the
 * preview request touch focus with a three-second timeout. A shutter tap captures a JPEG, and
 * savePhoto writes it under the app's external temp/camera folder, rotates and quality-compresses
 * it, appends it to imageFileList and updates the thumbnail and count. imageFileList is the shared
 * state: it arrives from the launching intent, shrinks when an ACTION_DELETE_IMAGE broadcast names
 * one of its paths, and is handed to the crop, multi-page, edit or import screens according to the
 * from mode. Results from the screen started with RQ_SELECTED_IMAGE are passed back to this
 * screen's caller.
 */
package com.example.pdfmaker.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.blankj.utilcode.util.ImageUtils;
import com.bumptech.glide.Glide;
import com.example.pdfmaker.R;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.common.LauncherUtil;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.PopupVipTips;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.view.camera.CameraPreview;
import com.example.pdfmaker.view.camera.OverCameraView;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.lihang.ShadowLayout;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xutils.view.annotation.ViewInject;

public class CameraActivity extends BaseActivity {
    public static final String KEY_IMAGE_PATH = "imagePath";
    PopupVipTips mPopupVipTips;
    ProgressDlg mProgDlg;
    private OverCameraView mOverCameraView;
    @ViewInject(R.id.toolbarView)
    private LinearLayout toolbarView;
    @ViewInject(R.id.backView)
    private ImageView backView;
    @ViewInject(R.id.flashImageView)
    private ImageView flashImageView;
    @ViewInject(R.id.gridImageView)
    private ImageView gridImageView;
    @ViewInject(R.id.preAllView)
    private FrameLayout preAllView;
    @ViewInject(R.id.gridAllView)
    private RelativeLayout gridAllView;
    @ViewInject(R.id.rl_take_image)
    private RelativeLayout rl_take_image;
    @ViewInject(R.id.photoAllView)
    private RelativeLayout photoAllView;
    @ViewInject(R.id.photoView)
    private RoundedImageView photoView;
    @ViewInject(R.id.countView)
    private TextView countView;
    @ViewInject(R.id.nextStepView)
    private ShadowLayout nextStepView;
    @ViewInject(R.id.nextStepTextView)
    private TextView nextStepTextView;
    @ViewInject(R.id.importImageView)
    private ImageView importImageView;
    @ViewInject(R.id.closeImageView)
    private ImageView closeImageView;
    /**
     * Mode string from the launching intent; savePhoto, the thumbnail tap and the import paths
     * branch on values such as "replace", "addEdit" and "imageToText".
     */
    private String from = null;
    /**
     * Images captured or passed in for the current session; never null after initView, which
     * replaces a missing extra with an empty list.
     */
    private ArrayList<ImageFile> imageFileList;
    /**
     * Created during construction, so it posts to the main thread's looper; used only for the
     * focus-timeout runnable.
     */
    private Handler mHandler = new Handler();

    private PdfFile pdfFile;
    /**
     * True from a touch-down focus request until the autofocus callback or the timeout clears it;
     * while it is set, further touches start no new focus.
     */
    private boolean isFoucing;

    /**
     * In the progress dialog's background step, rewrites every image in imageFileList to a
     * processed copy, then in onMainExecute opens the multi-page editor with the same list, so the
     * editor sees each entry's updated szCurrentImagePath.
     */
    private void navMultiplyPage() {
        mProgDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... strings) {
                for (ImageFile imageFile : imageFileList) {
                    // Quality-compressing to ConstValue.MAX_BITMAP_SIZE and decoding the bytes
                    // again bounds the bitmap handed to handleBitmap.
                    byte[] image = ImageUtils.compressByQuality(imageFile.getBitmap(), ConstValue.MAX_BITMAP_SIZE);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                    // The temp check-rect path is stored only around the handleBitmap call and
                    // cleared right after, so it applies to this one image.
                    SpUtils.saveTempCheckRectPath(imageFile.getViewImagePath());
                    Bitmap cockBmp = handleBitmap(bitmap, imageFile);
                    SpUtils.clearTempCheckRectPath();

                    // Processed copies go to temp/camera_crop, separate from the raw captures in
                    // temp/camera; the folder is created on first use.
                    String strDir = getExternalFilesDir("temp").getPath() + File.separator + "camera_crop";
                    File destDir = new File(strDir);
                    if (!destDir.exists()) {
                        destDir.mkdirs();
                    }
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
                    String szFinalPath = destDir.getAbsolutePath() + File.separator + "IMG_" + dateFormat.format(new Date()) + ".jpg";
                    BitmapUtils.saveBitmap(cockBmp, szFinalPath, 100);
                    // Only szCurrentImagePath changes; imagePath still points at the captured
                    // file.
                    imageFile.szCurrentImagePath = szFinalPath;
                }
                return null;
            }

            @Override
            public void onMainExecute(Object res) {
                MulPageListEditActivity.navThis(mCtx, from, pdfFile, imageFileList);
            }
        });
    }


    /**
     * The overloads fill missing arguments with an empty mode, no PDF and no image list. They
     * start NewCameraActivity, not this class, for result under RQ_SELECTED_IMAGE, and ctx must be
     * an Activity or the cast throws ClassCastException.
     */
    public static void navThis(Context ctx) {
        navThis(ctx, "", null);
    }

    public static void navThis(Context ctx, String mode) {
        navThis(ctx, mode, null);
    }

    public static void navThis(Context ctx, String mode, PdfFile pdfFile) {
        navThis(ctx, mode, pdfFile, null);
    }

    public static void navThis(Context ctx, String mode, PdfFile pdfFile, ArrayList<ImageFile> imageFiles) {
        Intent nextIntent = new Intent(ctx, NewCameraActivity.class);
        nextIntent.putExtra("from", mode);
        nextIntent.putExtra("pdfFile", pdfFile);
        if (imageFiles != null) {
            Bundle bd = new Bundle();
            bd.putSerializable("arrayImages", imageFiles);
            nextIntent.putExtras(bd);
        }
        ((Activity) ctx).startActivityForResult(nextIntent, ConstValue.RQ_SELECTED_IMAGE);
        ((Activity) ctx).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Shows the newest entry, the last in the list, as a 120 by 120 thumbnail together with the
     * count; when the list has become empty nothing is updated, so the previous thumbnail and
     * count stay.
     */
    private void refreshView() {
        if (imageFileList.size() > 0) {
            ImageFile imageFile = imageFileList.get(imageFileList.size() - 1);
            Glide.with(mCtx).load(new File(imageFile.imagePath)).override(120, 120).into(photoView);

            countView.setText(imageFileList.size() + "");
        }
    }

    /**
     * Removes the first list entry whose imagePath equals that of the broadcast ImageFile and
     * refreshes the thumbnail; returning after the first match leaves any later entry with the
     * same path in place.
     */
    BroadcastReceiver mBroadcastRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_DELETE_IMAGE".equals(action)) {
                ImageFile imageFile = (ImageFile) intent.getSerializableExtra("imageFile");
                for (int i = 0; i < imageFileList.size(); i++) {
                    if (imageFile.imagePath.equals(imageFileList.get(i).imagePath)) {
                        imageFileList.remove(i);
                        refreshView();
                        return;
                    }
                }
            }
        }
    };

    /**
     * Pairs with the registration in onCreate; unregistering a receiver that was never registered
     * throws IllegalArgumentException.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastRecv);
    }

    /**
     * Called from the capture callback's background step with the JPEG bytes and the preview
     * container's size in pixels. The raw bytes are written first, then replaced at the same path
     * by the rotated, quality-compressed bitmap, so the file ends up holding the processed image.
     * If the external files folder is unavailable it returns without adding anything.
     */
    final void savePhoto(byte[] data, int szActualBmpWidth, int szActualBmpHeight) {
        File dir = getExternalFilesDir("temp");
        if (dir == null) {
            return;
        }
        String strDir = dir.getPath() + File.separator + "camera";
        File destDir = new File(strDir);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
        // The name has millisecond resolution, so saves in quick succession write to distinct
        // paths.
        String filename = destDir.getAbsolutePath() + File.separator + "IMG_" + dateFormat.format(new Date()) + ".jpg";

        // The stream is closed in finally whether the write or the later processing fails; errors
        // are only printed, so a failure before the add leaves the list unchanged.
        FileOutputStream version = null;
        File imageFile = new File(filename);
        ImageFile imgFile = null;
        try {
            version = new FileOutputStream(imageFile);

            version.write(data);
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            // Rotation is given the preview container's size, which takePhoto read before the
            // picture was taken.
            Bitmap rotateBmp = com.example.pdfmaker.common.BitmapUtils.setTakePicktrueOrientation(0, bitmap, szActualBmpWidth, szActualBmpHeight);


            byte[] image = ImageUtils.compressByQuality(rotateBmp, ConstValue.MAX_BITMAP_SIZE);
            bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            com.example.pdfmaker.common.BitmapUtils.saveBitmap(bitmap, filename);

            imgFile = new ImageFile();
            imgFile.imagePath = filename;
            imgFile.lastModified = imageFile.lastModified();
            imageFileList.add(imgFile);

            ImageFile finalImgFile = imgFile;
            // View updates are posted to the UI thread; isDestroyed is checked first because
            // Glide.with on a destroyed activity throws IllegalArgumentException.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    photoAllView.setVisibility(View.VISIBLE);
                    if (!isDestroyed()) {
                        Glide.with(mCtx).load(new File(filename)).override(120, 120).into(photoView);
                    }

                    countView.setText(imageFileList.size() + "");
                }
            });

            // In replace mode one capture is the whole job: the new ImageFile is returned to the
            // caller and the screen closes.
            if ("replace".equals(from)) {
                Intent intent = new Intent();
                intent.putExtra("imageFile", finalImgFile);
                setResult(RESULT_OK, intent);
                finish();
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (version != null) {
                try {
                    version.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView runs before the receiver is registered, so imageFileList exists by the time a
        // delete broadcast can arrive.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mk_activity_camara);
        initView();

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_DELETE_IMAGE");
        registerReceiver(mBroadcastRecv, filter);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Storing the new intent lets initData, called from onResume, read the new pdfFile extra;
        // initView is not rerun, so from and the image list keep their first values.
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Holds a Camera.Parameters flash-mode value; "auto", "on" and "off" are the same strings as
     * FLASH_MODE_AUTO, FLASH_MODE_ON and FLASH_MODE_OFF.
     */
    private String flashStatus = "on";

    /**
     * Advances the cycle auto to on to off to auto, updates the icon, then pushes the mode to the
     * camera. Because the field starts at "on" and initData calls this on every resume, the first
     * resume applies "off" and each later resume advances one more step. A camera that rejects the
     * mode makes setParameters throw, shown as the tip23 toast while the icon keeps the new state.
     */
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
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(flashStatus);
            mCamera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.tip23, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opened in initData and used by switchFlash, touch focus and takePhoto; it stays null if
     * opening fails.
     */
    Camera mCamera;

    /**
     * Runs on every resume; clearing preAllView first keeps just one preview and one overlay when
     * the views are rebuilt. A camera that fails to open shows tip22 and finishes the screen.
     */
    @Override
    protected void initData() {
        if (preAllView.getChildCount() > 0) {
            preAllView.removeAllViews();
        }

        try {
            mCamera = Camera.open(0);
            CameraPreview cameraPreview = new CameraPreview(this, mCamera);

            mOverCameraView = new OverCameraView(this);
            preAllView.addView(cameraPreview);
            preAllView.addView(mOverCameraView);
            switchFlash();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.tip22, Toast.LENGTH_SHORT).show();
            finish();
        }

        Intent intent = getIntent();
        if (intent != null) {
            String fromPath = intent.getStringExtra("from");
            if ("add".equals(fromPath)) {

            }
        }

        // Only a non-null extra replaces the field, so a resume without one keeps the value set in
        // initView.
        PdfFile tempPdf = (PdfFile) getIntent().getSerializableExtra("pdfFile");
        if (tempPdf != null) {
            pdfFile = tempPdf;
            intent.removeExtra("pdfFile");
        }

    }

    /**
     * Ends a touch-focus attempt: clears the flag and the overlay's focus rectangle and cancels
     * the pending timeout so its toast is not shown.
     */
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            isFoucing = false;
            mOverCameraView.setFocusing(false);
            mOverCameraView.disDrawTouchFocusRect();
            mHandler.removeCallbacks(mRunnable);
        }
    };
    /**
     * Timeout for the latest focus request; replaced on each accepted touch and cancelled by the
     * autofocus callback.
     */
    private Runnable mRunnable;

    @Override
    protected void initView() {
        FirebaseUtils.logEvent("CAMERA_DISPLAY");
        super.initView();

        mProgDlg = new ProgressDlg(mCtx);

        LauncherUtil.addAcvivity(this);

        from = getIntent().getStringExtra("from");
        imageFileList = (ArrayList<ImageFile>) getIntent().getSerializableExtra("arrayImages");
        pdfFile = (PdfFile) getIntent().getSerializableExtra("pdfFile");
        if (imageFileList == null) {
            imageFileList = new ArrayList<ImageFile>();
        }

        if (imageFileList.size() > 0) {
            ImageFile imageFile = imageFileList.get(0);

            Glide.with(this).load(new File(imageFile.imagePath)).override(120, 120).into(photoView);
            countView.setText(imageFileList.size() + "");
            photoAllView.setVisibility(View.VISIBLE);
        }

        // Returning false leaves the event unconsumed. isFoucing is set even when no focus is
        // requested because the camera is null or a capture is running; in that case only the 3000
        // ms timeout clears it, showing its toast, and touches are ignored until then.
        preAllView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && !isFoucing) {//当按下的时候
                    float x = motionEvent.getX();
                    float y = motionEvent.getY();
                    isFoucing = true;

                    if (mCamera != null && !isTakePhoto) {
                        // 调用聚焦
                        mOverCameraView.setTouchFoucusRect(mCamera, autoFocusCallback,
                                x, y);

                    }
                    mRunnable = () -> {
                        Toast.makeText(CameraActivity.this, "自动聚焦超时,请调整合适的位置拍摄！", Toast.LENGTH_SHORT).show();
                        isFoucing = false;
                        mOverCameraView.setFocusing(false);
                        mOverCameraView.disDrawTouchFocusRect();
                    };
                    mHandler.postDelayed(mRunnable, 3000);
                }
                return false;
            }
        });

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseUtils.logEvent("CAMERA_EXIT_TAP");

                finish();
            }
        });

        // Shutter button: hides the close icon and starts a capture; takePhoto ignores taps while
        // one is running.
        rl_take_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeImageView.setVisibility(View.GONE);

                FirebaseUtils.logEvent("CAMERA_CAMERA_TAP", null);
                takePhoto();
            }
        });

        flashImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseUtils.logEvent("CAMERA_FLASH_TAP");

                switchFlash();
            }
        });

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

        // Routes the session by mode: addEdit returns the list as the result, imageToText sends
        // all images through navMultiplyPage, a single image goes to Cut2Activity, and any other
        // count goes through navMultiplyPage. In the single-image case the list is cleared and the
        // thumbnail hidden one second later, while the count text is left unchanged.
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both analytics bundles carry the same count under different keys.
                Bundle bundle = new Bundle();
                bundle.putString("num", "" + imageFileList.size());
                Bundle bundle_2 = new Bundle();
                bundle_2.putString("num_2", "" + imageFileList.size());

                if ("addEdit".equals(from)) {
                    Intent intent = new Intent();
                    intent.putExtra("arrayImages", imageFileList);
                    setResult(RESULT_OK, intent);
                    finish();
                } else if ("imageToText".equals(from)) {
                    navMultiplyPage();
                } else if (imageFileList.size() == 1) {
                    FirebaseUtils.logEvent("CAMERA_PHOTOSINGLE_TAP", bundle);
                    FirebaseUtils.logEvent("CAMERA_PHOTOSINGLE_TAP_2", bundle_2);

                    Cut2Activity.navThis(mCtx, from, pdfFile, imageFileList);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            imageFileList.clear();
                            photoAllView.setVisibility(View.INVISIBLE);
                        }
                    }, 1000);
                } else {
                    FirebaseUtils.logEvent("CAMERA_PHOTOBATCH_TAP", bundle);
                    FirebaseUtils.logEvent("CAMERA_PHOTOBATCH_TAP_2", bundle_2);

                    navMultiplyPage();
                }
            }
        });

        // Passes the list to CutActivity under the key imageFileList, unlike the arrayImages key
        // used elsewhere; an empty list shows tip12 instead.
        nextStepTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (imageFileList.size() > 0) {
                    Intent intent = new Intent();
                    intent.setClass(CameraActivity.this, CutActivity.class);
                    Bundle bundle1 = new Bundle();
                    bundle1.putSerializable("imageFileList", imageFileList);
                    intent.putExtras(bundle1);
                    intent.putExtra("from", from);
                    intent.putExtra("pdfFile", pdfFile);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                } else {
                    Toast.makeText(CameraActivity.this, R.string.tip12, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The click target is the icon's parent layout. Above API 21 both storage permissions must
        // be granted before ImportActivity.navThis receives the list; otherwise they are requested
        // with code 100, answered in onRequestPermissionsResult. At API 21 and below
        // ImportActivity is started with only the mode.
        final View importLayout = (View) importImageView.getParent();
        importLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseUtils.logEvent("CAMERA_IMAGE_TAP");

                if (android.os.Build.VERSION.SDK_INT > 21) {
                    //判断是否有读写的权限
                    int checkWrite = ActivityCompat.checkSelfPermission(CameraActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    int checkRead = ActivityCompat.checkSelfPermission(CameraActivity.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE);

                    if (checkWrite == PackageManager.PERMISSION_GRANTED && checkRead == PackageManager.PERMISSION_GRANTED) {
                        ImportActivity.navThis(mCtx, from, pdfFile, imageFileList);
                    } else {
                        ActivityCompat.requestPermissions(CameraActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
                    }
                } else {
                    Intent intent = new Intent(CameraActivity.this, ImportActivity.class);
                    intent.putExtra("from", from);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back on key-up closes the screen without setting a result.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Guards against overlapping captures; set in takePhoto, cleared in onMainExecute after the
     * save, and while set it also blocks touch focus.
     */
    boolean isTakePhoto = false;

    /**
     * The fourth takePicture callback receives the JPEG bytes. The preview container's size is
     * read before the call so savePhoto gets the on-screen dimensions. The shutter sound plays
     * only when the notification stream volume is above zero, and the player releases itself on
     * completion.
     */
    private void takePhoto() {
        if (isTakePhoto) return;
        try {
            isTakePhoto = true;
            AudioManager mgire = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (mgire.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                MediaPlayer mPlayer = MediaPlayer.create(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
                mPlayer.setOnCompletionListener(mp -> mp.release());
                mPlayer.start();
            }
            int szActualBmpWidth = preAllView.getWidth();
            int szActualBmpHeight = preAllView.getHeight();
            mCamera.takePicture(null, null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    mProgDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
                        @Override
                        public Object doInBackground(String... strings) {
                            byte[] image = data;
                            savePhoto(image, szActualBmpWidth, szActualBmpHeight);

                            return null;
                        }

                        @Override
                        public void onMainExecute(Object res) {
                            // The camera stops its preview after takePicture, so startPreview is
                            // needed before the next capture; clearing isTakePhoto here lets the
                            // next shutter tap through.
                            isTakePhoto = false;
                            mCamera.startPreview();
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Any failure while starting the capture shows tip22 and closes the screen.
            e.printStackTrace();
            Toast.makeText(CameraActivity.this, R.string.tip22, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    boolean b = Environment.isExternalStorageManager();
                    if (b) {
                        Intent intent = new Intent(CameraActivity.this, ImportActivity.class);
                        intent.putExtra("from", "camera");
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                    } else {
                        Toast.makeText(this, R.string.tip29, Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (requestCode == ConstValue.RQ_SELECTED_IMAGE) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result, the write permission in the requested order, is checked
        // before ImportActivity opens in camera mode without the current list.
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(CameraActivity.this, ImportActivity.class);
                intent.putExtra("from", "camera");
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            } else {
                Toast.makeText(this, R.string.tip29, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reopening the camera here means each return to the screen rebuilds the preview and
        // advances the flash mode once.
        initData();
    }
}
