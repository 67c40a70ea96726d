/*
 * Binds a list of ImageFile items into watermark preview rows for the share screen, one row per
 * list entry. Each row shows the item's in-memory bitmap or its image file. For users who are not
 * VIP it keeps the watermark and removal controls visible, with the tip row only on the first row,
 * and tapping either removal control logs an event and opens VipActivity.
 */
package com.example.pdfmaker.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.base.BaseNewAdapter;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.vo.ImageFile;

import java.io.File;
import java.util.ArrayList;

public class EditShareAdapter extends BaseNewAdapter {
    /**
     * Held by reference from the constructor; count, items and rows all read it directly, so
     * changes to the caller's list appear on the next bind.
     */
    ArrayList<ImageFile> mArrayDatas;

    public EditShareAdapter(Context mCtx, ArrayList<ImageFile> mArrayDatas) {
        this.mArrayDatas = mArrayDatas;
        setInflater(mCtx);
    }

    @Override
    public int getCount() {
        return mArrayDatas.size();
    }

    @Override
    public Object getItem(int i) {
        return mArrayDatas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ImageFile imageFile = mArrayDatas.get(position);
        if (view == null) {
            // Reuses the recycled row when one is given; otherwise inflates the preview layout
            // through the base class helper.
            view = getView(R.layout.item_watermark_preview);
        }
        ImageView mWShowImageView = view.findViewById(R.id.img_preview);
        LinearLayout llVipContainer = view.findViewById(R.id.ll_vip_container);
        llVipContainer.setOnClickListener(view1 -> {
            FirebaseUtils.logEvent("EDITSHARE_WATERMARKER_DELETEICON_TAP");
            VipActivity.navThis(mCtx, "editShare_waterMarkerIcon");
        });
        RelativeLayout rlTip = view.findViewById(R.id.rl_remove_tips);//指引提示
        // Set visible on every bind because a recycled row may arrive with the tip hidden by an
        // earlier position; the checks below hide it again where needed.
        rlTip.setVisibility(View.VISIBLE);
        ImageView imgRemoveWatermark = view.findViewById(R.id.img_remove_watermark);
        imgRemoveWatermark.setOnClickListener(view1 -> {
            FirebaseUtils.logEvent("EDITSHARE_WATERMARKER_DELETEICON_TAP");
            VipActivity.navThis(mCtx, "editShare_waterMarkerIcon");
        });
        TextView tvWaterMarker = view.findViewById(R.id.tv_watermark);//水印
        if (GlobalSetting.isVip) {//Vip无水印
            imgRemoveWatermark.setVisibility(View.GONE);
            tvWaterMarker.setVisibility(View.GONE);
            ((View) tvWaterMarker.getParent()).setVisibility(View.GONE);
            rlTip.setVisibility(View.GONE);
        }
        // Only position 0 keeps the tip for non-VIP users; rows 1 and 2, for example, hide it.
        if (position > 0)  //后面的图片无提示
        {
            rlTip.setVisibility(View.GONE);
        }
        // An in-memory bitmapAntiTheft takes precedence. Otherwise the image is read
        // from the file at getViewImagePath().
        if (imageFile.bitmapAntiTheft != null) {
            mWShowImageView.setImageBitmap(imageFile.bitmapAntiTheft);
        } else {
            Uri uri = Uri.fromFile(new File(imageFile.getViewImagePath()));
            mWShowImageView.setImageURI(uri);
        }
        return view;
    }
}
