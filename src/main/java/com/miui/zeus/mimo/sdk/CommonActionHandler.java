/*
 * Turns a click on an ad into an action and reports each step through the event tracker. onClick
 * filters clicks by area, then performClick debounces them and runs handleAdClick on a background
 * executor. handleAdClick either launches an installed app by deeplink or package name, hands a
 * download URL to the market app, starts an in-SDK download task, or opens the landing page in a
 * browser or in-SDK web activity. The last handled ad is held in adInfo and read later by the
 * receivers and the download listener, so their events refer to the most recent click. The install
 * receiver stays registered until a matching install or destroy; the market download receiver
 * stays until destroy.
 */
package com.miui.zeus.mimo.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.annotation.Nullable;

import com.miui.zeus.mimo.sdk.click.ClickAreaType;
import com.miui.zeus.mimo.sdk.click.ClickEventType;
import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;
import com.miui.zeus.mimo.sdk.utils.analytics.AdEvent;
import com.miui.zeus.mimo.sdk.view.WebViewActivity;

import static android.app.DownloadManager.STATUS_SUCCESSFUL;

public class CommonActionHandler<T extends BaseAdInfo> {
    private static final String TAG = "CommonActionHandler";
    /**
     * Minimum gap between accepted clicks; see shouldHandleClick.
     */
    private static final long CLICK_INTERVAL_MS = 1000L;
    /**
     * A market app below this version counts as not installed, so market URLs fall back to the
     * landing page.
     */
    private static final int MIN_MARKET_VERSION_CODE = 1914670;

    /**
     * Always the application context, so receivers registered on it do not hold an Activity.
     */
    private Context context;
    private AdEventTracker<T> eventTracker;
    /**
     * Replaced on each handled click and read by both receivers and by the listener.
     */
    private T adInfo;
    /**
     * The last task started here; it is kept to block duplicate downloads and to reinstall a
     * finished file.
     */
    private DownloadTask downloadTask;
    /**
     * Starts at 0, so the first click always passes the debounce.
     */
    private long lastClickTime;
    private DeepLinkHandler deepLinkHandler;
    private AppInstallReceiver installReceiver;
    private MarketDownloadReceiver downloadReceiver;
    /**
     * One listener is shared by every download task and by the market download receiver. It has no
     * next listener, so it only tracks events and starts installs.
     */
    private DownloadStatusListener downloadCallback = new ActionDownloadListener(null);

    public CommonActionHandler(Context context, AdEventTracker<T> eventTracker) {
        this.context = context.getApplicationContext();
        this.eventTracker = eventTracker;
        deepLinkHandler = new DeepLinkHandler(AppContextProvider.getContext());
    }

    /**
     * Runs on the ThreadExecutor thread. For a download ad whose app is installed, it tries the
     * deeplink first and falls back to launching by package name. For an ad whose app is not
     * installed, it goes through the market, the landing page or a download task. A non-download
     * ad uses the deeplink if present, otherwise the landing page.
     */
    private void handleAdClick(T adInfo) {
        if (adInfo == null) {
            Logger.error(TAG, "no handle click, adInfo is null");
            return;
        }
        this.adInfo = adInfo;
        // A jump target of "browser" sends even http(s) landing pages to the external URL opener
        // instead of the web activity.
        boolean openInBrowser = TextUtils.equals("browser", adInfo.getJumpTargetType());
        if (adInfo.isAppDownloadAd()) {
            if (PackageUtils.isAppInstalled(this.context, adInfo.getPackageName())) {
                // openDeepLink is tried even when the deeplink is empty. Which success event is
                // tracked depends on whether the deeplink was empty.
                if (openDeepLink(adInfo)) {
                    if (TextUtils.isEmpty(adInfo.getDeeplink())) {
                        eventTracker.trackAdEvent(AdEvent.APP_LAUNCH_SUCCESS_PACKAGENAME, adInfo);
                    } else {
                        eventTracker.trackAdEvent(AdEvent.APP_LAUNCH_SUCCESS_DEEPLINK, adInfo);
                    }
                    //When there is no way to jump to dp, the Launch app is opened according to packageName.
                } else {
                    launchAppByPackage(adInfo);
                }
            } else {
                String downloadUrl = null;
                // Float card data takes priority over the landing page URL as the download target.
                if (!TextUtils.isEmpty(adInfo.getFloatCardData())) {
                    downloadUrl = adInfo.getFloatCardData();
                } else {
                    downloadUrl = adInfo.getLandingPageUrl();
                }
                Logger.debug(TAG, "landingPageUrl = \"" + downloadUrl + "\"");
                // Registered before any download starts, so an install through either the market
                // or the task is seen.
                registerInstallReceiver();
                if (!TextUtils.isEmpty(downloadUrl)) {
                    // Ads that are not button downloads try the market first. If that returns
                    // false (wrong scheme, market too old, or the start throws), the landing page
                    // opens. Button-download ads skip both but still get the download receiver.
                    if (!adInfo.isButtonDownload() && !startMarketDownload(downloadUrl)) {
                        openLandingPage(adInfo, openInBrowser);
                    }
                    registerDownloadReceiver(adInfo.getPackageName());
                } else {
                    // With no URL at all, the APK is downloaded in the SDK.
                    startDownloadTask(adInfo);
                }
            }
        } else {
            if (!TextUtils.isEmpty(adInfo.getDeeplink()) && openDeepLink(adInfo)) {
                eventTracker.trackAdEvent(AdEvent.APP_LAUNCH_SUCCESS_DEEPLINK, adInfo);
            } else {
                openLandingPage(adInfo, openInBrowser);
            }
        }
    }

    /**
     * Registered at most once per handler. Package broadcasts carry a package: URI, so without
     * addDataScheme the filter would match none of them.
     */
    private void registerInstallReceiver() {
        if (installReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            intentFilter.addDataScheme("package");
            installReceiver = new AppInstallReceiver();
            this.context.registerReceiver(installReceiver, intentFilter);
        }
    }

    /**
     * Debounces clicks: only a click more than CLICK_INTERVAL_MS after the last accepted one is handled.
     *
     * @return true if the click should be handled
     */
    private boolean shouldHandleClick() {
        long now = System.currentTimeMillis();
        // Example: the last accepted click was at 5000 and now is 5800, so 800 is not > 1000 and
        // the click is dropped. lastClickTime is left unchanged, so a click at 6001 is accepted. A
        // click exactly 1000 ms later is also dropped.
        if (now - lastClickTime > CLICK_INTERVAL_MS) {
            lastClickTime = now;
            return true;
        }
        return false;
    }

    /**
     * The start event is always tracked. A null package name counts as a failure without calling
     * launchApp.
     */
    private void launchAppByPackage(T adInfo) {
        eventTracker.trackAdEvent(AdEvent.APP_LAUNCH_START_PACKAGENAME, adInfo);
        if (adInfo.getPackageName() != null && PackageUtils.launchApp(this.context, adInfo.getPackageName())) {
            eventTracker.trackAdEvent(AdEvent.APP_LAUNCH_SUCCESS_PACKAGENAME, adInfo);
        } else {
            eventTracker.trackAdEvent(AdEvent.APP_LAUNCH_FAIL_PACKAGENAME, adInfo);
        }
    }

    /**
     * Without the via-MSA flag, the deeplink is opened directly. With the flag, deepLinkHandler is
     * tried first with the validation info, and a direct open is the fallback. Any Throwable
     * returns false, so the caller falls back to a package launch.
     */
    private boolean openDeepLink(T adInfo) {
        try {
            String deepLink = adInfo.getDeeplink();
            if (!adInfo.isHandleDeeplinkViaMsa()) {
                // Open the deeplink directly
                return handleOpenUrl(adInfo.getDeeplink(), adInfo.getPackageName());
            }
            boolean result = deepLinkHandler.handleDeepLink(adInfo.getValidationInfo(), adInfo.getPackageName(), deepLink);
            if (!result) {
                // If dp is not opened, fall back to opening it directly.
                result = handleOpenUrl(adInfo.getDeeplink(), adInfo.getPackageName());
            }
            return result;
        } catch (Throwable e) {
            Logger.error(TAG, "handleDeepLink e:", e);
            return false;
        }
    }

    /**
     * An empty landing URL does nothing, not even the start event. A non-network URL such as a
     * custom scheme, or a browser target, goes to the URL opener with no package. Otherwise the
     * in-SDK web activity opens.
     */
    private void openLandingPage(T adInfo, boolean openInBrowser) {
        String landingPageUrl = adInfo.getLandingPageUrl();
        if (!TextUtils.isEmpty(landingPageUrl)) {
            eventTracker.trackAdEvent(AdEvent.APP_H5_LAUNCH_START, adInfo);
            if (!URLUtil.isNetworkUrl(landingPageUrl) || openInBrowser) {
                handleOpenUrl(adInfo.getLandingPageUrl(), null);
            } else {
                startWebActivity(context, adInfo);
            }
        }
    }

    /**
     * The ad is stored in FeedbackTracker under a fresh id, and only that id and a config name go
     * in the intent. FLAG_ACTIVITY_NEW_TASK is needed because the context is not an Activity.
     */
    private void startWebActivity(Context context, T adInfo) {
        if (adInfo == null) {
            return;
        }
        try {
            String landingPageUrl = adInfo.getLandingPageUrl();
            if (TextUtils.isEmpty(landingPageUrl)) {
                return;
            }
            String adId = IdGenerator.generate();
            FeedbackTracker.put(adId, adInfo);
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("identify_id", adId);
            intent.putExtra("config", "mimosdk_adfeedback");
            context.startActivity(intent);
            Logger.info(TAG, "startWebActivity");
        } catch (Exception e) {
            Logger.error(TAG, "showWebActivity", e);
        }
    }

    /**
     * Returns true only when all three checks pass and startActivity did not throw.
     */
    private boolean startMarketDownload(String downloadUrl) {
        if (!TextUtils.isEmpty(downloadUrl)
                && isMarketScheme(downloadUrl)
                && isMarketInstalled(this.context)) {
            try {
                Intent intent = new Intent();
                intent.setData(Uri.parse(downloadUrl));
                //application market package name
                intent.setPackage("com.xiaomi.market");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                this.context.getApplicationContext().startActivity(intent);
                return true;
            } catch (Exception e) {
                Logger.error(TAG, "startDownloadByMiMarket", e);
            }
        }
        return false;
    }

    private void registerDownloadReceiver(String adPackageName) {
        // Only one download receiver exists per handler.
        if (downloadCallback == null || downloadReceiver != null) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.xiaomi.market.DOWNLOAD_INSTALL_RESULT");
        // The package name is fixed at the first registration; later clicks do not change it.
        downloadReceiver = new MarketDownloadReceiver(adPackageName);
        downloadReceiver.setListener(downloadCallback);
        this.context.registerReceiver(downloadReceiver, intentFilter);
    }

    private void startDownloadTask(T adInfo) {
        // While a task is running, the click is ignored. If an earlier task succeeded and its file
        // still exists, the file is installed again instead of downloaded.
        if (downloadTask != null
                && downloadTask.isRunning) {
            return;
        }
        if (downloadTask != null
                && downloadTask.status == STATUS_SUCCESSFUL
                && FileUtils.exists(downloadTask.filePath)) {
            downloadTask.install();
        } else {
            downloadTask = DownloadManager.getInstance().startDownload(context, adInfo, downloadCallback);
        }
    }

    /**
     * Compares the package in each add/replace broadcast with the current adInfo. On a match it
     * tracks install success, unregisters itself and deletes the APK. Installs of other packages
     * are ignored, and the receiver stays registered.
     */
    public class AppInstallReceiver extends BroadcastReceiver {

        private AppInstallReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                switch (action) {
                    case Intent.ACTION_PACKAGE_REPLACED:
                    case Intent.ACTION_PACKAGE_ADDED: {
                        if (null != intent.getData()) {
                            String adPackageName = intent.getData().getSchemeSpecificPart();
                            // adInfo is the ad of the latest handled click, not necessarily the
                            // one whose download led to this install.
                            if (TextUtils.equals(adInfo.getPackageName(), adPackageName)) {
                                Logger.debug(TAG, "onAppInstallFinished");
                                eventTracker.trackAdEvent(AdEvent.APP_INSTALL_SUCCESS, adInfo);
                                // If unregistering throws IllegalArgumentException, the error is
                                // only logged, installReceiver stays set, and the APK is still
                                // deleted.
                                try {
                                    CommonActionHandler.this.context.unregisterReceiver(installReceiver);
                                    installReceiver = null;
                                } catch (IllegalArgumentException e) {
                                    Logger.error(TAG, "Failed to unregister receiver", e);
                                }
                                deleteDownloadedApk();
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Tracks download and install events against the current adInfo, then forwards each callback
     * to nextListener when one is set. The install callbacks and onCancelDownload are not
     * forwarded.
     */
    public class ActionDownloadListener implements DownloadStatusListener {

        public DownloadStatusListener nextListener;

        public ActionDownloadListener(DownloadStatusListener nextListener) {
            this.nextListener = nextListener;
        }

        @Override
        public void onDownloadFailed(DownloadTask task, int code) {
            Logger.debug(TAG, "onDownloadFailed code=", code);
            eventTracker.trackAdEvent(AdEvent.APP_DOWNLOAD_FAIL, adInfo);
            if (nextListener != null) {
                nextListener.onDownloadFailed(task, code);
            }
        }

        @Override
        public void onDownloadStarted(DownloadTask task) {
            Logger.debug(TAG, "onDownloadStarted");
            // A JSON clone is stamped with the start time and recorded, so the shared adInfo
            // itself is not modified.
            BaseAdInfo sendInfo = cloneAdInfo(adInfo);
            if (sendInfo != null) {
                sendInfo.setDownloadStartTime(System.currentTimeMillis());
            }
            AdDownloadRecorder.getInstance().record(sendInfo);
            eventTracker.trackAdEvent(AdEvent.APP_START_DOWNLOAD, adInfo);
            if (nextListener != null) {
                nextListener.onDownloadStarted(task);
            }
        }

        @Override
        public void onDownloadPaused(DownloadTask task) {
            Logger.debug(TAG, "onDownloadPaused");
            if (nextListener != null) {
                nextListener.onDownloadPaused(task);
            }
        }

        @Override
        public void onFilePathReceived(String filePath) {
        }

        @Override
        public void onDownloadProgressUpdated(DownloadTask task, int progress) {
            Logger.debug(TAG, "onDownloadProgressUpdated progress=", progress);
            if (nextListener != null) {
                nextListener.onDownloadProgressUpdated(task, progress);
            }
        }

        @Override
        public void onDownloadFinished(DownloadTask task, String filePath) {
            Logger.debug(TAG, "onDownloadFinished filePath=", filePath);
            // The next listener is told before the install starts. The install starts only if the
            // file exists.
            eventTracker.trackAdEvent(AdEvent.APP_DOWNLOAD_SUCCESS, adInfo);
            if (nextListener != null) {
                nextListener.onDownloadFinished(task, filePath);
            }
            if (FileUtils.exists(filePath)) {
                eventTracker.trackAdEvent(AdEvent.APP_INSTALL_START, adInfo);
                PackageUtils.installApk(context, filePath);
            }
        }

        @Override
        public void onInstallStart() {
            Logger.debug(TAG, "onInstallStart");
            eventTracker.trackAdEvent(AdEvent.APP_INSTALL_START, adInfo);
        }

        /**
         * No event is tracked here; install success is tracked by AppInstallReceiver when the
         * package broadcast arrives.
         */
        @Override
        public void onInstallSuccess() {
            Logger.debug(TAG, "onInstallSuccess");
        }

        @Override
        public void onInstallFailed(int errorCode) {
            Logger.error(TAG, "onInstallFailed code=" + errorCode);
            eventTracker.trackAdEvent(AdEvent.APP_INSTALL_FAIL, adInfo);
        }

        @Override
        public void onCancelDownload() {
            Logger.debug(TAG, "onCancelDownload");
            eventTracker.trackAdEvent(AdEvent.APP_DOWNLOAD_CANCEL, adInfo);
        }
    }

    public boolean isMarketInstalled(Context context) {
        // Example: version 1914669 gives false, and 1914670 gives true.
        return PackageUtils.getVersionCode(context, "com.xiaomi.market") >= MIN_MARKET_VERSION_CODE;
    }

    private boolean isMarketScheme(String url) {
        return url.startsWith("market")
                || url.startsWith("mimarket");
    }

    private boolean handleOpenUrl(String url, String packageName) {
        Logger.debug(TAG, "handleOpenClick url: ", url);
        // packageName is null when a landing page is opened, and the ad's package when a deeplink
        // is opened.
        return UrlOpener.getInstance().open(this.context, url, packageName);
    }

    private BaseAdInfo cloneAdInfo(BaseAdInfo baseAdInfo) {
        return baseAdInfo == null ? null : baseAdInfo.cloneByJson();
    }

    /**
     * A null area skips the area rules and the click event type is not set. Otherwise the type
     * comes from the area and the ad. Disabled areas are dropped with a log; the other types
     * differ only in their log and are stored on the ad before handling.
     */
    public void onClick(final T adInfo, @Nullable ClickAreaType clickAreaType) {
        if (adInfo == null) {
            Logger.error(TAG, "adInfo is null，不可点击");
            return;
        }
        if (clickAreaType == null) {
            Logger.debug(TAG,  "点击了未知区域，默认下载方式");
            performClick(adInfo);
            return;
        }
        ClickEventType clickEventType = ClickEventType.typeOf(clickAreaType, adInfo);
        if (clickEventType == ClickEventType.CLICK_DISABLE) {
            if (adInfo.isAppDownloadAd()) {
                Logger.debug(TAG, "可下载类广告，" + clickAreaType.getDescribe() + "区域不可点击");
            } else {
                Logger.debug(TAG, "非下载类广告，" + clickAreaType.getDescribe() + "区域不可点击");
            }
            return;
        }
        switch (clickEventType) {
            case DEFAULT:
                if (adInfo.isAppDownloadAd()) {
                    Logger.debug(TAG, "可下载类广告，点击了" + clickAreaType.getDescribe() + "区域，默认下载方式");
                } else {
                    Logger.debug(TAG, "非下载类广告，" + clickAreaType.getDescribe() + "区域可点击");
                }
                break;
            case CLICK_AUTO_DOWNLOAD:
                Logger.debug(TAG, "可下载类广告，点击了" + clickAreaType.getDescribe() + "区域，自动下载方式");
                break;
            case CLICK_NO_AUTO_DOWNLOAD:
                Logger.debug(TAG, "可下载类广告，点击了" + clickAreaType.getDescribe() + "区域，非自动下载方式");
                break;
        }
        // This changes the caller's ad object, not a copy made here.
        adInfo.setClickEventType(clickEventType);
        performClick(adInfo);
    }

    /**
     *
     * @param adInfo ad data
     * @param clickAreaType clickAreaType is null unknown areas click
     * @return can click=true  can not click=false
     */
    public boolean canClick(final T adInfo, @Nullable ClickAreaType clickAreaType) {
        if (adInfo == null) {
            Logger.error(TAG, "adInfo is null，不可点击");
            return false;
        }
        if (clickAreaType == null) {
            return true;
        }
        ClickEventType clickEventType = ClickEventType.typeOf(clickAreaType, adInfo);
        if (clickEventType == ClickEventType.CLICK_DISABLE) {
            if (adInfo.isAppDownloadAd()) {
                Logger.debug(TAG, "可下载类广告，" + clickAreaType.getDescribe() + "区域不可点击");
            } else {
                Logger.debug(TAG, "非下载类广告，" + clickAreaType.getDescribe() + "区域不可点击");
            }
            return false;
        }
        return true;
    }

    public void performClick(final T adInfo) {
        // The debounce runs on the caller's thread; a dropped click is lost, not queued.
        if (!shouldHandleClick()) {
            return;
        }
        ThreadExecutor.executor.execute(new Runnable() {
            @Override
            public void run() {
                handleAdClick(adInfo);
            }
        });
    }

    /**
     * Releases and unregisters the download receiver, unregisters the install receiver, then
     * cleans downloads. An exception at any step skips the remaining steps and is only logged.
     */
    public void destroy() {
        try {
            if (downloadReceiver != null) {
                downloadReceiver.release();
                context.unregisterReceiver(downloadReceiver);
                downloadReceiver = null;
            }
            if (installReceiver != null) {
                context.unregisterReceiver(installReceiver);
                installReceiver = null;
            }
            DownloadCleaner.clean();
        } catch (Exception ex) {
            Logger.error(TAG, "destroy");
        }
    }

    /**
     * Runs on TaskExecutor. The path is the download dir + "/" + hash of the action URL + ".apk",
     * built when the task runs, from adInfo as it is then.
     */
    private void deleteDownloadedApk() {
        TaskExecutor.executor.execute(new Runnable() {
            @Override
            public void run() {
                FileUtils.deleteFile(PathUtils.getDownloadDir(CommonActionHandler.this.context)
                        + "/"
                        + StringUtils.hash(adInfo.getActionUrl())
                        + ".apk");
            }
        });
    }
}
