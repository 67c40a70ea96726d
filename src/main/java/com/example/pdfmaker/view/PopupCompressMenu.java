/*
 * A popup that lets the user choose original or compressed quality for a list of bitmaps, showing
 * the estimated size of each choice. showDialogView shows the popup anchored to a view and
 * preselects the radio button from the current quality. It then measures sizes in a ProgressDlg
 * background task and appends them to the labels on the main thread. Tapping either row updates
 * the radios, passes 100 or 50 to the callback, and dismisses after a short delay.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ConstValue;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class PopupCompressMenu extends BasePopupView {

    /**
     * Receives the chosen JPEG quality: 100 for original, 50 for compressed.
     */
    public interface IOnSelectedCompressCallback {
        void setQuality(int quality);
    }

    public PopupCompressMenu(Context context) {
        super(context);
    }

    @Override
     public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.popup_compress_menu, null);
    }

    public void showDialogView(View view, final int quality, final List<Bitmap> arrayBitmaps, final IOnSelectedCompressCallback callback) {
        super.showDialogView(view);

        LinearLayout ll_origin_size = (LinearLayout) mView.findViewById(R.id.ll_origin_size);
        LinearLayout ll_compress_size = (LinearLayout) mView.findViewById(R.id.ll_compress_size);
        TextView tv_ori_size = mView.findViewById(R.id.tv_ori_size);
        TextView tv_compress_size = mView.findViewById(R.id.tv_compress_size);

        RadioButton rdo_ori = mView.findViewById(R.id.rdo_ori);
        RadioButton rdo_compress = mView.findViewById(R.id.rdo_compress);

        // Any value other than 100 counts as compressed, e.g. 50 or 60; for 100 the radios keep
        // their layout defaults.
        if (quality != 100) {
            rdo_ori.setChecked(false);
            rdo_compress.setChecked(true);
        }

        new ProgressDlg(mCtx).showDialog(new ProgressDlg.EventsInProgressDlg() {

            @Override
            public Object doInBackground(String... params) {

                // sizes[0] totals the encoding at ConstValue.BITMAP_COMPRESS_QUALITY and sizes[1]
                // totals the encoding at 60, in bytes.
                int[] sizes = new int[2];

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
                for (Bitmap iter : arrayBitmaps) {
                    // Resetting reuses one buffer per quality, so size() gives only this bitmap's
                    // bytes. For example, bitmaps encoding to 1,200,000 and 800,000 bytes sum to
                    // 2,000,000. An empty list leaves both totals at 0.
                    byteArrayOutputStream.reset();
                    byteArrayOutputStream2.reset();

                    iter.compress(Bitmap.CompressFormat.JPEG, ConstValue.BITMAP_COMPRESS_QUALITY, byteArrayOutputStream);
                    // The estimate uses quality 60, while choosing the compressed row passes 50 to
                    // the callback.
                    iter.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream2);

                    sizes[0] += byteArrayOutputStream.size();
                    sizes[1] += byteArrayOutputStream2.size();
                }

                return sizes;
            }

            @Override
            public void onMainExecute(Object msg) {

                int[] sizes = (int[]) msg;

                // The MB figure is appended to the label's current text, so each call adds another
                // "(x.xxMB)" suffix.
                tv_ori_size.setText(String.format("%s(%.2fMB)", tv_ori_size.getText().toString(), Utility.getMbSize(sizes[0])));
                tv_compress_size.setText(String.format("%s(%.2fMB)", tv_compress_size.getText().toString(), Utility.getMbSize(sizes[1])));
            }
        }, false);

        ll_origin_size.setOnClickListener(v -> {
            rdo_ori.setChecked(true);
            rdo_compress.setChecked(false);
            callback.setQuality(100);

            // Clicks can fire before the size task finishes; the choice does not wait for the
            // measurements.
            delayDismiss();
        });

        ll_compress_size.setOnClickListener(v -> {
            rdo_ori.setChecked(false);
            rdo_compress.setChecked(true);

            callback.setQuality(50);

            delayDismiss();
        });
    }

    private void delayDismiss() {
        // new Handler() binds to the calling thread's Looper; here that is the main thread, since
        // this is called from click listeners.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 200);
    }
}
