/*
 * Shows a document's pages as a scrolling preview and offers actions on them: rename, signature,
 * password, watermark text, compression quality, saving as a PDF, and sharing as a PDF, one merged
 * image or separate images. The page list and PdfFile come from the intent in onBaseCreate,
 * initControl wires the handlers, and initData sets the adapter, output directories and file
 * names. mArrayDatas is shared state read by the adapter, PDF creation and the share paths, and it
 * is replaced when the signature screen returns. A per-page watermark bitmap, when present, is
 * used instead of the page's file for preview, compress and multi-image sharing. A subscription
 * broadcast refreshes the VIP-dependent views; its receiver is registered in initControl and
 * unregistered in onDestroy.
 */
package com.example.pdfmaker.activity.edit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.CreateSuccessActivity;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.BaseNewAdapter;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.callback.OnCreatePdfCallback;
import com.example.pdfmaker.common.BitmapUtils;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.FileService;
import com.example.pdfmaker.service.createpdf.interfaces.OnPDFCreatedInterface;
import com.example.pdfmaker.service.createpdf.interfaces.OnPdfReorderedInterface;
import com.example.pdfmaker.service.createpdf.model.ImageToPDFOptions;
import com.example.pdfmaker.service.createpdf.util.CreatePdf;
import com.example.pdfmaker.service.createpdf.util.PDFUtils;
import com.example.pdfmaker.thirdpackage.share2.Share2;
import com.example.pdfmaker.utils.FileUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.DialogAddImageAntiTheft;
import com.example.pdfmaker.view.PopupCompressMenu;
import com.example.pdfmaker.view.PopupShareMenu;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.ImageAntiTheftConfigModel;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_edit_share)
public class EditShareActivity extends BaseFragmentActivity {

    @ViewInject(R.id.img_back)
    ImageView img_back;
    @ViewInject(R.id.tv_title)
    TextView tv_title;
    @ViewInject(R.id.lv_data)
    ListView lv_data;
    @ViewInject(R.id.ll_signature)
    LinearLayout ll_signature;
    @ViewInject(R.id.ll_password)
    LinearLayout ll_password;
    @ViewInject(R.id.ll_share)
    LinearLayout ll_share;
    @ViewInject(R.id.rl_anti_theft)
    RelativeLayout rl_anti_theft;
    @ViewInject(R.id.rl_compress)
    RelativeLayout rl_compress;
    @ViewInject(R.id.rl_topdf)
    RelativeLayout rl_topdf;


    ImageAdapter mAdapterImage = null;
    /**
     * Pages being edited; the adapter indexes this list directly, so replacing or changing it only
     * needs notifyDataSetChanged.
     */
    ArrayList<ImageFile> mArrayDatas = null;
    /**
     * Output name for PDFs built for sharing; set in initData and again after a rename.
     */
    String mszSharePdfFileName;
    String mszPdfFileName;
    /**
     * Directory for shared PDFs, filled from PathUtils in initData; createPdf appends the
     * separator.
     */
    String mszSharePdfPath = "";
    String mszPdfPath = "";
    String mszSharedPdfFullPath;
    String mszPdfFullPath;
    PdfFile mPdfFile;
    ImageAntiTheftConfigModel mImageAntiTheftConfigModel;
    String mszPdfPassword;
    /**
     * Quality chosen in the compress menu, passed to saveBitmap when pages or the merged image are
     * written for sharing; starts at 100.
     */
    int mQuality=100;

    /**
     * Makes the scroll analytics event fire at most once per activity instance.
     */
    boolean bScrollRecorded = false;


    public static void navThis(Context ctx, List<ImageFile> imageDataList,
                               PdfFile pdfFileModel) {
        Intent intent = new Intent(ctx, EditShareActivity.class);
        Bundle bundle = new Bundle();
        // The cast needs the list to be Serializable at runtime; ArrayList is, but other List
        // types may not be.
        bundle.putSerializable("arrayImages", (Serializable) imageDataList);
        bundle.putSerializable("pdfFile", pdfFileModel);
        intent.putExtras(bundle);
        ctx.startActivity(intent);
    }

    @Override
    public void onBaseCreate() {
        mArrayDatas = (ArrayList<ImageFile>) mIntent
                .getSerializableExtra("arrayImages");
        // Removes only the first entry flagged isAddMark and stops; any later flagged entries stay
        // in the list.
        if(mArrayDatas!=null && mArrayDatas.size()>0){
            for(int i=0;i<mArrayDatas.size();i++){
                if(mArrayDatas.get(i).isAddMark()){
                    mArrayDatas.remove(i);
                    break;
                }
            }
        }

        mPdfFile = (PdfFile) mIntent.getSerializableExtra("pdfFile");


    }

    @Override
    public void initControl() {

        FirebaseUtils.logEvent("EDITSHARE_DISPLAY");


        //标题
        tv_title.setText(mPdfFile.fileName);


        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_SUBSCRIBE_SUCCESS");
        // Registered here and unregistered in onDestroy; the pair must stay in step or unregister
        // fails or the receiver leaks.
        mCtx.registerReceiver(mBroadcastRecv, filter);

        img_back.setOnClickListener(v -> {
            finish();
        });
        tv_title.setOnClickListener(v -> {

            //修改名字
            FileService fs = new FileService();
            fs.showRenameWindow(mCtx, mPdfFile, null, new BaseDialogView.IOnClickedCallback() {
                @Override
                public void onOk() {
                    // The rename window is given mPdfFile, and the new name is read back from it,
                    // so the save and share output names follow it.
                    mszSharePdfFileName = mPdfFile.fileName;
                    mszPdfFileName = mPdfFile.fileName;
                    tv_title.setText(mPdfFile.fileName);
                }

                @Override
                public void onCancel() {

                }
            });
        });
        //签名
        ll_signature.setOnClickListener(v -> {
            FirebaseUtils.logEvent("EDITSHARE_SIGN_TAP");

            MulSignatureActivity.navThis(mCtx,mPdfFile, mArrayDatas);
        });
        ll_password.setOnClickListener(v -> {
            FirebaseUtils.logEvent("EDITSHARE_PASSWORD_TAP");

            // Non-VIP users are sent to the subscription screen, tagged with where they came from,
            // instead of the password dialog.
            if(!GlobalSetting.isVip){
                VipActivity.navThis(mCtx, "editShare_password");
                return;
            }
            FileService fs = new FileService();
            fs.showPasswordWindow(mCtx, mPdfFile);

        });
        //分享
        ll_share.setOnClickListener(v -> {
            FirebaseUtils.logEvent("EDITSHARE_SHARE_TAP");

            handleImageAndCreatePdf(true,mPdfFile, mArrayDatas, true, new OnCreatePdfCallback() {
                @Override
                public void onProgress(int iCurrentPage) {
                }
                @Override
                public void onCreateSuccess(boolean bCloseProgress,String pdfpath) {
                    showShared(pdfpath);
                }
            });
        });

        //途改
        rl_anti_theft.setOnClickListener(v -> {
            ViewUtils.showAddImageAntiTheft(mCtx, mImageAntiTheftConfigModel, new DialogAddImageAntiTheft.IOnAddImageAntiThefeCallback() {
                @Override
                public void onOk(ImageAntiTheftConfigModel m) {
                    EditShareActivity.this.addImageAntiTheft(m.content, m.hexColor, m.fontSize, m.transparency);
                }
            });
        });
        rl_topdf.setOnClickListener(v -> {
            handleImageAndCreatePdf(false,mPdfFile, mArrayDatas, true, new OnCreatePdfCallback() {
                @Override
                public void onProgress(int iCurrentPage) {
                }
                @Override
                public void onCreateSuccess(boolean bCloseProgress,String pdfpath) {
                    convertPdfSuccess(pdfpath);
                }
            });
        });
        rl_compress.setOnClickListener(v -> {

            ArrayList<Bitmap> arrayBitmaps=new ArrayList<>();

            // Mixes two measures: in-memory byte count for watermarked pages and file length on
            // disk for the others.
            int byteCount=0;
            for(int index=0;index<mArrayDatas.size();index++){
                ImageFile imageFile=mArrayDatas.get(index);
                if(imageFile.bitmapAntiTheft!=null){
                    arrayBitmaps.add(imageFile.bitmapAntiTheft);
                    byteCount+=imageFile.bitmapAntiTheft.getByteCount();
                }
                else{
                    // Each page without a watermark is decoded in full here, so the menu gets a
                    // bitmap for every page in list order.
                    arrayBitmaps.add(BitmapFactory.decodeFile(imageFile.imagePath));
                    byteCount+=FileUtils.getFileLength(imageFile.imagePath);
                }
            }
            // Below 1 MB there is nothing worth compressing
            if (byteCount < 1048576) {
                Utility.toastMakeError(mCtx,
                        "The file is in the best state, no need to compress.");
                return;
            }
            ViewUtils.showCompressMenu(mCtx, getWindow().getDecorView(), mQuality, arrayBitmaps, new PopupCompressMenu.IOnSelectedCompressCallback() {
                @Override
                public void setQuality(int mQuality) {
                    // The new quality applies to later saves; the adapter is refreshed so the
                    // previews redraw.
                    EditShareActivity.this.mQuality = mQuality;
                    mAdapterImage.notifyDataSetChanged();
                }
            });
        });


        lv_data.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change counts; the flag is set after the first one, so later
                // changes log nothing.
                if(!bScrollRecorded) {
                    FirebaseUtils.logEvent("EDITSHARE_PDF_DRAG");
                }
                bScrollRecorded = true;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }



    @Override
    public void initData() {

        mAdapterImage = new ImageAdapter(mCtx);
        lv_data.setAdapter(mAdapterImage);

        // Output paths and names must be set before any create or share action reads them in
        // createPdf.
        mszSharePdfPath = PathUtils.getPdfSharedPath();
        mszPdfPath = PathUtils.getPdfPath();
        mszSharePdfFileName = mPdfFile.fileName;
        mszPdfFileName = mPdfFile.fileName;
    }

    @Override
    protected void onResume() {
        super.onResume();

        //刷新Vip的显示
        refreshVipIcon();
        // Clears the click flag whenever the screen comes back to the front.
        bClicked=false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==ConstValue.RQ_SHARE){
            //评分
            if(SpUtils.getShareCount()==0) {
                ViewUtils.showRateUs(mCtx, 2);
            }
            SpUtils.saveShareCount();
        } else if (requestCode == ConstValue.RQ_SIGNATURE && resultCode == RESULT_OK) {
            // the pages with the signatures drawn in (MulSignatureActivity)
            mArrayDatas = (ArrayList<ImageFile>) data.getSerializableExtra("arrayImages");
            mAdapterImage.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void refreshVipIcon(){

        // Skips the work if view injection has not filled the views; each row has a child tagged
        // "imgVip".
        if(ll_signature!=null) {
            ImageView imgSignatureVip=ll_signature.findViewWithTag("imgVip");
            ImageView imgPasswordVip=ll_password.findViewWithTag("imgVip");

            if(GlobalSetting.isVip){
                // INVISIBLE rather than GONE keeps the badge's space, so the row layout does not
                // shift when VIP status changes.
                imgSignatureVip.setVisibility(View.INVISIBLE);
                imgPasswordVip.setVisibility(View.INVISIBLE);
            }
            else{
                imgSignatureVip.setVisibility(View.VISIBLE);
                imgPasswordVip.setVisibility(View.VISIBLE);
            }
        }
    }



    private void createPdf(String pwd,boolean bShare,boolean bCloseProgress,OnCreatePdfCallback callback){

        String outfile ="";
        String outpath="";
        // Sharing writes to the shared directory under the share name; saving writes to the PDF
        // directory under the document name.
        if(bShare) {
            outpath=mszSharePdfPath;
            outfile=mszSharePdfFileName;
        }
        else{
            outpath=mszPdfPath;
            outfile=mszPdfFileName;
        }
        outpath+=File.separator;


        // A fixed owner password and white A4 pages whose images keep their aspect ratio are used
        // for every PDF built here.
        String masterpwd = "PDF Maker";
        int pagecolor = Color.WHITE;
        String pagesize = "A4";
        String scaletype = "maintain_aspect_ratio";

        ArrayList<String> imagesUri = new ArrayList<>();
        int[] imagesize=null;
        for (int i = 0; i < mArrayDatas.size(); i++) {
            ImageFile idm = mArrayDatas.get(i);
            String imagePath=mArrayDatas.get(i).imagePath;
            // When sharing, each page's shared copy is used instead of its original file.
            if(bShare){
                imagePath=mArrayDatas.get(i).imageSharedPath;
            }
            imagesUri.add(imagePath);

            int[] size=BitmapUtils.getBitmapSize(imagePath);
            System.out.println("第"+(i+1)+"张图 宽="+size[0]+" 高="+size[1]);
            // A custom page size is kept only if the first image is wider than tall and every
            // later image has exactly its size. Example: 1600x900 then 1600x900 gives 1600x900
            // pages; a second 900x1600 clears it and A4 is used. A portrait first image never sets
            // it.
            if(i==0&& size[0]>size[1]){
                imagesize=size;
            }
            else if(i>0 && imagesize!=null){
                //与第一个图片的长度比较
                if(imagesize[0]!=size[0] || imagesize[1]!=size[1]){
                    imagesize=null;
                }
            }
        }



        ImageToPDFOptions imageToPDFOptions = new ImageToPDFOptions();
        imageToPDFOptions.setImagesUri(imagesUri);
        imageToPDFOptions.setPageSize(pagesize);
        imageToPDFOptions.setImageScaleType(scaletype);
        imageToPDFOptions.setPageNumStyle(null);
        imageToPDFOptions.setMasterPwd(masterpwd);
        imageToPDFOptions.setPageColor(pagecolor);
        imageToPDFOptions.setOutFileName(outfile);

        // Without a password the file is built with no user password; only the owner password
        // applies.
        if (!StringUtil.isEmpty(pwd)) {
            imageToPDFOptions.setPassword(pwd);
            imageToPDFOptions.setPasswordProtected(true);
        }

        if(imagesize!=null){
            //如果第一张照片的宽度大于高度,则以横屏的方式放进去
            imageToPDFOptions.setSize(imagesize[0],imagesize[1]);
        }


        try {
            new CreatePdf(imageToPDFOptions, outpath, mPdfFile, new OnPDFCreatedInterface() {
                @Override
                public void onPDFCreationStarted() {

                }

                @Override
                public void onPDFCreated(boolean success, String path) {
                // Callers that keep working after creation, such as single-image sharing, pass
                // false and close the dialog themselves.
                if(bCloseProgress) {
                    mProgressDlg.closeProgressDlg();
                }
                callback.onCreateSuccess(bCloseProgress,path);
                }
            }).execute();

        } catch (OutOfMemoryError outOfMemoryError) {
            outOfMemoryError.printStackTrace();
            Toast.makeText(mCtx, R.string.tip10, Toast.LENGTH_SHORT).show();
        } catch (Exception error) {
            error.printStackTrace();
            Toast.makeText(mCtx, R.string.tip10, Toast.LENGTH_SHORT).show();
        }


    }
    final void convertPdfSuccess(String szPdfPath){
        // Checks that the file exists before it is recorded; a missing file shows the tip10 toast
        // and nothing is saved.
        File f=new File(szPdfPath);
        if(!f.exists()){
            Toast.makeText(mCtx,R.string.tip10,Toast.LENGTH_SHORT).show();
            return;
        }
        PdfFile pdfFile=new PdfFile();
        // The stored name is the file name up to its last dot, so "Scan.pdf" becomes "Scan".
        pdfFile.fileName=f.getName().substring(0,f.getName().lastIndexOf("."));
        pdfFile.filePath=f.getAbsolutePath();
        pdfFile.lastModified=f.lastModified();
        pdfFile.length=f.length();
        // The first page's original image is the thumbnail, so the page list must not be empty
        // here.
        pdfFile.thumbPath=mArrayDatas.get(0).imagePath;
        pdfFile.pageNum=mArrayDatas.size();
        // the PDF was made with the document's password (handleImageAndCreatePdf)
        pdfFile.password=mPdfFile.password;
        if(DBService.getInstance().saveOrUpdate(pdfFile)){
            //保存数据库
            for(int i=0;i<mArrayDatas.size();i++){
                ImageFile imgFile=mArrayDatas.get(i);
                File image=new File(imgFile.imagePath);
                imgFile.pdfId=pdfFile.id;
                imgFile.id=0;
                imgFile.lastModified=image.lastModified();
                DBService.getInstance().saveOrUpdate(imgFile);
            }
        }
        // The success toast and the success screen follow even if the database save failed.
        Toast.makeText(mCtx,R.string.tip11,Toast.LENGTH_SHORT).show();
        CreateSuccessActivity.navThis(mCtx,pdfFile);
    }

    boolean bClicked=false;
    private PopupShareMenu.IOnShareMenuCallback onShareMenuCallback() {

        return new PopupShareMenu.IOnShareMenuCallback() {
            @Override
            public void onShareMenuClicked(PopupShareMenu.SHARE_MENU shareType) {
                // Maps each share-menu choice to its flow: merged single image, PDF file, or one
                // file per page.
                switch (shareType){
                    case SHARE_MENU_IMAGE:
                        //单张图片分享
                        shareToSingleImage();
                        break;
                    case SHARE_MENU_PDF:
                        //生成Pdf文件,执行
                        handleImageAndCreatePdf(true,mPdfFile, mArrayDatas, true, new OnCreatePdfCallback() {
                            @Override
                            public void onProgress(int iCurrentPage) {
                            }
                            @Override
                            public void onCreateSuccess(boolean bCloseProgress,String pdfpath) {
                                showShared(pdfpath);
                            }
                        });
                        break;
                    case SHARE_MENU_MUL_IMAGE:
                        //多张图片分享
                        shareToMulImage();
                        break;
                }
            }
        };
    }

    /**
     * 合并成一张后在分享
     */
    private void shareToSingleImage(){


        // A PDF is built first and its pages are then rendered back to bitmaps, so the merged
        // image shows what the PDF holds.
        handleImageAndCreatePdf(true, mPdfFile, mArrayDatas, false, new OnCreatePdfCallback() {
            @Override
            public void onProgress(int iCurrentPage) {

            }

            @Override
            public void onCreateSuccess(boolean bCloseProgress, String pdfpath) {

                PDFUtils pdfUtils = new PDFUtils(EditShareActivity.this);
                pdfUtils.reorderPdfPages(null, pdfpath, new OnPdfReorderedInterface() {
                    @Override
                    public void onPdfReorderStarted() {

                    }
                    @Override
                    public void onPdfReorderCompleted(List<Bitmap> arrayImages) {

                        // The dialog is closed here and in the failure branch, because this flow
                        // does not close it when the PDF is created.
                        mProgressDlg.closeProgressDlg();
                        // The rendered pages are joined into one bitmap, then saved at the chosen
                        // quality, and that file is shared.
                        Bitmap bitmap= com.example.pdfmaker.utils.BitmapUtils.combineBitmaps(1,arrayImages);

                        String path= com.example.pdfmaker.utils.BitmapUtils.saveBitmap(bitmap,"",mQuality);

                        showShared(path);
                    }

                    @Override
                    public void onPdfReorderFailed() {
                        mProgressDlg.closeProgressDlg();
                        Toast.makeText(mCtx, R.string.tip10, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

    }

    private void shareToMulImage(){

        mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... strings) {



                // Returns one path per page in page order; a watermarked page whose save returns
                // null is left out.
                ArrayList<String> arrayPaths = new ArrayList<>();
                for (int i = 0; i < mArrayDatas.size(); i++) {
                    ImageFile idm = mArrayDatas.get(i);

                    //已经添加了途改
                    if(idm.bitmapAntiTheft!=null){
                        String savedPath = com.example.pdfmaker.utils.BitmapUtils.saveBitmap(idm.bitmapAntiTheft,"",mQuality);
                        if(savedPath!=null){
                            arrayPaths.add(savedPath);
                        }

                    }
                    else {
                        //去水印处理
                        createWatermarkImage(idm, true, i);
                        arrayPaths.add(mArrayDatas.get(i).imageSharedPath);
                    }
                }
                return arrayPaths;
            }

            @Override
            public void onMainExecute(Object o) {
                // Receives the list that doInBackground returned.
                ArrayList<String> arrayPaths=(ArrayList<String>)o;
                //显示分享
                showMulShared(arrayPaths);
            }
        });
    }

    private void showMulShared(List<String> arrayImgPath){

        //分享效果获取内容
        ArrayList<Uri> fileUris = new ArrayList<>();
        for(String imgPath:arrayImgPath) {
            // A FileProvider content URI is needed to share files with other apps; the authority
            // must match the provider declared in the manifest.
            Uri uri = FileProvider.getUriForFile(
                    mCtx,
                    getPackageName() + ".provider",
                    new File(imgPath));

            fileUris.add(uri);
        }


        // Any image type is allowed and the app name is the chooser title.
        Share2.Builder builder=new Share2.Builder(this)
                .setContentType("image/*")
                .setTitle(getResources().getString(R.string.app_name))
                .setShareFileUris(fileUris);
        Share2 share2=builder.build();
        share2.shareBySystem();


    }

    public Bitmap getWatermarkBitmap(String imagePath,String addText,String color,int fontSize,int alpha) {
        // Canvas can draw only on a mutable bitmap, hence the mutable copy; RGB_565 drops the
        // alpha channel.
        Bitmap originalBitmap = BitmapFactory.decodeFile(imagePath).copy(Bitmap.Config.RGB_565, true);
        Bitmap bitmap=originalBitmap;
        Canvas canvas = new Canvas(bitmap);
        int width = bitmap.getWidth();
        int height = canvas.getHeight();
        Paint paint = new Paint();
        // Prefixes the alpha in hex to the colour digits: alpha 128 with "#FF0000" gives
        // "#80FF0000".
        paint.setColor(Color.parseColor(String.format("#%x%s",alpha,color.replace("#",""))));
        paint.setAntiAlias(true);
        // The size is in dp and converted to pixels, so the text looks the same size on any screen
        // density.
        paint.setTextSize(Utility.dip2px(mCtx, fontSize)); // 根据需要调整水印文本的大小


        // 获取文本宽度和高度


        Rect bounds = new Rect();
        paint.getTextBounds(addText, 0, addText.length(), bounds);

        int spacing = Utility.dip2px(mCtx, 6.0F);
        float scaling=1.2f;


        // The measured text box is shrunk by 1.2 to get the grid cell, and the spacing is grown by
        // the same factor.
        RectF newRectF = new RectF(bounds.left/scaling, bounds.top/scaling, bounds.right/scaling, bounds.bottom/scaling);

        // 计算水印文本的行间距和列间距
        float horizontalSpacing = newRectF.width() + spacing*scaling;
        // Rows are spaced by how much the width exceeds the height plus spacing. Example: 120x30
        // bounds give a 100x25 cell; with 6dp equal to 18px, spacing is 21.6, so columns are 121.6
        // apart and rows are 100 - 25 + 21.6 = 96.6 apart.
        float verticalSpacing = Math.max(newRectF.width(), newRectF.height()) - newRectF.height() + spacing*scaling;

        // 计算水印文本的行数和列数
        int numColumns = (int) Math.ceil((float) width / horizontalSpacing);
        // Rounds up so the grid covers the whole image; a 1080x1920 image with the spacing above
        // gets 9 columns and 20 rows.
        int numRows = (int) Math.ceil((float) height / verticalSpacing);

        // 计算整个文本块的宽度和高度
        float totalTextWidth = numColumns * newRectF.width() + (numColumns - 1) * spacing*scaling;
        float totalTextHeight = numRows * newRectF.height() + (numRows - 1) * verticalSpacing;

        // 计算文本块居中时的起始位置
        float startX = (width - totalTextWidth) / 2;
        // The grid is centred and can be larger than the image: with the example above, startX is
        // 3.6 and startY is about -207.7, so the edge rows are clipped.
        float startY = (height - totalTextHeight) / 2;


        // 在图像上绘制多个水印文本
        for (int i = 0; i < numRows; i++) {
            for (int j = 0; j < numColumns; j++) {
                // 旋转水印文本
                canvas.save();

                // 计算文字的起始位置
                float x = startX + j * newRectF.width() + j * spacing*scaling;
                float y = startY + i * newRectF.height() + i * verticalSpacing;

                // Each copy is turned 45 degrees about its own cell centre and drawn with its
                // baseline at the cell bottom.
                canvas.rotate(45, x + newRectF.width() / 2, y + newRectF.height() / 2);

                canvas.drawText(addText, 0, addText.length(), x, y + newRectF.height(), paint);
                canvas.restore();
            }
        }

        return bitmap;
    }

    //图片加上水印
    final void addImageAntiTheft(String addText,String color,int fontSize,int alpha){

        // Pages whose image file is missing keep any bitmap they already had.
        for(ImageFile imageFile:mArrayDatas){
            if(FileUtils.isFileExists(imageFile.imagePath)){
                // The watermarked bitmap is kept in memory on the ImageFile and not written to
                // disk here.
                imageFile.bitmapAntiTheft=getWatermarkBitmap(imageFile.imagePath,addText,color,fontSize,alpha);
            }
        }
        mAdapterImage.notifyDataSetChanged();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mCtx.unregisterReceiver(mBroadcastRecv);
    }

    BroadcastReceiver mBroadcastRecv = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // After a subscription succeeds, the previews and badges are redrawn so the VIP-only
            // items hide.
            if (intent.getAction().equals("ACTION_SUBSCRIBE_SUCCESS")) {
                mAdapterImage.notifyDataSetChanged();
                refreshVipIcon();
            }
        }
    };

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
            // Rows are recycled; the click listeners and visibility are set again each time a row
            // is bound.
            ImageFile imgDm = mArrayDatas.get(position);
            if (convertView == null) {
                convertView = getView(R.layout.item_watermark_preview);
            }

            //水印的显示
            TextView tv_watermark = convertView.findViewById(R.id.tv_watermark);
            LottieAnimationView lot_animation=convertView.findViewById(R.id.lot_animation);
            ImageView img_preview = convertView.findViewById(R.id.img_preview);

            //Vip移除广告图标
            LinearLayout ll_vip_container = convertView.findViewById(R.id.ll_vip_container);
            // Both the VIP container and the remove icon log the same event and open the
            // subscription screen with the same source tag.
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


            //已经订阅成功,不显示
            if(GlobalSetting.isVip){
                img_remove_watermark.setVisibility(View.GONE);
                tv_watermark.setVisibility(View.GONE);
                ((View)tv_watermark.getParent()).setVisibility(View.GONE);

                rl_remove_tips.setVisibility(View.GONE);
            }

            //除了第一个,其他都不显示
            if(position>0){
                rl_remove_tips.setVisibility(View.GONE);
            }
            else if(!GlobalSetting.isVip){
                rl_remove_tips.setVisibility(View.VISIBLE);
            }

            // A watermarked bitmap wins; otherwise the page's view path is loaded.
            if(imgDm.bitmapAntiTheft!=null){
                img_preview.setImageBitmap(imgDm.bitmapAntiTheft);

            }
            else {
                String imagePath = mArrayDatas.get(position).getViewImagePath();
                // Memory and disk caching are turned off, so an image rewritten at the same path
                // shows its current content, not a cached copy.
                Glide.with(mCtx)
                        .load(imagePath).skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(img_preview);
            }
            return convertView;
        }

    }

}
