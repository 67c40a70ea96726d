/*
 * Shows a document's pages as images stacked in one scrolling column and shares them as a single
 * tall JPEG. navThis sends the origin tag, an optional PdfFile, a file path and the ImageFile
 * list. onBaseCreate reads them and initControl sets the title and handlers, while initData builds
 * one row per image with ImageViewerAdapter.getView and adds it straight to ll_image_container.
 * Sharing merges the page bitmaps, adds a watermark strip for non-VIP users, saves the result
 * under the current title and calls showShared. GlobalSetting.isVip decides whether the watermark
 * bar and the last row's banner appear; tapping either of them, or the watermark switch, opens
 * VipActivity.
 */
package com.example.pdfmaker.activity.tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.BaseNewAdapter;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_pdf_long_image_viewer)
public class PdfLongImageViewerActivity extends BaseFragmentActivity implements OnLoadCompleteListener,
        OnPageErrorListener {
    @ViewInject(R.id.ll_bottom_container)
    LinearLayout ll_bottom_container;
    @ViewInject(R.id.ll_image_container)
    LinearLayout ll_image_container;
    @ViewInject(R.id.lv_data)
    ListView lv_data;
    @ViewInject(R.id.tv_share)
    TextView tv_share;
    @ViewInject(R.id.img_back)
    ImageView img_back;
    @ViewInject(R.id.tv_title)
    TextView tv_title;
    @ViewInject(R.id.switch_watermark)
    Switch switch_watermark;

    ImageViewerAdapter mAdapterImageViewer;
    /**
     * Null when the intent has no "arrayImages" extra, in which case initData closes the screen.
     */
    ArrayList<ImageFile> mArrayImageFiles;

    String
            mszFrom,mszFilePath;

    PdfFile mPdfFile;

    /**
     * Serves as a row factory for initData, which calls getView once per image with null
     * arguments.
     */
    class ImageViewerAdapter extends BaseNewAdapter {

        public ImageViewerAdapter(Context _ctx){
            setInflater(_ctx);
        }

        @Override
        public int getCount() {
            return mArrayImageFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ImageFile imageFile = mArrayImageFiles.get(position);

            v = getView(R.layout.item_pdf_to_long_image_viewer);

            ImageView img_preview = (ImageView)findViewById(R.id.img_preview);
            RelativeLayout rl_bottom = (RelativeLayout)findViewById(R.id.rl_bottom);
            View view_line = findViewById(R.id.view_line);

            // Example: with three images only position 2 shows the banner and hides its divider;
            // positions 0 and 1 show the divider.
            if(position == mArrayImageFiles.size()-1){
                rl_bottom.setVisibility(View.VISIBLE);
                view_line.setVisibility(View.GONE);
            }else {
                rl_bottom.setVisibility(View.GONE);
                view_line.setVisibility(View.VISIBLE);
            }

            // VIP users never see the banner, whatever the position.
            if(GlobalSetting.isVip){
                rl_bottom.setVisibility(View.GONE);
            }

            rl_bottom.setOnClickListener(v1 -> {
                FirebaseUtils.logEvent("LONGPICTURESHARE_WATERMARK_TAP");
                VipActivity.navThis(mCtx,"longPictureShare_waterMark");
            });

            // Both Glide caches are skipped, so each row is decoded from the path afresh.
            Glide.with(mCtx).load(imageFile.getViewImagePath()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache( true ).fitCenter().into(img_preview);


            return v;
        }
    }

    public static void navThis(Context _ctx,String from, PdfFile pdfFile, List<ImageFile> list){
        navThis(_ctx,from,"",pdfFile,list);
    }

    /**
     * The "pdfFile" extra is left out when pdfFile is null, so onBaseCreate reads null and
     * initControl falls back to filePath for the title; the three-argument form passes "" as
     * filePath.
     */
    public static void navThis(Context _ctx,String from, String filePath,PdfFile pdfFile, List<ImageFile> list){
        Intent intent = new Intent(_ctx, PdfLongImageViewerActivity.class);
        intent.putExtra("from",from);
        if(pdfFile!=null){
            intent.putExtra("pdfFile",pdfFile);
        }
        intent.putExtra("filePath",filePath);
        intent.putExtra("arrayImages",(Serializable)list);
        _ctx.startActivity(intent);
    }

    private void shareToSingleImage(){
        // An empty list shows the tip6 message and starts no work.
        if(mArrayImageFiles.size()==0){
            Utility.toastMakeError(mCtx,getResources().getString(R.string.tip6));
            return;
        }

        mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... params) {
                ArrayList<Bitmap> listBitmap = new ArrayList<>();

                for (ImageFile imageFile :mArrayImageFiles) {
                    // Images without a bitmap are left out rather than stopping the share.
                    if(imageFile.getBitmap()==null) continue;

                    listBitmap.add(imageFile.getBitmap());
                }

                // The 6 dp spacing is converted to pixels for the current screen before
                // BitmapUtils.combineBitmaps merges the list; a null result becomes the save_err
                // message in onMainExecute.
                Bitmap bitmapTemp = BitmapUtils.combineBitmaps(1,listBitmap, Utility.dip2px(mCtx,6));

                if(bitmapTemp==null) return null;

                if(!GlobalSetting.isVip) {
                    // draw watermark
                    bitmapTemp = combineWatermark(bitmapTemp);
                }

                // The shared file is named after the title as shown, so a rename through the title
                // dialog changes the file name.
                String path = PathUtils.getImageWatermarkTempPath() + File.separator + tv_title.getText().toString() + ".jpg";

                BitmapUtils.saveBitmap(bitmapTemp,path,100);

                return path;
            }

            @Override
            public void onMainExecute(Object obj) {
                if(obj==null){
                    Utility.toastMakeError(mCtx,getResources().getString(R.string.save_err));
                    return;
                }

                showShared(Utility.getSafeString(obj));
            }
        });
    }

    /**
     * Example: for a 1080x2000 page strip and 50 dp equal to 150 px, the new bitmap is 1080x2150;
     * a 300 px wide caption starts at x = (1080-300)*0.5 = 390, and with a 150 px background its
     * baseline sits at y = 2000+150*0.6 = 2090.
     */
    private Bitmap combineWatermark(Bitmap bitmap){
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + Utility.dip2px(mCtx,50), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);

        // The white fill shows through wherever the background image does not cover the added
        // strip.
        canvas.drawColor(Color.WHITE);

        canvas.drawBitmap(bitmap, 0, 0, paint);

        Bitmap background = BitmapFactory.decodeResource(mCtx.getResources(), R.mipmap.ic_watermark_background);

        // The background is drawn at its natural size from the left edge; any part taller than the
        // 50 dp strip falls outside the bitmap.
        canvas.drawBitmap(background, 0, bitmap.getHeight(), paint);

        TextPaint p = new TextPaint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(getResources().getColor(R.color.color_main));
        // Text size is in pixels, so the caption does not scale with screen density.
        p.setTextSize(32);
        p.setAntiAlias(true);

        String szScannedByAltasWhiteHorse = getResources().getString(R.string.scanned_by_altascanner);

        int width = (int)Layout.getDesiredWidth(szScannedByAltasWhiteHorse, p);

        float x = (bitmap.getWidth()-width)*0.5f;
        int y = (int)(bitmap.getHeight()+background.getHeight()*0.6f);

        canvas.drawText(szScannedByAltasWhiteHorse,x,y,p);

        canvas.save();
        canvas.restore();

        return newBitmap;
    }

    @Override
    public void onBaseCreate() {
        mszFrom = mIntent.getStringExtra("from");
        mArrayImageFiles = (ArrayList<ImageFile>) mIntent.getSerializableExtra("arrayImages");
        mPdfFile = (PdfFile)mIntent.getSerializableExtra("pdfFile");

        mszFilePath = mIntent.getStringExtra("filePath");
    }

    @Override
    public void initControl() {
        FirebaseUtils.logEvent("LONGPICTURESHARE_DISPLAY");
        if(mPdfFile!=null){
            tv_title.setText(mPdfFile.fileName);
        }else {
            tv_title.setText(Utility.getLastFileName(mszFilePath,false));
        }

        tv_share.setOnClickListener(v -> {
            FirebaseUtils.logEvent("LONGPICTURESHARE_SHARE_TAP");
            shareToSingleImage();
        });

        ll_bottom_container.setOnClickListener(v -> {
            FirebaseUtils.logEvent("LONGPICTURESHARE_WATERMARKICON_TAP");
            VipActivity.navThis(mCtx,"longPictureShare_waterMarkIcon");
        });

        tv_title.setOnClickListener(v -> {
            ViewUtils.showRenameDialog(mCtx, tv_title.getText().toString(), text -> tv_title.setText(text));
        });

        switch_watermark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any toggle is undone by setting the switch back to checked, and the watermark
                // bar's click handler then opens the VIP screen.
                switch_watermark.setChecked(true);

                ll_bottom_container.performClick();
            }
        });
    }

    @Override
    public void initData() {
        mAdapterImageViewer = new ImageViewerAdapter(mCtx);

        // The adapter is created first, but a missing list closes the screen before any row is
        // built.
        if(mArrayImageFiles==null){
            Utility.toastMakeError(mCtx,getResources().getString(R.string.no_files));
            finish();
            return;
        }

        // Every row is built and attached up front, with no view recycling.
        for (int i=0;i<mArrayImageFiles.size();i++){
            View v = mAdapterImageViewer.getView(i,null,null);
            ll_image_container.addView(v);
        }

        if("pdfToImage".equals(mszFrom)){

        }

    }

    @Override
    public void loadComplete(int nbPages) {

    }

    @Override
    public void onPageError(int page, Throwable t) {

    }

    @Override
    public void onBackPressed() {
        // The event is logged before the default back handling closes the screen.
        FirebaseUtils.logEvent("LONGPICTURESHARE_RETURN_TAP");
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Visibility is rechecked on every resume, so the bar hides after a return from
        // VipActivity once isVip is true; row banners are decided only when initData builds them.
        if(GlobalSetting.isVip){
            ll_bottom_container.setVisibility(View.GONE);
        }else {
            ll_bottom_container.setVisibility(View.VISIBLE);
        }
    }
}
