/*
 * Lets the user crop and rotate one image file, saves the cropped part as a PNG and returns its
 * path as the activity result. navThis puts the ImageFile in the intent; onBaseCreate reads it
 * back, so it must run before initControl, which uses it to load the picture asynchronously. Once
 * loading finishes, a starting crop rectangle is set. The rotate buttons turn the image, and the
 * confirm button writes the crop and finishes.
 */
package com.example.pdfmaker.activity.edit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.widget.LinearLayout;

import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.vo.ImageFile;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_add_image)
public class AddImageActivity extends BaseFragmentActivity {

    @ViewInject(R.id.cropImageView)
    CropImageView cropImageView;
    @ViewInject(R.id.ll_add_image_ok)
    LinearLayout  ll_add_image_ok;
    @ViewInject(R.id.ll_rotate_left)
    LinearLayout  ll_rotate_left;
    @ViewInject(R.id.ll_rotate_right)
    LinearLayout  ll_rotate_right;


    ImageFile mImageFile;

    public static void navThis(Context context, ImageFile imageFile) {
        Intent intent = new Intent(context, AddImageActivity.class);
        intent.putExtra("imageFile", imageFile);
        // With FLAG_ACTIVITY_FORWARD_RESULT, the result set below goes to whichever activity
        // started the calling one; the context must be an Activity or the cast throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        ((Activity) context).startActivity(intent);
    }

    @Override
    public void onBaseCreate() {
        // This is null when the extra is absent, and initControl then fails on
        // mImageFile.imagePath.
        mImageFile = (ImageFile) mIntent.getSerializableExtra("imageFile");
    }

    @Override
    public void initData() {


    }

    @Override
    public void initControl() {
        FirebaseUtils.logEvent("CROPIMAGE_DISPLAY");
        cropImageView.setShowCropOverlay(true);
        cropImageView.setShowRectCropOverlay();
        cropImageView.setImagePathAsync(mImageFile.imagePath);
        cropImageView.setAutoZoomEnabled(false);
        // Loading is asynchronous, so the crop rectangle can only be set here, once the image has
        // been decoded.
        cropImageView.setOnSetImageUriCompleteListener((view,uri,error)-> {
                    if (cropImageView.getBitmap() != null) {

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Reads only the file's width and height without allocating pixels.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(mImageFile.imagePath, options);

                        // initial crop area: middle third vertically, middle half horizontally
                        Rect cropRect = new Rect();
                        // For a 1200x900 file: top 300, bottom 600, left 300, right 900.
                        cropRect.top = options.outHeight / 3;
                        cropRect.bottom = cropRect.top * 2;
                        cropRect.left = options.outWidth / 4;
                        cropRect.right = cropRect.left * 3;

                        cropImageView.setCropRect(cropRect);
                    }
                });

        ll_rotate_left.setOnClickListener(view -> {
            // Negative degrees turn counterclockwise, in 90-degree steps.
            cropImageView.rotateImage(-90);
        });
        ll_rotate_right.setOnClickListener(view -> {
            cropImageView.rotateImage(90);
        });
        ll_add_image_ok.setOnClickListener(view -> {
            FirebaseUtils.logEvent("CROPIMAGE_NEXT_TAP");
            Bitmap bitmap=cropImageView.getCroppedImage();
            // The current time in milliseconds keeps each saved crop under a separate file name.
            String newFilePath= PathUtils.getImageCropRootPath()+File.separator+System.currentTimeMillis()+".png";
            // An empty string from saveBitmapPng means the write failed; the user sees an error
            // and stays on this screen.
            if (bitmap == null || "".equals(BitmapUtils.saveBitmapPng(bitmap,newFilePath,80))) {
                Utility.toastMakeError(this, getString(R.string.save_err));
                return;
            }
            Intent intent=new Intent();
            // The caller reads the saved file's location from the "path" extra.
            intent.putExtra("path",newFilePath);
            setResult(RESULT_OK, intent);
            finish();
        });
    }


}
