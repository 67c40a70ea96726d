/*
 * Translates a block of text passed in by the caller and lets the user copy or export the result.
 * navThis puts the source language and content into the intent, and onBaseCreate reads them back.
 * initControl fills the two language spinners from the arrayLanguages resource and wires up copy
 * and export, then initData shows the content and runs the first translation. The spinners'
 * handlers store the selected positions in shared fields, which translate turns into language
 * codes through getLangCode. Picking a target language retranslates at once, but picking a source
 * language is only stored and takes effect on the next translation.
 */
package com.example.pdfmaker.activity.tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.service.TranslateService;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.view.extend.SpinnerExtend;
import com.example.pdfmaker.vo.Translation;

import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_translate)
public class TranslateActivity extends BaseFragmentActivity {
    @ViewInject(R.id.spinner_native_lang)                           SpinnerExtend spinner_native_lang;
    @ViewInject(R.id.spinner_trans_lang)                            SpinnerExtend spinner_trans_lang;

    @ViewInject(R.id.et_native)                                     EditText et_native;
    @ViewInject(R.id.et_trans)                                      EditText et_trans;

    @ViewInject(R.id.ll_export)                                     LinearLayout ll_export;
    @ViewInject(R.id.ll_copy)                                       LinearLayout ll_copy;

    public static void navThis(Context ctx, String szNativeLang, String szContent) {
        Intent intent = new Intent(ctx, TranslateActivity.class);
        intent.putExtra("nativeLang", szNativeLang);
        intent.putExtra("content", szContent);
        ctx.startActivity(intent);
    }

    String mszNativeLang;
    String mszContent;

    @Override
    public void onBaseCreate() {
        mszNativeLang = mIntent.getStringExtra("nativeLang");
        mszContent = mIntent.getStringExtra("content");
    }

    @Override
    public void initControl() {
        setStatusTitle(R.string.translate);
        // Must be loaded before the spinners are built, because both adapters are sized from this
        // array.
        mArrayLangs = getResources().getStringArray(R.array.arrayLanguages);

        initSpinnerNative(spinner_native_lang);
        initSpinnerTrans(spinner_trans_lang);

        // Copies whatever is currently in the result field, including any edits the user made
        // after the translation arrived.
        ll_copy.setOnClickListener(v -> {
            Utility.copyTextToClipboard(mCtx, et_trans.getText().toString());
            Utility.toastMakeSuccess(mCtx, getResources().getString(R.string.copy_success));
        });

        ll_export.setOnClickListener(v -> {
            ViewUtils.showOcrExportMenu(mCtx, getWindow().getDecorView(), et_trans.getText().toString());
        });
    }

    @Override
    public void initData() {
        et_native.setText(mszContent);
        translate();
    }

    private String[] mArrayLangs = null;

    /**
     * Current spinner positions, read by the drop-down highlight and by translate. Both start at
     * 0, which means auto-detect for the source and the first listed language for the target.
     */
    int nSelectedIndexNativeLang = 0, nSelectedIndexTransLang = 0;
    private void initSpinnerNative(SpinnerExtend spinner) {
        // The source list has one extra leading entry for auto-detect, so with N languages it
        // holds N + 1 items and position p maps to language index p - 1.
        String[] arraySpinners = new String[mArrayLangs.length + 1];
        arraySpinners[0] = getResources().getString(R.string.auto_detect);
        System.arraycopy(mArrayLangs, 0, arraySpinners, 1, mArrayLangs.length);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_select, arraySpinners) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                // Colours only the row that matches the last selection; the other rows keep the
                // layout's default text colour.
                if (position == nSelectedIndexNativeLang) {
                    TextView tv_item = (TextView) v;
                    tv_item.setTextColor(Color.parseColor("#287EE5"));
                }
                return v;
            }
        };
        adapter.setDropDownViewResource(R.layout.item_drapdown);
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only records the choice; no new translation starts until the target spinner
                // changes.
                nSelectedIndexNativeLang = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Flips the arrow icon on the spinner's text while its drop-down is open.
        spinner.setSpinnerEventsListener(new SpinnerExtend.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened(SpinnerExtend spinner) {
                toggleSpinner(spinner, true);
            }
            @Override
            public void onSpinnerClosed(SpinnerExtend spinner) {
                toggleSpinner(spinner, false);
            }
        });
    }
    private void initSpinnerTrans(SpinnerExtend spinner) {
        // Unlike the source spinner, the target list has no auto-detect entry, so positions map
        // straight to array indexes.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_select, mArrayLangs) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                if (position == nSelectedIndexTransLang) {
                    TextView tv_item = (TextView) v;
                    tv_item.setTextColor(Color.parseColor("#287EE5"));
                }
                return v;
            }
        };
        adapter.setDropDownViewResource(R.layout.item_drapdown);
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                nSelectedIndexTransLang = position;
                // Every target selection starts a new request, which also shows the progress
                // dialog.
                translate();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinner.setSpinnerEventsListener(new SpinnerExtend.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened(SpinnerExtend spinner) {
                toggleSpinner(spinner, true);
            }
            @Override
            public void onSpinnerClosed(SpinnerExtend spinner) {
                toggleSpinner(spinner, false);
            }
        });
    }

    // index -1 stands for auto detect (empty code)
    private String getLangCode(int index) {
        String szLangCode = "";
        // Only -1, 1 and 2 have codes of their own, and every other index, including 0, falls
        // through to "en". From the source spinner, position 0 gives -1 and an empty code,
        // position 1 gives 0 and "en", and position 2 gives 1 and "es".
        switch (index) {
            case -1:
                szLangCode = "";
                break;
            case 1:
                szLangCode = "es";
                break;
            case 2:
                szLangCode = "pt";
                break;
            default:
                szLangCode = "en";
                break;
        }
        return szLangCode;
    }

    private void translate() {
        // The dialog is shown before the request and closed in every callback, so cancel, error
        // and success each dismiss it.
        mProgressDlg.showDialog();
        // Sends mszContent from the intent, not the current text of et_native. The source index is
        // reduced by one to skip the auto-detect slot, while the target index is used as it is.
        TranslateService.getInstance().tranlate(mszContent, getLangCode(nSelectedIndexNativeLang - 1), getLangCode(nSelectedIndexTransLang), new Callback.CommonCallback<Translation>(){
            @Override
            public void onCancelled(CancelledException e) {
                mProgressDlg.closeProgressDlg();
            }
            @Override
            public void onError(Throwable e, boolean flag) {
                mProgressDlg.closeProgressDlg();
            }
            @Override
            public void onFinished() {
                mProgressDlg.closeProgressDlg();
            }
            @Override
            public void onSuccess(Translation params) {
                mProgressDlg.closeProgressDlg();
                // Only success writes the result field, so after an error or a cancel the previous
                // translation stays visible.
                et_trans.setText(params.translatedText);
            }
        });
    }

    private void toggleSpinner(SpinnerExtend spinner, boolean action) {
        // Finds the spinner's text view by its tag; if the selected layout has no such view,
        // nothing changes.
        TextView textView = spinner.findViewWithTag("tv_spinner");
        if (textView != null) {
            if (action) {
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawableByRsid(R.mipmap.ic_drop_up_blue), null);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawableByRsid(R.mipmap.ic_drop_down_blue), null);
            }
        }
    }
}
