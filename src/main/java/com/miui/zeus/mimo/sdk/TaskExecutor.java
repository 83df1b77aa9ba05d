package com.miui.zeus.mimo.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The background threads that downloads and file work run on.
 */
public class TaskExecutor {
    /**
     * A cached pool, so each download gets a thread at once and several can run together.
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool();
}
