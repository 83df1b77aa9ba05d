package com.miui.zeus.mimo.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The background thread that ad clicks are handled on, one after another.
 */
public class ThreadExecutor {
    /**
     * A single thread, so clicks are handled one at a time in the order they were submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
}
