/*
 * Displays a PDF from a PdfFile passed in the intent, using PDFView, with a page counter and
 * buttons whose menu, edit and share actions go to FileService. Each onResume calls initData,
 * which loads the extra and then removes it, so the document is reloaded only when a new intent
 * brings one; onNewIntent stores that intent for it. The first time a file's page count is
 * learned, it is saved to the database. Back, by button or by key, opens NewTabMainActivity and
 * finishes this one.
 */
package com.example.pdfmaker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.common.LauncherUtil;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.FileService;
import com.example.pdfmaker.vo.PdfFile;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;

import java.io.File;

import org.xutils.view.annotation.ViewInject;

public class ViewActivity extends BaseActivity implements OnPageChangeListener,
        OnLoadCompleteListener, OnPageErrorListener {

    @ViewInject(R.id.pdfView)
    private PDFView pdfView;
    @ViewInject(R.id.toolbarView)
    private RelativeLayout toolbarView;
    @ViewInject(R.id.bottomView)
    private RelativeLayout bottomView;
    @ViewInject(R.id.backView)
    private ImageView backView;
    @ViewInject(R.id.moreView)
    private ImageView moreView;
    @ViewInject(R.id.pageNumView)
    private TextView pageNumView;
    @ViewInject(R.id.editView)
    private TextView editView;
    @ViewInject(R.id.shareView)
    private TextView shareView;
    /**
     * Tracks the page viewed; reset to the first page when another document is opened.
     */
    private Integer pageNumber = 0;
    private PdfFile pdfFile;
    private FileService fileService;

    @Override
    protected void initData() {
        PdfFile pdfFile = (PdfFile) getIntent().getSerializableExtra("pdfFile");
        // After the first load the extra is removed, so a plain resume returns here and keeps the
        // document and page on screen.
        if (pdfFile == null) {
            return;
        }
        // A second document starts from its first page; the first load uses pageNumber's initial
        // 0.
        if (this.pdfFile != null) {
            pageNumber = 0;
        }
        this.pdfFile = pdfFile;
        pdfView.setBackgroundColor(this.getResources().getColor(R.color.dark));
        File file = new File(pdfFile.filePath);
        // Loading is asynchronous; loadComplete, onPageChanged and onPageError on this activity
        // receive its callbacks.
        pdfView.fromFile(file)
                .defaultPage(pageNumber)
                .onPageChange(this)
                .password(pdfFile.password)
                .enableAnnotationRendering(true) // 渲染注释
                .onLoad(this)
                .spacing(10) // 页面之间的空间（以dp为单位）
                .onPageError(this)
                .load();
        // Removing the extra marks it as consumed, so the next onResume does not reload the same
        // file.
        getIntent().removeExtra("pdfFile");
    }

    @Override
    protected void initView() {
        super.initView();
        LauncherUtil.addAcvivity(this);
        fileService = new FileService();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ViewActivity.this, NewTabMainActivity.class);
                ViewActivity.this.startActivity(intent);
                ViewActivity.this.finish();
            }
        });
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileService.showFilePopwindow(ViewActivity.this, pdfFile, null);
            }
        });
        editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileService.editPdfFile(ViewActivity.this, pdfFile);
            }
        });
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileService.share(ViewActivity.this, pdfFile);
            }
        });
    }

    @Override
    public void loadComplete(int nbPages) {
        // The label starts at page 1, and onPageChanged updates it later. A pageNum of 0 means the
        // count was never stored, so it is set once and saved; for example, a 12-page file stores
        // 12.
        pageNumView.setText("1/" + nbPages);
        if (pdfFile.pageNum == 0) {
            pdfFile.pageNum = nbPages;
            DBService.getInstance().saveOrUpdate(pdfFile);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mk_activity_view);
        // Listeners are set up here, while initData runs from onResume, so they exist before the
        // first document loads.
        initView();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back behaves like backView: it opens the main tab screen and finishes; every
                // other key goes to the superclass.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    Intent intent = new Intent(this, NewTabMainActivity.class);
                    startActivity(intent);
                    this.finish();
                    return true;
                }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the new extra visible to initData, which runs next in onResume.
        setIntent(intent);
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        pageNumber = page;
        // page is zero-based, so the label adds 1; for example, page 0 of 5 shows 1/5.
        pageNumView.setText((pageNumber + 1) + "/" + pageCount);
    }

    @Override
    public void onPageError(int page,Throwable t) {
        // Page errors are only printed, and the viewer carries on.
        t.printStackTrace();
    }

    @Override
    public void onResume() {
        super.onResume();
        initData();
    }
}
