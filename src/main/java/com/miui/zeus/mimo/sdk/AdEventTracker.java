package com.miui.zeus.mimo.sdk;

import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;
import com.miui.zeus.mimo.sdk.utils.analytics.AdEvent;

/**
 * Receives the events of an ad; the app hands its own in.
 */
public interface AdEventTracker<T extends BaseAdInfo> {

    /**
     * Takes one event together with the ad it belongs to.
     */
    void trackAdEvent(AdEvent event, T adInfo);
}
