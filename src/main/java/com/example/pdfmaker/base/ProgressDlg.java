/*
 * Shows a modal progress dialog while optional work runs on a background thread, then hands the
 * result back on the main thread. Each showDialog overload ends in the four-argument version,
 * which stores the callback and options and starts a new GetDataTask; onPreExecute builds and
 * shows the dialog, doInBackground calls the callback's doInBackground, and onPostExecute passes
 * the result to onMainExecute and dismisses. The task, dialog, tip text and handlers are shared
 * fields, so each new call replaces the earlier call's state. The context must be an Activity.
 */
package com.example.pdfmaker.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.Utility;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ProgressDlg {
    private Context ctx;
    private ProgressDialog progressDialog;
    private String szTips = "";
    private GetDataTask getDataTask;
    public EventsInProgressDlg eventsInProgressDlg;
    private boolean isShowProgress;
    private DialogInterface.OnDismissListener onDismissListener;
    /**
     * doInBackground runs off the main thread with an empty parameter array, since the task is
     * started with one; onMainExecute receives its return value on the main thread.
     */
    public interface EventsInProgressDlg{
        Object doInBackground(String... params);
        void onMainExecute(Object o);
    }
    public ProgressDlg(Context context) {
        this.ctx = context;
        // Handler() binds to the calling thread's looper; it carries the delayed switch to
        // cancelable posted in onPreExecute.
        handler = new Handler();
    }

    private Handler handler;
    TextView txv_progress;
    /**
     * mHandler always delivers on the main looper, so setTextTips can be called from the
     * background job to update the message text.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 && txv_progress != null) {
                txv_progress.setText(Utility.getSafeString(msg.obj));
            }
            super.handleMessage(msg);
        }
    };

    public void cancelExec(){
        if (getDataTask != null) {
            // cancel() keeps onPostExecute from delivering the result; onCancelled closes the
            // dialog now instead of when the job returns.
            getDataTask.cancel(true);
            getDataTask.onCancelled();
        }
    }
    public void closeProgressDlg() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                if (handler != null) {
                    // Removing all pending callbacks also drops the delayed switch to cancelable,
                    // so a closed dialog is not changed later.
                    handler.removeCallbacksAndMessages(null);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public boolean isShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener mOnDismissListener) {
        this.onDismissListener = mOnDismissListener;
    }
    public void setTextTips(String sz) {
        Message msg = new Message();
        msg.what = 1;
        msg.obj = sz;
        mHandler.sendMessage(msg);
    }


    public void showDialog() {
        // With no callback the dialog stays until closeProgressDlg or cancelExec, because
        // onPostExecute dismisses only when a callback is set.
        showDialog(null, true);
    }

    public void showDialog(int delayCancelTime) {
        showDialog(null, true, "", delayCancelTime);
    }

    public void showDialog(EventsInProgressDlg evt) {
        showDialog(evt, true);
    }


    public void showDialog(EventsInProgressDlg evt, String szTips) {
        showDialog(evt, true, szTips);
    }


    public void showDialog(EventsInProgressDlg evt, boolean isShowProgress) {
        showDialog(evt, isShowProgress, "");
    }


    public void showDialog(EventsInProgressDlg evt, boolean isShowProgress, String szTips) {
        showDialog(evt, isShowProgress, szTips, 0);
    }

    public void showDialog(EventsInProgressDlg evt, boolean isShowProgress, String szTips, int delayCancelTime) {
        // An empty tip keeps the previous text, so a tip from an earlier call carries over.
        if (!TextUtils.isEmpty(szTips)) {
            this.szTips = szTips;
        }
        eventsInProgressDlg = evt;
        this.isShowProgress = isShowProgress;
        // Only one task is tracked; the old one is cancelled, and its onCancelled returns early
        // because getDataTask no longer points to it, leaving the dialog to the new task.
        if (getDataTask != null) {
            getDataTask.cancel(true);
            getDataTask = null;
        }
        getDataTask = new GetDataTask();
        getDataTask.setDelayCancelTime(delayCancelTime);

        Executor executor = Executors.newCachedThreadPool();
        getDataTask.executeOnExecutor(executor, new String[]{});


    }

    public void showDialog(String szTips) {
        this.szTips = szTips;
        showDialog(null, true);
    }

    class GetDataTask extends AsyncTask<String, Void, Object> {
        private int delayCancelTime;

        @Override
        protected Object doInBackground(String... params) {
            if (eventsInProgressDlg != null) {
                return eventsInProgressDlg.doInBackground(params);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            // A replaced older task must not close the dialog now owned by the newer task.
            if (getDataTask != this) {
                super.onCancelled();
                return;
            }
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ex) {
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result) {
            if (eventsInProgressDlg != null) {
                eventsInProgressDlg.onMainExecute(result);
            }
            // Dismissal is skipped when there is no callback or the activity is finishing; the
            // dialog then stays open until closed elsewhere.
            if (progressDialog != null && eventsInProgressDlg != null && !((Activity) ctx).isFinishing()) {
                try {
                    progressDialog.dismiss();
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }
                }catch (Exception ex){}

            }
        }

        @Override
        protected void onPreExecute() {
            if (isShowProgress) {
                // A dialog left from an earlier call is dismissed before a new one is made.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }

                }
                progressDialog = new ProgressDialog(ctx, R.style.style_dialog_themeProgress);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(false);

                // Example: delayCancelTime 3000 lets a back press or an outside touch cancel the
                // dialog after three seconds; zero or less keeps it uncancelable.
                if (delayCancelTime > 0) {
                    handler.postDelayed(() -> {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.setCanceledOnTouchOutside(true);
                            progressDialog.setCancelable(true);
                        }
                    }, delayCancelTime);
                }
                Activity activity = (Activity) ctx;
                // Showing on a destroyed activity would fail, so the dialog is shown only while
                // the activity is alive.
                if (activity != null && !activity.isDestroyed()) {
                    progressDialog.show();
                    if(onDismissListener != null)
                        progressDialog.setOnDismissListener(onDismissListener);
                    View contentView = LayoutInflater.from(ctx).inflate(R.layout.mk_dialog_waiting, null);
                    txv_progress = contentView.findViewById(R.id.msgView);
                    if (!TextUtils.isEmpty(szTips)) {
                        txv_progress.setText(szTips);
                    }else {
                        txv_progress.setVisibility(View.GONE);
                    }
                    progressDialog.setContentView(contentView);
                }
            }
        }

        public void setDelayCancelTime(int delayCancelTime) {
            this.delayCancelTime = delayCancelTime;
        }
    }
}
