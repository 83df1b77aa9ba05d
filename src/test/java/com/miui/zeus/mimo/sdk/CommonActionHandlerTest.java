/*
 * Robolectric tests that drive the ad click handler end to end. Each builds an ad from JSON,
 * clicks it, waits for the click thread to drain, then checks which activity started and which
 * AdEvents were tracked, in order. Other apps exist only as packages and intent filters installed
 * in the shadow package manager. Market results and package installs arrive as broadcasts, and one
 * test serves an APK from a local HTTP server.
 */
package com.miui.zeus.mimo.sdk;

import static com.miui.zeus.mimo.sdk.utils.analytics.AdEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.miui.zeus.mimo.sdk.click.ClickAreaType;
import com.miui.zeus.mimo.sdk.click.ClickEventType;
import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;
import com.miui.zeus.mimo.sdk.utils.analytics.AdEvent;
import com.miui.zeus.mimo.sdk.view.WebViewActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CommonActionHandlerTest {
    private static final String GAME = "com.example.game";
    private static final String MARKET = "com.xiaomi.market";
    private static final String PAGE = "https://ad.example/page";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written from the click thread, download threads and the main looper while the test thread
     * reads it.
     */
    private final List<AdEvent> events = new CopyOnWriteArrayList<>();
    private CommonActionHandler<BaseAdInfo> handler;
    /**
     * Marks that this test has clicked already, so the next click must wait out the debounce.
     */
    private boolean clicked;

    @Before
    public void setUp() {
        AppContextProvider.setContext(app);
        // Other apps' activities resolve only where a test installs them.
        shadowOf(app).checkActivities(true);
        // The tracker keeps only the event type, in the order the handler reports events.
        handler = new CommonActionHandler<>(app, (event, adInfo) -> events.add(event));
    }

    /**
     * Gson's lenient parsing lets the tests write JSON with unquoted keys and single-quoted
     * strings.
     */
    private static BaseAdInfo ad(String json) {
        return new Gson().fromJson(json, BaseAdInfo.class);
    }

    /** Installs an app with an activity that takes the filter's intents. */
    private void installApp(String packageName, int versionCode, IntentFilter filter) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
        // A null filter installs the package with no activity, so nothing can launch or open it.
        if (filter != null) {
            ComponentName component = new ComponentName(packageName, packageName + ".Main");
            // Implicit intents passed to startActivity carry CATEGORY_DEFAULT, so a filter without
            // it would never match them.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        }
    }

    private static IntentFilter viewFilter(String scheme) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme(scheme);
        return filter;
    }

    /** Clicks after the debounce interval, waits for the click's handling, returns the activity it started. */
    private Intent click(BaseAdInfo adInfo) throws Exception {
        if (clicked) {
            // Sleeps longer than the handler's debounce interval; a click closer to the previous
            // one is dropped, as clickGatingByAreaAndDebounce shows.
            Thread.sleep(1100);
        }
        clicked = true;
        // The area is null; every test that clicks through here relies on a null area being
        // accepted.
        handler.onClick(adInfo, null);
        // An empty task queued behind the click on the single-thread executor finishes only after
        // the click's handling has, so this waits without sleeping.
        ThreadExecutor.executor.submit(() -> { }).get();
        // Null when the click started no activity; work the click moved to TaskExecutor may not
        // have started one yet.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Waits up to five seconds for what runs on TaskExecutor's threads. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // 200 polls of 25 ms make the five-second limit.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        // On a timeout the message lists the events seen so far.
        assertTrue(events.toString(), condition.getAsBoolean());
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Robolectric delivers broadcasts on the main looper, so it is idled to run the receivers
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clickGatingByAreaAndDebounce() throws Exception {
        String areas = "clickAreaEventTypes:{TITLE:CLICK_DISABLE,BUTTON:CLICK_AUTO_DOWNLOAD}";
        BaseAdInfo adInfo = ad("{landingPageUrl:'" + PAGE + "'," + areas + "}");
        // typeOf keeps CLICK_AUTO_DOWNLOAD only for a download ad; adInfo, which has no
        // appDownloadAd, gets DEFAULT for BUTTON instead.
        assertEquals(ClickEventType.CLICK_AUTO_DOWNLOAD,
                ClickEventType.typeOf(ClickAreaType.BUTTON, ad("{appDownloadAd:true," + areas + "}")));
        assertFalse(handler.canClick(adInfo, ClickAreaType.TITLE));
        assertFalse(handler.canClick(null, ClickAreaType.BUTTON));
        assertTrue(handler.canClick(adInfo, ClickAreaType.BUTTON));

        // Of these four calls, the disabled TITLE and the null ad are refused before any work, and
        // only the first BUTTON click opens the landing page.
        handler.onClick(adInfo, ClickAreaType.TITLE);
        handler.onClick(null, ClickAreaType.BUTTON);
        handler.onClick(adInfo, ClickAreaType.BUTTON);
        handler.onClick(adInfo, ClickAreaType.BUTTON);
        ThreadExecutor.executor.submit(() -> { }).get();

        // A non-download ad's download type falls back to DEFAULT; the second click came too soon.
        assertTrue(adInfo.toJson().contains("\"clickEventType\":\"DEFAULT\""));
        assertEquals(Collections.singletonList(APP_H5_LAUNCH_START), events);
    }

    @Test
    public void deepLinkOpensDirectlyOrThroughSystemAdService() throws Exception {
        installApp(GAME, 1, viewFilter("game"));
        String link = "deeplink:'game://open',packageName:'" + GAME + "'";
        assertEquals(GAME, click(ad("{" + link + "}")).getPackage());

        BaseAdInfo viaService = ad("{" + link + ",handleDeeplinkViaMsa:true,validationInfo:'signed'}");
        // While the system ad service app is absent, a via-service link still opens in the game
        // itself.
        assertEquals(GAME, click(viaService).getPackage());
        installApp("com.miui.systemAdSolution", 1, viewFilter("game"));
        Intent opened = click(viaService);
        assertEquals("com.miui.systemAdSolution", opened.getPackage());
        assertEquals("game://open", opened.getDataString());
        assertEquals("signed", opened.getStringExtra("validationInfo"));
        // Each of the three routes counts as a deep-link success.
        assertEquals(Arrays.asList(APP_LAUNCH_SUCCESS_DEEPLINK, APP_LAUNCH_SUCCESS_DEEPLINK,
                APP_LAUNCH_SUCCESS_DEEPLINK), events);
    }

    @Test
    public void installedAppIsLaunchedByPackageWhenItsDeepLinkFails() throws Exception {
        // MAIN plus LAUNCHER is what getLaunchIntentForPackage looks for.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        installApp(GAME, 1, launcher);
        Intent launched = click(ad("{appDownloadAd:true,deeplink:'game://open',packageName:'" + GAME + "'}"));
        assertEquals(GAME, launched.getComponent().getPackageName());

        installApp("com.example.nolauncher", 1, null);
        // Installed but with no launcher activity: nothing starts, and the launch is tracked as
        // failed.
        assertNull(click(ad("{appDownloadAd:true,packageName:'com.example.nolauncher'}")));
        assertEquals(Arrays.asList(APP_LAUNCH_START_PACKAGENAME, APP_LAUNCH_SUCCESS_PACKAGENAME,
                APP_LAUNCH_START_PACKAGENAME, APP_LAUNCH_FAIL_PACKAGENAME), events);
    }

    @Test
    public void landingPageShowsInWebViewOrGoesToBrowser() throws Exception {
        Intent page = click(ad("{landingPageUrl:'" + PAGE + "'}"));
        // The started intent goes straight to WebViewActivity; the page loading shows the click
        // stored the ad under the id the intent carries.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        // WebViewActivity sets the WebView as its content view, so it is the content frame's only
        // child.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

        // A browser for https must be installed, since checkActivities makes intents with no
        // matching activity fail.
        installApp("com.example.browser", 1, viewFilter("https"));
        Intent browser = click(ad("{landingPageUrl:'" + PAGE + "',jumpTargetType:'browser'}"));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(PAGE, browser.getDataString());
        // The in-app page and the browser both count as an H5 launch.
        assertEquals(Arrays.asList(APP_H5_LAUNCH_START, APP_H5_LAUNCH_START), events);
    }

    @Test
    public void marketDownloadNeedsRecentMarketAndTracksItsResults() throws Exception {
        BaseAdInfo adInfo = ad("{appDownloadAd:true,packageName:'" + GAME + "',landingPageUrl:'" + PAGE
                + "',floatCardData:'market://details?id=" + GAME + "'}");
        // With the market at 1914669 the ad falls back to its landing page in WebViewActivity; at
        // 1914670 it goes to the market, with floatCardData as the link.
        installApp(MARKET, 1914669, viewFilter("market"));
        assertEquals(WebViewActivity.class.getName(), click(adInfo).getComponent().getClassName());
        installApp(MARKET, 1914670, viewFilter("market"));
        Intent market = click(adInfo);
        assertEquals(MARKET, market.getPackage());
        assertEquals("market://details?id=" + GAME, market.getDataString());

        Intent result = new Intent("com.xiaomi.market.DOWNLOAD_INSTALL_RESULT");
        // A result for another package is ignored, so this DOWNLOAD_FAILED adds no event.
        broadcast(new Intent(result).putExtra("packageName", "com.example.other")
                .putExtra("status", MarketDownloadReceiver.STATUS_DOWNLOAD_FAILED));
        broadcast(new Intent(result).putExtra("packageName", GAME)
                .putExtra("status", MarketDownloadReceiver.STATUS_DOWNLOAD_FINISHED));
        // APP_H5_LAUNCH_START comes from the fallback click; opening the market records nothing,
        // and the FINISHED result becomes APP_DOWNLOAD_SUCCESS.
        assertEquals(Arrays.asList(APP_H5_LAUNCH_START, APP_DOWNLOAD_SUCCESS), events);
    }

    @Test
    public void libraryDownloadInstallsApkAgainOnNextClickAndTracksFailure() throws Exception {
        // The downloaded file's length is checked against this body's length.
        byte[] apk = new byte[50000];
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            // An installer for file: URIs of the APK type must exist for the install intent to
            // resolve.
            IntentFilter installer = viewFilter("file");
            installer.addDataType("application/vnd.android.package-archive");
            installApp("com.android.packageinstaller", 1, installer);
            BaseAdInfo adInfo = ad("{appDownloadAd:true,packageName:'" + GAME + "',actionUrl:'" + url + "/game.apk'}");
            click(adInfo);
            // Download and install run on TaskExecutor, so the test polls until the install
            // activity has started.
            await(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent install = shadowOf(app).getNextStartedActivity();
            // The whole body reached the file that the install intent points at.
            assertEquals(apk.length, new File(install.getData().getPath()).length());

            // A second click on the same ad does not download again; it reinstalls the same file,
            // adding a second APP_INSTALL_START.
            assertEquals(install.getData(), click(adInfo).getData());
            assertEquals(Arrays.asList(APP_START_DOWNLOAD, APP_DOWNLOAD_SUCCESS, APP_INSTALL_START, APP_INSTALL_START),
                    events);

            // A fresh handler takes the failure case, so it holds nothing from the finished
            // download of the same package.
            handler = new CommonActionHandler<>(app, (event, failed) -> events.add(event));
            // The server has no context for missing.apk and answers 404, so the task reports a
            // failure.
            click(ad("{appDownloadAd:true,packageName:'" + GAME + "',actionUrl:'" + url + "/missing.apk'}"));
            await(() -> events.contains(APP_DOWNLOAD_FAIL));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void packageAddedTracksInstallOnceAndDeletesApk() throws Exception {
        String actionUrl = "https://ad.example/game.apk";
        click(ad("{appDownloadAd:true,packageName:'" + GAME + "',landingPageUrl:'" + PAGE + "',actionUrl:'"
                + actionUrl + "'}"));
        // Made at the path DownloadTask uses for this URL, so the install broadcast can find and
        // delete it.
        File apk = new File(PathUtils.getDownloadDir(app), StringUtils.hash(actionUrl) + ".apk");
        assertTrue(apk.createNewFile());

        // Only the ad's own package counts, and only once: the other package is ignored, and the
        // later REPLACED for the game adds nothing.
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GAME)));
        broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + GAME)));
        // Polled rather than checked once, because the deletion runs on a background thread.
        await(() -> !apk.exists());
        assertEquals(Arrays.asList(APP_H5_LAUNCH_START, APP_INSTALL_SUCCESS), events);
    }

    @Test
    public void destroyUnregistersReceiversAndCleansOldApks() throws Exception {
        int before = shadowOf(app).getRegisteredReceivers().size();
        click(ad("{appDownloadAd:true,packageName:'" + GAME + "',landingPageUrl:'" + PAGE + "'}"));
        // A click on a download ad registers two receivers with the app.
        assertEquals(before + 2, shadowOf(app).getRegisteredReceivers().size());
        File old = new File(PathUtils.getDownloadDir(app), "old.apk");
        File fresh = new File(PathUtils.getDownloadDir(app), "fresh.apk");
        assertTrue(old.createNewFile() && fresh.createNewFile());
        // Two days old is past DownloadCleaner's one-day limit; fresh.apk, just made, is not.
        assertTrue(old.setLastModified(System.currentTimeMillis() - Duration.ofDays(2).toMillis()));

        // Expected to unregister both receivers and run the cleaner over the download folder.
        handler.destroy();
        assertEquals(before, shadowOf(app).getRegisteredReceivers().size());
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }
}
