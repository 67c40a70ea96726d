/*
 * Shows one ImageFile full screen in a PhotoView that can be zoomed and panned. navThis puts the
 * ImageFile into the intent under the key "imageFile", and onBaseCreate reads it back into
 * mImageFile. initControl then loads the file at its view image path as a file Uri, so it needs
 * onBaseCreate to have run first.
 */
package com.example.pdfmaker.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.vo.ImageFile;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 显示一张图片，通过图片显示全屏大片
 * 可以缩放和漫游
 */
@ContentView(R.layout.activity_scale_image_preview)
public class ScaleImagePreviewActivity extends BaseFragmentActivity
{
    @ViewInject(R.id.photo_view)
    PhotoView photo_view;
    //图片
    ImageFile mImageFile;
    @Override
    public void onBaseCreate() {
        mImageFile = (ImageFile)mIntent.getSerializableExtra("imageFile");
    }

    public static void navThis(Context context,ImageFile val)
    {
        Intent intent = new Intent(context,ScaleImagePreviewActivity.class);
        // The key must match the one read in onBaseCreate, and ImageFile travels as a Serializable
        // extra.
        intent.putExtra("imageFile",val);
        context.startActivity(intent);
    }

    @Override
    public void initControl()
    {
        photo_view.setImageURI(Uri.fromFile(new File(mImageFile.getViewImagePath())));
    }

    @Override
    public void initData() {

    }
}
