/*
 * Shows the page images stored for one PDF as a scrolling list of preview rows. navThis packs the
 * PdfFile into the intent, onBaseCreate reads it back, and initData loads that file's ImageFile
 * records from DBService into mArrayDatas, which the inner adapter reads for every count, item and
 * row. Each row uses the watermark preview layout: non-VIP users see watermark controls that open
 * the VIP screen, and VIP users have them hidden.
 */
package com.example.pdfmaker.activity.tools;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.BaseNewAdapter;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_pdf_to_word_preview)
public class PdfToWordPreviewActivity extends BaseFragmentActivity {
    @ViewInject(R.id.lv_data)                                       ListView lv_data;
    @ViewInject(R.id.ll_export_to_word)                             LinearLayout ll_export_to_word;

    /**
     * Starts this screen for one PDF. The file travels as a Serializable extra under the key
     * "pdfFile", which is the same key onBaseCreate reads.
     */
    public static void navThis(Context ctx, PdfFile pdfFile) {
        Intent intent = new Intent(ctx, PdfToWordPreviewActivity.class);
        intent.putExtra("pdfFile", pdfFile);
        ctx.startActivity(intent);
    }
    PdfFile mPdfFile;
    @Override
    public void onBaseCreate() {
        mPdfFile = (PdfFile) mIntent.getSerializableExtra("pdfFile");
    }

    @Override
    public void initControl() {

    }

    ImageAdapter mAdapterImage = null;
    ArrayList<ImageFile> mArrayDatas = null;
    @Override
    public void initData() {
        // Needs mPdfFile from onBaseCreate because the list is keyed by its id. The list must be
        // assigned before the adapter is attached, since getCount reads it directly.
        mArrayDatas = (ArrayList<ImageFile>) DBService.getInstance().getImageFileLists(mPdfFile.id) ;
        mAdapterImage = new ImageAdapter(mCtx);
        lv_data.setAdapter(mAdapterImage);
    }
    /**
     * Reads the activity's mArrayDatas field rather than holding its own copy, so it always sees
     * whatever list initData last assigned.
     */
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
            if (convertView == null) {
                // Inflates a fresh row only when the ListView has no recycled view to hand back;
                // otherwise the existing row is rebound below.
                convertView = getView(R.layout.item_watermark_preview);
            }
            TextView tv_watermark = convertView.findViewById(R.id.tv_watermark);
            LottieAnimationView lot_animation = convertView.findViewById(R.id.lot_animation);
            ImageView img_preview = convertView.findViewById(R.id.img_preview);
            LinearLayout ll_vip_container = convertView.findViewById(R.id.ll_vip_container);
            // The VIP container and the remove-watermark icon both log the same event and open the
            // VIP screen with the same source tag.
            ll_vip_container.setOnClickListener(v -> {
                FirebaseUtils.logEvent("EDITSHARE_WATERMARKER_DELETEICON_TAP");
                VipActivity.navThis(mCtx, "editShare_waterMarkerIcon");
            });
            RelativeLayout rl_remove_tips = convertView.findViewById(R.id.rl_remove_tips);
            ImageView img_remove_watermark = convertView.findViewById(R.id.img_remove_watermark);
            img_remove_watermark.setTag(lot_animation);
            img_remove_watermark.setOnClickListener(v -> {
                FirebaseUtils.logEvent("EDITSHARE_WATERMARKER_DELETEICON_TAP");
                VipActivity.navThis(mCtx, "editShare_waterMarkerIcon");
            });
            // VIP users get no watermark: the icon, the watermark text, the text's parent view and
            // the removal tips are all hidden.
            if (GlobalSetting.isVip) {
                img_remove_watermark.setVisibility(View.GONE);
                tv_watermark.setVisibility(View.GONE);
                ((View)tv_watermark.getParent()).setVisibility(View.GONE);
                rl_remove_tips.setVisibility(View.GONE);
            }
            // Hides the removal tips on every row after the first, for example at positions 1, 2
            // and 3.
            if (position > 0)
                rl_remove_tips.setVisibility(View.GONE);
            // A bitmap already held on the ImageFile is shown directly. Otherwise Glide loads from
            // the path with both memory and disk caching off, so each bind reads the file again
            // instead of a cached copy.
            if (imageFile.bitmapAntiTheft != null)
                img_preview.setImageBitmap(imageFile.bitmapAntiTheft);
            else
                Glide.with(mCtx).load(imageFile.getViewImagePath()).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(img_preview);
            return convertView;
        }
    }
}
