/*
 * Browses external storage as a folder tree, listing only subfolders and files whose names end in
 * "pdf", with a breadcrumb bar above the list. initData starts at the external storage root.
 * Tapping a folder row or a crumb calls createBread and listFileAndRefresh for that folder, which
 * rebuild the crumbs and refill mArrayFiles, the list the adapter reads. Tapping a PDF hands its
 * path and the origin tag to ToolsUtils.handPdfToImage. navThis opens the system picker for PDFs
 * rather than this screen, and pdfToImage gets page bitmaps from PDFUtils.reorderPdfPages, saves
 * them in saveAndNav and opens PdfLongImageViewerActivity.
 */
package com.example.pdfmaker.activity.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.BaseNewAdapter;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.service.createpdf.interfaces.OnPdfReorderedInterface;
import com.example.pdfmaker.service.createpdf.util.PDFUtils;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.ToolsUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ImageFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_pdf_file_manager)
public class PdfFileManagerActivity extends BaseFragmentActivity {
    @ViewInject(R.id.ll_bread)
    LinearLayout ll_bread;
    @ViewInject(R.id.lv_data)
    ListView lv_data;

    String
            mszFrom;

    ArrayList<File> mArrayFiles = new ArrayList<>();
    FileAdapter mAdapterFile;

    /**
     * Example: with external storage at /storage/emulated/0, its parent /storage/emulated is cut
     * from /storage/emulated/0/Download to leave /0/Download, which splits into "", "0" and
     * "Download"; the empty part is skipped, and the two crumbs get the tags "/0/" and
     * "/0/Download/".
     */
    private void createBread(File dir){
        ll_bread.removeAllViews();

        String szTmpPath = dir.getAbsolutePath();
        String szParentPath = Environment.getExternalStorageDirectory().getParent();

        szTmpPath = szTmpPath.replace(szParentPath,"");
        String[] names = szTmpPath.split("[/]");

        for (int i=0;i<names.length;i++) {
            String szName = names[i];

            // The empty first piece is skipped as a label but still adds the leading "/" to every
            // tag built below.
            if(Utility.isNullOrEmpty(szName)) continue;

            View view = LayoutInflater.from(mCtx).inflate(R.layout.item_bread,null);

            TextView tv_name = (TextView)view.findViewById(R.id.tv_name);

            String szPathIndex =  "";
            for (int j=0;j<=i;j++) {
                szPathIndex += names[j] + "/";
            }
            view.setTag(szPathIndex);

            tv_name.setText(szName);


            view.setOnClickListener(v -> {
                // Prepending the storage parent turns the tag back into an absolute path; File
                // drops the trailing slash.
                String szFile =  Environment.getExternalStorageDirectory().getParent() +   Utility.getSafeString(v.getTag());

                File fileDir = new File(szFile);
                createBread(fileDir);
                listFileAndRefresh(fileDir,true);
            });

            ll_bread.addView(view);
        }
    }

    /**
     * listFiles returns null for an unreadable folder or a non-folder, leaving the list empty;
     * entries stay in whatever order listFiles gives.
     */
    private void listFileAndRefresh(File dir, boolean isRefresh){
        mArrayFiles.clear();

        File[] subFiles = dir.listFiles();

        if(subFiles!=null) {
            for (File file:subFiles) {
                if(file.isDirectory()){
                    mArrayFiles.add(file);
                }else if(file.getName().toLowerCase().endsWith("pdf")){
                    mArrayFiles.add(file);
                }
            }
        }

        // initData passes false because the adapter is created only after this first listing.
        if(isRefresh) mAdapterFile.notifyDataSetChanged();
    }

    /**
     * The result goes to the caller's onActivityResult under ConstValue.RQ_BROWSE_FILE; the cast
     * means _ctx must be an Activity.
     */
    public static void navThis(Context _ctx,String from){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        ((Activity)_ctx).startActivityForResult(intent,ConstValue.RQ_BROWSE_FILE);
    }

    /**
     * The dialog opened here is closed by saveAndNav once the page images are saved.
     */
    private void pdfToImage(String path){
        mProgressDlg.showDialog();

        PDFUtils pdfUtils = new PDFUtils(this);
        pdfUtils.reorderPdfPages(null,path, new OnPdfReorderedInterface() {
            @Override
            public void onPdfReorderStarted() {

            }

            @Override
            public void onPdfReorderCompleted(List<Bitmap> list) {

                saveAndNav(list);

            }

            @Override
            public void onPdfReorderFailed() {

            }
        });
    }

    private void saveAndNav(List<Bitmap> list){
            // Saving runs in a separate ProgressDlg; each stored path is whatever
            // BitmapUtils.saveBitmap returns for an empty path argument.
            new ProgressDlg(mCtx).showDialog(new ProgressDlg.EventsInProgressDlg() {
                @Override
                public Object doInBackground(String... params) {
                    ArrayList<ImageFile> listTemp = new ArrayList<>();

                    for (Bitmap bitmap:list) {
                        ImageFile imageFile = new ImageFile();
                        imageFile.imagePath = BitmapUtils.saveBitmap(bitmap,"",100);

                        listTemp.add(imageFile);
                    }

                    return listTemp;
                }

                @Override
                public void onMainExecute(Object obj) {
                    mProgressDlg.closeProgressDlg();

                    // With a null PdfFile, the viewer takes its title from the file path, which
                    // this overload sets to "".
                    PdfLongImageViewerActivity.navThis(mCtx, mszFrom, null, (List<ImageFile>)obj);
                }
            },false);
    }

    @Override
    public void initControl() {
        setStatusTitle(R.string.file_manager);
    }

    @Override
    public void initData() {
        // The storage root is the fixed starting folder; crumbs and rows are filled before
        // setAdapter, so the first draw already shows them.
        File dir = Environment.getExternalStorageDirectory();
        createBread(dir);
        listFileAndRefresh(dir,false);

        mAdapterFile = new FileAdapter(mCtx);

        lv_data.setAdapter(mAdapterFile);
        lv_data.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = mArrayFiles.get(position);
                if(file.isDirectory()){
                    createBread(file);
                    listFileAndRefresh(file,true);
                }else {
                    ToolsUtils.shareInstance(mCtx).handPdfToImage( file.getAbsolutePath(), mszFrom,new ToolsUtils. IOnHandPdfFinishedCallback() {
                        @Override
                        public void onFinished(List<ImageFile> list) {
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onBaseCreate() {
        // Null when the starting intent has no "from" extra; it is passed on unchanged to
        // handPdfToImage and the viewer.
        mszFrom = mIntent.getStringExtra("from");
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
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            File file = mArrayFiles.get(position);

            // Rows are inflated fresh on every call, so a PDF row keeps the layout's default icon
            // and only folders get the folder icon.
            v = getView(R.layout.item_pdf_file_list);

            ImageView img_icon = (ImageView) findViewById(R.id.img_icon);
            TextView tv_name = (TextView) findViewById(R.id.tv_file_name);
            TextView tv_file_path = (TextView) findViewById(R.id.tv_file_path);

            if(file.isDirectory()){
                img_icon.setImageResource(R.mipmap.ic_folder);
            }
            tv_name.setText(file.getName());
            tv_file_path.setText(file.getAbsolutePath());

            return v;
        }
    }
}
