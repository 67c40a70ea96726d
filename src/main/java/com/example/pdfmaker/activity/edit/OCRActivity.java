/*
 * Shows one image or a list of images, runs text recognition on them in the background, and puts
 * the recognized text into an editable field. From there the user can copy it, share it, re-run
 * recognition or send it to translation with the chosen language code. onBaseCreate reads the
 * launch extras; initControl then picks the single or multi-image layout, may filter a single
 * image before recognizing, and wires the buttons; initData fills the language spinner. Every
 * recognition run goes through recogition, which arms a dismiss listener on the shared progress
 * dialog and relies on the reconizeSuccess flag: if the dialog closes before a result arrives, the
 * pending work is cancelled and the screen finishes. The broadcast receiver feeds download
 * progress into mDlgOcrProgress and starts recognition once it sees the download-finished action.
 */
package com.example.pdfmaker.activity.edit;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.services.GoogleOcr;
import com.blankj.utilcode.util.ThreadUtils;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.tools.TranslateActivity;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.thirdpackage.share2.Share2;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.ImageLoadingUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.DialogOcrProgress;
import com.example.pdfmaker.view.extend.SpinnerExtend;
import com.example.pdfmaker.view.helper.FilterHelper;
import com.example.pdfmaker.vo.ImageFile;
import com.selrarix.CaptureEngine;

import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_ocr)
public class OCRActivity extends BaseFragmentActivity {

    @ViewInject(R.id.spinner)
    SpinnerExtend spinner;
    @ViewInject(R.id.img_preview)
    SubsamplingScaleImageView img_preview;
    @ViewInject(R.id.et_content)
    EditText et_content;
    @ViewInject(R.id.ll_image_container)
    LinearLayout ll_image_container;
    @ViewInject(R.id.img_drop)
    ImageView img_drop;
    @ViewInject(R.id.ll_copy)
    LinearLayout ll_copy;
    @ViewInject(R.id.ll_share)
    LinearLayout ll_share;
    @ViewInject(R.id.ll_re_recognize)
    LinearLayout ll_re_recognize;
    @ViewInject(R.id.ll_translate)
    LinearLayout ll_translate;
    @ViewInject(R.id.ll_normal_bottom) LinearLayout ll_normal_bottom;
    @ViewInject(R.id.ll_ext_bottom) LinearLayout ll_ext_bottom;
    @ViewInject(R.id.ll_copy_1) LinearLayout ll_copy_1;
    @ViewInject(R.id.ll_export) LinearLayout ll_export;
    @ViewInject(R.id.ll_show_image) LinearLayout ll_show_image;
    @ViewInject(R.id.ll_mul_image_container) LinearLayout ll_mul_image_container;
    @ViewInject(R.id.sv_scroll) ScrollView sv_scroll;

    /**
     * Progress dialog driven by the broadcast receiver; the progress branch skips updates while it
     * is null.
     */
    DialogOcrProgress mDlgOcrProgress;
    /**
     * Language display names loaded in initControl; initData hands them to ArrayAdapter, whose
     * array constructor rejects null, so they must be loaded before initData runs.
     */
    private String[] mArrayLangs = null;
    /**
     * Spinner position; 0, 1 and 2 map to en, es and pt, and any other index falls back to en in
     * both mapping switches.
     */
    int nSelectedIndex = 0;
    /**
     * True while the image panel is expanded; toggleImage flips it each time it starts an
     * animation.
     */
    boolean mIsExpand = false;

    /**
     * Path of the single image to recognize; initControl may replace it with the path of the
     * filtered copy.
     */
    String mszImagePath = "";
    /**
     * Caller tag; only "imageToText" selects the normal bottom bar and a Done button, and any
     * other value, including null, selects the extended bar.
     */
    String mszFrom = "";
    /**
     * Images for multi-image mode; when non-null, initControl displays these instead of
     * mszImagePath, while recogition checks mszImagePath first.
     */
    ArrayList<ImageFile> mArrayImageFiles = null;
    /**
     * Filter id from the intent; -1, the default when the extra is absent, means no filtering, and
     * any other value makes initControl filter the image before recognizing.
     */
    int nFilterType = 0;
    /**
     * Cleared when a filter runs, because recognition then starts from the filter task's onSuccess
     * instead of at the end of initControl.
     */
    boolean bAutoRecognize = true;
    /**
     * Set once the receiver sees the download-finished action; until then, changing the spinner
     * language does not re-run recognition.
     */
    boolean mIsDownloadSuccess = false;

    /**
     * Puts the text on the clipboard as an unlabeled plain-text clip and confirms with a toast.
     */
    private void copy(String content) {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(ClipData.newPlainText(null, content));
        Toast.makeText(this, getResources().getString(R.string.copy_success), Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps nSelectedIndex to the code passed to TranslateActivity; for example, index 1 gives
     * "es", and index 5 keeps the default "en".
     */
    private String getSelectLangCode() {
        String szLang = "en";
        switch (nSelectedIndex) {
            case 0:
                szLang = "en";
                break;
            case 1:
                szLang = "es";
                break;
            case 2:
                szLang = "pt";
                break;
        }
        return szLang;
    }

    /**
     * Single-image entry; no "from" extra is set, so initControl shows the extended bottom bar.
     */
    public static void navThis(Context ctx, String szImagePath, int nFilterType) {
        Intent it = new Intent(ctx, OCRActivity.class);
        it.putExtra("imagePath", szImagePath);
        it.putExtra("filterType", nFilterType);
        ctx.startActivity(it);
    }

    /**
     * Multi-image entry; filterType is absent, so onBaseCreate reads -1, and a null list omits the
     * extra and leaves mArrayImageFiles null.
     */
    public static void navThis(Context ctx, String from, ArrayList<ImageFile> arrayImages) {
        Intent it = new Intent(ctx, OCRActivity.class);
        it.putExtra("from", from);
        if (arrayImages != null) {
            it.putExtra("arrayImages", arrayImages);
        }
        ctx.startActivity(it);
    }

    /**
     * Turns download byte counts into a fraction for the progress dialog, and starts recognition
     * when the download-finished action arrives.
     */
    BroadcastReceiver mBroadcastRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_UPDATE_PROGRESS".equals(intent.getAction())) {
                long soFar = intent.getLongExtra("soFarBytes", 0);
                // A missing total defaults to 1 so the divisor is nonzero; for example, soFar 512
                // and total 2048 give 0.25.
                long total = intent.getLongExtra("totalBytes", 1);

                float progress = soFar * 1.0f / total * 1.0f;
                if (mDlgOcrProgress != null) {
                    mDlgOcrProgress.setProgress(progress);
                }
            } else if ("ACTION_DOWNLOAD_FINISHED".equals(intent.getAction())) {
                // Recorded so that later language changes in the spinner also trigger recognition.
                mIsDownloadSuccess = true;
                mDlgOcrProgress.dismiss();
                recogition();
            }
        }
    };

    /**
     * Runs GoogleOcr.detectText on one path in the progress dialog's background step and handles
     * the result on the main thread; exceptions are returned as values so onMainExecute can tell
     * failure from text.
     */
    private void ocrImageToTextAWS(String szImagePath) {

        mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... strings) {
                try {
                    return GoogleOcr.detectText(szImagePath);
                } catch (Throwable e) {
                    // Catching Throwable also routes errors such as OutOfMemoryError to the
                    // failure branch instead of the worker.
                    return e;
                }
            }

            @Override
            public void onMainExecute(Object o) {

                // The activity may be gone by the time the result arrives, so its views are left
                // alone then.
                if (isDestroyed()) {
                    return;
                }
                // Set before the dialog closes so the dismiss listener from recogition does not
                // finish the activity; this happens for failures and empty results too.
                reconizeSuccess = true;
                // recognition failed
                if (o instanceof Throwable) {
                    FirebaseUtils.logEvent("OCR_TIMEOUT");
                    Utility.toastMakeError(mCtx, mCtx.getResources().getString(R.string.network_error));
                }
                // recognition returned
                else {
                    // An empty result leaves the previous text in the field and shows the
                    // recognize-error toast.
                    String szRet = Utility.getSafeString(o);
                    // empty result
                    if (Utility.isNullOrEmpty(szRet)) {
                        Utility.toastMakeError(mCtx, getResources().getString(R.string.recognize_err));
                    }
                    // non-empty result
                    else {
                        et_content.setText(szRet);
                    }
                }
            }
        }, true, "", 100);
    }


    /**
     * Same flow as ocrImageToTextAWS, but over mArrayImageFiles in list order, appending a dashed
     * separator block after each non-empty result; one exception ends the loop and discards text
     * from earlier images.
     */
    private void ocrImageToTextAWSMul() {
        mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... strings) {
                try {

                    StringBuffer sb = new StringBuffer();
                    for (ImageFile imageFile : mArrayImageFiles) {
                        String szRet = GoogleOcr.detectText(imageFile.getViewImagePath());
                        // Images with no text add nothing; for example, three images with a blank
                        // second one give two text blocks, and all blank gives an empty string and
                        // the error toast.
                        if (!Utility.isNullOrEmpty(szRet)) {
                            sb.append(szRet);
                            sb.append("\n\n");
                            sb.append("--------------------------------------------------");
                            sb.append("\n\n");
                        }
                    }
                    return sb.toString();
                } catch (Throwable e) {
                    return e;
                }
            }

            @Override
            public void onMainExecute(Object o) {

                if (isDestroyed()) {
                    return;
                }
                reconizeSuccess = true;

                // recognition failed
                if (o instanceof Throwable) {
                    FirebaseUtils.logEvent("OCR_TIMEOUT");
                    Utility.toastMakeError(mCtx, mCtx.getResources().getString(R.string.network_error));
                }
                // recognition returned
                else {
                    String szRet = Utility.getSafeString(o);
                    // empty result
                    if (Utility.isNullOrEmpty(szRet)) {
                        Utility.toastMakeError(mCtx, getResources().getString(R.string.recognize_err));
                    }
                    // non-empty result
                    else {
                        et_content.setText(szRet);
                    }
                }
            }
        }, true, "", 100);
    }

    /**
     * Shared by recogition's dismiss listener and both result handlers; false means the dialog
     * closed without a result.
     */
    private boolean reconizeSuccess = false;

    /**
     * Resets the flag and re-registers the dismiss listener before starting work, so a user
     * closing the dialog mid-run cancels it and closes the screen. A non-empty single path wins
     * over the image list, and with neither set nothing starts.
     */
    private void recogition() {
        reconizeSuccess = false;
        mProgressDlg.setOnDismissListener(di -> {
            if (!reconizeSuccess) {
                mProgressDlg.cancelExec();
                finish();
            }
        });
        if (!Utility.isNullOrEmpty(mszImagePath)) {
            ocrImageToTextAWS(mszImagePath);
        } else if (mArrayImageFiles != null) {
            // 多图
            ocrImageToTextAWSMul();
        }
    }

    /**
     * Animates the image container's top margin over 450 ms between 0 and half of the screen
     * height left after a 132dp bottom area; for example, a 2000px screen where 132dp is 396px
     * gives (2000 − 396) × 0.5 = 802px.
     */
    private void toggleImage() {
        int nPaddingTop = Utility.dip2px(mCtx, 32.f);
        int nScreenHeight = mCtx.getResources().getDisplayMetrics().heightPixels;
        int nBottomHeight = Utility.dip2px(mCtx, 132.f);
        int nImageHeight = (int) ((nScreenHeight - nBottomHeight) * 0.5);
        ViewGroup.LayoutParams lp = img_preview.getLayoutParams();
        lp.height = nImageHeight;

        ViewGroup.LayoutParams lp1 = sv_scroll.getLayoutParams();
        lp1.height = nImageHeight;
        ValueAnimator valueAnimator;
        // When expanded, the margin animates from the full height down to 0; otherwise it animates
        // from 0 up to it, and the arrow icon swaps to match.
        if (mIsExpand) {
            valueAnimator = ValueAnimator.ofInt(nImageHeight, 0);
            img_drop.setImageDrawable(getResources().getDrawable(R.mipmap.ic_drop_download));
        } else {
            // 需要展开
            valueAnimator = ValueAnimator.ofInt(0, nImageHeight);
            img_drop.setImageDrawable(getResources().getDrawable(R.mipmap.ic_drop_up));
        }
        valueAnimator.setDuration(450);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the animated value as the top margin and reassigns the params
                // so the container is laid out again; the cast requires its parent to be a
                // RelativeLayout.
                int nValue = Utility.getSafeInt32(animation.getAnimatedValue());

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ll_image_container.getLayoutParams();
                layoutParams.topMargin = nValue;
                ll_image_container.setLayoutParams(layoutParams);
            }
        });
        valueAnimator.start();
        // Flipped right after start, so a second tap during the 450 ms runs the opposite animation
        // at once.
        mIsExpand = !mIsExpand;
    }

    /**
     * Swaps the right-hand arrow on the spinner's text view found by tag "tv_spinner"; nothing
     * happens if no view carries that tag.
     */
    private void toggleSpinner(boolean bOpen) {
        View view = spinner.findViewWithTag("tv_spinner");
        if (view != null) {
            TextView tv = (TextView) view;
            if (bOpen) {
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawableByRsid(R.mipmap.ic_drop_up_blue), null);
            } else {
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawableByRsid(R.mipmap.ic_drop_down_blue), null);
            }
        }
    }

    // ---------------- Override Functions ----------------
    @Override
    public void initControl() {
        mArrayLangs = getResources().getStringArray(R.array.arrayLanguages);

        FirebaseUtils.logEvent("OCR_DISPLAY");
        img_preview.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
        FirebaseUtils.logEvent("OCR_LOADING");

        // 自动识别
        bAutoRecognize = true;
        // The "imageToText" caller gets the normal bar and a Done button that only finishes the
        // screen.
        if ("imageToText".equals(mszFrom)) {
            ll_normal_bottom.setVisibility(View.VISIBLE);
            ll_ext_bottom.setVisibility(View.GONE);
            setRightBtnText(getResources().getString(R.string.done), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
        else {
            ll_normal_bottom.setVisibility(View.GONE);
            ll_ext_bottom.setVisibility(View.VISIBLE);
        }

        // 多图显示
        if (mArrayImageFiles != null) {
            sv_scroll.setVisibility(View.VISIBLE);
            img_preview.setVisibility(View.GONE);
            // Inflates one item view per image and adds them to the container in list order.
            for (ImageFile imageFile : mArrayImageFiles) {
                View v = LayoutInflater.from(mCtx).inflate(R.layout.item_ocr_mul_image, null);
                ImageLoadingUtils.loadingImageWithOriScaleType((ImageView) v.findViewById(R.id.img_preview), imageFile.getViewImagePath());
                ll_mul_image_container.addView(v);
            }
        }
        // 单图显示
        else if (!Utility.isNullOrEmpty(mszImagePath)) {
            sv_scroll.setVisibility(View.GONE);
            img_preview.setVisibility(View.VISIBLE);
            // A filter run disables the recognition at the end of initControl; it starts instead
            // from onSuccess once the filtered image is saved.
            if (nFilterType != -1) {
                bAutoRecognize = false;
                ThreadUtils.executeByCpu(new ThreadUtils.SimpleTask<Object>(
                ) {
                    @Override
                    public Object doInBackground() throws Throwable {
                        try {
                            Bitmap bitmap = BitmapFactory.decodeFile(mszImagePath);
                            // Target bitmap with the source's size and config, which FilterHelper
                            // fills.
                            Bitmap filterBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                            CaptureEngine nbox = new CaptureEngine(mCtx);

                            // The path is stored before filtering and cleared only after
                            // filterImage returns normally, so it stays saved if filtering throws.
                            SpUtils.saveTempFilterExceptionPath(mszImagePath);
                            FilterHelper.filterImage(nbox, bitmap, filterBitmap, nFilterType);
                            SpUtils.clearTempFilterExceptionPath();

                            // If saving returns an empty path, mszImagePath keeps the unfiltered
                            // original, and that original is what gets recognized.
                            String szSaved = BitmapUtils.saveBitmapWithQuality(filterBitmap, "", 100);
                            if (!Utility.isNullOrEmpty(szSaved)) {
                                mszImagePath = szSaved;
                            }
                        } catch (OutOfMemoryError oom) {
                            // An out-of-memory error leaves mszImagePath unchanged, so onSuccess
                            // still shows and recognizes the original image.
                            oom.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    public void onSuccess(Object result) {
                        if (isDestroyed()) {
                            return;
                        }
                        img_preview.setImage(ImageSource.uri(mszImagePath));
                        recogition();
                    }
                });
            } else {
                // Without a filter the image is shown here, and recognition starts from the
                // bAutoRecognize check below.
                img_preview.setImage(ImageSource.uri(mszImagePath));
            }
        }

        // click listener for any control
        ll_show_image.setOnClickListener(view -> {
            FirebaseUtils.logEvent("OCR_SHOWIMAGE_TAP");
            toggleImage();
        });

        ll_copy.setOnClickListener(view -> {
            FirebaseUtils.logEvent("OCR_COPY_TAP");
            copy(et_content.getText().toString());
        });

        ll_share.setOnClickListener(view -> {
            FirebaseUtils.logEvent("OCR_SHARE_TAP");
            Share2 share2 = new Share2.Builder(this)
                    //设置分享标题
                    .setTitle(getResources().getString(R.string.app_name))
                    //设置分享内容的类型
                    .setContentType("text/plain")
                    //设置分享的文本
                    .setTextContent(et_content.getText().toString())
                    .build();
            share2.shareBySystem();
        });

        ll_re_recognize.setOnClickListener(view -> {
            recogition();
        });
        ll_translate.setOnClickListener(view -> {
            // Sends the current field text, including user edits, along with the code for the
            // selected language.
            TranslateActivity.navThis(mCtx, getSelectLangCode(), et_content.getText().toString());
        });

        // Buttons in the extended bar reuse the normal bar's handlers through performClick, so
        // logging and behavior match.
        ll_copy_1.setOnClickListener(view -> ll_copy.performClick());

        ll_export.setOnClickListener(view -> ll_share.performClick());

        if (bAutoRecognize) {
            recogition();
        }
    }

    @Override
    public void initData() {
        // Highlights the current selection in the dropdown with a fixed blue and restores the
        // original colors on other rows.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_select, mArrayLangs) {
            ColorStateList mDefaultColors = null;

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                // Captures the default colors from the first freshly created row, before any
                // recoloring, so recycled rows can be reset.
                if (convertView == null && mDefaultColors == null) {
                    mDefaultColors = ((TextView) view).getTextColors();
                }
                if (position == nSelectedIndex) {
                    ((TextView) view).setTextColor(Color.parseColor("#287EE5"));// 这里可以设置你想要的颜色
                } else if (mDefaultColors != null) {
                    ((TextView) view).setTextColor(mDefaultColors);
                }
                return view;
            }

        };
        adapter.setDropDownViewResource(R.layout.item_drapdown);
        Spinner sp = (Spinner) findViewById(R.id.spinner);//获取到布局中的下拉框
        sp.setAdapter(adapter); //为下拉框绑定数据
        // Matches the initial nSelectedIndex of 0.
        sp.setSelection(0);//设置下拉框默认显示的选项
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                // Stores the index used by getSelectLangCode and the dropdown highlight.
                nSelectedIndex = index;

                // Same index-to-code mapping as getSelectLangCode, used only for the logged event.
                String sLang = "en";
                switch (nSelectedIndex) {
                    case 0:
                        sLang = "en";
                        break;
                    case 1:
                        sLang = "es";
                        break;
                    case 2:
                        sLang = "pt";
                        break;
                }
                Bundle params = new Bundle();
                params.putString("language", sLang);
                FirebaseUtils.logEvent("OCR_LANGUAGE_TAP", params);

                // A language change re-runs recognition only after the download has finished.
                if (mIsDownloadSuccess) {
                    recogition();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Keeps the spinner's arrow icon in step with its open or closed state.
        spinner.setSpinnerEventsListener(new SpinnerExtend.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened(SpinnerExtend spinner) {
                FirebaseUtils.logEvent("OCR_SHOWLANGUAGE_TAP");
                toggleSpinner(true);
            }

            @Override
            public void onSpinnerClosed(SpinnerExtend spinner) {
                toggleSpinner(false);
            }
        });
    }


    @Override
    public void onBackClick(View v) {
        // Logs the exit event before the base class handles the back action.
        FirebaseUtils.logEvent("OCR_EXIT_TAP");
        super.onBackClick(v);
    }

    @Override
    public void onBackPressed() {
        // Routes the system back key through onBackClick so the exit event is logged, then logs
        // the device-back event.
        onBackClick(null);

        // log 点击系统后退event
        logDeviceBack();
    }

    @Override
    public void onBaseCreate() {
        // Missing extras leave mszImagePath and mszFrom null; later checks use isNullOrEmpty or
        // equals called on a string literal.
        mszImagePath = mIntent.getStringExtra("imagePath");
        nFilterType = mIntent.getIntExtra("filterType", -1);
        mszFrom = mIntent.getStringExtra("from");
        if (mIntent.hasExtra("arrayImages")) {
            // Unchecked cast from the serializable extra that navThis stores.
            mArrayImageFiles = (ArrayList<ImageFile>) mIntent.getSerializableExtra("arrayImages");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
