/*
 * Shows a document's page images as a vertical list with a "current/total" page counter and a
 * share action that creates or updates the PDF. The intent written by start supplies the source
 * tag, the document and the pages. onBaseCreate drops a trailing add-marker entry, so imageCount
 * counts only real pages. The adapter reports watermark taps through onDeleteWatermark, which
 * opens the VIP screen or shows a reward tip. A RewardCloseMsg from source 2 then turns on
 * temporary removal, which the next share applies through GlobalSetting.canTempRemoWatermark.
 */
package com.example.pdfmaker.activity.tools;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ThreadUtils;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.adapter.PdfPreviewAdapter;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.callback.OnCreatePdfCallback;
import com.example.pdfmaker.callback.OnDeleteWatermarkCallback;
import com.example.pdfmaker.model.RewardCloseMsg;
import com.example.pdfmaker.utils.BindEventBus;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.RichCountryUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_pdf_preview)
@BindEventBus
public class PdfPreviewActivity extends BaseFragmentActivity implements OnLoadCompleteListener, OnPageErrorListener, OnDeleteWatermarkCallback {

    @ViewInject(R.id.rv_pdf_review)
    RecyclerView rv_pdf_review;

    @ViewInject(R.id.ll_share)
    LinearLayout ll_share;

    @ViewInject(R.id.tv_title)
    TextView tv_title;

    @ViewInject(R.id.tv_page_num)
    TextView tv_page_num;

    private LinearLayoutManager mLayoutManager;
    private PdfPreviewAdapter mAdapter;

    private String mszFrom;
    private ArrayList<ImageFile> mArrayImageFiles;
    private PdfFile mPdfFile;

    /**
     * imageCount is the real page count after the marker is removed; the scroll listener compares
     * against it to detect the last page.
     */
    private int imageCount = 0;
    /**
     * This is the zero-based index last shown in the counter; it lets onScrolled skip redundant
     * text updates.
     */
    private int currentPage = 0;

    /**
     * Set once a reward-close message arrives; nothing in this class clears it.
     */
    private boolean hasShowReward = false;

    /**
     * The counter reads "pageNumber/total", for example "3/10". Nothing is written when the list
     * is null or empty.
     */
    private void setPageNumber(int pageNumber){
        if (mArrayImageFiles != null) {
            int allNumber = mArrayImageFiles.size();
            if (allNumber > 0) {
                tv_page_num.setText(pageNumber + "/" + allNumber);
            }
        }
    }

    /**
     * The page list is cast to Serializable for the extra, so the runtime list must be
     * serializable; pdfFile may be null and is then left out.
     */
    public static void start(Context context, String from , PdfFile pdfFile, List<ImageFile> arrayImagePaths){
        Intent intent = new Intent(context, PdfPreviewActivity.class);
        intent.putExtra("from",from);
        if (pdfFile != null) {
            intent.putExtra("pdfFile",pdfFile);
        }
        intent.putExtra("arrayImages", (Serializable) arrayImagePaths);
        context.startActivity(intent);
    }

    @Override
    public void onBaseCreate() {
        mszFrom = mIntent.getStringExtra("from");
        mArrayImageFiles = (ArrayList<ImageFile>) mIntent.getSerializableExtra("arrayImages");
        mPdfFile = (PdfFile) mIntent.getSerializableExtra("pdfFile");

        if (mArrayImageFiles != null) {
            //需要去掉最后一个自定义的数据'非图片数据'
            int size = mArrayImageFiles.size();
            // Only a trailing entry that reports isAddMark is removed; a list without the marker
            // is kept whole.
            if (size > 0 && mArrayImageFiles.get(size - 1).isAddMark()) {
                mArrayImageFiles.remove(size - 1);
            }

            imageCount = mArrayImageFiles.size();
        }
    }

    @Override
    public void initControl() {
        FirebaseUtils.logEvent("PDFPREVIEW_DISPLAY");
        if (mPdfFile != null) {
            tv_title.setText(mPdfFile.fileName);
        }

        ll_share.setOnClickListener(v -> {
            FirebaseUtils.logEvent("PDFPREVIEW_SHARE_TAP");

            // The global flag is raised just before the PDF is built and cleared in the success
            // callback, so the temporary watermark removal covers only this share.
            if(hasShowReward) {
                GlobalSetting.canTempRemoWatermark = true;
            }
            //生成/更新PDF文件
            handleImageAndCreatePdf(true, mPdfFile, mArrayImageFiles, true, new OnCreatePdfCallback() {
                @Override
                public void onProgress(int percent) {

                }

                @Override
                public void onCreateSuccess(boolean bSuccess, String szPdfFile) {
                    showShared(szPdfFile);
                    GlobalSetting.canTempRemoWatermark = false;
                }

            });
        });

        setPageNumber(1);
    }

    @Override
    public void initData() {
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false);
        rv_pdf_review.setLayoutManager(mLayoutManager);
        rv_pdf_review.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(newState == RecyclerView.SCROLL_STATE_IDLE) {

                    // onScrolled tracks the first visible item, which cannot reach the last page
                    // when several pages fit on screen. This idle check fills that gap: with 10
                    // pages, index 9 fully visible shows "10/10" and sets currentPage to 9.
                    int lastVisiblePosition = mLayoutManager.findLastCompletelyVisibleItemPosition();

                    //划到最后一页，单独适配
                    if (lastVisiblePosition == imageCount - 1) {
                        setPageNumber(imageCount);
                        currentPage = lastVisiblePosition;
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The counter shows the first visible index plus one and is redrawn only when that
                // index changes.
                int position = mLayoutManager.findFirstVisibleItemPosition();
                if (currentPage != position) {
                    setPageNumber(position + 1);
                    currentPage = position;
                }
            }
        });

        mAdapter = new PdfPreviewAdapter(this, mPdfFile,mArrayImageFiles,this);
        rv_pdf_review.setAdapter(mAdapter);

        // 延迟显示去水印提示
        ThreadUtils.getMainHandler().postDelayed(() -> {
            // The tip is posted 150 ms later, so the activity may already be closing by then; the
            // check avoids showing it over a finishing screen.
            if(!isDestroyed() && !isFinishing())
                ViewUtils.showRewardRemoveWatermarkTip(PdfPreviewActivity.this, false, true);
        }, 150);
    }

    @Override
    public void loadComplete(int nbPages) {

    }

    @Override
    public void onPageError(int page, Throwable t) {

    }

    @Override
    public void onBackClick(View view) {
        FirebaseUtils.logEvent("PDFPREVIEW_BACK_TAP");
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While the user is VIP, every resume rebinds all pages.
        if(GlobalSetting.isVip) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDeleteWatermark() {
        FirebaseUtils.logEvent("PDFPREVIEW_DELETEWATERMARK_TAP");
        // Users in a rich country always go to the VIP screen. Others see the reward tip only when
        // the reward A/B test is on, and go to the VIP screen otherwise.
        if(RichCountryUtils.getInstance().isRichCountry()) {
            VipActivity.navThis(mCtx,"pdfPreview_watermark");
        } else {
            if (SpUtils.isRewardAdRemoveWMABAdTest()) {
                ViewUtils.showRewardRemoveWatermarkTip(this, true, false);
                FirebaseUtils.logEvent("ABT_WATERMARK_A_PDFPREVIEW_WATERMARK_TAP");
            } else {
                VipActivity.navThis(mCtx,"pdfPreview_watermark");
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RewardCloseMsg msg) {
        if(msg != null) {
            // Only source 2 acts: the adapter switches to temporary watermark removal, and
            // hasShowReward makes the next share build the PDF the same way.
            switch (msg.getFrom()) {
                case 2:
                    mAdapter.setTempRemoveWatermark(true);
                    hasShowReward = true;
                    break;
            }
        }
    }
}
