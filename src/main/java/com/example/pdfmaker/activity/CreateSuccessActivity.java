/*
 * Shows the name and folder of a newly created PDF, offers to open or share it, and sends the user
 * to NewTabMainActivity on back. navThis passes the PdfFile as an extra. Each onResume runs
 * initData, which fills the labels the first time the extra is seen, removes it, and schedules a
 * message two seconds later. The main-thread handler then shows a rating dialog unless the
 * "isRated" preference equals "1". onPause cancels the pending message, so the dialog appears only
 * if the screen stays in front for the full delay.
 */
package com.example.pdfmaker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.common.LauncherUtil;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.nativetemplates.TemplateView;
import com.example.pdfmaker.service.FileService;
import com.example.pdfmaker.vo.PdfFile;

import java.io.File;

import org.xutils.view.annotation.ViewInject;

public class CreateSuccessActivity extends BaseActivity {

    @ViewInject(R.id.backView)
    private ImageView backView;
    @ViewInject(R.id.toolbarView)
    private RelativeLayout toolbarView;
    @ViewInject(R.id.openView)
    private TextView openView;
    @ViewInject(R.id.shareView)
    private TextView shareView;
    @ViewInject(R.id.fileNameView)
    private TextView fileNameView;
    @ViewInject(R.id.folderNameView)
    private TextView folderNameView;
    private PdfFile pdfFile;
    /**
     * Created in initView and used by both the open and share actions.
     */
    private FileService fileService;
    @ViewInject(R.id.my_template)
    TemplateView my_template;
    @ViewInject(R.id.card_container)
    CardView card_container;

    /**
     * Uses plain startActivity, so no result comes back to the caller.
     */
    public static void navThis(Context currActivity, PdfFile pdfFile) {
        Intent intent = new Intent();
        intent.setClass(currActivity, CreateSuccessActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("pdfFile", pdfFile);
        intent.putExtras(bundle);
        currActivity.startActivity(intent);
    }

    @Override
    protected void initView() {
        super.initView();
        fileService = new FileService();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes to NewTabMainActivity rather than the previous screen and finishes this
                // one. The back key does the same in onKeyUp.
                Intent intent = new Intent(CreateSuccessActivity.this, NewTabMainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        openView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("SCANNER_CONVERTED_OPEN", null);
                // With no PdfFile loaded, the tap only logs the event. A file without a password
                // opens directly in ViewActivity and this screen finishes. A file with a password
                // goes to the FileService password window instead.
                if (pdfFile != null) {
                    if (StringUtil.isEmpty(pdfFile.password)) {
                        Intent intent = new Intent();
                        intent.setClass(CreateSuccessActivity.this, ViewActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("pdfFile", pdfFile);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        finish();
                    } else {
                        fileService.showPassword2Window(CreateSuccessActivity.this, pdfFile, 0, null);
                    }
                }
            }
        });
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("SCANNER_CONVERTED_SHARE", null);
                fileService.share(CreateSuccessActivity.this, pdfFile);
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Handles back on key release and returns true so the default back behaviour is skipped.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            Intent intent = new Intent(this, NewTabMainActivity.class);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void initData() {
        LauncherUtil.finishAcvivity();
        mFirebaseAnalytics.logEvent("SCANNER_CONVERTED_DISPLAY", null);
        // The extra is read once and then removed, so later resumes keep the existing pdfFile and
        // labels. For a filePath of /docs/a/report.pdf, the labels read report.pdf and /docs/a.
        PdfFile newPdfFile = (PdfFile) getIntent().getSerializableExtra("pdfFile");
        if (newPdfFile != null) {
            pdfFile = newPdfFile;
            File file = new File(pdfFile.filePath);
            fileNameView.setText(file.getName());
            folderNameView.setText(file.getParent());
            getIntent().removeExtra("pdfFile");
        }
        // Scheduled on every resume, not only the first. onPause removes it if the screen leaves
        // before 2000 ms pass.
        handler.sendEmptyMessageDelayed(0,2000);
    }
    /**
     * The handler is bound to the main looper, so handleMessage and the dialog it opens run on the
     * UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    // Putting the literal first means a null preference counts as not yet rated.
                    // Any exception from showRateDialog is printed and swallowed, so the screen
                    // stays up.
                    if (!"1".equals(CreateSuccessActivity.this.getSharedPreferences("isRated"))){
                         try {
                           showRateDialog();

                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mk_activity_create_success);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        initData();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling here keeps the delayed rating prompt from firing while the activity is paused
        // or finishing.
        handler.removeMessages(0);
    }
}
