/*
 * Lists tags with the number of documents each covers, and returns the tag the user taps to the
 * caller. The list always starts with two fixed rows: all documents, and a row with tagId -1
 * followed by a divider. The stored tags come after them. onResume rebuilds mArrayDatas and the
 * counts from the database each time the screen is shown, so changes made in TagEditActivity
 * appear on return. TagAdapter only renders that list.
 */
package com.example.pdfmaker.activity.tag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.BaseNewAdapter;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.PdfFile;
import com.example.pdfmaker.vo.TagModel;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * Tag manager list show
 */
@ContentView(R.layout.activity_tags)
public class TagActivity extends BaseFragmentActivity {
    @ViewInject(R.id.lv_data)
    ListView lv_data;

    /**
     * Rows backing TagAdapter. After each onResume the first two are the fixed entries added by
     * initFirst.
     */
    ArrayList<TagModel> mArrayDatas = new ArrayList<>();

    @ViewInject(R.id.img_add)
    ImageView img_add;

    @ViewInject(R.id.img_edit)
    ImageView img_edit;

    TagAdapter mAdapterTag = null;

    /**
     * The all-documents row keeps the default tagId and is counted with queryPdfCount using two
     * empty strings. The second row uses -1 as its id and passes -1 to queryPdfCount. Its hasLine
     * flag draws the divider that separates the fixed rows from the stored tags.
     */
    private void initFirst() {
        TagModel tag = new TagModel();
        tag.tagName = getResources().getString(R.string.all_doc);
        tag.count = DBService.getInstance().queryPdfCount("", "");
        mArrayDatas.add(tag);

        tag = new TagModel();
        tag.tagId = -1;
        tag.tagName = getResources().getString(R.string.unachieved);
        tag.hasLine = true;
        tag.count = DBService.getInstance().queryPdfCount("", "-1");
        mArrayDatas.add(tag);
    }

    public static void navThis(Context mCtx) {
        Intent intent = new Intent(mCtx, TagActivity.class);
        ((Activity) mCtx).startActivityForResult(intent, ConstValue.RQ_TAG_SELECT);
    }

    @Override
    public void onBaseCreate() {

    }

    @Override
    public void initControl() {
        FirebaseUtils.logEvent("TAGMANAGE_DISPLAY");
        setStatusTitle(R.string.tags);
        img_add.setOnClickListener(v -> {
            FirebaseUtils.logEvent("TAGMANAGE_ADD_TAP");
            ViewUtils.showAddNewTag(mCtx, new BaseDialogView.IOnClickedWithObjectParamCallback() {
                @Override
                public void onOk(Object data) {
                    TagModel tag = (TagModel) data;
                    // Inserted at position 2, right below the two fixed rows. Its count stays as
                    // the dialog returned it until the next onResume recounts.
                    mArrayDatas.add(2, tag);
                    mAdapterTag.notifyDataSetChanged();
                }
            });
        });

        img_edit.setOnClickListener(v -> {
            FirebaseUtils.logEvent("TAGMANAGE_EDIT_TAP");
            TagEditActivity.navThis(mCtx);
        });

        lv_data.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Returns the tapped TagModel, fixed rows included, as the tag extra with
                // RESULT_OK. When started through navThis, the caller receives it for request
                // RQ_TAG_SELECT.
                TagModel tag = mArrayDatas.get(position);
                Intent intent = new Intent();
                intent.putExtra("tag", tag);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void initData() {
        // The adapter is created here and reused by onResume, which requires it to exist.
        mAdapterTag = new TagAdapter(mCtx);
        lv_data.setAdapter(mAdapterTag);
    }

    @Override
    public void onBackClick(View view) {
        FirebaseUtils.logEvent("TAGMANAGE_BACK_TAP");
        super.onBackClick(view);
    }

    class TagAdapter extends BaseNewAdapter {

        public TagAdapter(Context context) {
            super();
            setInflater(context);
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
            // Rows have no stable ids, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TagModel tag = (TagModel) getItem(position);
            // Reuses a recycled row view. Every field is set below on each call, so no value from
            // a previous row carries over.
            if (convertView == null) {
                convertView = LayoutInflater.from(mCtx).inflate(R.layout.item_tag, null);
            }
            TextView tv_tag_name = (TextView) convertView.findViewById(R.id.tv_tag_name);
            TextView tv_count = (TextView) convertView.findViewById(R.id.tv_count);
            View view_line = (View) convertView.findViewById(R.id.view_line);
            tv_tag_name.setText(tag.tagName);
            if (tag.hasLine) {
                view_line.setVisibility(View.VISIBLE);
            } else {
                view_line.setVisibility(View.INVISIBLE);
            }
            tv_count.setText(String.valueOf(tag.count));
            return convertView;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing first keeps rows from piling up on each resume.
        mArrayDatas.clear();
        initFirst();

        List<TagModel> lstTagData = DBService.getInstance().getAllTags();
        if (lstTagData != null) {
            mArrayDatas.addAll(lstTagData);
        }

        List<PdfFile> pdfFiles = DBService.getInstance().staticPdfTags();

        // For each tag, adds tagCounts from every file in staticPdfTags whose comma-separated
        // tagIds contain the tag's id. For example, a file with tagIds 1,4, and tagCounts 3 adds 3
        // to both tag 1 and tag 4. The sum builds on whatever count getAllTags loaded.
        for (TagModel tag : lstTagData != null ? lstTagData : new ArrayList<TagModel>()) {
            for (PdfFile pdf : pdfFiles) {
                String strTagIds = Utility.getSafeString(pdf.tagIds);
                String[] arrTagIds = strTagIds.split(",");
                for (String str : arrTagIds) {
                    if (Utility.getSafeInt32(str) == tag.tagId) {
                        tag.count += pdf.tagCounts;
                        break;
                    }
                }
            }
        }
        // Redraws the list once all counts are final.
        mAdapterTag.notifyDataSetChanged();
    }

}
