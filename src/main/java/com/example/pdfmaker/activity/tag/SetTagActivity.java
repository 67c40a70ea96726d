/*
 * Lets the user choose tags for one or more PDF files and writes the choice back to the database
 * on leaving. Every stored tag appears as a chip in fl_all_tag. A tag already present in the
 * tagIds of any file in mArrayPdfFiles starts selected and also appears as a removable chip in
 * fl_selected. Chips are tied to their TagModel by reference through the view tag, and
 * addSelectTag and removeTag keep the two rows and the isSelected flags in step. On back, saveTag
 * stores the fl_selected tag ids, in display order, as the tagIds of every file.
 */
package com.example.pdfmaker.activity.tag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.view.extend.FlowLayout;
import com.example.pdfmaker.vo.PdfFile;
import com.example.pdfmaker.vo.TagModel;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

//文件标签设置界面
@ContentView(R.layout.activity_set_tag)
public class SetTagActivity extends BaseFragmentActivity {
    @ViewInject(R.id.fl_all_tag)
    FlowLayout fl_all_tag;

    @ViewInject(R.id.fl_selected)
    FlowLayout fl_selected;
    @ViewInject(R.id.img_add)
    ImageView img_add;
    @ViewInject(R.id.tv_no_tag)
    TextView tv_no_tag;
    /**
     * These are the files being tagged. addToAllTag and saveTag both iterate this list, so it must
     * be non-null before initData runs.
     */
    public static ArrayList<PdfFile> mArrayPdfFiles;
    /**
     * Holds, as strings, the ids of tags already auto-selected from the files, so a tag shared by
     * several files is added to fl_selected only once.
     */
    ArrayList<String> mArrayTagIds = new ArrayList<>();

    /**
     * Highlights the tag's chip in fl_all_tag if one is present, then appends a removable chip for
     * the tag to fl_selected. The isSelected flag is left to the callers.
     */
    final void addSelectTag(TagModel tag) {
        for (int i = 0; i < fl_all_tag.getChildCount(); i++) {
            TextView tvItem = (TextView) fl_all_tag.getChildAt(i);
            // This is an identity comparison, so the chip must hold this very TagModel instance
            // and not merely an equal one.
            if ((TagModel) tvItem.getTag() != tag) {
                continue;
            }
            tvItem.setTextColor(Color.parseColor("#297EE6"));
            tvItem.setBackgroundResource(R.drawable.shape_tag_selected);
            break;
        }

        View layout = LayoutInflater.from(mCtx).inflate(R.layout.item_tag_select, null);
        layout.setTag(tag);
        TextView tv_tag = (TextView) layout.findViewById(R.id.tv_tag);
        ImageView img_close = (ImageView) layout.findViewById(R.id.img_close);

        tv_tag.setText(tag.tagName);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);

        fl_selected.addView(layout);

        // Tapping a selected chip deselects it. removeTag also restores the normal look of the
        // matching chip in fl_all_tag.
        layout.setOnClickListener(v -> {
            TagModel tagObj = (TagModel) v.getTag();
            tagObj.isSelected = false;
            removeTag(tagObj);
        });

        // Hides the no-tag hint now that fl_selected has at least one chip.
        refreshSelect();
    }

    /**
     * Builds the chip for one tag, with 8dp side padding and a height of 32dp, and adds it at
     * index, or at the end when index is -1. Before the chip is added, the files are checked for
     * the tag. The first file whose comma-separated tagIds contains tag.tagId marks the tag
     * selected and puts it in fl_selected.
     */
    final void addToAllTag(TagModel tag, int index) {
        int nPadding = Utility.dip2px(mCtx, 8);
        TextView tvItem = new TextView(mCtx);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Utility.dip2px(mCtx, 32));
        tvItem.setPadding(nPadding, 0, nPadding, 0);
        tvItem.setLayoutParams(params);

        tvItem.setGravity(Gravity.CENTER);
        tvItem.setText(tag.tagName);
        tvItem.setTag(tag);
        tvItem.setTextColor(Color.parseColor("#525C66"));
        tvItem.setBackgroundResource(R.drawable.shape_tag_normal);

        // Example: for tag 5 with files tagged 3,5, and 5, the first file matches and records 5,
        // and the second is skipped by the mArrayTagIds check. The chip is coloured here directly
        // because addSelectTag's search of fl_all_tag cannot find it yet; it is only added at the
        // end of this method.
        for (PdfFile pdf : mArrayPdfFiles) {
            String tagId = "" + tag.tagId;
            if (mArrayTagIds.contains(tagId)) {
                continue;
            }

            String strTagIds = Utility.getSafeString(pdf.tagIds);
            // A trailing comma, as saveTag writes, produces no extra element, because String.split
            // drops trailing empty strings.
            String[] arrTagIds = strTagIds.split(",");
            for (String str : arrTagIds) {
                if (Utility.getSafeInt32(str) == tag.tagId) {
                    mArrayTagIds.add(tagId);

                    tvItem.setTextColor(Color.parseColor("#297EE6"));
                    tvItem.setBackgroundResource(R.drawable.shape_tag_selected);

                    tag.isSelected = true;
                    addSelectTag(tag);
                    break;
                }
            }
        }

        // The branch is chosen from isSelected before it is flipped: selected chips are removed
        // and unselected ones are added.
        tvItem.setOnClickListener(v -> {

            TagModel tagObj = (TagModel) v.getTag();
            if (tagObj.isSelected) {
                removeTag(tagObj);
            } else {
                addSelectTag(tagObj);
            }
            tagObj.isSelected = !tagObj.isSelected;
            // Analytics are keyed by display name, so only the six built-in names from string
            // resources tag_0 to tag_5 log an event.
            if (getResources().getString(R.string.tag_0).equals(tagObj.tagName)) {
                FirebaseUtils.logEvent("TAGSET_DEFAULT_BUSSICARD_TAP");
            }else if (getResources().getString(R.string.tag_1).equals(tagObj.tagName)) {
                FirebaseUtils.logEvent("TAGSET_DEFAULT_CONTRACT_TAP");
            }
            else if (getResources().getString(R.string.tag_2).equals(tagObj.tagName)) {
                FirebaseUtils.logEvent("TAGSET_DEFAULT_IDCARD_TAP");
            }
            else if (getResources().getString(R.string.tag_3).equals(tagObj.tagName)) {
                FirebaseUtils.logEvent("TAGSET_DEFAULT_NOTE_TAP");
            }
            else if (getResources().getString(R.string.tag_4).equals(tagObj.tagName)) {
                FirebaseUtils.logEvent("TAGSET_DEFAULT_PPT_TAP");
            }
            else if (getResources().getString(R.string.tag_5).equals(tagObj.tagName)) {
                FirebaseUtils.logEvent("TAGSET_DEFAULT_ASSIGNMENT_TAP");
            }
        });

        // An index of -1 appends the chip; any other value inserts it at that position.
        if (index == -1) {
            fl_all_tag.addView(tvItem);
        } else {
            fl_all_tag.addView(tvItem, index);
        }
    }

    /**
     * Adds a chip for each tag from the database, in the order returned. A null list leaves the
     * area empty.
     */
    private void initTag() {
        List<TagModel> lstData = DBService.getInstance().getAllTags();
        if (lstData == null) {
            return;
        }
        for (TagModel tag : lstData) {
            addToAllTag(tag, -1);
        }
    }

    /**
     * mCtx must be an Activity, because the result comes back to it with request code RQ_SET_TAG.
     * The file list is attached as an intent extra only when it is non-null.
     */
    public static void navThis(Context mCtx, ArrayList<PdfFile> arrayPdfFiles) {
        Intent intent = new Intent(mCtx, SetTagActivity.class);
        if (arrayPdfFiles != null) {
            intent.putExtra("arrayPdfFiles", arrayPdfFiles);
        }
        ((Activity) mCtx).startActivityForResult(intent, ConstValue.RQ_SET_TAG);
    }

    /**
     * Shows the no-tag hint exactly when fl_selected has no chips. INVISIBLE keeps the hint's
     * space in the layout.
     */
    private void refreshSelect() {
        if (fl_selected.getChildCount() > 0) {
            tv_no_tag.setVisibility(View.INVISIBLE);
        } else {
            tv_no_tag.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reverses addSelectTag: restores the normal look of the tag's chip in fl_all_tag and removes
     * its chip from fl_selected. It does not change isSelected; its callers do that.
     */
    private void removeTag(TagModel tag) {
        for (int i = 0; i < fl_all_tag.getChildCount(); i++) {
            TextView tvItem = (TextView) fl_all_tag.getChildAt(i);
            if ((TagModel) tvItem.getTag() != tag) {
                continue;
            }
            tvItem.setTextColor(Color.parseColor("#525C66"));
            tvItem.setBackgroundResource(R.drawable.shape_tag_normal);
            break;
        }

        for (int i = 0; i < fl_selected.getChildCount(); i++) {
            View view = fl_selected.getChildAt(i);
            if ((TagModel) view.getTag() != tag) {
                continue;
            }
            fl_selected.removeView(view);
            break;
        }
        refreshSelect();
    }

    /**
     * Builds the id list in fl_selected's display order with a trailing comma. For example, tags 2
     * and 7 give 2,7, and no selection gives an empty string. The same list replaces tagIds on
     * every file, both in memory and through DBService, so tags that only some files had become
     * common to all of them.
     */
    private void saveTag() {
        String strTagIds = "";
        for (int i = 0; i < fl_selected.getChildCount(); i++) {
            TagModel tag = (TagModel) fl_selected.getChildAt(i).getTag();
            strTagIds += tag.tagId + ",";
        }
        for (PdfFile pdfFile : mArrayPdfFiles) {
            pdfFile.tagIds = strTagIds;
            DBService.getInstance().updateTagIds(strTagIds, pdfFile.id);
        }
    }

    @Override
    public void onBaseCreate() {

    }

    @Override
    public void initControl() {
        FirebaseUtils.logEvent("TAGSET_DISPLAY");
        setStatusTitle(R.string.set_tags);

        // A newly created tag goes to the front of fl_all_tag and is selected at once. addToAllTag
        // runs first so that addSelectTag can find and highlight its chip.
        img_add.setOnClickListener(v -> {
            FirebaseUtils.logEvent("TAGSET_ADD_TAP");
            ViewUtils.showAddNewTag(mCtx, new BaseDialogView.IOnClickedWithObjectParamCallback() {
                @Override
                public void onOk(Object data) {
                    TagModel tag = (TagModel) data;
                    tag.isSelected = true;
                    addToAllTag(tag, 0);
                    addSelectTag(tag);
                }
            });
        });
    }

    @Override
    public void initData() {
        initTag();
    }

    @Override
    public void onBackClick(View view) {
        FirebaseUtils.logEvent("TAGSET_BACK_TAP");
        // Both the title-bar back here and the system back below save before leaving, so the
        // selection is written on either path.
        saveTag();
        super.onBackClick(view);
    }

    @Override
    public void onBackPressed() {
        saveTag();
        super.onBackPressed();
    }
}
