/*
 * Lets the user rename and delete stored tags in a list. initData loads every tag from DBService
 * and copies each tagName into tagNewName, which acts as an editable draft. The adapter binds each
 * row's EditText to that draft. Deleting goes through a confirmation dialog and removes the tag
 * from the database at once. Renames are written only when the screen is left, because onBackClick
 * and onBackPressed both call onSave.
 */
package com.example.pdfmaker.activity.tag;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.BaseNewAdapter;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.DialogDeletePage;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.TagModel;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 标签编辑
 */
@ContentView(R.layout.activity_tag_edit)
public class TagEditActivity extends BaseFragmentActivity {

	public static void navThis(Context ctx) {
		Intent intent = new Intent(ctx, TagEditActivity.class);
		ctx.startActivity(intent);
	}

	@ViewInject(R.id.lv_data)
	ListView lv_data;

	/**
	 * Tags shown by the list. The adapter reads this list directly, so any removal must be
	 * followed by notifyDataSetChanged.
	 */
	ArrayList<TagModel> mArrayDatas = new ArrayList<>();

	class TagAdapter extends BaseNewAdapter {

		public TagAdapter(Context ctx) {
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
			final TagModel tagModel = mArrayDatas.get(position);
			View view = convertView;
			if (null == view) {
				view = LayoutInflater.from(mCtx).inflate(R.layout.item_tag_edit, null);
			}

			// The row's model is stored as the view tag, so the text watcher acts on whichever tag
			// is currently bound to this row. Without it, the watcher would only know the tag seen
			// when the listener was created.
			final EditText et_tag_name = view.findViewById(R.id.et_tag_name);
			et_tag_name.setTag(tagModel);
			et_tag_name.setText(tagModel.tagNewName);

			et_tag_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						// Puts the cursor after the last character when the field gains focus, so
						// typing appends to the existing name.
						et_tag_name.setSelection(et_tag_name.getText().toString().length());
					}
				}
			});

			et_tag_name.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				// Each edit changes only the in-memory draft; nothing is stored until onSave.
				@Override
				public void afterTextChanged(Editable s) {
					((TagModel)et_tag_name.getTag()).tagNewName = s.toString();
				}
			});

			ImageView img_close = view.findViewById(R.id.img_close);
			img_close.setTag(tagModel);
			img_close.setOnClickListener(v -> {
				final TagModel tempTagModel = (TagModel)v.getTag();
				ViewUtils.showDeleteTag(mCtx, new DialogDeletePage.IOnPageOperCallback() {
					@Override
					public void onDelete() {
						// The database delete happens as soon as the user confirms, independent of
						// onSave, so a deleted tag is gone even if a rename for it was pending.
						DBService.getInstance().deleteTag(tempTagModel.tagId);
						mArrayDatas.remove(tempTagModel);
						notifyDataSetChanged();
					}

					@Override
					public void onRetake() {

					}
				});
			});
			return view;
		}
	}

	TagAdapter mAdapterTag = null;

	@Override
	public void onBackClick(View view) {
		super.onBackClick(view);
		onSave();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		onSave();
	}

	/**
	 * Copies each non-empty draft into tagName and saves that tag. When Utility.isNullOrEmpty
	 * reports a draft as null or empty, the tag is skipped and keeps its stored name, so clearing
	 * a field never blanks a tag.
	 */
	private void onSave() {
		for (final TagModel dbModel : mArrayDatas) {
			if (!Utility.isNullOrEmpty(dbModel.tagNewName)) {
				dbModel.tagName = dbModel.tagNewName;
				DBService.getInstance().saveOrUpdate(dbModel);
			}
		}
	}

	@Override
	public void onBaseCreate() {

	}

	@Override
	public void initControl() {
		setStatusTitle(R.string.edit_tags);
	}

	@Override
	public void initData() {
		List<TagModel> arrayData = DBService.getInstance().getAllTags();
		if (null != arrayData) {
			mArrayDatas.addAll(arrayData);
		}
		// Drafts start equal to the stored names, so an untouched row saves back unchanged.
		for (TagModel tagModel : mArrayDatas) {
			tagModel.tagNewName = tagModel.tagName;
		}
		mAdapterTag = new TagAdapter(mCtx);
		lv_data.setAdapter(mAdapterTag);
	}
}
