/*
 * Holds an ad's fields as Gson reads them from JSON and writes them back out. The getters return
 * the fields as stored, so unset strings stay null and unset booleans false. clickEventType and
 * downloadStartTime have only setters, but they are written into toJson, so saved or cloned copies
 * carry them. cloneByJson copies by a JSON round trip into the same runtime class, so the copy
 * shares no fields with the original.
 */
package com.miui.zeus.mimo.sdk.server.api;

import com.google.gson.Gson;
import com.miui.zeus.mimo.sdk.click.ClickAreaType;
import com.miui.zeus.mimo.sdk.click.ClickEventType;

import java.util.Map;

/**
 * An ad's data, read from the ad's JSON with Gson; the JSON keys are the field names.
 */
public class BaseAdInfo {
    /**
     * Gson instances are thread-safe, so one is shared by all ads.
     */
    private static final Gson GSON = new Gson();

    private String packageName;
    private String deeplink;
    private String landingPageUrl;
    private String actionUrl;
    private String floatCardData;
    /** "browser" opens the landing page through the URL opener. */
    private String jumpTargetType;
    private String validationInfo;
    private boolean appDownloadAd;
    private boolean buttonDownload;
    /** Whether the deep link goes through the system ad service app. */
    private boolean handleDeeplinkViaMsa;
    /**
     * Gson reads keys and values by enum name, as in {TITLE:CLICK_DISABLE}; an unknown name ends
     * up as a null entry.
     */
    private Map<ClickAreaType, ClickEventType> clickAreaEventTypes;
    private ClickEventType clickEventType;
    private long downloadStartTime;

    public String getPackageName() {
        return packageName;
    }

    public String getDeeplink() {
        return deeplink;
    }

    public String getLandingPageUrl() {
        return landingPageUrl;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public String getFloatCardData() {
        return floatCardData;
    }

    public String getJumpTargetType() {
        return jumpTargetType;
    }

    public String getValidationInfo() {
        return validationInfo;
    }

    public boolean isAppDownloadAd() {
        return appDownloadAd;
    }

    public boolean isButtonDownload() {
        return buttonDownload;
    }

    public boolean isHandleDeeplinkViaMsa() {
        return handleDeeplinkViaMsa;
    }

    public Map<ClickAreaType, ClickEventType> getClickAreaEventTypes() {
        return clickAreaEventTypes;
    }

    public void setClickEventType(ClickEventType clickEventType) {
        this.clickEventType = clickEventType;
    }

    public void setDownloadStartTime(long downloadStartTime) {
        this.downloadStartTime = downloadStartTime;
    }

    public String toJson() {
        return GSON.toJson(this);
    }

    public BaseAdInfo cloneByJson() {
        return GSON.fromJson(toJson(), getClass());
    }
}
