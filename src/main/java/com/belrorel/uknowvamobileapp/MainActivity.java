/*
 * Hosts one WebView that shows the user's configured web instance, adds referer and cookie headers
 * to every load it starts, and keeps a location cookie updated from the fused location provider.
 * onCreate picks the start URL from the launch extras, the saved state, or the stored instance
 * plus a deep-link uri; it shows an error layout instead when relaunched after a failure or when
 * offline. The WebViewClient keeps navigation to the base host and its subdomains inside the app,
 * and after each page finishes it registers for push notifications once a user id cookie appears.
 * A connectivity receiver, registered in onResume and removed in onPause, shows a status snackbar
 * and reloads the page. Downloads go to DownloadManager, and file inputs open a camera-or-file
 * chooser whose result comes back through onActivityResult.
 */
package com.belrorel.uknowvamobileapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Built once when the class loads: the external storage root, then a folder named by
     * AppConstants.appName.
     */
    protected static String storageRoot = Environment.getExternalStorageDirectory() + File.separator + AppConstants.appName;
    /**
     * Destination folder for every download, ending in a separator so a bare file name can be
     * appended directly.
     */
    protected static String downloadsDir = storageRoot + File.separator + "downloads" + File.separator;
    private static boolean initialized = false;
    /**
     * Codes returned by getNetworkType; isOnline treats 1 and 2 as online and 0 as offline.
     */
    public static int networkWifi = 1;
    public static int networkMobile = 2;
    public static int networkNone = 0;
    DownloadManager downloadManager;
    FloatingActionButton fab;
    String username;
    private Toolbar toolbar;
    private AppHelper appUtils;
    private WebView webView;
    /**
     * Request code shared by onShowFileChooser and onActivityResult, so the result can be matched
     * to the pending chooser.
     */
    private int retryCount = 0;
    private ProgressBar progressBar;
    private boolean webViewError = false;
    private boolean exitPending = false;
    private String errorDesc = "";
    private ValueCallback<Uri[]> filePathCallback;
    private ValueCallback<Uri> fileUriCallback;
    /**
     * Request code shared by onShowFileChooser and onActivityResult; a result with any other code
     * goes to the superclass.
     */
    private final int FILECHOOSER_LOLLIPOP_REQ_CODE = 2888;
    private Uri cameraImageUri;
    /**
     * A "file:" URI of the last temp photo file, returned to the page when the camera result
     * arrives without an intent.
     */
    private String cameraPhotoPath = "";
    /**
     * Created in onCreate only after the error-layout checks, so it stays null when the error
     * layout is shown.
     */
    private PushNotificationManager session;
    private Snackbar snackbar;
    private CoordinatorLayout coordinatorLayout;
    private SwipeRefreshLayout swipeRefresh;
    private GoogleApiClient apiClient;
    private Location lastLocation;
    private FusedLocationProviderClient locationClient;
    private FirebaseAnalytics analytics;
    private String instanceName = "";
    /**
     * Deep-link path appended to the instance by buildUrl; comes from the intent extra "uri" or
     * from the saved state.
     */
    private String uri = "";
    private String previousUrl = "";
    /**
     * URL of the first page loaded in onCreate; used for the host check, the Home action and the
     * location cookie.
     */
    private String baseUrl = "";
    private final Activity activity = this;
    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;
    private TextView dropText = null;
    /**
     * Last finished or requested page; reload(false) and the retry paths load it again.
     */
    private String currentUrl = "";
    /**
     * Set by a swipe refresh so the progress bar stays hidden while the swipe spinner is already
     * showing; onPageFinished clears it.
     */
    private boolean skipLoadIndicator = false;
    /**
     * Stay "NA" until the first non-null fix, so getLocationString yields "NA|NA" before then.
     */
    String latitude = "NA";
    String longitude = "NA";

    @SuppressLint("MissingPermission")
    private void updateLocation() {
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        locationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            // Logic to handle location object
                            lastLocation = location;
                            latitude = String.valueOf(lastLocation.getLatitude());
                            longitude = String.valueOf(lastLocation.getLongitude());
                            String locString = getLocationString();
                            // The cookie is always set on baseUrl, not on the current page.
                            appUtils.setLocationCookie(baseUrl,locString);
                        }
                    }
                });
    }

    /**
     * Joins the two values with a pipe, for example latitude 12.97 and longitude 77.59 give
     * "12.97|77.59".
     */
    protected String getLocationString() {
        return latitude + "|" + longitude;
    }

    /**
     * Needs to run before onStart, which calls apiClient.connect(); onCreate calls it early for
     * that reason.
     */
    protected synchronized void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Starts true, so the first "available" broadcast after launch shows nothing; a "lost"
     * snackbar shows once and flips it to false, and the next "available" shows once and flips it
     * back.
     */
    private boolean snackbarShown = true;
    final android.os.Handler handler = new android.os.Handler();


    /**
     * Only Wi-Fi and mobile connections give a non-zero code; no active network, or any other
     * transport type, gives networkNone (0).
     */
    public static int getNetworkType(Context theContext) {
        ConnectivityManager cm = (ConnectivityManager) theContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return networkWifi;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return networkMobile;
            }
        }
        return networkNone;
    }

    private boolean isConnected;
    private boolean showingError;

    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            isConnected = isOnline(context);
            session.log("1. Received Connectivity Broadcast :" + isConnected);
            showConnectionSnackbar(isConnected, false);
            // Back online while the error layout is showing: the activity is restarted on
            // currentUrl instead of reloading a WebView that was never set up.
            if (isConnected && showingError) {
                retryFromError();
            }
            // Reload also runs on every broadcast; it returns early when offline.
            reload(false);

        }
    };

    /**
     * The colour and duration follow the argument: green and short when connected, red and
     * indefinite when not. The show decision reads the field isConnected, which the receiver sets
     * just before the call, and snackbarShown makes each state appear once per change.
     */
    private void showConnectionSnackbar(boolean isConnected, boolean force) {
        String statusText = "";
        int bgColor = 0;
        int display = Snackbar.LENGTH_INDEFINITE;

        if (isConnected) {
            statusText = "Data connection available";
            bgColor = getResources().getColor(R.color.green);
            display = Snackbar.LENGTH_SHORT;
        } else {
            statusText = "Data connection lost!";
            bgColor = Color.RED;
            display = Snackbar.LENGTH_INDEFINITE;
        }


        // Anchored on the floating action button, so fab must already be assigned from one of the
        // two layouts.
        snackbar = Snackbar.make(fab, statusText, display);
        View sbView = snackbar.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        sbView.setBackgroundColor(bgColor);

        if (!this.isConnected) {
            if (snackbarShown) {
                snackbar.show();
                snackbarShown = false;
            }
        } else {
            if (!snackbarShown) {
                snackbarShown = true;
                snackbar.show();
            }
        }

    }


    public static boolean isOnline(Context theContext) {
        int connectedType = getNetworkType(theContext);
        if (connectedType == networkWifi) {
            return true;
        } else if (connectedType == networkMobile) {
            return true;
        }
        return false;
    }

    private void reload(boolean isHome) {
        // With isHome true it loads baseUrl; otherwise it reloads currentUrl and still sends
        // baseUrl as the Referer. Location is refreshed first, even when offline.
        session.log("2. Reload Called :" + isHome);
        updateLocation();
        if (!isConnected) return;
        if (webView != null) {
            // Stops any load in progress so the new request replaces it.
            webView.stopLoading();
            Map<String, String> extraHeaders = new HashMap<>();
            if (isHome) {
                // Nothing to load before onCreate has chosen a URL.
                if (baseUrl == null || baseUrl.isEmpty()) return;
                currentUrl = baseUrl;
                extraHeaders.put("UKNOWVA_ALT_REFERER", baseUrl);
                extraHeaders.put("Referer", baseUrl);
                // Cookies are read from the helper and sent explicitly with each load.
                extraHeaders.put("Cookie", appUtils.getCookie(baseUrl));
                webView.loadUrl(baseUrl, extraHeaders);
            } else {
                if (currentUrl == null || currentUrl.isEmpty()) return;
                extraHeaders.put("UKNOWVA_ALT_REFERER", currentUrl);
                extraHeaders.put("Referer", baseUrl);
                extraHeaders.put("Cookie", appUtils.getCookie(currentUrl));
                webView.loadUrl(currentUrl, extraHeaders);
            }

        }


    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // An unresolvable error has occurred and a connection to Google APIs
        // could not be established. Display an error message, or handle
        // the failure silently
        AppHelper.showToast("Error Connection:" + result.getErrorMessage(), activity);
        AppHelper.logMessage("Error Connection:" + result.getErrorMessage());
    }

    @Override
    public void onConnectionSuspended(int i) {
        apiClient.connect();
    }

    private Context getContext() {
        return this;
    }

    /**
     * The name is "JPEG_" plus a yyyyMMdd_HHmmss timestamp and "_"; createTempFile adds a unique
     * number and ".jpg" and creates the empty file in the public Pictures folder, where the camera
     * app writes the photo.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File imageFile = File.createTempFile(
                imageFileName,
                ".jpg",
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        );
        return imageFile;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Lollipop and later answer the Uri[] callback set by onShowFileChooser; KitKat and
        // earlier answer the single-Uri callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode != FILECHOOSER_LOLLIPOP_REQ_CODE || filePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }
            Uri[] results = null;
            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                // A camera capture written to EXTRA_OUTPUT can return no intent, so the photo path
                // saved in onShowFileChooser is used.
                if (intent == null) {
                    // If there is not data, then we may have taken a photo
                    if (cameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(cameraPhotoPath)};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            // The callback is always answered, with null on cancel, and then cleared so the page
            // can open the chooser again.
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
            return;
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            if (requestCode != FILECHOOSER_LOLLIPOP_REQ_CODE || fileUriCallback == null) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }
            if (requestCode == FILECHOOSER_LOLLIPOP_REQ_CODE) {
                if (null == fileUriCallback) return;
                Uri result = null;
                if (resultCode == RESULT_OK) {
                    try {
                        // No intent means the camera result, so the stored camera URI is returned
                        // instead.
                        result = (intent == null) ? cameraImageUri : intent.getData();
                    } catch (Exception e) {
                        AppHelper.showToast("activity :" + e, activity);
                    }
                }
                fileUriCallback.onReceiveValue(result);
                fileUriCallback = null;
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first; only at its start does the exit prompt apply.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            //if exit not pending then display exit prompt
            if (!exitPending) {
                // The first press at the root only shows the prompt; a later press at the root
                // finishes the activity.
                exitPending = true;
                AppHelper.showToast("Press again to exit!", activity);
            }
            else {
                finish();
            }
        }
    }

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appUtils = new AppHelper(getContext(), AppConstants.logTag);
        analytics = FirebaseAnalytics.getInstance(this);
        showingError = false;
        // A fresh launch reads the error flag, error text, start URL and username from the intent;
        // a recreated activity reads uri, URL and username from the saved bundle instead. Any
        // exception here ends the activity with a "Network problem" toast.
        try {
            if (savedInstanceState == null) {
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    if (extras.containsKey("webViewError")) {
                        webViewError = extras.getBoolean("webViewError");
                    }
                    if (extras.containsKey("desc")) {
                        errorDesc = extras.getString("desc");
                    }
                    if (extras.containsKey("currentURL")) {
                        currentUrl = extras.getString("currentURL");
                    }
                    if (extras.containsKey("username")) {
                        username = extras.getString("username");
                    }
                    AppHelper.logDebug(AppConstants.logTag, "desc=" + errorDesc);
                }
            } else {
                if (savedInstanceState.containsKey("uri")) {
                    uri = savedInstanceState.getString("uri");
                }

                if (savedInstanceState.containsKey("currentURL")) {
                    currentUrl = savedInstanceState.getString("currentURL");
                }
                if (savedInstanceState.containsKey("username")) {
                    username = savedInstanceState.getString("username");
                }

                AppHelper.logDebug(AppConstants.logTag, "savedInstanceState desc=" + errorDesc);
            }
        } catch (Exception e) {
            AppHelper.logDebug(AppConstants.logTag, e.getMessage());
            finish();
            AppHelper.showToast("Network problem", activity);
            return;
        }
        // The API client is built before anything can return early, since onStart connects it
        // unconditionally.
        buildApiClient();
        updateLocation();

        // A relaunch after a WebView failure, or no network, shows only the error layout and
        // returns before the main layout, WebView and session are set up.
        if (webViewError) {
            showErrorLayout();
            return;

        } else if (!appUtils.isOnline()) {
            showErrorLayout();
            isConnected = false;
            return;
        } else {
            isConnected = true;
        }

        setContentView(R.layout.activity_main);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorlayout);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        dropText = (TextView) findViewById(R.id.droptext);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_main);
        swipeRefresh.setOnRefreshListener(this);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_actionicon);
        // Called here with the launch intent so an extra "uri" is stored before buildUrl runs
        // below; its load is skipped because instanceName still holds its initial value.
        onNewIntent(getIntent());
        session = new PushNotificationManager(getContext(), AppConstants.logTag);
        // Without a configured instance, every URL other than the instance-creation page sends the
        // user to SelectInstance and ends this activity.
        if (!session.hasConfiguredInstance() && !currentUrl.equals("https://portal.example/api/createinstance?package=intr")) {
            startActivity(new Intent(getContext(), SelectInstance.class));
            finish();
            return;
        }
        instanceName = session.getInstanceUrl();
        username = session.getUsername();
        try {
            //enable debugging tool for debuggable builds of the app only
            webView = new WebView(getContext());
            // The WebView used from here on is the one from the layout.
            webView = (WebView) findViewById(R.id.webView);
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            progressBar = (ProgressBar) findViewById(R.id.webPBar);
            WebSettings webSettings = webView.getSettings();
            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setDomStorageEnabled(true);
            // Replaces the whole default user agent, so the server sees only this string.
            webSettings.setUserAgentString("uknowva-app");
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webView.setSoundEffectsEnabled(true);

            class JavascriptBridge {
                Context c;

                JavascriptBridge(Context context) {
                    c = context;
                }
            }

            JavascriptBridge jsi = new JavascriptBridge(this);
            // Registers the bridge object under the name "AndroidFunction" for scripts in the
            // page.
            webView.addJavascriptInterface(jsi, "AndroidFunction");
            Map<String, String> extraHeaders = new HashMap<>();
            String url = "";
            // A URL passed in by a relaunch wins and also becomes baseUrl; otherwise the instance
            // plus deep-link path is used, for example instance "acme.site" with uri "news" gives
            // AppConstants.protocol + "://acme.site/news".
            if (currentUrl != null && !currentUrl.isEmpty()) {
                url = currentUrl;
                baseUrl = currentUrl;
            } else {
                url = buildUrl(instanceName, uri);
                baseUrl = url;
                currentUrl = url;
            }
            extraHeaders.put("UKNOWVA_ALT_REFERER", url);
            extraHeaders.put("Referer", url);
            extraHeaders.put("Cookie", appUtils.getCookie(url));
            AppHelper.logMessage(url);
            // After recreation the WebView history comes back through onRestoreInstanceState, so a
            // fresh load here would replace it.
            if (savedInstanceState == null) {
                webView.loadUrl(url, extraHeaders);
            }

        } catch (Exception e) {

            session.log("currentURL=" + currentUrl);
            // Any setup failure restarts the activity with webViewError set, which leads to the
            // error layout on the current URL.
            startActivity(new Intent(getContext(), MainActivity.class).putExtra("webViewError", true).putExtra("currentURL", currentUrl));
            finish();
            return;
        }
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Redirects and in-page navigation finish here, so currentUrl always holds the
                // page actually shown.
                currentUrl = url;

                // Stores the splash marker under the key AppConstants.splashFlagKey in private
                // preferences.
                appUtils.savePreference(getContext(), AppConstants.logTag, AppConstants.splashFlagKey, AppConstants.setMarker, MODE_PRIVATE);

                session.log("onPageFinished url=" + url);
                progressBar.setVisibility(View.GONE);
                skipLoadIndicator = false;
                swipeRefresh.setRefreshing(false);
                // Push registration waits for a page that has set the user id cookie, that is
                // after login. When not yet registered, any id found is stored and registered, and
                // a "login" event is logged with the instance.
                if (!session.isRegistered()) {
                    session.log("Not Registered to GCM");
                    // Without Play Services no token can be fetched, so registration is skipped.
                    if (!session.checkPlayServices()) return;
                    String userId = session.readCookie(url, AppConstants.encodedKey);
                    if (userId != null && !userId.isEmpty()) {
                        session.storeUserId(userId);
                        session.log("UserID found = " + userId);
                        session.fetchTokenAndRegister(userId);
                        Bundle params = new Bundle();
                        params.putString("Instance", instanceName);
                        analytics.logEvent("login", params);
                    }
                } else {
                    AppHelper.logMessage("Already registered to GCM...");
                    String registeredUserId = session.readSetting(AppConstants.userIdKey);
                    String userId = session.readCookie(url, AppConstants.encodedKey);
                    // Already registered: it only registers again when the cookie holds a
                    // different user than the stored one, as after switching accounts.
                    if (userId != null && !userId.isEmpty() && !registeredUserId.equals(userId)) {
                        session.storeUserId(userId);
                        session.fetchTokenAndRegister(userId);
                        Bundle params = new Bundle();
                        params.putString("Instance", instanceName);
                        analytics.logEvent("login", params);
                    }

                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                session.log("onPageStarted url=" + url);
                // A swipe refresh sets skipLoadIndicator, so only the swipe spinner shows.
                if (!skipLoadIndicator)
                    progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link the page follows also refreshes the location cookie.
                updateLocation();
                String baseURLHost = "";
                try {
                    URL checkThisURL = new URL(url);
                    URL base = new URL(baseUrl);
                    AppHelper.logDebug(AppConstants.logTag, url);
                    assert (base.getHost().endsWith(checkThisURL.getHost()));
                    baseURLHost = base.getHost();
                    AppHelper.logMessage("shouldOverride checkThisURL.getHost() baseURLHost = " + checkThisURL.getHost() + " " + baseURLHost);
                    // Links to hosts other than the base host and its subdomains are opened outside the app
                    if (!checkThisURL.getHost().equals(baseURLHost) && !checkThisURL.getHost().endsWith("." + baseURLHost)) {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }

                } catch (NullPointerException e) {
                    AppHelper.showToast("URL Error- " + e.getMessage(), activity);
                    AppHelper.logDebug("URL Error- ", e.getMessage());
                } catch (RuntimeException e) {
                    AppHelper.showToast("URL Error- " + e.getMessage(), activity);
                    AppHelper.logDebug("URL Error- ", e.getMessage());
                } catch (MalformedURLException e) {
                    // Links that URL cannot parse (mail, phone) are handed to an app that can open them
                    AppHelper.logDebug("URL Error- ", e.getMessage());
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException notFound) {
                        AppHelper.showToast("URL Error- " + e.getMessage(), activity);
                    }
                    // Returning true tells the WebView not to load the link itself.
                    return true;
                }
                catch (Exception e) {
                    AppHelper.logDebug("URL Error- ", e.getMessage());
                }
                // In-app links are loaded again by hand so the referer and cookie headers are
                // attached; returning true stops the WebView's own header-less load. Called with
                // url and "", buildUrl returns the url unchanged since it already carries its
                // scheme.
                Map<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put("UKNOWVA_ALT_REFERER", buildUrl(url, ""));
                extraHeaders.put("Referer", buildUrl(url, ""));
                extraHeaders.put("Cookie", appUtils.getCookie(url));
                AppHelper.logMessage("Extra Headers = " + extraHeaders);
                view.loadUrl(buildUrl(url, ""), extraHeaders);
                return true;
            }
        });
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                AppHelper.logDebug("download", url + "-" + userAgent + "-" + contentDisposition + "-" + mimetype);
                try {
                    downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    Uri downloadUri = Uri.parse(url);
                    // The name comes from Content-Disposition: for attachment;
                    // filename="report.pdf" the prefix and quotes are removed, leaving report.pdf.
                    String f = contentDisposition.replace("inline; filename=", "");
                    f = f.replace("attachment; filename=", "");
                    f = f.replaceAll("\"", "");
                    // Keeps only the last path element, so a name with folders in it still lands
                    // directly in downloadsDir.
                    f = new File(f).getName();
                    if (f.isEmpty() || f.equals(".") || f.equals("..")) {
                        // An empty, "." or ".." name falls back to the one DownloadManager's URL
                        // helper guesses from the URL, header and MIME type.
                        f = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    }
                    String downloadCookie = appUtils.getCookie(url);
                    AppHelper.logDebug(AppConstants.logTag, "FileName = " + f);
                    DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                    MimeTypeMap myMime = MimeTypeMap.getSingleton();
                    // The MIME type is taken from the file name's extension, not from the type the
                    // server sent.
                    String newMimeType = myMime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(f));
                    request.setMimeType(newMimeType);
                    request.setDestinationUri(Uri.fromFile(new File(downloadsDir + f)));
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // The session cookie and referer headers let the download manager fetch files
                    // that need the logged-in session.
                    request.addRequestHeader("Cookie", downloadCookie);
                    request.addRequestHeader("Referer", String.valueOf(url));
                    request.addRequestHeader("UKNOWVA_ALT_REFERER", String.valueOf(url));
                    request.addRequestHeader("__uknowva_mobile_app", "1");
                    final DownloadManager.Request finalRequest = request;
                    // Enqueued on a separate thread so the WebView callback returns at once.
                    new Thread("Browser download") {
                        @Override
                        public void run() {
                            downloadManager.enqueue(finalRequest);
                        }
                    }.start();
                } catch (Exception e) {
                    AppHelper.logDebug(AppConstants.logTag, "Download Error - " + e.getMessage());
                    AppHelper.showToast("Download Error - " + e.getMessage(), activity);

                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // An older pending callback is answered with null first, since the WebView expects
                // each callback to get one answer.
                if (MainActivity.this.filePathCallback != null) {
                    MainActivity.this.filePathCallback.onReceiveValue(null);
                }
                MainActivity.this.filePathCallback = filePathCallback;

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File photoFile = null;
                // The camera is offered only when a camera app exists and the temp file was
                // created; otherwise the chooser lists only file sources.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", cameraPhotoPath);
                    } catch (IOException ex) {
                        AppHelper.logDebug(AppConstants.logTag, "Unable to create Image File" + ex);
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // Saved with a "file:" prefix so onActivityResult can parse it straight
                        // into a Uri.
                        cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(photoFile));

                    } else {
                        takePictureIntent = null;
                    }
                }
                // The main chooser entry picks any openable file type, and the camera intent is
                // added as an extra entry.
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("*/*");
                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                // The result returns through onActivityResult with this same request code.
                startActivityForResult(chooserIntent, FILECHOOSER_LOLLIPOP_REQ_CODE);

                return true;
            }
        });
    }

    private void showErrorLayout() {
        // Replaces the whole content view, and marks the error state so the connectivity receiver
        // retries once the network returns.
        setContentView(R.layout.activity_error);
        showingError = true;
        fab = (FloatingActionButton) findViewById(R.id.fabErrorActivity);
        fab.setOnClickListener(this);
    }

    private void retryFromError() {
        session.log("onErrorFabClick");
        showingError = false;
        // Restarts the activity on the last page and ends this one, so onCreate runs its checks
        // again.
        startActivity(new Intent(this, MainActivity.class).putExtra("currentURL", currentUrl));
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The stored uri is updated before the WebView check, so the extra is kept even when no
        // load happens.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("uri")) {
                uri = extras.getString("uri");
            }
            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("UKNOWVA_ALT_REFERER", baseUrl);
            extraHeaders.put("Referer", baseUrl);
            extraHeaders.put("Cookie", appUtils.getCookie(baseUrl));


            // The load only happens once instanceName holds the stored instance and the WebView
            // exists, that is when the activity is reused for a later intent.
            if (instanceName != "" && webView != null) {
                webView.loadUrl(buildUrl(instanceName, uri), extraHeaders);
            }
        }
    }

    public String buildUrl(String instanceName, String uri) {
        return ((!instanceName.contains("http://") && !instanceName.contains("https://")) ? AppConstants.protocol + "://" + instanceName : instanceName) + (uri == "" ? "" : "/" + uri);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home reloads baseUrl, Refresh reloads the current page; Settings and Downloads open
        // their own screens.
        switch (id) {
            case R.id.action_settings:
                Intent i = new Intent(getContext(), SettingsActivity2.class);
                startActivity(i);
                return true;
            case R.id.action_home:
                reload(true);
                return true;
            case R.id.action_exit:
                finish();
                return true;
            case R.id.refresh:
                reload(false);
                return true;
            case R.id.action_downloads:
                startActivity(new Intent(getContext(), Downloads.class));
                return true;

        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is only active while the
        // activity is in the foreground.
        unregisterReceiver(connectivityReceiver);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        super.onRestoreInstanceState(savedInstanceState);
        AppHelper.logMessage("Event-onRestoreInstanceState");
        if (webView != null)
            webView.restoreState(savedInstanceState);

    }

    private void registerConnectivityReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // Listens for both Wi-Fi state changes and general connectivity changes, so the snackbar
        // reacts to either.
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectivityReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerConnectivityReceiver();
        // Each return to the foreground reloads the current page and refreshes the location
        // cookie.
        reload(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppHelper.logMessage("Event-onSaveInstanceState");
        if (webView != null)
            webView.saveState(outState);
    }

    @Override
    public void onRefresh() {
        // Set before the reload so onPageStarted keeps the progress bar hidden during a swipe
        // refresh.
        skipLoadIndicator = true;
        reload(false);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Connects location services while visible; onStop disconnects them.
        apiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        apiClient.disconnect();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fabErrorActivity:
                session.log("onErrorFabClick");
                // The error button restarts the activity on baseUrl, while the connectivity retry
                // uses currentUrl.
                startActivity(new Intent(this, MainActivity.class).putExtra("currentURL", baseUrl));
                finish();
                break;
        }
    }

}
