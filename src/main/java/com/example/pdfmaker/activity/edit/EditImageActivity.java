/*
 * Hosts one of four overlay editors over a page image shown in a CropImageView: text, symbol,
 * picked image or date, chosen by the "type" extra. Overlays are child views of the crop view.
 * Text and date go in mArrayEditStickerViews as EditStickerView, while symbols and images go in
 * mArrayStickerViews as StickerView. The ColorHelper palette recolors the sticker whose edit
 * controller is showing, or the date text. On the mode's confirm button, createMituxTextAndFinish
 * or createMituxImageAndFinish redraws the source bitmap, paints the overlays with each sticker's
 * matrix scaled from preview size to cropped-image size, saves the file under the doodle path and
 * returns the updated ImageFile with RESULT_OK.
 */
package com.example.pdfmaker.activity.edit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.hzw.doodle.DoodlePen;
import cn.hzw.doodle.core.IDoodlePen;

import com.blankj.utilcode.util.FileUtils;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.ImportActivity;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.ImageLoadingUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.SignatureFileUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.StringUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.DialogColorChoose;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.view.helper.ColorHelper;
import com.example.pdfmaker.view.sticker.EditStickerView;
import com.example.pdfmaker.view.sticker.StickerView;
import com.example.pdfmaker.vo.ImageFile;
import com.github.gzuliyujiang.wheelpicker.contract.OnDateSelectedListener;
import com.github.gzuliyujiang.wheelpicker.entity.DateEntity;
import com.github.gzuliyujiang.wheelpicker.widget.DateWheelLayout;
import com.github.gzuliyujiang.wheelview.contract.OnWheelChangedListener;
import com.github.gzuliyujiang.wheelview.widget.WheelView;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_edit_image)
public class EditImageActivity extends BaseFragmentActivity {
    /**
     * Page being edited, read from the "imageFile" extra; its imagePath is overwritten with the
     * saved output file and the same object is sent back as the result.
     */
    ImageFile mImageFile;

    @ViewInject(R.id.preImageView)
    RelativeLayout preImageView;
    @ViewInject(R.id.cropImageView)
    CropImageView mCropImageView;

    @ViewInject(R.id.ll_color_main_container)
    LinearLayout ll_color_main_container;
    @ViewInject(R.id.ll_add_text_container)
    LinearLayout ll_add_text_container;

    @ViewInject(R.id.ll_sign_container)
    LinearLayout ll_sign_container;
    @ViewInject(R.id.img_sign_alpha)
    ImageView img_sign_alpha;
    @ViewInject(R.id.ll_add_image)
    LinearLayout ll_add_image;

    ColorHelper mColorHelper;
    @ViewInject(R.id.ll_color_container)
    LinearLayout ll_color_container;
    @ViewInject(R.id.img_add_text)
    ImageView img_add_text;
    private View mColorContainer;
    @ViewInject(R.id.tv_add_text)
    TextView tv_add_text;
    @ViewInject(R.id.ll_text_ok)
    LinearLayout ll_text_ok;

    /**
     * StickerView overlays added in symbol and image modes; these are the ones painted by
     * createMituxImageAndFinish.
     */
    ArrayList<StickerView> mArrayStickerViews = new ArrayList<>();
    /**
     * EditStickerView overlays added in text and date modes; date mode only ever reads and updates
     * index 0 of this list.
     */
    ArrayList<EditStickerView> mArrayEditStickerViews = new ArrayList<>();
    /**
     * History image files, kept in step with the thumbnail views in ll_sign_container, which carry
     * the same File objects as tags.
     */
    ArrayList<File> mArrayFiles = new ArrayList<>();
    /**
     * Editor mode, one of the TYPE_ constants; it falls back to 1 (text) when the extra is
     * missing.
     */
    int mType = 1;

    public static final int TYPE_TEXT_1 = 1;
    public static final int TYPE_SYMBOL_2 = 2;
    public static final int TYPE_IMAGE_3 = 3;
    public static final int TYPE_DATE_4 = 4;

    @ViewInject(R.id.rl_image_container)
    RelativeLayout rl_image_container;
    @ViewInject(R.id.ll_add_image_container)
    LinearLayout ll_add_image_container;
    @ViewInject(R.id.ll_symbol_container)
    LinearLayout ll_symbol_container;
    @ViewInject(R.id.ll_symbol_item_container)
    LinearLayout ll_symbol_item_container;
    @ViewInject(R.id.ll_date_container)
    LinearLayout ll_date_container;

    @ViewInject(R.id.ll_symbol_ok)
    LinearLayout ll_symbol_ok;
    @ViewInject(R.id.ll_add_image_ok)
    LinearLayout ll_add_image_ok;
    @ViewInject(R.id.ll_date_pick_ok)
    LinearLayout ll_date_pick_ok;

    @ViewInject(R.id.dwl_date_picker)
    DateWheelLayout dwl_date_picker;
    @ViewInject(R.id.tv_pick_date)
    TextView tv_pick_date;
    @ViewInject(R.id.tv_date_format)
    TextView tv_date_format;
    @ViewInject(R.id.wv_date_format)
    WheelView wv_date_format;

    @ViewInject(R.id.ll_bottom_container)
    LinearLayout ll_bottom_container;

    private int mMosaicLevel = -1;         //马赛克初始值
    private FrameLayout mFrameLayout; //蒙层

    /**
     * The context is cast to Activity so the editor can be started for a result, so callers must
     * pass an Activity or the cast throws. The result arrives under ConstValue.RQ_EDIT_IMAGE.
     */
    public static void navThis(Context context, ImageFile imageFile, int type) {
        Intent intent = new Intent(context, EditImageActivity.class);
        intent.putExtra("imageFile", imageFile);
        intent.putExtra("type", type);
        ((Activity) context).startActivityForResult(intent, ConstValue.RQ_EDIT_IMAGE);
    }

    @Override
    public void onBaseCreate() {
        // Both extras are read here, before initControl and initData use mImageFile and mType to
        // build the screen.
        mImageFile = (ImageFile) mIntent.getSerializableExtra("imageFile");
        mType = mIntent.getIntExtra("type", 1);
    }

    @Override
    public void initControl() {
        mFrameLayout = (FrameLayout) findViewById(R.id.doodle_container);
        // The preview shows the decoded view image; the same path is decoded again at save time as
        // the base of the output.
        Bitmap bm = BitmapFactory.decodeFile(mImageFile.getViewImagePath());
        mCropImageView.setImageBitmap(bm);
        // Tapping either the icon or its label adds another empty text sticker over the crop
        // window.
        img_add_text.setOnClickListener(view -> {
            FirebaseUtils.logEvent("INSERTWORD_ADDTXT_TAP");
            createNewText();
        });
        tv_add_text.setOnClickListener(view -> {
            img_add_text.performClick();
        });
        ll_add_image.setOnClickListener(view -> {
            FirebaseUtils.logEvent("INSERTIMAGE_ADD_TAP");
            // The picked image comes back through onActivityResult with request code
            // RQ_SELECTED_IMAGE.
            ImportActivity.navThis(mCtx, "editAddImage", null, null);
        });
        //"下一步"
        ll_text_ok.setOnClickListener(view -> {
            FirebaseUtils.logEvent("INSERTWORD_NEXT_TAP");
            createMituxTextAndFinish(mImageFile);
        });
        ll_symbol_ok.setOnClickListener(view -> {
            FirebaseUtils.logEvent("INSERTSYMBOL_NEXT_TAP");
            createMituxImageAndFinish(mImageFile);
        });
        ll_add_image_ok.setOnClickListener(view -> {
            createMituxImageAndFinish(mImageFile);
        });
        ll_date_pick_ok.setOnClickListener(view -> {
            //"下一步"
            FirebaseUtils.logEvent("INSERTDATE_NEXT_TAP");
            createMituxTextAndFinish(mImageFile);
        });
        // Every mode panel is hidden first, then only the panels for the current mode are shown,
        // so no panel from another mode stays visible.
        ll_date_container.setVisibility(View.GONE);
        ll_color_main_container.setVisibility(View.GONE);
        ll_symbol_container.setVisibility(View.GONE);
        ll_add_text_container.setVisibility(View.GONE);
        ll_add_image_container.setVisibility(View.GONE);
        if (mType == TYPE_TEXT_1) {
            FirebaseUtils.logEvent("INSERTWORD_DISPLAY");
            ll_color_main_container.setVisibility(View.VISIBLE);
            ll_add_text_container.setVisibility(View.VISIBLE);
            initText();
        } else if (mType == TYPE_SYMBOL_2) {
            FirebaseUtils.logEvent("INSERTSYMBOL_DISPLAY");
            ll_color_main_container.setVisibility(View.VISIBLE);
            ll_symbol_container.setVisibility(View.VISIBLE);
            initSymbolView();
        } else if (mType == TYPE_IMAGE_3) {
            FirebaseUtils.logEvent("INSERTIMAGE_DISPLAY");
            ll_add_image_container.setVisibility(View.VISIBLE);
            int pad16 = Utility.dip2px(mCtx, 16);
            // Image mode has no color row, so the bottom bar gets 16-unit side padding and no
            // bottom padding.
            ll_bottom_container.setPadding(pad16, 0, pad16, Utility.dip2px(mCtx, 0));
            initHistoryCropImage();
        } else if (mType == TYPE_DATE_4) {
            FirebaseUtils.logEvent("INSERTDATE_DISPLAY");
            ll_date_container.setVisibility(View.VISIBLE);
            ll_color_main_container.setVisibility(View.VISIBLE);
            ll_date_pick_ok.setVisibility(View.VISIBLE);
            initDatePicker();
        }

        //点击任何都隐藏所有编辑模式
        mCropImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                for (StickerView v : mArrayStickerViews) {
                    v.hiddenEditController();
                }
                for (EditStickerView v : mArrayEditStickerViews) {
                    v.hiddenEditController();
                }
                if (mType == TYPE_IMAGE_3) {
                    bIsShowDel = false;
                    showDel(bIsShowDel);
                }
                return false;
            }
        });

        initView();
    }

    /**
     * Wires the two tabs, the calendar wheel and the format wheel, then builds the format list.
     * The date sticker is created through post so the crop window rectangle is read after layout
     * rather than during initControl.
     */
    private void initDatePicker() {
        //日期选择
        tv_pick_date.setOnClickListener(view -> {
            FirebaseUtils.logEvent("INSERTDATE_PICKDATE_TAP");
            dwl_date_picker.setVisibility(View.VISIBLE);
            wv_date_format.setVisibility(View.GONE);
            tv_pick_date.setBackgroundResource(R.drawable.shape_button_background);
            tv_pick_date.setTextColor(Color.WHITE);
            tv_date_format.setBackgroundResource(R.drawable.shape_border_blue_20);
            tv_date_format.setTextColor(getResources().getColor(R.color.theme_btn_color));
        });
        // Format tab: rebuilds the format list for the selected date before showing it, so every
        // entry reflects the current date.
        tv_date_format.setOnClickListener(view -> {
            FirebaseUtils.logEvent("INSERTDATE_DATEFORMAT_TAP");
            dwl_date_picker.setVisibility(View.GONE);
            wv_date_format.setVisibility(View.VISIBLE);
            tv_date_format.setBackgroundResource(R.drawable.shape_button_background);
            tv_date_format.setTextColor(Color.WHITE);
            tv_pick_date.setBackgroundResource(R.drawable.shape_border_blue_20);
            tv_pick_date.setTextColor(getResources().getColor(R.color.theme_btn_color));
            initDateFormat();
        });
        dwl_date_picker.setOnDateSelectedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(int year, int month, int day) {
                // The list is rebuilt before getCurrentItem is read, so the sticker gets the new
                // date in the format already chosen.
                initDateFormat();
                resetDate(Utility.getSafeString(wv_date_format.getCurrentItem()), false, mColorHelper.getCurrentHexColor());
            }
        });
        wv_date_format.setOnWheelChangedListener(new OnWheelChangedListener() {
            @Override
            public void onWheelScrolled(WheelView wheelView, int offset) {

            }

            @Override
            public void onWheelSelected(WheelView wheelView, int position) {
                resetDate(Utility.getSafeString(wv_date_format.getCurrentItem()), false, mColorHelper.getCurrentHexColor());
            }

            @Override
            public void onWheelScrollStateChanged(WheelView wheelView, int state) {

            }

            @Override
            public void onWheelLoopFinished(WheelView wheelView) {

            }
        });
        // The range starts at 1970, so every selectable year has at least four digits, which
        // initDateFormat needs when it takes the last two.
        dwl_date_picker.setRange(DateEntity.target(1970, 1, 1), DateEntity.target(2999, 12, 31));
        dwl_date_picker.setDefaultValue(DateEntity.today());
        // Passes false to setResetWhenLinkage so the selected day is kept when the year or month
        // changes.
        dwl_date_picker.setResetWhenLinkage(false);
        initDateFormat();
        mCropImageView.post(new Runnable() {
            @Override
            public void run() {
                createDate(Utility.getSafeString(wv_date_format.getCurrentItem()));
            }
        });
    }

    /**
     * Creates the single date sticker, covering the crop window and placed at its top-left corner.
     * It then sets its text; the empty color passed to resetDateNew falls back to black.
     */
    private void createDate(String text) {
        final EditStickerView editStickerView = new EditStickerView(mCtx, Utility.dip2px(mCtx, 80), Utility.dip2px(mCtx, 28), 1.0F);
        RectF rectF = mCropImageView.getCropWindowRect();
        int w = (int) (rectF.right - rectF.left);
        int h = (int) (rectF.bottom - rectF.top);

        editStickerView.setSize(w, h);
        editStickerView.setInEdit(true);
        // setDisableMode is applied to this date sticker but not to free text stickers made by
        // createNewText.
        editStickerView.setDisableMode();
        editStickerView.setBackgroundColor(0x00000000);
        editStickerView.setOperationListener(new EditStickerView.OperationListener() {
            @Override
            public void onDeleteClick(EditStickerView view) {
                // Removing the view from both the list and the crop view keeps the saved output in
                // step with what is shown.
                mArrayEditStickerViews.remove(view);
                mCropImageView.removeView(view);
            }

            @Override
            public void onEdit(EditStickerView view) {
                for (EditStickerView v : mArrayEditStickerViews) {
                    v.hiddenEditController();
                }
                view.showEditController();
            }

            @Override
            public void onTop(EditStickerView view) {
            }
        });
        editStickerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every case breaks without acting and the listener returns false, so the
                // sticker's own touch handling runs unchanged.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {

                    }
                    break;
                    case MotionEvent.ACTION_UP: {

                    }
                    break;
                    case MotionEvent.ACTION_MOVE: {

                    }
                    break;
                }
                return false;
            }
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.leftMargin = (int) rectF.left;
        lp.topMargin = (int) rectF.top;
        mCropImageView.addView(editStickerView, lp);
        mArrayEditStickerViews.add(editStickerView);
        resetDateNew(text, true, "");
    }

    /**
     * Builds the eight date strings for the selected date. For example, 5 March 2024 gives
     * "03/05/24", "05/03/24", "03/05/2024", "2024/03/05", then four forms that use the m_3 and w_
     * month and weekday resources, ending with "05.03.2024".
     */
    private void initDateFormat() {
        List<String> displayNames = new ArrayList<>();

        int year = dwl_date_picker.getSelectedYear();
        String yearString = String.valueOf(year);
        // Takes the last two digits of the year as a number: 2024 gives "24", that is 24, and 2005
        // gives "05", that is 5, which %02d prints again as "05".
        int yearFormat = Utility.getSafeInt32(yearString.substring(yearString.length() - 2));
        int month = dwl_date_picker.getSelectedMonth();
        int day = dwl_date_picker.getSelectedDay();
        int weekOfDay = 0;
        Calendar c = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String s = String.format("%d-%02d-%02d", year, month, day);
        // The date is parsed back into a Calendar only to get its weekday. On a parse failure
        // weekOfDay stays 0, which gives the resource name "w_-1".
        try {
            c.setTime(format.parse(s));
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so after the minus one below
            // the w_ resource index is 0 to 6.
            weekOfDay = c.get(Calendar.DAY_OF_WEEK);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        displayNames.add(String.format("%02d/%02d/%02d", month, day, yearFormat));
        displayNames.add(String.format("%02d/%02d/%02d", day, month, yearFormat));
        displayNames.add(String.format("%02d/%02d/%d", month, day, year));
        displayNames.add(String.format("%d/%02d/%02d", year, month, day));
        displayNames.add(String.format("%02d-%s-%d", day, StringUtils.getRsString(mCtx, "m_" + month), year));
        displayNames.add(String.format("%02d %s %d", day, StringUtils.getRsString(mCtx, "m_" + month), year));
        displayNames.add(String.format("%s,%02d %s %d", StringUtils.getRsString(mCtx, "w_" + (weekOfDay - 1)), day, StringUtils.getRsString(mCtx, "m_" + month), year));
        displayNames.add(String.format("%02d.%02d.%d", day, month, year));
        // Remembers the wheel position before replacing the data, so the chosen format survives a
        // date change.
        int dayformatIndex = wv_date_format.getCurrentPosition();
        wv_date_format.setData(displayNames);
        wv_date_format.setDefaultPosition(dayformatIndex);
    }

    /**
     * Renders text and date stickers into a new bitmap the size of the source image and saves it.
     * With no stickers it finishes without setting a result. With an empty source path it shows a
     * toast and stays open.
     */
    private void createMituxTextAndFinish(ImageFile imgFile) {
        if (mArrayEditStickerViews.size() == 0) {
            finish();
            return;
        }
        if (Utility.isNullOrEmpty(imgFile.getViewImagePath())) {
            Utility.toastMakeError(mCtx, getResources().getString(R.string.no_files));
            return;
        }
        Bitmap bmpAll = BitmapFactory.decodeFile(imgFile.getViewImagePath());
        // The copy is mutable ARGB_8888 so the overlays can be drawn on it; the decoded source is
        // recycled once it has been copied.
        Bitmap endBitmap = Bitmap.createBitmap(bmpAll.getWidth(), bmpAll.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(endBitmap);
        canvas.drawBitmap(bmpAll, 0, 0, null);
        bmpAll.recycle();
        Paint pcan = new Paint();
        pcan.setAntiAlias(true);
        int wWh = mCropImageView.getCroppedImage().getWidth();
        int hWh = mCropImageView.getCroppedImage().getHeight();
        int wv = preImageView.getWidth();
        int hv = preImageView.getHeight();
        // Ratio of cropped-image size to preview size on each axis. For example, cropped 1200x1600
        // with a 400x600 preview gives fRateW 3.0 and fRateH about 2.67. The larger ratio, 3.0,
        // scales every sticker.
        float fRateH = hWh * 1.0F / (hv * 1.0F);
        float fRateW = wWh * 1.0F / (wv * 1.0F);
        for (EditStickerView view : mArrayEditStickerViews) {
            // Stickers with empty text are skipped, so an untouched new text box leaves nothing in
            // the output.
            if (Utility.isNullOrEmpty(view.getText()))
                continue;
            Matrix matrixS = view.getMatrix();
            float[] matrixVal = new float[9];
            matrixS.getValues(matrixVal);
            float dx = matrixVal[2];
            float dy = matrixVal[5];
            // The sticker's matrix is copied before scaling, so the live view's transform is left
            // as it is.
            final Matrix matrix = new Matrix(matrixS);
            if (fRateH > fRateW) {
                matrix.postScale(fRateH, fRateH);
            } else {
                matrix.postScale(fRateW, fRateW);
            }

            int offDb = Utility.dip2px(mCtx, 6);
            // Shifts the result by 6 and 18 dip-converted units after the scale, matching the
            // local position where the single-line text is drawn below.
            matrix.postTranslate(offDb, Utility.dip2px(mCtx, 18));

            // setMatrix replaces the canvas transform rather than adding to it, so each sticker is
            // placed from its own matrix alone.
            canvas.setMatrix(matrix);
            Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setTextSize(view.getTextSize());
            mPaint.setColor(Color.parseColor(view.getTextColor()));
            // Only multi-line text goes through StaticLayout. Its width of four times the cropped
            // width is wide enough that lines mostly break only at the newlines.
            if (view.getText().contains("\n")) {
                TextPaint textPaint = new TextPaint();
                textPaint.setColor(Color.parseColor(view.getTextColor()));
                textPaint.setTextSize(view.getTextSize());
                StaticLayout staticLayout = new StaticLayout(view.getText(), textPaint,
                        wWh * 4, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
                staticLayout.draw(canvas);
            } else
                canvas.drawText(view.getText(), Utility.dip2px(mCtx, 6),
                        Utility.dip2px(mCtx, 18), mPaint);
            canvas.save();
        }
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String filePathOut = PathUtils.getImageDoodleRootPath() + File.separator + df.format(new Date()) + ".jpg";
        try (OutputStream fout = new FileOutputStream(filePathOut)) {
            // Writes PNG data, for which the quality value of 100 has no effect. On any exception
            // the stack trace is printed and the activity stays open without a result.
            endBitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
            //关闭输出流
            fout.close();
            // Because this method is called with mImageFile, changing imgFile here also changes
            // the object put into the result intent.
            imgFile.imagePath = filePathOut;
            Intent intent = new Intent();
            intent.putExtra("imageFile", mImageFile);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Image and symbol counterpart of createMituxTextAndFinish, with the same early exits. Here
     * each sticker uses the preview-to-crop ratios stored on it when it was created, and the
     * output is written as JPEG at quality 100.
     */
    private void createMituxImageAndFinish(ImageFile imgFile) {
        if (mArrayStickerViews.size() == 0) {
            finish();
            return;
        }
        if (Utility.isNullOrEmpty(imgFile.getViewImagePath())) {
            Utility.toastMakeError(mCtx, getResources().getString(R.string.no_files));
            return;
        }

        Bitmap bmpAll = BitmapFactory.decodeFile(imgFile.getViewImagePath());
        Matrix matrix = mCropImageView.getImageMatrix();
        float[] values = new float[9];
        matrix.getValues(values);
        float fScaleX = values[0];
        float fScaleY = values[4];
        float trxams = values[2];
        float tryams = values[5];
        float sxxam = values[1];
        float sxyams = values[3];

        Bitmap endBitmap = Bitmap.createBitmap(bmpAll.getWidth(), bmpAll.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(endBitmap);
        canvas.drawBitmap(bmpAll, 0, 0, null);
        Paint pcan = new Paint();
        pcan.setAntiAlias(true);
        int wWh = mCropImageView.getCroppedImage().getWidth();
        int hWh = mCropImageView.getCroppedImage().getHeight();
        View preView = preImageView;
        int wv = preView.getWidth();
        int hv = preView.getHeight();
        float fRateH = hWh * 1.0F / (hv * 1.0F);
        float fRateW = wWh * 1.0F / (wv * 1.0F);
        for (StickerView view : mArrayStickerViews) {
            Bitmap bmp = view.getBitmap();
            Matrix matrixS = view.getMatrix();
            float[] matrixVal = new float[9];
            matrixS.getValues(matrixVal);
            float dx = matrixVal[2];
            float dy = matrixVal[5];
            Matrix mMatrix = new Matrix(matrixS);
            // Scales by the larger of the sticker's two stored ratios, as the text path does, so
            // the overlay keeps its aspect and grows to match the saved image size.
            if (view.fRateH > view.fRateW) {
                mMatrix.postScale(view.fRateH, view.fRateH);
            } else {
                mMatrix.postScale(view.fRateW, view.fRateW);
            }
            // Shifts the placed sticker by 18 dip-converted units on both axes after the scale.
            mMatrix.postTranslate(Utility.dip2px(mCtx, 18), Utility.dip2px(mCtx, 18));
            canvas.drawBitmap(bmp, mMatrix, pcan);
            canvas.save();
        }
        //保存图片
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String filePathOut = PathUtils.getImageDoodleRootPath() + File.separator + df.format(new Date()) + ".jpg";
        try (OutputStream fout = new FileOutputStream(filePathOut)) {
            endBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
            //关闭输出流
            fout.close();
            imgFile.imagePath = filePathOut;
            Intent intent = new Intent();
            intent.putExtra("imageFile", mImageFile);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Adds a free text sticker the size of the crop window at its top-left corner. It starts in
     * edit mode with the palette's current color.
     */
    private void createNewText() {
        final EditStickerView editStickerView = new EditStickerView(mCtx);
        RectF rectF = mCropImageView.getCropWindowRect();
        int w = (int) (rectF.right - rectF.left);
        int h = (int) (rectF.bottom - rectF.top);

        editStickerView.setSize(w, h);
        editStickerView.setInEdit(true);
        editStickerView.setTextColor(Color.parseColor(mColorHelper.getCurrentHexColor()));
        editStickerView.setBackgroundColor(0x00000000);
        editStickerView.setOperationListener(new EditStickerView.OperationListener() {
            @Override
            public void onDeleteClick(EditStickerView view) {
                FirebaseUtils.logEvent("INSERTWORD_DELETETXT_TAP");
                mArrayEditStickerViews.remove(view);
                mCropImageView.removeView(view);
            }

            @Override
            public void onEdit(EditStickerView view) {
                // Only one text sticker shows its controller at a time, and the palette switches
                // to that sticker's color so later picks apply to it.
                for (EditStickerView v : mArrayEditStickerViews) {
                    v.hiddenEditController();
                }
                view.showEditController();
                String color = view.getTextColor();
                mColorHelper.setCurrentItem(color);
            }

            @Override
            public void onTop(EditStickerView view) {
            }
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.leftMargin = (int) rectF.left;
        lp.topMargin = (int) rectF.top;
        mCropImageView.addView(editStickerView, lp);
        mArrayEditStickerViews.add(editStickerView);
    }

    /**
     * Turns the image at imgFile.signaturePath into a StickerView over the crop window. Symbols
     * start at 0.13 scale and are tinted with the current palette color. The sticker stores its
     * preview-to-crop ratios for use at save time.
     */
    private void createStickView(ImageFile imgFile) {
        Bitmap bmp = BitmapFactory.decodeFile(imgFile.signaturePath);
        final StickerView stickerView = new StickerView(mCtx);
        RectF rectF = mCropImageView.getCropWindowRect();
        int w = (int) (rectF.right - rectF.left);
        int h = (int) (rectF.bottom - rectF.top);

        // Records the crop window rectangle on the ImageFile that was passed in, which for history
        // taps is mImageFile itself.
        imgFile.rectF = rectF;
        stickerView.setSize(w, h);
        if (mType == TYPE_SYMBOL_2)
            stickerView.setInitScale(0.13F);
        stickerView.setBitmap(bmp);
        stickerView.setInEdit(true);
        stickerView.imagePath = imgFile.signaturePath;
        if (mType == TYPE_SYMBOL_2)
            stickerView.resetBitmapColor(Color.parseColor(mColorHelper.getCurrentHexColor()));
        stickerView.setOperationListener(new StickerView.OperationListener() {
            @Override
            public void onDeleteClick(StickerView view) {
                mArrayStickerViews.remove(view);
                mCropImageView.removeView(view);
            }

            @Override
            public void onEdit(StickerView view) {
                for (StickerView v : mArrayStickerViews) {
                    v.hiddenEditController();
                }
                view.showEditController();
                // Selecting a sticker moves the palette to that sticker's bitmap color.
                String color = view.getBitmapColor();
                mColorHelper.setCurrentItem(color);
            }

            @Override
            public void onTop(StickerView view) {
            }
        });
        stickerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {

                    }
                    break;
                    case MotionEvent.ACTION_UP: {

                    }
                    break;
                    case MotionEvent.ACTION_MOVE: {

                    }
                    break;
                }
                return false;
            }
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.leftMargin = (int) rectF.left;
        lp.topMargin = (int) rectF.top;
        mCropImageView.addView(stickerView, lp);
        mArrayStickerViews.add(stickerView);
        int wWh = mCropImageView.getCroppedImage().getWidth();
        int hWh = mCropImageView.getCroppedImage().getHeight();
        int wv = preImageView.getWidth();
        int hv = preImageView.getHeight();
        // These ratios are worked out once, here at creation, unlike the text path, which works
        // them out again when saving.
        stickerView.fRateH = hWh * 1.0F / (hv * 1.0F);
        stickerView.fRateW = wWh * 1.0F / (wv * 1.0F);
    }

    @Override
    public void initData() {
        mColorHelper = new ColorHelper(this);
        // Builds the palette for the current mode with the first color selected.
        initColorHelper(getInnoColor(), 0);
    }

    /**
     * Colors offered for each mode; image mode and any other value get only black.
     */
    private String[] getInnoColor() {
        String[] strColors = new String[]{
                "#000000"};
        if (mType == TYPE_TEXT_1) {
            strColors = new String[]{
                    "#000000",
                    "#287EE5",
                    "#FA4A4A",
                    "#FFFFFF",
                    "#713900",
                    "#FB7542",
                    "#FFBB34",
            };
        } else if (mType == TYPE_SYMBOL_2) {
            strColors = new String[]{
                    "#000000",
                    "#FFFFFF",
                    "#FA4A4A",
                    "#FFBB34",
                    "#3DC77A",
                    "#287EE5",
                    "#713900"

            };
        } else if (mType == TYPE_DATE_4) {
            strColors = new String[]{
                    "#000000",
                    "#FFFFFF",
                    "#287EE5",
                    "#FA4A4A",
            };
        }
        return strColors;
    }

    private void initColorHelper(String[] colors, int defaultIndex) {
        if (colors == null) {
            return;
        }
        mColorHelper.initColor(colors, defaultIndex, ll_color_container, new ColorHelper.IOnColorCallback() {
            @Override
            public void onSelected(String color) {
                // The gradient entry opens the custom color dialog instead of applying a color. A
                // chosen color is saved and the palette is rebuilt with that saved color's index
                // plus 3 selected.
                if (color.equals(ColorHelper.GRADIENT_COLOR)) {
                    FirebaseUtils.logEvent("SMUDGE_ADDCOLOR_TAP");
                    ViewUtils.showColorChoose(mCtx, new DialogColorChoose.IOnColorChoosedCallback() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onChoosedColor(String strColor) {
                            int index = SpUtils.saveNewColor(strColor);
                            initColorHelper(getInnoColor(), index + 3);
                        }
                    });
                } else {
                    // In symbol and text modes only the first sticker whose edit controller is
                    // showing is recolored. If every controller is hidden, no sticker changes.
                    if (mType == TYPE_SYMBOL_2) {
                        for (StickerView v : mArrayStickerViews) {
                            if (v.isEditHidden())
                                continue;
                            v.resetBitmapColor(Color.parseColor(color));
                            break;
                        }
                    } else if (mType == TYPE_TEXT_1) {
                        FirebaseUtils.logEvent("INSERTWORD_COLOR_TAP");
                        for (EditStickerView v : mArrayEditStickerViews) {
                            if (v.isEditHidden())
                                continue;
                            v.setTextColor(Color.parseColor(color));
                            break;
                        }
                    } else if (mType == TYPE_DATE_4) {
                        FirebaseUtils.logEvent("INSERTDATE_COLOR_TAP");
                        // Date mode always recolors the single date sticker and rewrites it with
                        // the current format.
                        resetDate(Utility.getSafeString(wv_date_format.getCurrentItem()), false, color);
                    }
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Adds a history thumbnail. Index 0 puts it first, for a newly picked image, and -1 appends
     * it, for the initial load. The File is set as the tag on the row, image and delete button so
     * the handlers can get it back.
     */
    private void addHistoryCropImage(File file, int positionIndex) {
        View v = LayoutInflater.from(mCtx).inflate(R.layout.item_signature_history, null);
        if (positionIndex >= 0)
            ll_sign_container.addView(v, positionIndex);
        else
            ll_sign_container.addView(v);
        refreshAlpha();
        v.setTag(file);
        ImageView imgview = v.findViewById(R.id.img_signature);
        imgview.setTag(file);
        ImageView img_delete = v.findViewById(R.id.img_delete);
        img_delete.setTag(file);
        ImageLoadingUtils.loadingImageWithOriScaleType(imgview, file.getAbsolutePath());
        imgview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press switches delete mode for all thumbnails at once.
                bIsShowDel = !bIsShowDel;
                showDel(bIsShowDel);
                return true;
            }
        });
        imgview.setOnClickListener(v1 -> {
            File ivImagefile = (File) v1.getTag();
            // A tap reuses mImageFile to carry the path, so the activity's ImageFile ends up with
            // the last tapped file as its signaturePath.
            mImageFile.signaturePath = ivImagefile.getAbsolutePath();
            createStickView(mImageFile);
        });

        img_delete.setOnClickListener(v1 -> {
            File ivImagefile = (File) v1.getTag();
            removeItem(ivImagefile);
            refreshAlpha();
        });
    }

    private void initHistoryCropImage() {
        // Replaces the history list with the files in the crop root path, sorted by modification
        // time, and adds one thumbnail for each in that order.
        mArrayFiles = SignatureFileUtils.listFileSortByModifyTime(PathUtils.getImageCropRootPath());
        for (File f : mArrayFiles) {
            addHistoryCropImage(f, -1);
        }
    }

    private void initSymbolView() {
        // Only ImageView children of the symbol row get a click handler. Each tag names both the
        // raw resource and the temporary PNG file it is copied to.
        for (int i = 0; i < ll_symbol_item_container.getChildCount(); i++) {
            if (ll_symbol_item_container.getChildAt(i) instanceof ImageView) {
                ((ImageView) ll_symbol_item_container.getChildAt(i)).setOnClickListener(view -> {
                    String strSymbolType = Utility.getSafeString(view.getTag());
                    if ("symbol_checked".equals(strSymbolType)) {
                        FirebaseUtils.logEvent("INSERTSYMBOL_SYMBOL_TICK_TAP");
                    } else if ("symbol_circle".equals(strSymbolType)) {
                        FirebaseUtils.logEvent("INSERTSYMBOL_SYMBOL_O_TAP");
                    } else if ("symbol_x".equals(strSymbolType)) {
                        FirebaseUtils.logEvent("INSERTSYMBOL_SYMBOL_X_TAP");
                    }
                    String symbolType = PathUtils.getImageTempPath() + File.separator + strSymbolType + ".png";
                    // The raw resource is copied to the temp file again on every tap, and the
                    // sticker is then loaded from that file path.
                    com.example.pdfmaker.utils.FileUtils.copyRawFileToSdcard(mCtx, getResources().getIdentifier(strSymbolType, "raw", getPackageName()), symbolType);
                    ImageFile file = new ImageFile();
                    file.signaturePath = symbolType;
                    createStickView(file);
                });
            }
        }
    }

    private void initText() {
        mCropImageView.post(new Runnable() {
            @Override
            public void run() {
                createNewText();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only successful RQ_SELECTED_IMAGE results that carry a non-empty "path". The
        // image is placed as a sticker, added to the history list and shown first among the
        // thumbnails.
        if (resultCode == Activity.RESULT_OK && requestCode == ConstValue.RQ_SELECTED_IMAGE && data != null) {
            String strImagePath = data.getStringExtra("path");
            if (!Utility.isNullOrEmpty(strImagePath)) {
                ImageFile imgFile = new ImageFile();
                imgFile.signaturePath = strImagePath;
                createStickView(imgFile);
                File fSign = new File(strImagePath);
                mArrayFiles.add(fSign);
                addHistoryCropImage(fSign, 0);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canChangeColor(IDoodlePen pen) {
        // Returns false for the eraser, bitmap, copy and mosaic pens, and true for any other pen.
        return pen != DoodlePen.ERASER && pen != DoodlePen.BITMAP && pen != DoodlePen.COPY && pen != DoodlePen.MOSAIC;
    }

    private void initView() {
        mColorContainer = findViewById(R.id.btn_set_color_container);
    }

    /**
     * The list removal matches by File equality, but the thumbnail is found by reference, so it
     * must be the very File object set as its tag. The file is then deleted from disk, and
     * emptying the history leaves delete mode.
     */
    private void removeItem(File fFimg) {
        mArrayFiles.remove(fFimg);
        for (int i = 0; i < ll_sign_container.getChildCount(); i++) {

            View v = ll_sign_container.getChildAt(i);
            File f = (File) v.getTag();
            if (fFimg == f) {
                ll_sign_container.removeView(v);
                break;
            }
        }
        fFimg.delete();
        if (mArrayFiles.size() == 0) {
            bIsShowDel = false;
            showDel(bIsShowDel);
        }
    }

    /**
     * Delete-mode flag shared by the long-press toggle, the page touch handler and removeItem.
     */
    boolean bIsShowDel = false;

    /**
     * Shows or hides every thumbnail's delete button. While deleting, it also dims and disables
     * the add-image button, whose first child must be an ImageView.
     */
    private void showDel(boolean isShow) {
        for (int i = 0; i < ll_sign_container.getChildCount(); i++) {

            View v = ll_sign_container.getChildAt(i);
            ImageView ivDel = v.findViewById(R.id.img_delete);

            if (isShow)
                ivDel.setVisibility(View.VISIBLE);
            else
                ivDel.setVisibility(View.INVISIBLE);
        }

        ImageView imgview = (ImageView) ll_add_image.getChildAt(0);
        TextView textView = (TextView) ll_add_image.getChildAt(1);
        if (isShow) {
            imgview.setAlpha(0.4F);
            ll_add_image.setEnabled(false);
        } else {
            imgview.setAlpha(1.0F);
            ll_add_image.setEnabled(true);
        }
    }

    private float oldDis;
    private final float pointerLimitDis = 20f;
    private final float pointerZoomCoeff = 0.09f;

    /**
     * 计算两点间距离
     **/
    private float spacing(MotionEvent event) {
        if (event.getPointerCount() == 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        } else {
            return 0;
        }

    }

    /**
     * Shows the fade hint when the thumbnails overflow the width left after 220 dip-converted
     * units. For example, if that allowance is 660 px on a 1080 px screen, pad is 420. With 60
     * converting to 180, four or more children make (count - 1) * 180 go over 420.
     */
    private void refreshAlpha() {
        int pad = mCtx.getResources().getDisplayMetrics().widthPixels - Utility.dip2px(mCtx, 120 + 100);
        if ((ll_sign_container.getChildCount() - 1) * Utility.dip2px(mCtx, 60) > pad) {
            img_sign_alpha.setVisibility(View.VISIBLE);
        } else {
            img_sign_alpha.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackClick(View view) {
        // The base back handling runs first; the mode-specific event is logged afterwards.
        super.onBackClick(view);
        if (mType == TYPE_TEXT_1) {
            FirebaseUtils.logEvent("INSERTWORD_BACK_TAP");
        } else if (mType == TYPE_SYMBOL_2) {
            FirebaseUtils.logEvent("INSERTSYMBOL_BACK_TAP");
        } else if (mType == TYPE_IMAGE_3) {
            FirebaseUtils.logEvent("INSERTIMAGE_BACK_TAP");
        } else if (mType == TYPE_DATE_4) {
            FirebaseUtils.logEvent("INSERTDATE_BACK_TAP");
        }

    }


    private void resetDate(final String strText, boolean isAdd, String hexColor) {
        resetDateNew(strText, isAdd, hexColor);
    }

    /**
     * Updates only the first EditStickerView, the single date sticker, and does nothing while none
     * exists. An empty or null color falls back to black.
     */
    private void resetDateNew(final String strText, boolean isAdd, String hexColor) {
        if (mArrayEditStickerViews.size() == 0)
            return;
        else {
            String color = hexColor;
            if (Utility.isNullOrEmpty(color)) {
                color = "#000000";
            }
            EditStickerView v = mArrayEditStickerViews.get(0);
            v.setTextColor(Color.parseColor(color));
            v.setText(strText);
        }
    }
}
