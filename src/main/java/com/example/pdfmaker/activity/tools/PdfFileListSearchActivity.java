/*
 * Filters a caller-supplied list of PDF paths by a case-insensitive substring of the file name and
 * lists the matches. navThis packs an origin tag and the path list into the intent, onBaseCreate
 * reads both back, and initData attaches the adapter and runs an empty search so every path is
 * listed at first. Each edit of the keyword box reruns search. search builds the matches in the
 * dialog's doInBackground callback, then copies them into mArrayFiles in onMainExecute and
 * notifies the adapter. Tapping a row passes the file's absolute path and the origin tag to
 * ToolsUtils.handPdfToImage.
 */
package com.example.pdfmaker.activity.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.BaseNewAdapter;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.utils.ToolsUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ImageFile;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_pdf_file_search)
public class PdfFileListSearchActivity extends BaseFragmentActivity {
    @ViewInject(R.id.lv_data)
    ListView lv_data;
    @ViewInject(R.id.et_keyword)
    EditText et_keyword;

    /**
     * All candidate paths from the "arrayFiles" extra; search iterates it directly, so
     * onBaseCreate must have filled it before the first search runs.
     */
    ArrayList<String> mArrayPdfDatas = null;
    /**
     * Current matches; the adapter and the click handler both index this list, and search replaces
     * its contents rather than the list itself.
     */
    ArrayList<File> mArrayFiles = new ArrayList<>();
    FileAdapter mAdapterFile;
    String
            mszFrom;

    /**
     * onBaseCreate casts the extra back to ArrayList<String>, so callers should pass an ArrayList.
     */
    public static void navThis(Context _ctx,String from,List<String> list){
        Intent in = new Intent(_ctx,PdfFileListSearchActivity.class);
        in.putExtra("from",from);
        in.putExtra("arrayFiles",(Serializable)list);
        _ctx.startActivity(in);
    }

    class FileAdapter extends BaseNewAdapter {

        public FileAdapter(Context _ctx){
            setInflater(_ctx);
        }

        @Override
        public int getCount() {
            return mArrayFiles.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are looked up by position in mArrayFiles instead of through getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            File file = mArrayFiles.get(position);

            // A new row is inflated on every call; the recycled view passed in is discarded.
            v = getView(R.layout.item_pdf_file_list);

            TextView tv_name = (TextView) findViewById(R.id.tv_file_name);
            TextView tv_file_path = (TextView) findViewById(R.id.tv_file_path);

            tv_name.setText(file.getName());
            tv_file_path.setText(file.getAbsolutePath());

            return v;
        }
    }

    /**
     * Example: key "Rep" lowercases to "rep" and matches "/sdcard/Report.pdf" through its name
     * "report.pdf"; an empty key matches every path because contains("") is true.
     */
    private void search(String szKey){
        mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... params) {
                ArrayList<File> listSearch = new ArrayList<>();

                for (String path : mArrayPdfDatas) {
                    File file = new File(path);

                    // Only the last path segment is compared, so a key that appears only in a
                    // folder name finds nothing.
                    if(file.getName().toLowerCase().contains(szKey.toLowerCase())){
                        listSearch.add(file);
                    }
                }

                return listSearch;
            }

            @Override
            public void onMainExecute(Object obj) {
                List<File> listFiles = (List<File>) obj;

                // Clearing and refilling keeps the same list instance the adapter reads.
                mArrayFiles.clear();
                mArrayFiles.addAll(listFiles);

                mAdapterFile.notifyDataSetChanged();
            }
        },false);
    }

    @Override
    public void initControl() {
        et_keyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, deletions included, reruns the search over the full path list.
                search(et_keyword.getText().toString());
            }
        });
    }

    @Override
    public void initData() {
        mAdapterFile = new FileAdapter(mCtx);

        lv_data.setAdapter(mAdapterFile);
        lv_data.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = mArrayFiles.get(position);

                ToolsUtils.shareInstance(mCtx).handPdfToImage(file.getAbsolutePath(), mszFrom, new ToolsUtils.IOnHandPdfFinishedCallback() {
                    @Override
                    public void onFinished(List<ImageFile> list) {
                    }
                });
            }
        });

        // An empty key lists every path before the user types.
        search("");

    }

    @Override
    public void onBaseCreate() {
        mArrayPdfDatas = (ArrayList<String>) mIntent.getSerializableExtra("arrayFiles");
        mszFrom = mIntent.getStringExtra("from");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A no-argument Handler posts to this thread's looper; focus and the soft keyboard are
        // requested 300 ms after each resume.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                et_keyword.requestFocus();

                Utility.showInput(mCtx,et_keyword);
            }
        },300);
    }
}
