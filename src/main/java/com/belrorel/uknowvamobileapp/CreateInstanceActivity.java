/*
 * Shows a web page inside a pull-to-refresh layout and reloads it on request. The start address
 * comes from the "currentURL" intent extra on first launch, or from the saved bundle after
 * recreation. configureWebView sets up the layout's WebView and exposes a PushNotificationManager
 * to page scripts. It then loads that address with custom referer and cookie headers. A pull sets
 * the refreshing flag, shows the spinner and reloads currentUrl, and the chrome client clears both
 * when progress reaches 100.
 */
package com.belrorel.uknowvamobileapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class CreateInstanceActivity extends android.support.v7.app.AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Page reloaded on pull; written back to the bundle in onSaveInstanceState so it survives
     * recreation.
     */
    private String currentUrl = "";
    /**
     * Copied from currentUrl in configureWebView; sent as the Referer header and used as the retry
     * target.
     */
    private String referer = "";
    private AppHelper messageHelper;
    private SwipeRefreshLayout swipeRefresh;
    private WebView webView;
    private PushNotificationManager jsBridge;
    private final Activity activity = this;
    /**
     * Set only by onRefresh; the chrome client hides the spinner at full progress only while this
     * is true.
     */
    private boolean refreshing = false;

    // Reloads the current page, or on retry the referer page.
    private void reloadPage(boolean isRetry) {
        if(webView != null) {
            // Stop any load still in progress.
            webView.stopLoading();
            if(isRetry)
            {
                if (referer == null || referer.isEmpty()) return;
                // Retry moves currentUrl to the referer page, so later pulls reload that same
                // page.
                currentUrl = referer;
                Map<String, String> customHeaders = new HashMap<String, String>();
                customHeaders.put("UKNOWVA_ALT_REFERER", referer);
                customHeaders.put("Referer", referer);
                // The cookie is looked up through AppHelper for the exact URL being loaded.
                customHeaders.put("Cookie", messageHelper.getCookie(referer));
                webView.loadUrl(referer, customHeaders);
            }
            else {
                if (currentUrl == null || currentUrl == "") return;
                Map<String, String> customHeaders = new HashMap<String, String>();
                customHeaders.put("UKNOWVA_ALT_REFERER", currentUrl);
                // On a normal reload the alt header carries the current URL, while Referer still
                // carries the stored referer.
                customHeaders.put("Referer", referer);
                customHeaders.put("Cookie", messageHelper.getCookie(currentUrl));
                webView.loadUrl(currentUrl, customHeaders);
            }
        }
    }

    private Context asContext()
    {
        return this;
    }

    @Override
    public void onRefresh(){

        // The flag is raised before loading starts so the progress callback can find it and hide
        // the spinner.
        refreshing = true;
        swipeRefresh.setRefreshing(true);
        reloadPage(false);
    }


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_instance);

        messageHelper = new AppHelper(asContext(), AppConstants.logTag);
        jsBridge = new PushNotificationManager(asContext(), AppConstants.logTag);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_ci);
        swipeRefresh.setOnRefreshListener(this);

        // On a fresh launch the page comes from the intent; on recreation the saved value is read,
        // defaulting to "".
        if (savedInstanceState == null) {
            try {
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    if (extras.containsKey("currentURL")) {
                        this.currentUrl = extras.getString("currentURL");
                    }
                }
            } catch (Exception ex) {
                AppHelper.logDebug(AppConstants.logTag, ex.getMessage());
                // If reading the extras throws, the activity finishes and returns before any
                // WebView is set up.
                this.finish();
                AppHelper.showToast("Network problem", this.activity);

                return;
            }
        } else {
            currentUrl = savedInstanceState.getString("currentURL", "");
        }

        try {
            // configureWebView replaces this reference with the WebView declared in the layout.
            webView = new WebView(asContext());

            configureWebView();

        } catch (Exception ex) {

            AppHelper.showToast("Error Encountered.Please try again", this.activity);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key as the intent extra, so both launch paths in onCreate read one name.
        outState.putString("currentURL", currentUrl);
    }

    private void configureWebView()
    {
        webView = (WebView)findViewById(R.id.wv_createinstance);

        WebSettings settings = webView.getSettings();
        settings.setLoadsImagesAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString("uknowva-app");
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        webView.setSoundEffectsEnabled(true);

        // Scripts in loaded pages reach jsBridge's exposed methods through the global name
        // "android".
        webView.addJavascriptInterface(jsBridge, "android");

        // The pull-to-refresh spinner stops once the page has loaded.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100 && refreshing) {
                    refreshing = false;
                    swipeRefresh.setRefreshing(false);
                }
            }
        });

        Map<String, String> customHeaders = new HashMap<String, String>();

        // When a start address is set it becomes referer; otherwise referer keeps whatever value
        // it already had.
        if (this.currentUrl != null  && this.currentUrl != "")
        {
            referer = currentUrl;
        }
        customHeaders.put("UKNOWVA_ALT_REFERER", referer);
        customHeaders.put("Referer", referer);
        customHeaders.put("Cookie", messageHelper.getCookie(referer));
        AppHelper.logMessage(referer);
        webView.loadUrl(referer, customHeaders);
    }
}
