/*
 * Shows a page image in a crop view with its crop overlay hidden, lets the user place saved or
 * newly drawn signature bitmaps on it as movable stickers, and on confirm flattens them into a new
 * JPEG. Saved signatures fill a strip built from files under the signature root path. Tapping one,
 * or getting a new one back from the drawing screen, adds a StickerView over the crop window rect
 * and records it in mArrayStickerViews. The ImageFile received through navThis is shared state:
 * its signaturePath, rectF and imagePath are written as stickers are added and the result is
 * saved. It is then handed back as the activity result.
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
import android.graphics.RectF;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.ImageLoadingUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.RichCountryUtils;
import com.example.pdfmaker.utils.SignatureFileUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.PopupSignature;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.view.sticker.StickerView;
import com.example.pdfmaker.vo.ImageFile;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_signature_preview)
public class SignaturePreviewActivity extends BaseFragmentActivity{
    @ViewInject(R.id.cropImageView)
    CropImageView mCropImageView;

    @ViewInject(R.id.ll_add_signature)
    LinearLayout ll_add_signature;

    @ViewInject(R.id.preImageView)
    RelativeLayout preImageView;

    @ViewInject(R.id.ll_ok)
    LinearLayout ll_ok;

    @ViewInject(R.id.ll_sign_container)
    LinearLayout ll_sign_container;

    /**
     * Read from the intent in onBaseCreate; initData and the confirm button skip their image work
     * when it is null.
     */
    ImageFile mImageFile = null;
    /**
     * Toggled by a long press on any strip item. While true, every item's delete icon shows and
     * the add-signature row is dimmed and disabled.
     */
    boolean bIsShowDel = false;
    /**
     * Signature files backing the strip, loaded by initSignature and extended when a new signature
     * comes back. removeItem keeps it in step with the strip's rows.
     */
    ArrayList<File> mArrayFiles;
    boolean mIsEditRecorded = false;
    /**
     * Stickers currently on the page, in the order added. createSignatureImage draws them in this
     * order, so later ones paint over earlier ones. A non-empty list makes onBackClick ask before
     * leaving.
     */
    ArrayList<StickerView> mArrayStickerViews = new ArrayList<>();
    /**
     * Stored only when the add button opens the popup, so onKeyDown can close it with the back
     * key; the first-run popup from onResume is not kept here.
     */
    PopupSignature mPopupSignature;

    /**
     * The context is cast to Activity and the screen is started for RQ_SIGNATURE; the caller gets
     * the updated ImageFile back under "imageFile".
     */
    public static void navThis(Context context, ImageFile imageFile){
        Intent intent = new Intent(context, SignaturePreviewActivity.class);
        intent.putExtra("imageFile", imageFile);
        ((Activity) context).startActivityForResult(intent, ConstValue.RQ_SIGNATURE);
    }


    @Override
    public void onBackClick(View view) {
        FirebaseUtils.logEvent("SIGN_EXIT_TAP");

        // Only stickers placed on the page count here; saved strip signatures alone do not trigger
        // the prompt. Cancel keeps the screen open.
        if(mArrayStickerViews.size() > 0){

            ViewUtils.showSignatureDiscard(mCtx, new BaseDialogView.IOnClickedCallback() {
                @Override
                public void onOk() {
                    finish();
                }

                @Override
                public void onCancel() {

                }
            });

        }else {
            super.onBackClick(view);
        }
    }

    @Override
    public void onBackPressed() {
        // The system back path finishes through super without the discard prompt, then logs.
        super.onBackPressed();
        FirebaseUtils.logEvent("SIGN_EXIT_TAP");
        logDeviceBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the signature popup is open, back closes it and the screen stays.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mPopupSignature != null && mPopupSignature.isShowing()) {
                mPopupSignature.dismiss();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a one-second delay, the first-time popup shows once; clearing the flag makes later
        // resumes skip it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if(SpUtils.getFirstSign()){
                    ViewUtils.showPopupSignDialog(mCtx, getWindow().getDecorView());
                    SpUtils.setFirstSign(false);
                }
            }
        } , 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // A result under RQ_SIGNATURE carries a newly drawn signature path in KEY_IMAGE_PATH.
            // It becomes a sticker at once and is also added to mArrayFiles and to the front of
            // the strip (index 0).
            if (requestCode == ConstValue.RQ_SIGNATURE) {
                FirebaseUtils.logEvent("SIGN_ADDSIGN_TAP");

                String path = data.getStringExtra("KEY_IMAGE_PATH");

                mImageFile.signaturePath = path;
                createStickView(mImageFile);

                File mFile = new File(path);
                mArrayFiles.add(mFile);
                addSignature(mFile, 0);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBaseCreate() {
        mImageFile = (ImageFile) mIntent.getSerializableExtra("imageFile");
    }

    @Override
    public void initControl() {
        FirebaseUtils.logEvent("SIGN_DISPLAY");
        ll_add_signature.setOnClickListener(view -> {
            // Tapping the row forwards to its first child, so both share one add handler.
            ll_add_signature.getChildAt(0).performClick();

        });

        ll_add_signature.getChildAt(0).setOnClickListener(view -> {
            FirebaseUtils.logEvent("SIGN_ADDSIGN_TAP");
            mPopupSignature = ViewUtils.showPopupSignDialog(this, getWindow().getDecorView());

        });

        ll_ok.setOnClickListener(view -> {
            FirebaseUtils.logEvent("SIGN_NEXT_TAP");

            // Non-VIP users in countries flagged by RichCountryUtils are sent to the VIP screen
            // and stay here; nothing is saved and no result is set.
            if(!GlobalSetting.isVip && RichCountryUtils.getInstance().isRichCountry()){
                VipActivity.navThis(mCtx, "edit_signIcon");
                return;
            }

            // The result is set whenever the ImageFile exists. createSignatureImage may leave
            // imagePath unchanged (no stickers, or a failed write), in which case the caller gets
            // the page back as it was.
            if(mImageFile != null){
                createSignatureImage(mImageFile);
                Intent intent = new Intent();
                intent.putExtra("imageFile" , mImageFile);
                setResult(RESULT_OK, intent);
            }

            finish();
        });

        mCropImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Touching the page outside a sticker hides every sticker's edit controls;
                // returning false lets the crop view still handle the touch.
                for (StickerView sv : mArrayStickerViews) {
                    sv.hiddenEditController();
                }
                return false;
            }
        });
    }



    @Override
    public void initData() {
        // With the overlay hidden, the crop view only displays the page, parents the stickers, and
        // supplies its crop window rect as the default sticker placement.
        mCropImageView.setShowCropOverlay(false);

        if(mImageFile != null){
            Bitmap bitmap = BitmapFactory.decodeFile(mImageFile.getViewImagePath());
            mCropImageView.setImageBitmap(bitmap);
        }

        initSignature();
    }

    /**
     * 添加贴纸
     */
    private void createStickView(ImageFile imageFile) {
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.signaturePath);
        StickerView sv = new StickerView(mCtx);
        // The sticker starts out filling the crop window rect. For example, a rect
        // (40,60)-(440,260) gives a 400x200 sticker at margins 40,60. The same rect is stored on
        // imageFile.rectF.
        RectF r = mCropImageView.getCropWindowRect();
        int w = (int) (r.right - r.left);
        int h = (int) (r.bottom - r.top);
        imageFile.rectF = r;
        sv.setSize(w, h);
        sv.setBitmap(bitmap);
        sv.setInEdit(true);
        sv.imagePath = imageFile.signaturePath;

        sv.setOperationListener(new StickerView.OperationListener() {

            @Override
            public void onDeleteClick(StickerView stickerView) {
                FirebaseUtils.logEvent("SIGN_DELETESIGN_TAP");
                // Removing the sticker from the list keeps it out of the saved image and out of
                // the discard check.
                mArrayStickerViews.remove(stickerView);
                mCropImageView.removeView(stickerView);
            }

            @Override
            public void onEdit(StickerView stickerView) {
                mIsEditRecorded = true;
                stickerView.showEditController();

            }

            @Override
            public void onTop(StickerView stickerView) {
            }
        });

        sv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch( motionEvent.getAction() ) {
                    case MotionEvent.ACTION_DOWN:
                        break;

                    case MotionEvent.ACTION_UP: {

                        FirebaseUtils.logEvent("SIGN_EDITSIGN_TAP");
                        break;
                    }

                    case MotionEvent.ACTION_MOVE:
                        break;

                }

                return false;
            }
        });

        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(w, h);
        param.leftMargin = (int) r.left;
        param.topMargin = (int) r.top;
        mCropImageView.addView(sv, param);
        mArrayStickerViews.add(sv);


        // The ratios of cropped-image size to preImageView size later scale the sticker from
        // screen units to bitmap pixels. For example, a 1200x1600 crop in a 600x900 container
        // gives fRateW 2.0 and fRateH about 1.78.
        int vw = mCropImageView.getCroppedImage().getWidth();
        int vh = mCropImageView.getCroppedImage().getHeight();
        int iw = preImageView.getWidth();
        int ih = preImageView.getHeight();
        sv.fRateH = vh * 1.0f / (float)ih * 1.0f;
        sv.fRateW = vw * 1.0f / (float)iw * 1.0f;
    }

    private void addSignature(File f, int index){

        View view = LayoutInflater.from(mCtx).inflate(R.layout.item_signature_history, null);
        // A non-negative index inserts at that position (0 puts a new signature first); a negative
        // index appends, as when saved files are loaded.
        if(index >= 0){
            ll_sign_container.addView(view, index);
        }else {
            ll_sign_container.addView(view);
        }

        // The same File object is tagged on the row, the image and the delete icon. removeItem
        // finds the row by reference against these tags.
        view.setTag(f);
        ImageView imageView = view.findViewById(R.id.img_signature);
        imageView.setTag(f);

        ImageView imgDel = view.findViewById(R.id.img_delete);
        imgDel.setTag(f);
        ImageLoadingUtils.loadingImageWithOriScaleType(imageView, f.getAbsolutePath());

        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                FirebaseUtils.logEvent("SIGN_OLDSIGN_PRESS");
                bIsShowDel = !bIsShowDel;
                showDel(bIsShowDel);
                return true;
            }
        });

        imageView.setOnClickListener(view1 -> {
            FirebaseUtils.logEvent("SIGN_OLDSIGN_TAP");
            File file = (File) view1.getTag();
            // Each tap adds another sticker through the shared mImageFile.signaturePath, so one
            // signature can be placed several times.
            mImageFile.signaturePath = file.getAbsolutePath();
            createStickView(mImageFile);
        });

         imgDel.setOnClickListener(view1 -> {
             FirebaseUtils.logEvent("SIGN_OLDSIGN_DELETE");
             File file = (File) view1.getTag();
             removeItem(file);
        });
    }

    private void removeItem(File f){
        mArrayFiles.remove(f);
        for(int i = 0; i < ll_sign_container.getChildCount(); i++){
            View view = ll_sign_container.getChildAt(i);
            File ff = (File) view.getTag();
            // The reference comparison matches because the row tags and the list entries are the
            // same File instances.
            if(f == ff){
                ll_sign_container.removeView(view);
                break;
            }
        }
        // Deleting the file from disk does not remove stickers already placed from it.
        f.delete();
    }

    private void showDel(boolean show){
        for(int i = 0; i < ll_sign_container.getChildCount(); i++){
            // The cast assumes each strip row's root view is a LinearLayout.
            LinearLayout ll = (LinearLayout) ll_sign_container.getChildAt(i);
            ImageView imgDel = ll.findViewById(R.id.img_delete);
            if(show){
                imgDel.setVisibility(View.VISIBLE);
            }else {
                imgDel.setVisibility(View.INVISIBLE);
            }
        }

        ImageView imageView = (ImageView) ll_add_signature.getChildAt(0);
        TextView tv = (TextView) ll_add_signature.getChildAt(1);

        if(show){
            // While delete mode is on, the add icon is faded to 0.4 alpha and the row is disabled.
            imageView.setAlpha(0.4f);
            ll_add_signature.setEnabled(false);
        }else {
            imageView.setAlpha(1f);
            ll_add_signature.setEnabled(true);
        }
    }

    private void initSignature(){
        // The utility returns the files sorted by modification time, and appending each keeps that
        // order in the strip.
        mArrayFiles = SignatureFileUtils.listFileSortByModifyTime(PathUtils.getImageSignRootPath());
        for(File f : mArrayFiles){
            addSignature(f, -1);
        }
    }

    private void createSignatureImage(ImageFile imageFile){
        // With no stickers, nothing is written and imagePath keeps its old value.
        if(mArrayStickerViews.size() == 0){
            return;
        }

        if(Utility.isNullOrEmpty(imageFile.getViewImagePath())){
            Utility.toastMakeError(mCtx, getResources().getString(R.string.no_files));
            return;
        }

        Bitmap bitmapView = BitmapFactory.decodeFile(imageFile.getViewImagePath());

        Matrix v = mCropImageView.getImageMatrix();
        float[] f = new float[9];
        v.getValues(f);

        float sx = f[0];
        float sy = f[4];
        float tx = f[2];
        float ty = f[5];
        float kx = f[1];
        float ky = f[3];

        // The output bitmap has the source image's pixel size, and the original is drawn first at
        // the origin so the stickers paint over it.
        Bitmap bitmap = Bitmap.createBitmap(bitmapView.getWidth(), bitmapView.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bitmapView, 0, 0, null);
        Paint mPicturePaint = new Paint();
        mPicturePaint.setAntiAlias(true);

        for(StickerView sv : mArrayStickerViews){
            // The sticker's file is decoded again at full resolution rather than reusing the
            // bitmap shown on screen.
            Bitmap stickBitmap = BitmapFactory.decodeFile(sv.imagePath);
            // A saved signature deleted from the strip leaves its sticker with the bitmap it shows.
            if (stickBitmap == null) {
                stickBitmap = sv.getBitmap();
            }
            Matrix matrix = sv.getMatrix();

            // The sticker's matrix is copied so the on-screen sticker is untouched. It is scaled
            // uniformly by the larger ratio (fRateW 2.0 against fRateH 1.78 picks 2.0) and then
            // shifted 45 pixels on each axis.
            Matrix m = new Matrix(matrix);

            if(sv.fRateH > sv.fRateW){
                m.postScale(sv.fRateH, sv.fRateH);
            }else {
                m.postScale(sv.fRateW, sv.fRateW);
            }

            m.postTranslate(45, 45);

            canvas.drawBitmap(stickBitmap, m, mPicturePaint);
            canvas.save();
        }

        // The file name is a timestamp down to milliseconds, in the app's external "sign"
        // directory, written as a JPEG at quality 100.
        SimpleDateFormat sDateFormat    =   new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String dateString = sDateFormat.format(new Date());
        String filneName = mCtx.getExternalFilesDir("sign").getAbsolutePath() + File.separator + dateString + ".jpg";
        try {
            OutputStream outputStream = new FileOutputStream(filneName);
            bitmap.compress(Bitmap.CompressFormat.JPEG,  100, outputStream);
            outputStream.close();
            // imagePath changes only after the write and close succeed; on an exception the trace
            // is printed and the old path stays.
            imageFile.imagePath = filneName;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
