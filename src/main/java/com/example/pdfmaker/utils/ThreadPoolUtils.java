package com.example.pdfmaker.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One shared pool for background work, sized to the number of processors.
 */
public class ThreadPoolUtils {

    private static final int POOL_SIZE = Math.max(2, Runtime.getRuntime().availableProcessors());

    public static final ExecutorService THREADPOOL = Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ThreadPoolUtils-" + mCount.getAndIncrement());
            // Daemon threads do not keep the process alive on their own.
            thread.setDaemon(true);
            return thread;
        }
    });
}
