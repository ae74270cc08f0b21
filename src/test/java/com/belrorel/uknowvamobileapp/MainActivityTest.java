/*
 * Exercises MainActivity against the PortalServer through Robolectric shadows. Each test opens the
 * activity with ACME confirmed, using open(), or on purpose without it, then drives the WebView's
 * installed client, chrome client, download listener and back stack through its shadow. download
 * triggers one download and waits until the DownloadManager holds a new request; DownloadsTest
 * reuses it. WebViewDebugging replaces the static debugging switch so a test can read the value
 * the activity sets.
 */
package com.belrorel.uknowvamobileapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Jobs 5, 6, 8 and 9: browsing the intranet (pull-to-refresh too), the offline screen, downloads and uploads. */
public class MainActivityTest extends AppTestBase {

    MainActivity open() {
        confirmInstance(ACME);
        return launch(MainActivity.class, new Intent());
    }

    /**
     * The shadow records the last URL and headers loaded and the clients the activity installed.
     */
    static ShadowWebView web(Activity main) {
        return shadowOf((WebView) main.findViewById(R.id.webView));
    }

    static String screenTexts(Activity activity) {
        StringBuilder texts = new StringBuilder();
        StartTest.collectTexts(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    /** Records whether the app lets the page be debugged from outside. */
    @Implements(WebView.class)
    public static class WebViewDebugging extends ShadowWebView {
        /**
         * Static because the replaced method is static. The test sets it true first, so reading
         * false afterwards proves the activity turned debugging off.
         */
        static boolean enabled;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean on) {
            enabled = on;
        }
    }

    @Test
    @Config(shadows = WebViewDebugging.class)
    public void browsesInstanceWithHeadersLocationAndMenu() throws Exception {
        WebViewDebugging.enabled = true;
        // A last known GPS fix is set before launch. Its coordinates, 12.5 and 77.25, must
        // reappear joined by a bar in the location cookie set for ACME.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.5);
        here.setLongitude(77.25);
        here.setTime(1000);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MainActivity main = open();
        ShadowWebView web = web(main);
        assertEquals(ACME, web.getLastLoadedUrl());
        // The first load sends the instance URL both as Referer and as UKNOWVA_ALT_REFERER.
        assertEquals(ACME, web.getLastAdditionalHttpHeaders().get("UKNOWVA_ALT_REFERER"));
        assertEquals(ACME, web.getLastAdditionalHttpHeaders().get("Referer"));
        assertTrue(CookieManager.getInstance().getCookie(ACME).contains("_UKNOWVA_LOCATION=12.5|77.25"));
        assertFalse(WebViewDebugging.enabled);

        ShadowActivity shadow = shadowOf(main);
        shadow.clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity2.class.getName(), nextStarted().getComponent().getClassName());
        WebView view = main.findViewById(R.id.webView);
        String profile = ACME + "/index.php?view=profile";
        // A link on the instance's own host ends up loaded in the same WebView.
        web.getWebViewClient().shouldOverrideUrlLoading(view, profile);
        assertEquals(profile, web.getLastLoadedUrl());
        web.getWebViewClient().onPageFinished(view, profile);
        SwipeRefreshLayout pull = main.findViewById(R.id.swipe_main);
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        assertEquals(profile, web.getLastLoadedUrl());
        assertEquals(profile, web.getLastAdditionalHttpHeaders().get("UKNOWVA_ALT_REFERER"));
        // While a refresh is running, a page start keeps the progress bar hidden, and the page
        // finishing stops the spinner.
        web.getWebViewClient().onPageStarted(view, profile, null);
        assertEquals(View.GONE, main.findViewById(R.id.webPBar).getVisibility());
        web.getWebViewClient().onPageFinished(view, profile);
        assertFalse(pull.isRefreshing());
        // Home and refresh both load the instance root.
        shadow.clickMenuItem(R.id.action_home);
        assertEquals(ACME, web.getLastLoadedUrl());
        shadow.clickMenuItem(R.id.refresh);
        assertEquals(ACME, web.getLastLoadedUrl());
        shadow.clickMenuItem(R.id.action_exit);
        assertTrue(main.isFinishing());
    }

    @Test
    public void linkToOtherHostOpensOutside() throws Exception {
        MainActivity main = open();
        WebViewClient client = web(main).getWebViewClient();
        // A true return means the WebView did not load the link: another host, or a tel: link, is
        // sent out as ACTION_VIEW, and the WebView stays on ACME.
        assertTrue(client.shouldOverrideUrlLoading((WebView) main.findViewById(R.id.webView), "https://maps.example/place"));
        Intent outside = nextStarted();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://maps.example/place", outside.getDataString());
        assertTrue(client.shouldOverrideUrlLoading((WebView) main.findViewById(R.id.webView), "tel:+919820011111"));
        assertEquals("tel:+919820011111", nextStarted().getDataString());
        assertEquals(ACME, web(main).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackThenAsksThenExits() {
        MainActivity main = open();
        // While there is page history, back steps back in it. Without history, the first press
        // only shows a toast, and a second press finishes the activity.
        web(main).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, web(main).getGoBackInvocations());
        web(main).setCanGoBack(false);
        main.onBackPressed();
        assertEquals("Press again to exit!", ShadowToast.getTextOfLatestToast());
        assertTrue(!main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void noConfirmedInstanceGoesToSelectInstance() throws Exception {
        MainActivity main = launch(MainActivity.class, new Intent());
        assertEquals(SelectInstance.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void offlineStartShowsRetryAndConnectivityChangesAreAnnounced() throws Exception {
        // With no active network, the activity shows its offline layout. Its retry button starts
        // MainActivity again.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        confirmInstance(ACME);
        MainActivity offline = launch(MainActivity.class, new Intent());
        offline.findViewById(R.id.fabErrorActivity).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        // An activity launched while offline finishes itself and starts MainActivity once the
        // connectivity broadcast reports a network.
        MainActivity waiting = launch(MainActivity.class, new Intent());
        goOnline(cm);
        assertTrue(waiting.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        // An activity started online keeps running and shows a lost or regained connection as text
        // on the screen.
        MainActivity online = open();
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle();
        assertTrue(screenTexts(online).contains("Data connection lost!"));
        goOnline(cm);
        assertTrue(screenTexts(online).contains("Data connection available"));
    }

    /**
     * Sets both the default-network flag and a connected Wi-Fi NetworkInfo before broadcasting,
     * then idles so the receivers run.
     */
    void goOnline(ConnectivityManager cm) {
        shadowOf(cm).setDefaultNetworkActive(true);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle();
    }

    /**
     * Maps pdf to application/pdf in MimeTypeMap, calls the download listener as a page would, and
     * waits until the DownloadManager holds one more request. It returns the newest request.
     */
    static DownloadManager.Request download(MainActivity main, String url, String disposition) throws Exception {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        DownloadManager manager = (DownloadManager) main.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        int before = shadowOf(manager).getRequestCount();
        web(main).getDownloadListener().onDownloadStart(url, "uknowva-app", disposition, "application/pdf", 10);
        await(() -> shadowOf(manager).getRequestCount() > before);
        return shadowOf(manager).getRequest(shadowOf(manager).getRequestCount() - 1);
    }

    @Test
    public void downloadTakesNameFromDispositionOrUrl() throws Exception {
        MainActivity main = open();
        CookieManager.getInstance().setCookie(ACME, "session=abc");
        // A quoted filename in Content-Disposition names the file. The request also carries the
        // instance's cookies, and the file URL as Referer.
        DownloadManager.Request named = download(main, ACME + "/files/get?id=7", "attachment; filename=\"report.pdf\"");
        assertEquals(MainActivity.downloadsDir + "report.pdf", shadowOf(named).getDestination().getPath());
        List<Pair<String, String>> headers = shadowOf(named).getRequestHeaders();
        assertTrue(headers.toString(), headers.toString().contains("Cookie session=abc"));
        assertTrue(headers.toString().contains("Referer " + ACME + "/files/get?id=7"));
        // With an empty disposition, the name comes from the last path segment of the URL.
        DownloadManager.Request guessed = download(main, ACME + "/files/minutes.pdf", "");
        assertEquals(MainActivity.downloadsDir + "minutes.pdf", shadowOf(guessed).getDestination().getPath());
    }

    @Test
    public void fileChooserHandsPickBackToPage() {
        MainActivity main = open();
        Uri[][] received = new Uri[1][];
        boolean[] called = new boolean[1];
        WebView view = main.findViewById(R.id.webView);
        // The callback records both that it ran and what it got, so the cancel case below can tell
        // a null result from no call at all.
        web(main).getWebChromeClient().onShowFileChooser(view, uris -> { received[0] = uris; called[0] = true; }, null);
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2888, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/5");
        // The picked Uri comes back alone, as a one-element array.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);

        // Cancelling still calls the callback, with null.
        web(main).getWebChromeClient().onShowFileChooser(view, uris -> { received[0] = uris; called[0] = true; }, null);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(called[0]);
        assertNull(received[0]);
    }
}
