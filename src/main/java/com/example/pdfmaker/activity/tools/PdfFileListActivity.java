package com.example.pdfmaker.activity.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvishew.xlog.XLog;
import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.BaseNewAdapter;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.vo.ConstValue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * Lists the PDF files found on the device's storage for the tool named by "from" (pdfToImage,
 * importFiles, pdfToDoc, pdfMerge, pdfExtract, ...). Tapping a file returns it to the caller as
 * the result data Uri under request code 262 (ConstValue.RQ_BROWSE_FILE), which the tool screens
 * copy and process. Search filters the same list by name (PdfFileListSearchActivity); "browse"
 * opens the system picker (PdfFileManagerActivity.navThis), whose pick is passed back the same way.
 */
@ContentView(R.layout.activity_pdf_file_list)
public class PdfFileListActivity extends BaseFragmentActivity {

    @ViewInject(R.id.lv_data)
    ListView lv_data;

    @ViewInject(R.id.ll_no_data)
    LinearLayout ll_no_data;

    @ViewInject(R.id.img_search)
    ImageView img_search;

    @ViewInject(R.id.ll_browse)
    LinearLayout ll_browse;

    String mszFrom;

    ArrayList<File> mArrayFiles = new ArrayList<>();
    FileAdapter mAdapterFile;

    /**
     * Opens the list for a result under request code 262. The context must be an Activity.
     */
    public static void navThis(Context context, String from) {
        Intent intent = new Intent(context, PdfFileListActivity.class);
        intent.putExtra("from", from);
        ((Activity) context).startActivityForResult(intent, ConstValue.RQ_BROWSE_FILE);
    }

    @Override
    public void onBaseCreate() {
        mszFrom = mIntent.getStringExtra("from");
    }

    @Override
    public void initControl() {
        if ("pdfToLongImage".equals(mszFrom)) {
            setStatusTitle(R.string.tools_pdf_to_long_picture);
        } else if ("pdfPassword".equals(mszFrom)) {
            setStatusTitle(R.string.tools_pdf_password);
        } else if ("pdfMerge".equals(mszFrom)) {
            setStatusTitle(R.string.tools_pdf_merge);
        } else if ("pdfExtract".equals(mszFrom)) {
            setStatusTitle(R.string.tools_pdf_extracting);
        } else if ("pdfAntiWatermark".equals(mszFrom)) {
            setStatusTitle(R.string.tools_pdf_watermark);
        } else if ("pdfToImage".equals(mszFrom)) {
            setStatusTitle(R.string.tools_pdf_export_to_image);
        }

        img_search.setOnClickListener(v -> {
            ArrayList<String> paths = new ArrayList<>();
            for (File file : mArrayFiles) {
                paths.add(file.getAbsolutePath());
            }
            PdfFileListSearchActivity.navThis(mCtx, mszFrom, paths);
        });

        ll_browse.setOnClickListener(v -> PdfFileManagerActivity.navThis(mCtx, mszFrom));
    }

    @Override
    public void initData() {
        mAdapterFile = new FileAdapter(mCtx);
        lv_data.setAdapter(mAdapterFile);
        lv_data.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = mArrayFiles.get(position);
                XLog.i("PdfFileListActivity picked " + file.getAbsolutePath());
                returnFile(Uri.fromFile(file));
            }
        });

        thread_scan();
    }

    /**
     * The picked document goes back as the result's data Uri, as the system picker returns it.
     */
    private void returnFile(Uri uri) {
        Intent intent = new Intent();
        intent.setData(uri);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Walks external storage off the main thread; the newest files come first.
     */
    private void thread_scan() {
        mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... params) {
                ArrayList<File> files = new ArrayList<>();
                scanPdfFiles(Environment.getExternalStorageDirectory(), files);
                Collections.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        return Long.compare(f2.lastModified(), f1.lastModified());
                    }
                });
                return files;
            }

            @Override
            public void onMainExecute(Object obj) {
                mArrayFiles.clear();
                mArrayFiles.addAll((List<File>) obj);
                mAdapterFile.notifyDataSetChanged();
                if (mArrayFiles.size() == 0) {
                    ll_no_data.setVisibility(View.VISIBLE);
                    lv_data.setVisibility(View.GONE);
                } else {
                    ll_no_data.setVisibility(View.GONE);
                    lv_data.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Collects files whose name ends in ".pdf" (any case). Hidden folders and the apps' private
     * "Android" folder are skipped; an unreadable folder gives no entries.
     */
    private void scanPdfFiles(File dir, List<File> out) {
        File[] subFiles = dir == null ? null : dir.listFiles();
        if (subFiles == null) return;
        for (File file : subFiles) {
            String name = file.getName();
            if (file.isDirectory()) {
                if (name.startsWith(".") || "Android".equals(name)) continue;
                scanPdfFiles(file, out);
            } else if (name.toLowerCase().endsWith(".pdf") && file.length() > 0) {
                out.add(file);
            }
        }
    }

    /**
     * The system picker (from "browse") answers here; its pick is passed on unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ConstValue.RQ_BROWSE_FILE && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            returnFile(data.getData());
        }
    }

    class FileAdapter extends BaseNewAdapter {

        public FileAdapter(Context _ctx) {
            setInflater(_ctx);
        }

        @Override
        public int getCount() {
            return mArrayFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return mArrayFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            File file = mArrayFiles.get(position);

            v = getView(R.layout.item_pdf_file_list);

            TextView tv_name = (TextView) findViewById(R.id.tv_file_name);
            TextView tv_file_path = (TextView) findViewById(R.id.tv_file_path);

            tv_name.setText(file.getName());
            tv_file_path.setText(file.getAbsolutePath());

            return v;
        }
    }
}
