package com.example.pdfmaker.executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hands work to the main thread or to one background thread for disk work. Disk tasks run one
 * after another in the order they were given.
 */
public class DispatcherTask {

    private static volatile DispatcherTask instance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mDiskIO = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "DispatcherTask-diskIO");
        // A daemon thread does not keep the process alive on its own.
        thread.setDaemon(true);
        return thread;
    });

    private DispatcherTask() {
    }

    public static DispatcherTask getInstance() {
        if (instance == null) {
            synchronized (DispatcherTask.class) {
                if (instance == null) {
                    instance = new DispatcherTask();
                }
            }
        }
        return instance;
    }

    /**
     * Posts the runnable to the main thread's queue; it runs later even when called from the main
     * thread.
     */
    public void executeOnMainThread(Runnable runnable) {
        mMainHandler.post(runnable);
    }

    public void executeOnDiskIO(Runnable runnable) {
        mDiskIO.execute(runnable);
    }

    public static void runOnUIThread(Runnable runnable) {
        getInstance().executeOnMainThread(runnable);
    }

    public static void runOnDiskIO(Runnable runnable) {
        getInstance().executeOnDiskIO(runnable);
    }
}
