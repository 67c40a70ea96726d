/*
 * Asks the billing service every five seconds whether the subscription went through. It stops once
 * success is recorded, once the user is VIP, or after twenty checks. One shared instance owns a
 * single Timer: startRun swaps in a fresh task and schedules it, and stopRun cancels that task but
 * keeps the Timer for later runs.
 */
package com.example.pdfmaker.activity.tools;

import com.elvishew.xlog.XLog;
import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;

import java.util.Timer;
import java.util.TimerTask;

public class VipRefreshHelper {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile VipRefreshHelper helper;

    private boolean isSuccess;
    private TimerTask timerTask;
    private int times;
    /**
     * Serves as both the first delay and the period, so checks run at 5 s, 10 s and so on, up to
     * 100 s for the twentieth.
     */
    private int BREAK_TIME = 5 * 1000;

    private int TIMES_LIMIT = 20;
    private Timer timer = new Timer();

    public static VipRefreshHelper getInstance() {
        if (helper == null) {
            synchronized (VipRefreshHelper.class) {
                if (helper == null) {
                    helper = new VipRefreshHelper();
                }
            }
        }
        return helper;
    }

    private void resetTimerTask() {
        if (timerTask != null) {
            timerTask.cancel();
        }

        times = 0;
        // Each run needs a new task because a cancelled TimerTask cannot be scheduled again; times
        // restarts at 0 along with it.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (GlobalSetting.isVip) {
                    stopRun();
                }
                // isSuccess is set from outside through setSuccess, and once it is true the next
                // tick stops polling.
                if (!isSuccess()) {
                    XLog.e("googlepay 执行刷新，查看是否订阅成功");
                    PdfApplication.mBillingSubscribe.checkSubscribeState();


                    FirebaseUtils.logEvent("VIP_ASKGOOGLESUBSCRIPTION");

                    times++;
                    if (times >= TIMES_LIMIT) {
                        stopRun();
                    }
                } else {
                    stopRun();
                }
            }
        };
    }


    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    public void startRun() {
        // Skips polling entirely if success was already recorded.
        if (isSuccess) {
            return;
        }
        XLog.e("timer 开始监控");
        resetTimerTask();
        timer.purge();
        timer.schedule(timerTask, BREAK_TIME, BREAK_TIME);
    }

    public void stopRun() {
        XLog.e("timer 停止监控");
        if (timerTask != null) {
            timerTask.cancel();
        }
        if (timer != null) {
            timer.purge();
        }
    }
}
