/*
 * Shows and edits the output settings of one PDF document: password, page numbering, orientation,
 * page size, quality and margin. onBaseCreate reads the PdfFile from the launching intent along
 * with its PdfConfigModel. initData paints each subtitle from that model. The click handlers
 * change the shared mPdfConfigModel through dialogs or the page-size screen, then refresh the
 * matching subtitle. A password change is written to the database at once, but the config model is
 * stored only when the user leaves by the toolbar back button or the device back key, and both
 * exits return the PdfFile as the result.
 */
package com.example.pdfmaker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.JsonToEntity;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.PdfConfigModel;
import com.example.pdfmaker.vo.PdfFile;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_pdf_setting)
public class PdfSettingActivity extends BaseFragmentActivity {
    @ViewInject(R.id.ll_pdf_password)
    LinearLayout ll_pdf_password;
    @ViewInject(R.id.ll_pdf_page_number)
    LinearLayout ll_pdf_page_number;
    @ViewInject(R.id.ll_pdf_page_direction)
    LinearLayout ll_pdf_page_direction;
    @ViewInject(R.id.ll_pdf_page_size)
    LinearLayout ll_pdf_page_size;
    @ViewInject(R.id.ll_pdf_page_quality)
    LinearLayout ll_pdf_page_quality;
    @ViewInject(R.id.switch_margin)
    Switch switch_margin;

    PdfFile mPdfFile;
    PdfConfigModel mPdfConfigModel;

    @ViewInject(R.id.tv_page_num_subtitle)
    TextView tv_page_num_subtitle;
    @ViewInject(R.id.tv_pdf_direction_subtitle)
    TextView tv_pdf_direction_subtitle;
    @ViewInject(R.id.tv_pagesize_subtitle)
    TextView tv_pagesize_subtitle;
    @ViewInject(R.id.tv_pdf_quality_subtitle)
    TextView tv_pdf_quality_subtitle;

    /**
     * Starts this screen for a result under request code 0x115. ctx is cast to Activity, so it
     * must be one. The PdfFile travels as the "pdfFile" extra that onBaseCreate reads.
     */
    public static void navThis(Context ctx, PdfFile pdfFile) {
        Intent intent = new Intent(ctx, PdfSettingActivity.class);
        intent.putExtra("pdfFile", pdfFile);
        ((Activity) ctx).startActivityForResult(intent, 0x115);
    }

    final void refreshPageNum() {
        String[] array_page_number_item = mCtx.getResources().getStringArray(R.array.array_page_number_item);
        // number is used directly as an index into the string array, so it must lie within the
        // array's bounds; direction and quality are used the same way below.
        tv_page_num_subtitle.setText(array_page_number_item[mPdfConfigModel.number]);
    }

    final void refreshPdfDirection() {
        String[] array_pdf_direction = mCtx.getResources().getStringArray(R.array.array_pdf_direction);
        tv_pdf_direction_subtitle.setText(array_pdf_direction[mPdfConfigModel.direction]);
    }

    private void refreshPdfPageSize() {
        String[] arrayPdfPageSize = mCtx.getResources().getStringArray(R.array.arrayPdfPageSize);
        // Shows the first entry whose text begins with the stored pageSize, with its commas
        // replaced by spaces. If no entry matches, the subtitle keeps whatever text it had.
        for (String arrayPageSize : arrayPdfPageSize) {
            if (arrayPageSize.startsWith(mPdfConfigModel.pageSize)) {
                tv_pagesize_subtitle.setText(arrayPageSize.replace(",", " "));
                break;
            }
        }
    }

    final void refreshPdfQuality() {
        String[] array_pdf_quality = mCtx.getResources().getStringArray(R.array.array_pdf_quality);
        tv_pdf_quality_subtitle.setText(array_pdf_quality[mPdfConfigModel.quality]);
    }

    final void resetPasswordSuccess(String pwd, PdfFile pdfFile) {
        // Writes the new password to the row with this file's id and also sets it on the in-memory
        // PdfFile, so the object returned when leaving carries the new value.
        DBService.getInstance().updatePwd(pwd, pdfFile.id);
        pdfFile.password = pwd;
        Utility.toastMakeSuccess(mCtx, mCtx.getResources().getString(R.string.password_reset_success));
    }

    private void savePdfConfig() {
        String json = JsonToEntity.entityToJson(mPdfConfigModel);
        // The config is stored in two places: as JSON on this file's database row, and through
        // savePdfSettingConfig.
        DBService.getInstance().updatePdfConfig(json, mPdfFile.id);
        PdfConfigModel.savePdfSettingConfig(mPdfConfigModel);
    }

    @Override
    public void initControl() {
        FirebaseUtils.logEvent("PDFSET_DISPLAY");
        this.setStatusTitle(getResources().getString(R.string.pdf_setting));
        ll_pdf_password.setOnClickListener(v -> {
            FirebaseUtils.logEvent("PDFSET_PASSWORD_TAP");
            // With no password yet, the reset dialog opens directly; otherwise the tips dialog is
            // shown. Both call resetPasswordSuccess with the entered password.
            if (Utility.isNullOrEmpty(mPdfFile.password)) {
                ViewUtils.showResetPwd(mCtx, new BaseDialogView.IOnClickedWithParamCallback() {
                    @Override
                    public void onOk(String pwd) {
                        resetPasswordSuccess(pwd, mPdfFile);
                    }
                });
            } else {
                ViewUtils.showResetPwdTips(mCtx, new BaseDialogView.IOnClickedWithParamCallback() {
                    @Override
                    public void onOk(String pwd) {
                        resetPasswordSuccess(pwd, mPdfFile);
                    }
                });
            }

        });
        ll_pdf_page_number.setOnClickListener(v -> {
            FirebaseUtils.logEvent("PDFSET_PDFNUMBER_TAP");
            // Page numbering can only be edited by VIP users; everyone else is sent to VipActivity
            // with the "PdfSetting" tag.
            if (GlobalSetting.isVip) {
                ViewUtils.showPdfNumber(mCtx, mPdfConfigModel, new BaseDialogView.IOnClickedWithObjectParamCallback() {
                    @Override
                    public void onOk(Object obj) {
                        PdfConfigModel data = (PdfConfigModel) obj;
                        // Only the number field is copied from the dialog's model, so every other
                        // setting in mPdfConfigModel stays as it was.
                        mPdfConfigModel.number = data.number;
                        FirebaseUtils.logEvent("PDFSET_PDFNUMBER_" + data.number);
                        refreshPageNum();
                    }
                });
            } else {
                VipActivity.navThis(mCtx, "PdfSetting");
            }
        });

        ll_pdf_page_direction.setOnClickListener(v -> {
            FirebaseUtils.logEvent("PDFSET_DIRECTION_TAP");
            ViewUtils.showPdfDirection(mCtx, mPdfConfigModel, new BaseDialogView.IOnClickedWithObjectParamCallback() {
                @Override
                public void onOk(Object obj) {
                    PdfConfigModel data = (PdfConfigModel) obj;
                    mPdfConfigModel.direction = data.direction;
                    FirebaseUtils.logEvent("PDFSET_DIRECTION_" + data.direction);
                    refreshPdfDirection();
                }
            });
        });

        ll_pdf_page_size.setOnClickListener(v -> {
            FirebaseUtils.logEvent("PDFSET_PAGESIZE_TAP");
            // onActivityResult updates pageSize from a result under request code 0x110 that
            // carries a "pdfConfig" extra.
            PdfPageSizeActivity.navThis(mCtx, mPdfConfigModel);
        });
        ll_pdf_page_quality.setOnClickListener(v -> {
            FirebaseUtils.logEvent("PDFSET_PDFQUALITY_TAP");
            ViewUtils.showPdfQuality(mCtx, mPdfConfigModel, new BaseDialogView.IOnClickedWithObjectParamCallback() {
                @Override
                public void onOk(Object obj) {
                    PdfConfigModel data = (PdfConfigModel) obj;
                    mPdfConfigModel.quality = data.quality;
                    FirebaseUtils.logEvent("PDFSET_PDFQUALITY_" +data.quality);
                    refreshPdfQuality();
                }
            });
        });

        switch_margin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The margin is stored as an int flag: 1 when checked, 0 when unchecked.
                mPdfConfigModel.margin = isChecked ? 1 : 0;
                if (isChecked)
                    FirebaseUtils.logEvent("PDFSET_MARGIN_OPEN");
                else
                    FirebaseUtils.logEvent("PDFSET_MARGIN_CLOSED");
            }
        });
    }

    @Override
    public void initData() {
        // Colours pair with states by position. The first applies to the checked state; the second
        // pairs with the empty state set, which matches any other state.
        int[] thumb = new int[]{Color.parseColor("#FF297EE6"), Color.parseColor("#FFA6ACB3")};
        int[] track = new int[]{Color.parseColor("#297EE6"), Color.parseColor("#A6ACB3")};

        int[][] states = new int[2][];
        states[0] = new int[]{android.R.attr.state_checked};
        states[1] = new int[]{};

        ColorStateList thumbList = new ColorStateList(states, thumb);
        ColorStateList trackList = new ColorStateList(states, track);
        // The tint lists are set only on API 23 and later, so older devices keep the default
        // switch colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch_margin.setThumbTintList(thumbList);
            switch_margin.setTrackTintList(trackList);
        }

        refreshPageNum();
        refreshPdfDirection();
        refreshPdfQuality();
        refreshPdfPageSize();
        // The switch is only ever turned on here. When margin is 0 it keeps the checked state from
        // the layout.
        if(mPdfConfigModel.margin == 1) {
            switch_margin.setChecked(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0x110:
                    if (data != null) {
                        // Only pageSize is taken from the returned model, so the other settings
                        // edited on this screen are kept. The extra is cast and dereferenced
                        // without a null check.
                        PdfConfigModel model = (PdfConfigModel) data.getSerializableExtra("pdfConfig");
                        mPdfConfigModel.pageSize = model.pageSize;
                        this.refreshPdfPageSize();
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackClick(View v) {
        FirebaseUtils.logEvent("PDFSET_BACK_TAP");
        // Saves the config before setting the result and finishing, so the caller gets a stored
        // config and the PdfFile, including any password changed here.
        this.savePdfConfig();
        Intent intent = new Intent();
        intent.putExtra("pdfFile", mPdfFile);
        this.setResult(RESULT_OK, intent);
        super.onBackClick(v);
    }

    @Override
    public void onBackPressed() {
        logDeviceBack("PDFSetting");
        // Same save-and-return sequence as onBackClick, so both ways of leaving persist the
        // settings.
        this.savePdfConfig();
        Intent intent = new Intent();
        intent.putExtra("pdfFile", mPdfFile);
        this.setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void onBaseCreate() {
        mPdfFile = (PdfFile) mIntent.getSerializableExtra("pdfFile");
        // Every refresh method and click handler dereferences mPdfConfigModel, so they depend on
        // this assignment having run.
        mPdfConfigModel = mPdfFile.readPdfConfig();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
