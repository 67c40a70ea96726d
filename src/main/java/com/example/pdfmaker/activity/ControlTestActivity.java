/*
 * Implements a developer control screen where each spinner reads and writes one persisted setting:
 * UI language, image inset rate, compression quality, forced A4, three A/B group flags,
 * rich-country status and filter engine mode. initControl wires the spinners in turn. Each setup
 * method binds an adapter, registers a listener that stores the chosen value, and then restores
 * the current selection from storage. The inset rate and quality choices also update ConstValue
 * fields at once, and static getters let other code read the same preference keys. The language
 * choice is applied only when the user leaves with back, which broadcasts a recreate action and
 * finishes the screen.
 */
package com.example.pdfmaker.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.elvishew.xlog.XLog;
import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.utils.LocaleUtils;
import com.example.pdfmaker.utils.RichCountryUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ConstValue;
import com.google.android.gms.ads.AdInspectorError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnAdInspectorClosedListener;

import java.util.Locale;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_control_test)
public class ControlTestActivity extends BaseFragmentActivity {
    @ViewInject(R.id.spinner)
    Spinner spinner;
    @ViewInject(R.id.spinner_engine)
    Spinner spinner_engine;
    @ViewInject(R.id.mediationTestSuite)
    RelativeLayout mediationTestSuite;
    @ViewInject(R.id.openAdInspector)
    RelativeLayout openAdInspector;
    @ViewInject(R.id.spinner_force_a4)
    Spinner spinner_force_a4;
    @ViewInject(R.id.spinner_inner)
    Spinner spinner_inner;
    @ViewInject(R.id.spinner_low_reward_ab)
    Spinner spinner_low_reward_ab;
    @ViewInject(R.id.spinner_newer_subscribe_ab)
    Spinner spinner_newer_subscribe_ab;
    @ViewInject(R.id.spinner_rich_country)
    Spinner spinner_rich_country;
    @ViewInject(R.id.spinner_top_banner_ab)
    Spinner spinner_top_banner_ab;
    @ViewInject(R.id.spinner_quality)
    Spinner spinner_quality;


    /**
     * Display names for the language spinner; an entry's index is also its index into
     * mArrayLangCode, so the two arrays must stay the same length and order.
     */
    String[] mArrayLangName =
            {"英文", "中文", "葡萄牙", "西班牙", "印尼语"};
    String[] mArrayLangCode =
            {"en", "zh", "pt", "es", "in"};
    String[] mArrayInnerRates =
            {"0.01", "0.02", "0.03", "0.04"};
    String[] mArrayQuality =
            {"10%", "50%", "60%", "65%", "70%", "75%", "80%", "85%", "90%", "95%", "100%"};
    /**
     * Shared by the force-A4 and rich-country spinners; for rich country, index 0 means rich and
     * index 1 means not rich.
     */
    String[] mArrayChecked =
            {"是", "否"};
    /**
     * Index 0 is the baseline group and index 1 the test group; the A/B setters store this index
     * as given.
     */
    String[] mArrayAB =
            {"基准组", "测试组"};
    String[] mArrayEngine =
            {"默认模式","低内存模式"};

    /**
     * Keys in the default SharedPreferences; the static getters below read the same keys, so other
     * classes see the values this screen saves.
     */
    static final String KEY_FORCE_A4 = "KEY_FORCE_A4";
    static final String KEY_INNER_RATE = "KEY_INNER_RATE";
    static final String KEY_IMAGE_QUALITY = "KEY_IMAGE_QUALITY";
    public static void navThis(Context context) {
        Intent i = new Intent(context, ControlTestActivity.class);
        context.startActivity(i);
    }
    /**
     * The spinner position is the stored filter mode, so position 0 and 1 map directly to the two
     * entries of mArrayEngine.
     */
    private void initEngineMode(){
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mCtx, R.layout.item_select, mArrayEngine);
        adapter.setDropDownViewResource(R.layout.item_drapdown);
        spinner_engine.setAdapter(adapter);
        spinner_engine.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SpUtils.setFilterMode(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spinner_engine.setSelection(SpUtils.getFilterMode());
    }
    private void initNewerSubscribeAB() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mCtx, R.layout.item_select, mArrayAB);
        adapter.setDropDownViewResource(R.layout.item_drapdown);
        spinner_newer_subscribe_ab.setAdapter(adapter);
        spinner_newer_subscribe_ab.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SpUtils.setVIPAB(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Only a stored 1 selects the test group; any other stored value shows the baseline entry.
        int index = SpUtils.getVIPAB();
        if (index == 1) {
            spinner_newer_subscribe_ab.setSelection(1);
        } else {
            spinner_newer_subscribe_ab.setSelection(0);
        }
    }
    private void initLowRewardAB() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mCtx, R.layout.item_select, mArrayAB);
        adapter.setDropDownViewResource(R.layout.item_drapdown);
        spinner_low_reward_ab.setAdapter(adapter);
        spinner_low_reward_ab.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SpUtils.setRewardAdRemoveWMAB(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The stored value is passed straight to setSelection, so it must be 0 or 1, the two
        // entries of mArrayAB.
        int index = SpUtils.getRewardAdRemoveWMAB();
        spinner_low_reward_ab.setSelection(index);
    }
    private void initTopBannerAB() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mCtx, R.layout.item_select, mArrayAB);
        adapter.setDropDownViewResource(R.layout.item_drapdown);
        spinner_top_banner_ab.setAdapter(adapter);
        spinner_top_banner_ab.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SpUtils.setTopBannerAB(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        int index = SpUtils.getTopBannerAB();
        if (index == 1) {
            spinner_top_banner_ab.setSelection(1);
        } else {
            spinner_top_banner_ab.setSelection(0);
        }
    }
    private void initRichCountry() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mCtx, R.layout.item_select, mArrayChecked);
        adapter.setDropDownViewResource(R.layout.item_drapdown);
        spinner_rich_country.setAdapter(adapter);
        spinner_rich_country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The first entry saves true (rich); each change also clears the stored start
                // launch time.
                RichCountryUtils.getInstance().saveRichStatus(i == 0);
                SpUtils.clearStartLaunchTime();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Maps the saved status back to a position: rich gives 0, not rich gives 1.
        int index = 0;
        if (!RichCountryUtils.getInstance().isRichCountry()) {
            index = 1;
        }
        spinner_rich_country.setSelection(index);
    }
    /**
     * Returns the stored label itself rather than an index; when nothing is saved the default is
     * the second entry of mArrayChecked.
     */
    public static String getForceA4Check(){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PdfApplication.getContext());
        return settings.getString(ControlTestActivity.KEY_FORCE_A4, "否");
    }
    private void initForceA4() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mCtx, R.layout.item_select, mArrayChecked);
        adapter.setDropDownViewResource(R.layout.item_drapdown);
        spinner_force_a4.setAdapter(adapter);
        spinner_force_a4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The label string is saved, not the position, so the restore loop below matches
                // by string equality.
                String s = mArrayChecked[i];

                PreferenceManager.getDefaultSharedPreferences(mCtx).edit().putString(KEY_FORCE_A4, s).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        String str = getForceA4Check();
        // If the saved label matches no entry, no selection is set here and the spinner keeps its
        // default first position.
        for (int i = 0; i < mArrayChecked.length; i++) {
            if (mArrayChecked[i].equals(str)) {
                spinner_force_a4.setSelection(i);
                break;
            }
        }
    }

    /**
     * 获取缩放比例
     */
    public static float getImageInner() {
        // When nothing is saved, the fallback is the current ConstValue offset. The listener
        // stores a positive string but keeps the constant negative, so the minus sign is stripped
        // to return a positive rate either way.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PdfApplication.getContext());
        float inner = ConstValue.BITMAP_RECT_OFFSET_VALUE;
        String value = settings.getString(KEY_INNER_RATE, "" + inner);
        value = value.replace("-","");
        return Utility.getSafeFloat(value);
    }

    private void innerRate() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mCtx, R.layout.item_select, mArrayInnerRates);
        adapter.setDropDownViewResource(R.layout.item_drapdown);
        spinner_inner.setAdapter(adapter);
        spinner_inner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Saves the positive rate text and sets the live constant to its negative:
                // choosing "0.03" stores "0.03" and sets BITMAP_RECT_OFFSET_VALUE to -0.03.
                PreferenceManager.getDefaultSharedPreferences(mCtx).edit()
                        .putString(KEY_INNER_RATE, mArrayInnerRates[i]).commit();
                ConstValue.BITMAP_RECT_OFFSET_VALUE = -Utility.getSafeFloat(mArrayInnerRates[i]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The float is turned back into text to compare with the entries, for example 0.03f
        // becomes "0.03" and selects index 2; a value that matches no entry leaves the default
        // position.
        String str = "" + getImageInner();
        for (int i = 0; i < mArrayInnerRates.length; i++) {
            if (str.equals(mArrayInnerRates[i])) {
                spinner_inner.setSelection(i);
                break;
            }
        }
    }

    public static int getImageQuality() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PdfApplication.getContext());
        // The stored text is a plain number without the percent sign; the live ConstValue quality
        // is the default when nothing is saved.
        String value = settings.getString(KEY_IMAGE_QUALITY, "" + ConstValue.BITMAP_COMPRESS_QUALITY);
        return Utility.getSafeInt32(value);
    }

    private void innerQuality() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mCtx, R.layout.item_select, mArrayQuality);
        adapter.setDropDownViewResource(R.layout.item_drapdown);
        spinner_quality.setAdapter(adapter);
        spinner_quality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Strips the percent sign so "75%" is stored as "75" and BITMAP_COMPRESS_QUALITY
                // becomes 75.
                String s = mArrayQuality[i].replace("%", "");
                PreferenceManager.getDefaultSharedPreferences(mCtx).edit().putString(KEY_IMAGE_QUALITY, s).commit();
                ConstValue.BITMAP_COMPRESS_QUALITY = Utility.getSafeInt32(s);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        String str = "" + getImageQuality();
        // Matching uses startsWith, so entry order matters: a stored "10" also prefixes "100%",
        // but "10%" comes first at index 0 and wins, while "100" matches only "100%".
        for (int i = 0; i < mArrayQuality.length; i++) {
            if (mArrayQuality[i].startsWith(str)) {
                spinner_quality.setSelection(i);
                break;
            }
        }
    }

    /**
     * Applies whatever the language spinner shows at exit time, since its listener stores nothing,
     * then asks listeners of the recreate action to rebuild and closes this screen.
     */
    private void setCurrentLanguage() {
        int position = spinner.getSelectedItemPosition();
        LocaleUtils.setSystemLangCode(mArrayLangCode[position]);
        Intent intent = new Intent();
        intent.setAction("ACTION_RECREATE");
        sendBroadcast(intent);
        finish();
    }

    @Override
    public void initData() {
    }

    @Override
    public void onBaseCreate() {

    }
    private void initClickViews() {
        openAdInspector.setOnClickListener(view -> {
            // Opens the Google Mobile Ads inspector; on close, only a non-null error is logged,
            // with its code and message.
            MobileAds.openAdInspector(ControlTestActivity.this, new OnAdInspectorClosedListener() {
                @Override
                public void onAdInspectorClosed(AdInspectorError error) {
                    if (error != null) {
                        XLog.e("admob 启动广告检查器失败：" + error.getCode() + "  " + error.getMessage());
                    }
                }
            });

        });
        mediationTestSuite.setOnClickListener(view -> {
        });
    }
    @Override
    public void initControl() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mCtx, R.layout.item_select, mArrayLangName);
        adapter.setDropDownViewResource(R.layout.item_drapdown);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Preselects the language whose code prefixes the device language, for example "zh" for
        // Chinese. If none match, the spinner stays at index 0, so leaving the screen applies
        // "en".
        Locale l = Locale.getDefault();
        for (int i = 0; i < mArrayLangCode.length; i++) {
            if (l.getLanguage().startsWith(mArrayLangCode[i])) {
                spinner.setSelection(i);
                break;
            }
        }
        // The order of the setup calls does not matter between spinners; each one binds and
        // restores only its own spinner and preference.
        innerRate();
        innerQuality();
        initForceA4();
        initNewerSubscribeAB();
        initRichCountry();
        initTopBannerAB();
        initEngineMode();
        initLowRewardAB();
        initClickViews();
    }

    @Override
    public void onBackClick(View v) {
        // The language is saved and the recreate broadcast sent before the base class handles the
        // back action.
        setCurrentLanguage();
        super.onBackClick(v);
    }

    @Override
    public void onBackPressed() {
        setCurrentLanguage();
        super.onBackPressed();
    }


}
