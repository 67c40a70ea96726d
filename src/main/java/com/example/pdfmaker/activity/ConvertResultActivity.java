/*
 * Lists converted documents from the convert-result folder and lets the user select several to
 * share, rename or delete. A background task, run through the progress dialog, loads matching
 * files into mArrayDatas, newest first where the platform supports List.sort. Each FileInfo
 * carries its own isChecked flag, which the list rows toggle. getSelectedItem and refresBottom
 * derive the selection and the bottom action bar from that flag, and the share, rename and delete
 * handlers act on the current selection.
 */
package com.example.pdfmaker.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.BaseNewAdapter;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.thirdpackage.share2.Share2;
import com.example.pdfmaker.utils.FileUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.DialogRename;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.FileInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_convert_result)
public class ConvertResultActivity extends BaseFragmentActivity {
    @ViewInject(R.id.lv_data)
    ListView lv_data;

    @ViewInject(R.id.ll_share_selected)
    LinearLayout ll_share_selected;
    @ViewInject(R.id.ll_bottom_selected_container)
    LinearLayout ll_bottom_selected_container;
    @ViewInject(R.id.ll_rename)
    LinearLayout ll_rename;
    @ViewInject(R.id.ll_delete)
    LinearLayout ll_delete;

    /**
     * Backing list for the adapter; each item's isChecked flag is the only record of which rows
     * are selected.
     */
    ArrayList<FileInfo> mArrayDatas = new ArrayList<>();
    ConvertResultAdapter mAdapterConvertResult;

    /**
     * Returns a new list, so callers may remove items from mArrayDatas while iterating it.
     */
    final ArrayList<FileInfo> getSelectedItem() {
        ArrayList<FileInfo> arr = new ArrayList<>();
        for (FileInfo obj : mArrayDatas) {
            if (obj.isChecked)
                arr.add(obj);
        }
        return arr;
    }

    public static void navThis(Context ctx) {
        Intent i = new Intent(ctx, ConvertResultActivity.class);
        ctx.startActivity(i);
    }

    /**
     * Shows the action bar when at least one file is selected and enables rename only for exactly
     * one: with 2 selected the bar is visible but rename is disabled and dimmed to 0.4 alpha.
     */
    private void refresBottom() {
        int total = 0;
        for (FileInfo obj : mArrayDatas) {
            if (obj.isChecked)
                total++;
        }
        if (total > 0) {
            if (total == 1) {//如果有一个选中可以重命名
                ll_rename.setEnabled(true);
                ll_rename.setAlpha(1f);
            } else {
                ll_rename.setEnabled(false);
                ll_rename.setAlpha(0.4f);
            }
            ll_bottom_selected_container.setVisibility(View.VISIBLE);
        } else {
            ll_bottom_selected_container.setVisibility(View.GONE);
        }
    }

    private void thread_getFile() {
        mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... strings) {
                File dirFiles = new File(PathUtils.getConvertResultPath());
                ArrayList<FileInfo> loaded = new ArrayList<>();
                for (File obj : dirFiles.listFiles()) {
                    // Matches by suffix on the lowercased path, so "REPORT.DOCX" is kept; only
                    // names ending in docx, xls or ppt are listed.
                    String fileExt = obj.getAbsolutePath().toLowerCase(Locale.ROOT);
                    if (fileExt.endsWith("docx") || fileExt.endsWith("xls")
                            || fileExt.endsWith("ppt")) {
                        FileInfo info = new FileInfo();
                        info.file = obj;
                        info.isChecked = false;
                        loaded.add(info);
                    }
                }
                // List.sort needs API 24, so on older devices the files keep the order returned by
                // listFiles.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // 按时间降序排序
                    loaded.sort(new Comparator<FileInfo>() {
                        @Override
                        public int compare(FileInfo o1, FileInfo o2) {
                            // Compares o2 before o1 to give a descending order by modification
                            // time, newest at the top.
                            return Long.compare(o2.file.lastModified(), o1.file.lastModified());
                        }
                    });
                }


                return loaded;
            }

            @Override
            public void onMainExecute(Object obj) {
                // Appends to the existing list rather than replacing it, then redraws the rows.
                if (obj != null)
                    mArrayDatas.addAll((ArrayList<FileInfo>) obj);
                mAdapterConvertResult.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void initData() {
        thread_getFile();
    }

    @Override
    public void onBaseCreate() {

    }

    @Override
    public void initControl() {
        setStatusTitle(R.string.converted_doc);

        mAdapterConvertResult = new ConvertResultAdapter(mCtx);
        lv_data.setAdapter(mAdapterConvertResult);

        ll_share_selected.setOnClickListener(v -> {
            List<FileInfo> list = getSelectedItem();
            showMulShared(list);
        });
        ll_rename.setOnClickListener(v -> {
            final ArrayList<FileInfo> mSelectedItem = getSelectedItem();
            if (mSelectedItem.size() == 1) {
                FileInfo obj = mSelectedItem.get(0);
                // The dialog is prefilled with the name from Utility.getLastFileName, called with
                // false.
                ViewUtils.showRenameDialog(mCtx, Utility.getLastFileName(obj.file.getName(), false), new DialogRename.IOnRenameCallback() {
                    @Override
                    public void onOk(String name) {
                        // Builds the new path in the same folder from the typed name plus the
                        // original extension, so the user cannot change the file type.
                        String newName = obj.file.getParent() + File.separator + name + Utility.getFileExtends(obj.file.getAbsolutePath(), true);
                        File newFile = new File(newName);
                        // If the rename fails, the item and the list are left untouched; on
                        // success the same FileInfo, still checked, points at the new file.
                        if (!obj.file.renameTo(newFile))
                            return;
                        obj.file = newFile;
                        mAdapterConvertResult.notifyDataSetChanged();

                    }
                });
            }
        });
        ll_delete.setOnClickListener(v -> {
            ViewUtils.showDeleteOnePage(mCtx, "", new BaseDialogView.IOnClickedCallback() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onOk() {
                    // getSelectedItem returns a copy, so removing from mArrayDatas inside this
                    // loop does not disturb the iteration.
                    for (FileInfo obj : getSelectedItem()) {
                        mArrayDatas.remove(obj);
                        FileUtils.delete(obj.file);
                        mAdapterConvertResult.notifyDataSetChanged();
                    }
                    // With every selected item removed, this hides the action bar.
                    refresBottom();
                }
            });
        });
    }

    /**
     * Reads mArrayDatas of the enclosing activity directly, so any change to that list must be
     * followed by notifyDataSetChanged.
     */
    class ConvertResultAdapter extends BaseNewAdapter {
        public ConvertResultAdapter(Context ctx) {
            setInflater(ctx);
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
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            FileInfo obj = mArrayDatas.get(i);
            if (view == null) {
                view = LayoutInflater.from(mCtx).inflate(R.layout.item_convert_result, null);
            }
            // Builds the holder once per inflated row and reuses it when the row view is recycled.
            if (view.getTag() == null) {
                ViewHolder holder = new ViewHolder();
                holder.fl_container = view.findViewById(R.id.fl_container);
                holder.img_thumb = view.findViewById(R.id.img_thumb);
                holder.tv_title = view.findViewById(R.id.tv_title);
                holder.tv_date = view.findViewById(R.id.tv_date);
                holder.img_checked = view.findViewById(R.id.img_checked);

                view.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            String fileExt = obj.file.getAbsolutePath().toLowerCase(Locale.ROOT);
            // Looks up a mipmap named "ic_item_" plus the file extension; a lookup that returns 0
            // means no such icon exists, and no image is set.
            int resId = getResources().getIdentifier("ic_item_" + Utility.getFileExtends(fileExt, false), "mipmap", getPackageName());
            if (resId != 0)
                holder.img_thumb.setImageResource(resId);
            holder.tv_title.setText(Utility.getLastFileName(obj.file.getName(), false));
            Date date = new Date(obj.file.lastModified());
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            holder.tv_date.setText(sdf.format(date));

            if (obj.isChecked) {
                holder.img_checked.setImageResource(R.mipmap.ic_circle_checked);
            } else {
                holder.img_checked.setImageResource(R.mipmap.ic_circle_uncheck);
            }
            // The row stores its current FileInfo as a tag, so a click on a recycled row toggles
            // the item it now shows.
            holder.fl_container.setTag(obj);
            holder.fl_container.setOnClickListener(v -> {
                FileInfo tagInfo = (FileInfo) v.getTag();
                // Flipping the flag is the whole selection change; the list redraw and the bottom
                // bar refresh both follow from it.
                tagInfo.isChecked = !tagInfo.isChecked;
                notifyDataSetChanged();
                refresBottom();
            });
            return view;
        }

        class ViewHolder {
            FrameLayout fl_container;
            ImageView img_thumb;
            TextView tv_title;
            TextView tv_date;
            ImageView img_checked;
        }
    }

    /**
     * 将选中的文件以分享发送到其他 app
     *
     * @param selectedFiles
     */
    public void showMulShared(List<FileInfo> selectedFiles) {
        ArrayList<Uri> items = new ArrayList<>();
        for (FileInfo it : selectedFiles) {
            Uri uri;
            // The authority must match a FileProvider declared for this package, and the file must
            // lie under its configured paths, or getUriForFile throws.
            uri = FileProvider.getUriForFile(mCtx, getPackageName() + ".provider", it.file);
            items.add(uri);
        }

        // A generic application type covers the mix of Word, Excel and PowerPoint files that can
        // be shared together.
        String contentType = "application/*";
        String title = getResources().getString(R.string.app_name);
        Share2.Builder builder = new Share2.Builder(this)
                .setContentType(contentType)
                .setTitle(title)
                .setShareFileUris(items);
        Share2 share = builder.build();
        share.shareBySystem();
    }
}
