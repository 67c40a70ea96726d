/*
 * Shows a four-digit PIN screen that creates, checks or changes an app-lock PIN, depending on the
 * integer "type" extra. Input goes into a single EditText. Each text change calls
 * showInputPassword, which fills one dot per digit and, at four digits, branches on mType. Create
 * mode asks for the PIN twice and saves its MD5 hash as a system parameter. The other modes
 * compare the hash of the input with the stored value, then either finish (with RESULT_OK in the
 * enter modes) or, in change mode, relaunch this screen in create mode.
 */
package com.example.pdfmaker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.SystemParamModel;

import org.xutils.common.util.MD5;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_app_lock_pin)
public class AppLockPinActivity extends BaseFragmentActivity {
    /**
     * The mode values are 1, 2, 22 and 3, and they are read from the "type" extra that navThis
     * puts on the Intent.
     */
    public static final int PIN_TYPE_CREATE_1 = 1;
    public static final int PIN_TYPE_ENTER_2 = 2;
    /**
     * 20 + 2 = 22, so this value is distinct from PIN_TYPE_ENTER_2 but shares its checking branch.
     * It keeps the back button, and pressing back does not exit the process.
     */
    public static final int PIN_TYPE_ENTER_2_2 = 20 + PIN_TYPE_ENTER_2;
    public static final int PIN_TYPE_CHANGE_PIN_3 = 3;

    @ViewInject(R.id.et_input)
    EditText et_input;

    @ViewInject(R.id.ll_container)
    LinearLayout ll_container;

    @ViewInject(R.id.tv_input_pwd)
    TextView tv_input_pwd;

    @ViewInject(R.id.tv_subtitle)
    TextView tv_subtitle;

    @ViewInject(R.id.cv_logo_container)
    CardView cv_logo_container;

    int mType;
    /**
     * szPwd1 holds the first entry and szPwd2 the confirmation entry, but only in create mode.
     */
    String szPwd1 = "";
    String szPwd2 = "";
    /**
     * Holds the stored PIN hash loaded in initData. The create-mode check branch compares against
     * it.
     */
    String mszDbPwd = "";

    /**
     * In create mode, true means the two-step set-and-confirm flow, and false means checking
     * against mszDbPwd.
     */
    boolean mIsSetPwd = false;


    @Override
    public void onBaseCreate() {
        x.view().inject(this);
        // A missing extra defaults to 1, which is create mode.
        mType = mIntent.getIntExtra("type", 1);
    }

    @Override
    public void initControl() {
        setStatusTitle(mCtx.getResources().getString(R.string.app_lock));
        switch (mType) {
            case PIN_TYPE_CREATE_1:
                break;
            case PIN_TYPE_CHANGE_PIN_3:
            case PIN_TYPE_ENTER_2:
            case PIN_TYPE_ENTER_2_2: {
                tv_input_pwd.setText(R.string.please_enter_pin);

                tv_subtitle.setVisibility(View.GONE);
                cv_logo_container.setVisibility(View.VISIBLE);
                // Only PIN_TYPE_ENTER_2 hides the back button and its parent, and moves the title
                // 16dp in from the left instead.
                if (mType == PIN_TYPE_ENTER_2) {
                    findViewById(R.id.btn_back).setVisibility(View.GONE);
                    ((View) findViewById(R.id.btn_back).getParent()).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.txv_common_title)).setPadding(Utility.dip2px(mCtx, 16), 0, 0, 0);
                }
                break;
            }
        }

        et_input.setFocusable(true);
        et_input.requestFocus();

        // The keyboard request is posted 600 ms after focus is taken, not made at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utility.showInput(mCtx, et_input);
            }
        }, 600);
        // Programmatic clears also fire this listener. With length 0 it only hides the dots and
        // takes no action.
        et_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                showInputPassword();
            }
        });

        // Tapping the dot row brings the soft keyboard back for et_input.
        ll_container.setOnClickListener(view -> {
            Utility.showInput(mCtx, et_input);
        });
        clearPassword();
    }

    @Override
    public void initData() {
        // An empty value means no PIN has been saved yet under PN_PIN.
        mszDbPwd = DBService.getInstance().getSystemParamByKey(ConstValue.PN_PIN);

        if (Utility.isNullOrEmpty(mszDbPwd)) {////没设置
            tv_input_pwd.setText(getResources().getString(R.string.set_password));
            mIsSetPwd = true;
        }
        mIsSetPwd = true;

    }

    /**
     * The clear runs 100 ms later. Each child of ll_container must be a RelativeLayout whose first
     * child is the dot, or the cast fails.
     */
    private void clearPassword() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                et_input.setText("");

                for (int i = 0; i < ll_container.getChildCount(); i++) {
                    View viewFrame = ((RelativeLayout) ll_container.getChildAt(i)).getChildAt(0);
                    viewFrame.setVisibility(View.INVISIBLE);
                }
            }
        }, 100);
    }

    /**
     * The cast requires mCtx to be an Activity. The caller gets the result under RQ_APP_LOCK.
     */
    public static void navThis(Context mCtx, int type) {
        Intent it = new Intent(mCtx, AppLockPinActivity.class);
        it.putExtra("type", type);
        ((Activity) mCtx).startActivityForResult(it, ConstValue.RQ_APP_LOCK);
    }


    /**
     * Dot i is visible exactly when i is less than the input length, so "12" shows the first two
     * dots. Action is taken only when the length is exactly 4.
     */
    private void showInputPassword() {
        String szInput = et_input.getText().toString();
        int inputPwdSize = szInput.length();

        for (int i = 0; i < ll_container.getChildCount(); i++) {
            View viewFrame = ((RelativeLayout) ll_container.getChildAt(i)).getChildAt(0);
            if (i < inputPwdSize) {
                viewFrame.setVisibility(View.VISIBLE);
            } else {
                viewFrame.setVisibility(View.INVISIBLE);
            }
        }

        if (inputPwdSize == 4) {
            switch (mType) {
                case PIN_TYPE_CREATE_1: {
                    if (mIsSetPwd) {
                        // The first four digits are kept and the field is cleared. The prompt then
                        // asks for confirmation, and the next four digits go to the else branch.
                        if (Utility.isNullOrEmpty(szPwd1)) {
                            szPwd1 = et_input.getText().toString();
                            clearPassword();
                            et_input.setText("");
                            tv_input_pwd.setText(getResources().getString(R.string.confirm_the_pin));
                            return;
                        } else {
                            szPwd2 = et_input.getText().toString();
                            if (szPwd1.equals(szPwd2)) {
                                SystemParamModel systemParamModel = new SystemParamModel();
                                systemParamModel.param_name = ConstValue.PN_PIN;
                                // Only the MD5 hash is stored. saveOrUpdate replaces any earlier
                                // PIN, which is how change mode ends up overwriting it.
                                systemParamModel.param_value = MD5.md5(szPwd1);
                                DBService.getInstance().saveOrUpdate(systemParamModel);

                                finish();
                            } else {
                                // On a mismatch, both entries are reset so that the next four
                                // digits count as a new first entry.
                                szPwd1 = szPwd2 = "";
                                clearPassword();
                                tv_input_pwd.setText(getResources().getString(R.string.set_password));
                                Utility.toastMakeError(mCtx, getResources().getString(R.string.password_two_not_match));
                            }
                        }
                    } else {
                        String szPwd = et_input.getText().toString();
                        if (mszDbPwd.equals(MD5.md5(szPwd))) {
                            Utility.hiddenInput(mCtx, et_input);
                            finish();
                        } else {
                            clearPassword();
                            Utility.toastMakeError(mCtx, getResources().getString(R.string.tip18));
                            playVibrator();
                        }
                    }
                    break;
                }
                case PIN_TYPE_CHANGE_PIN_3: {
                    String szPwd = et_input.getText().toString();
                    // The stored hash is read from the database on each attempt, not taken from
                    // mszDbPwd.
                    String szDbPwd = DBService.getInstance().getSystemParamByKey(ConstValue.PN_PIN);
                    if (szDbPwd.equals(MD5.md5(szPwd))) {
                        // Once the old PIN matches, this screen closes and reopens in create mode,
                        // so the new PIN is entered and confirmed there.
                        finish();
                        navThis(mCtx, PIN_TYPE_CREATE_1);
                    } else {
                        clearPassword();
                        Utility.toastMakeError(mCtx, getResources().getString(R.string.tip18));
                        playVibrator();
                    }
                    break;
                }
                case PIN_TYPE_ENTER_2:
                case PIN_TYPE_ENTER_2_2: {
                    String szPwd = et_input.getText().toString();
                    String szDbPwd = DBService.getInstance().getSystemParamByKey(ConstValue.PN_PIN);
                    if (szDbPwd.equals(MD5.md5(szPwd))) {
                        Utility.hiddenInput(mCtx, et_input);
                        // Only the enter modes set RESULT_OK. Create and change modes finish
                        // without setting a result.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        clearPassword();
                        Utility.toastMakeError(mCtx, getResources().getString(R.string.tip18));
                        playVibrator();
                    }
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // In PIN_TYPE_ENTER_2, back finishes every activity in the task and ends the process,
        // rather than returning to the previous screen.
        if (mType == PIN_TYPE_ENTER_2) {
            finishAffinity();
            System.exit(0);
        }
    }
}
