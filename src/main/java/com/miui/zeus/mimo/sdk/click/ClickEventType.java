package com.miui.zeus.mimo.sdk.click;

import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;

import java.util.Map;

/**
 * What a click on an area of an ad does.
 */
public enum ClickEventType {
    DEFAULT,
    CLICK_DISABLE,
    CLICK_AUTO_DOWNLOAD,
    CLICK_NO_AUTO_DOWNLOAD;

    /**
     * @return the type that the ad's data sets for the area, DEFAULT where it sets none; a
     * non-download ad's area is only DEFAULT or CLICK_DISABLE
     */
    public static ClickEventType typeOf(ClickAreaType clickAreaType, BaseAdInfo adInfo) {
        // Set by Gson from the ad's JSON; null where the JSON has no map.
        Map<ClickAreaType, ClickEventType> clickAreaEventTypes = adInfo.getClickAreaEventTypes();
        ClickEventType type = clickAreaEventTypes == null ? null : clickAreaEventTypes.get(clickAreaType);
        // No map or no entry gives DEFAULT. CLICK_DISABLE holds for any ad; the two download types
        // hold only for download ads.
        if (type == null || (type != CLICK_DISABLE && !adInfo.isAppDownloadAd())) {
            return DEFAULT;
        }
        return type;
    }
}
