package com.example.pdfmaker.utils;

/**
 * Heap checks before memory-hungry image work.
 */
public class MemoryUtils {

    /**
     * Below this much free heap the app counts memory as low (100 MB).
     */
    private static final long LOW_MEMORY_BYTES = 100L * 1024 * 1024;

    /**
     * True when the heap this process may still use (max heap minus what is in use) is below
     * 100 MB.
     */
    public static boolean isLowMemory() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        long available = runtime.maxMemory() - used;
        return available < LOW_MEMORY_BYTES;
    }
}
