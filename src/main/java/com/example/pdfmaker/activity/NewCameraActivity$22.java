package com.example.pdfmaker.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.example.pdfmaker.R;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.utils.Utility;
import com.google.zxing.Result;

import java.io.Serializable;

class NewCameraActivity$22 implements ProgressDlg.EventsInProgressDlg {
    final NewCameraActivity activity;
    final byte[] data;
    final int width;
    final int height;

    NewCameraActivity$22(NewCameraActivity newCameraActivity, byte[] bArr, int i, int i2) {
        this.activity = newCameraActivity;
        this.data = bArr;
        this.width = i;
        this.height = i2;
    }

    /**
     * Saving runs off the main thread, since the raw frame data may be large.
     */
    public Object doInBackground(String... params) {
        this.activity.savePhoto(this.data, this.width, this.height);
        return null;
    }

    public void onMainExecute(Object arg2) {
        if (activity.sensorEvent != null) {
            activity.sensorEvent.unlockFocus();
        }

        // The progress dialog closes 300 ms later rather than at once.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                activity.mProgDlg.closeProgressDlg();
            }
        }, 300);
        // In double ID-card mode, any count other than 2 goes to the multi-page screen. At 2 only
        // the tip text changes to the back page, and handling continues below.
        if ("idCard_Double".equals(activity.mszIdCardCaptureMode)
                && !"replace".equals(activity.from)) {
            activity.nCameraCount++;
            if (activity.nCameraCount != 2) {
                activity.navMultiplyPage();
                return;
            } else {
                activity.tv_double_page_tip.setText(activity.getResources().getString(R
                        .string.back_page));
            }
        }

        // The replacement is broadcast only when a capture exists; the screen finishes either way.
        if ("replace".equals(activity.from)) {
            Intent intentReplace;
            if ((activity.imageFileList != null) && (activity.imageFileList.size() > 0)) {
                intentReplace = new Intent();
                intentReplace.setAction("ACTION_REPLACE");
                intentReplace.putExtra("imageFile", (Serializable) activity.imageFileList.get(0));
                activity.sendBroadcast(intentReplace);
            }

            activity.finish();
        } else {
            if ("addEdit".equals(activity.from)) {
                if (!activity.img_batch_scann.isSelected()) {
                    Intent intentLi = new Intent();
                    intentLi.putExtra("arrayImages", activity.imageFileList);
                    // -1 is Activity.RESULT_OK. Batch mode skips this and keeps the camera open.
                    activity.setResult(-1, intentLi);
                    activity.finish();
                    return;
                }
            } else if ("qrcode".equals(activity.from)) {
                // The QR result is decoded from the first saved image, so imageFileList must not
                // be empty. The preview restarts inside the callback, which is why this branch
                // returns early.
                new ProgressDlg(activity.mCtx).showDialog(new ProgressDlg.EventsInProgressDlg() {
                    public Object doInBackground(String... params) {
                        String imagePath = activity.imageFileList.get(0).imagePath;
                        Bitmap bm = BitmapFactory.decodeFile(imagePath);
                        Result rawResult = activity.syncDecodeQRCode(bm);
                        return rawResult;
                    }

                    public void onMainExecute(Object arg2) {
                        if (arg2 != null) {
                            activity.onDecodeSuccess((Result) arg2, BitmapFactory.decodeFile
                                    (activity.imageFileList.get(0).imagePath));
                        } else {
                            Utility.toastMakeError(activity.mCtx, activity.getResources()
                                    .getString(R.string.recognize_err));
                        }

                        activity.clearCapture();
                        activity.startPreview();
                        activity.isTakePhoto = false;
                    }
                });
                return;
            } else if (("imageToText".equals(activity.from)) || ("doc".equals(activity.from))) {
                if (!activity.img_batch_scann.isSelected()) {
                    activity.photoAllView.callOnClick();
                }
            } else {
                if ("qrcode".equals(activity.from)) {
                }
            }
            {
                // Reached by every path that did not return, so the camera is ready for the next
                // shot.
                activity.startPreview();
                activity.isTakePhoto = false;
            }
        }
    }
}
