/*
 * Lets the user pick a PDF page size from a single-choice list and sends the updated config back
 * to the activity that started this one. onBaseCreate reads the PdfConfigModel from the intent.
 * initData turns each entry of the arrayPdfPageSize resource into a row and checks the row whose
 * title equals the current pageSize, so it needs mPdfConfig to be filled first. Tapping a row
 * checks only that row and writes its title into the config. The OK button returns the config with
 * RESULT_OK, and navThis starts the screen for a result.
 */
package com.example.pdfmaker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.BaseNewAdapter;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.vo.PdfConfigModel;

import java.util.ArrayList;
import java.util.Locale;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_pdf_page_size)
public class PdfPageSizeActivity extends BaseFragmentActivity {

    @ViewInject(R.id.lv_data)
    ListView lv_data;

    @ViewInject(R.id.tv_ok)
    TextView tv_ok;

    /**
     * Holds one list row; its title is also the exact string stored in pageSize.
     */
    class SizeItem {
        public boolean isChecked;
        public String subtitle;
        public String title;
    }

    /**
     * Reads the outer activity's mArrayDatas directly, so any change to that list or its flags
     * only appears after notifyDataSetChanged.
     */
    class SizeAdapter extends BaseNewAdapter {
        public SizeAdapter(Context ctx) {
            setInflater(ctx);
        }

        public int getCount() {
            return mArrayDatas.size();
        }

        public long getItemId(int position) {
            return (long) position;
        }

        public Object getItem(int position) {
            return mArrayDatas.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vItem;
            SizeItem item = mArrayDatas.get(position);
            // A recycled row still shows its old text and icon, so every branch rebinds the title,
            // the subtitle and the check image below.
            if (convertView == null) {
                vItem = getView((int) R.layout.item_pdf_page_size);
            } else {
                vItem = convertView;
            }
            TextView tv_title = (TextView) vItem.findViewById(R.id.tv_title);
            TextView tv_subtitle = (TextView) vItem.findViewById(R.id.tv_subtitle);
            ImageView img_check = (ImageView) vItem.findViewById(R.id.img_check);
            tv_title.setText(item.title);
            tv_subtitle.setText(item.subtitle);
            if (item.isChecked) {
                img_check.setImageResource(R.mipmap.ic_radio_on);
            } else {
                img_check.setImageResource(R.mipmap.ic_circle_uncheck);
            }
            return vItem;
        }
    }

    ArrayList<SizeItem> mArrayDatas = new ArrayList();
    SizeAdapter mAdapterSize;
    PdfConfigModel mPdfConfig;

    @Override
    public void initControl() {
        FirebaseUtils.logEvent("PDFSIZE_DISPLAY");
        setStatusTitle((int) R.string.pdf_page_size);
        lv_data.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing every flag before setting one keeps exactly one row checked.
                for (SizeItem item : mArrayDatas) {
                    item.isChecked = false;
                }
                mArrayDatas.get(position).isChecked = true;
                if (mPdfConfig != null) {
                    mPdfConfig.pageSize = mArrayDatas.get(position).title;
                }
                mAdapterSize.notifyDataSetChanged();
            }
        });
        tv_ok.setOnClickListener(v -> {
            FirebaseUtils.logEvent("PDFSIZE_OK_TAP");
            // Spaces are removed and letters uppercased with Locale.ROOT, so the event name does
            // not change with the device language. For example, a title of "Letter Size" logs
            // PDFSIZE_LETTERSIZE_SELECTED.
            FirebaseUtils.logEvent(String.format("PDFSIZE_%s_SELECTED", mPdfConfig.pageSize.replace(" ", "").toUpperCase(Locale.ROOT)));
            Intent intent = new Intent();
            intent.putExtra("pdfConfig", mPdfConfig);
            setResult(Activity.RESULT_OK, intent);
            finish();
        });
    }

    @Override
    public void initData() {
        String[] arrayPageSize = mCtx.getResources().getStringArray(R.array.arrayPdfPageSize);
        for (String szPageSize : arrayPageSize) {
            // Each resource entry must have the form "title,subtitle". Without a comma, index 1
            // does not exist, and any text after a second comma is ignored.
            String[] arrTitle = szPageSize.split(",");
            SizeItem item = new SizeItem();
            item.title = arrTitle[0];
            item.subtitle = arrTitle[1];
            // If no title matches the current pageSize, the list opens with nothing checked.
            if (item.title.equals(mPdfConfig.pageSize)) {
                item.isChecked = true;
            }
            mArrayDatas.add(item);
        }
        mAdapterSize = new SizeAdapter(mCtx);
        lv_data.setAdapter(mAdapterSize);
    }

    @Override
    public void onBackClick(View v) {
        FirebaseUtils.logEvent("PDFSIZE_BACK_TAP");
        super.onBackClick(v);
    }

    @Override
    public void onBaseCreate() {
        mPdfConfig = (PdfConfigModel) mIntent.getSerializableExtra("pdfConfig");
    }

    /**
     * ctx is cast to Activity, so it must be one. The chosen config arrives in that activity's
     * onActivityResult under the request code RQ_PDF_SIZE.
     */
    public static void navThis(Context ctx, PdfConfigModel pdfConfig) {
        Intent intent = new Intent(ctx, PdfPageSizeActivity.class);
        intent.putExtra("pdfConfig", pdfConfig);
        ((Activity) ctx).startActivityForResult(intent, ConstValue.RQ_PDF_SIZE);
    }
}
