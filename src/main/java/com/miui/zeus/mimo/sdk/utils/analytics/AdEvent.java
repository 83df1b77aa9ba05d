package com.miui.zeus.mimo.sdk.utils.analytics;

/**
 * The events that an ad's click, download and install report.
 */
public enum AdEvent {
    /**
     * Reported in the order things happen; a package launch gives START, then SUCCESS or FAIL.
     */
    APP_LAUNCH_START_PACKAGENAME,
    APP_LAUNCH_SUCCESS_PACKAGENAME,
    APP_LAUNCH_FAIL_PACKAGENAME,
    APP_LAUNCH_SUCCESS_DEEPLINK,
    APP_H5_LAUNCH_START,
    APP_START_DOWNLOAD,
    APP_DOWNLOAD_SUCCESS,
    APP_DOWNLOAD_FAIL,
    APP_DOWNLOAD_CANCEL,
    APP_INSTALL_START,
    APP_INSTALL_SUCCESS,
    APP_INSTALL_FAIL
}
