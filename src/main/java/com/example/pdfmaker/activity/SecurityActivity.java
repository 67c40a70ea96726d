/*
 * Security settings screen with two switches: an app lock backed by a PIN stored in DBService
 * under ConstValue.PN_PIN, and a file/folder lock backed by a password kept through SpUtils. Each
 * switch's click handler saves the new flag, enables or dims its change row, and then routes to
 * the PIN screen or to a password dialog. Turning a lock off while a secret exists puts the switch
 * back on until the secret is confirmed. mIsClickedClose carries a pending app-lock close across
 * AppLockPinActivity to onActivityResult. onResume switches off any lock whose secret is empty, so
 * a cancelled setup leaves that lock off.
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

import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.SystemParamModel;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 安全性设置
 */
@ContentView(R.layout.activity_security)
public class SecurityActivity extends BaseFragmentActivity {
    @ViewInject(R.id.switch_app_lock)
    Switch switch_app_lock;
    @ViewInject(R.id.switch_folder_lock)
    Switch switch_folder_lock;

    @ViewInject(R.id.ll_change_pin)
    LinearLayout ll_change_pin; //修改pin
    @ViewInject(R.id.ll_change_pwd)
    LinearLayout ll_change_pwd; //修改密码

    /**
     * Set only when the user starts turning the app lock off while a PIN exists; onActivityResult
     * reads it and clears it on every result.
     */
    boolean mIsClickedClose = false;
    @Override
    public void onBaseCreate() {

    }

    public static void navThis(Context context )
    {
        context.startActivity(new Intent(context,SecurityActivity.class));
    }

    /**
     * Shows the change-password row at full opacity and enabled when the file/folder lock is on,
     * and dims it to 40% and disables it when off; the switch itself is not touched.
     */
    final void refreshFileFolderLocked(boolean val)
    {
        if(val)
        {
            ll_change_pwd.setAlpha(1.0f);
            ll_change_pwd.setEnabled(true);
        }
        else
        {
            ll_change_pwd.setAlpha(0.4f);
            ll_change_pwd.setEnabled(false);
        }
    }

    /**
     * Same as refreshFileFolderLocked, but for the change-PIN row and the app lock.
     */
    private void refreshUseAppLock(boolean val)
    {
        if(val)
        {
            ll_change_pin.setAlpha(1.0f);
            ll_change_pin.setEnabled(true);
        }
        else
        {
            ll_change_pin.setAlpha(0.4f);
            ll_change_pin.setEnabled(false);
        }
    }
    @Override
    public void initControl()
    {
        FirebaseUtils.logEvent("SECURITY_DISPLAY");
        setStatusTitle(R.string.security);

        // Only the true case is applied here, so a stored false leaves the switch as the layout
        // set it.
        if(SpUtils.getUserAppLock())
            switch_app_lock.setChecked(true);

        if(SpUtils.getUseFileFolderLock())
            switch_folder_lock.setChecked(true);

        // The rows are refreshed from the switches after the stored flags are applied, so each row
        // matches its switch.
        refreshUseAppLock(switch_app_lock.isChecked());

        refreshFileFolderLocked(switch_folder_lock.isChecked());

        ll_change_pin.setOnClickListener((view)->{
            FirebaseUtils.logEvent("SECURITY_APPLOCK_CHANGE_TAP");
            DBService ds = DBService.getInstance();
            String pin = ds.getSystemParamByKey(ConstValue.PN_PIN);

            // A missing PIN opens AppLockPinActivity with mode 1, the same mode the app-lock
            // switch uses to create a PIN; an existing PIN opens it with mode 3.
            if(Utility.isNullOrEmpty(pin))
                AppLockPinActivity.navThis(mCtx,1);
            else
                AppLockPinActivity.navThis(mCtx,3);
        });
        // With a stored password, only the onOk callback of the entry dialog opens the create
        // dialog. Both create dialogs get a null callback, so this screen does not react to their
        // outcome.
        ll_change_pwd.setOnClickListener((view)->{
            FirebaseUtils.logEvent("SECURITY_FILELOCK_CHANGE_TAP");
            String enterd_pwd = SpUtils.getUseFileFolderPwd();
            //如果之前没有创建密码，直接让创建密码就行了
            if(Utility.isNullOrEmpty(enterd_pwd))
            {
                ViewUtils.showCreateAPassword(mCtx,null);
            }else
            {
                //先验证之前的密码，正确后再让修改密码

                ViewUtils.showEnterFileFolderPwd(mCtx, new BaseDialogView.IOnClickedWithParamCallback() {
                    @Override
                    public void onOk(String val) {
                        ViewUtils.showCreateAPassword(mCtx,null);
                    }
                });


            }

        });
        // These listeners are empty on purpose; all handling is in the click listeners. Click
        // listeners run only on user taps and not on the setChecked calls made in code, so the
        // code can correct the switch without re-entering its own handler.
        switch_app_lock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });

        switch_app_lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // By the time onClick runs, the tap has already toggled the switch, so isChecked
                // gives the new state.
                boolean val = switch_app_lock.isChecked();

                FirebaseUtils.logEvent("SECURITY_APPLOCK_TAP");
                // The flag is saved before the PIN check; turning off with a PIN puts it back on
                // below until the PIN is entered. onResume turns it back off if no PIN is stored
                // after the user returns.
                SpUtils.setUserAppLock(val);
                refreshUseAppLock(val);
                //开关状态有变化,现在开或者现在关
                //关了，需要检查，如果有PIN，就关不了
                //如果开，需要设置PIN
                DBService ds = DBService.getInstance();
                String pin = ds.getSystemParamByKey(ConstValue.PN_PIN);
                if(val)
                {  //如果开，需要设置PIN

                    // With a PIN already stored, turning the lock on needs no further step.
                    if(Utility.isNullOrEmpty(pin))
                    {
                        AppLockPinActivity.navThis(mCtx,1);
                    }
                }else
                {   //如果关，就判断有没有pin
                    // Turning the lock off while a PIN exists must go through the PIN screen. The
                    // switch and the lock are put back on and mIsClickedClose records the pending close.
                    if(!Utility.isNullOrEmpty(pin))
                    {
                        //说明之前有PIN，现在是要关
                        switch_app_lock.setChecked(true);
                        SpUtils.setUserAppLock(true);
                        refreshUseAppLock(true);
                        mIsClickedClose = true;
                        // The result of the PIN screen comes back to onActivityResult, which turns
                        // the lock off only if mIsClickedClose is still set.
                        AppLockPinActivity.navThis(mCtx,22);
                    }
                }
            }
        });

        switch_folder_lock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });

        // Follows the app-lock pattern, but the password is created and checked in dialogs on this
        // screen instead of in a separate activity.
        switch_folder_lock.setOnClickListener((view)->{
            boolean val = switch_folder_lock.isChecked();

            FirebaseUtils.logEvent("SECURITY_FILELOCK_TAP");

            SpUtils.setUseFileFolderLock(val);
            refreshFileFolderLocked(val);
            //如果是开启，就弹出密码设置的数字键盘
            if(val)
            {
                // The create dialog opens only when no password exists; with a stored password,
                // turning the lock on just keeps it on.
                if(Utility.isNullOrEmpty(SpUtils.getUseFileFolderPwd()))
                {
                    ViewUtils.showCreateAPassword(mCtx, new BaseDialogView.IOnClickedWithParamCallback() {
                        @Override
                        public void onOk(String val) {
                            //我们现在要检查之前是否保存过密码.必须是空的情况下才需要处理
                            if(Utility.isNullOrEmpty(SpUtils.getUseFileFolderPwd()))
                            {
                                //如果设置完之后还是空的，那么直接把switch设置为关闭
                                switch_folder_lock.setChecked(false);
                                SpUtils.setUseFileFolderLock(false);
                                refreshFileFolderLocked(false);
                            }
                        }
                    });
                }
            }else
            {
                //关闭要做的工作是，把原来的密码都删除了，找不回来
                if(!Utility.isNullOrEmpty(SpUtils.getUseFileFolderPwd()))
                {
                    // The switch is put back on before the dialog opens, so closing the dialog
                    // without onOk leaves the lock on.
                    switch_folder_lock.setChecked(true);
                    SpUtils.setUseFileFolderLock(true);
                    refreshFileFolderLocked(true);
                    ViewUtils.showEnterFileFolderPwd(mCtx, new BaseDialogView.IOnClickedWithParamCallback() {
                        @Override
                        public void onOk(String val) {
                            switch_folder_lock.setChecked(false);
                            SpUtils.setUseFileFolderLock(false);
                            refreshFileFolderLocked(false);
                            // After a correct entry, both the stored password and the DBService
                            // inner password are emptied, so a later enable goes through the
                            // create dialog again.
                            SpUtils.setUseFileFolderPwd("");
                            DBService.getInstance().clearInnerPwd();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void initData() {
        // The checked state is listed first and the empty state set matches every other state.
        // ColorStateList picks the first matching entry, so this order gives blue when checked and
        // grey otherwise.
        int thumbState[][] = new int[][] {
                new int[] { android.R.attr.state_checked},
                new int[] { }
        };

        int thumbColor[] = new int[] {
                Color.parseColor("#FF297EE6"),Color.parseColor("#FFA6ACB3"),
        };
        ColorStateList colorStateList1 = new ColorStateList(thumbState,thumbColor);

        int trackColor[] = new int[] {
                Color.parseColor("#297EE6"),Color.parseColor("#A6ACB3")
        };

        // Switch.setThumbTintList and setTrackTintList need API 23; below that the switches keep
        // their default colours.
        if(Build.VERSION.SDK_INT>=23)
        {
            switch_app_lock.setThumbTintList(colorStateList1);

            ColorStateList colorStateList2 = new ColorStateList(thumbState,trackColor);
            switch_app_lock.setTrackTintList(colorStateList2);

            switch_folder_lock.setThumbTintList(colorStateList1);
            switch_folder_lock.setTrackTintList(new ColorStateList(thumbState,trackColor));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The lock is turned off only when a close was started here and the PIN screen returned
        // RESULT_OK with request code 275. Any other result ends the pending close.
        if(resultCode== Activity.RESULT_OK&&requestCode==ConstValue.RQ_APP_LOCK)
        {
            //关闭按钮被按下
            if(mIsClickedClose)
            {
                switch_app_lock.setChecked(false);
                SpUtils.setUserAppLock(false);
                refreshUseAppLock(false);
            }
        }
        mIsClickedClose = false;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackClick(View view) {
        super.onBackClick(view);

        FirebaseUtils.logEvent("SECURITY_BACK_TAP");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A file/folder lock without a saved password, for example after a cancelled create
        // dialog, is switched off and saved as off here.
        if(Utility.isNullOrEmpty(SpUtils.getUseFileFolderPwd()))
        {
            switch_folder_lock.setChecked(false);
            SpUtils.setUseFileFolderLock(false);
            refreshFileFolderLocked(false);
        }
        DBService ds = DBService.getInstance();
        String pin = ds.getSystemParamByKey(ConstValue.PN_PIN);
        // With no PIN stored, the app lock is switched off and saved as off, which undoes the
        // early save made in the switch handler when PIN creation was abandoned.
        if(Utility.isNullOrEmpty(pin))
        {
            switch_app_lock.setChecked(false);
            refreshUseAppLock(false);
            SystemParamModel pinParam = new SystemParamModel();
            pinParam.param_name = ConstValue.PN_PIN;
            pinParam.param_value = "";
            SpUtils.setUserAppLock(false);
        }
    }
}
