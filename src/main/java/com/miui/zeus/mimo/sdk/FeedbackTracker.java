package com.miui.zeus.mimo.sdk;

import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps ads under ids, so that an activity started with an id finds its ad.
 */
public class FeedbackTracker {
    /**
     * ConcurrentHashMap rejects null keys and values; entries are never removed in this class.
     */
    private static final Map<String, BaseAdInfo> AD_INFOS = new ConcurrentHashMap<>();

    public static void put(String id, BaseAdInfo adInfo) {
        AD_INFOS.put(id, adInfo);
    }

    public static BaseAdInfo get(String id) {
        // The null check comes first because ConcurrentHashMap throws on a null key.
        return id == null ? null : AD_INFOS.get(id);
    }
}
