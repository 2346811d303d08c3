package com.solvidex.sllibrary.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One small pool shared by the background sequences (polling, speed ramp, timelapse commands).
 */
public class ThreadPoolManager {

    private static ExecutorService normalThreadPool;

    public static synchronized ExecutorService getNormalThreadPoolProxy() {
        if (normalThreadPool == null) {
            normalThreadPool = Executors.newFixedThreadPool(3);
        }
        return normalThreadPool;
    }
}
