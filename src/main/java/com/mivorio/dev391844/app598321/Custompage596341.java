/*
 * Shows a web page in a WebView inside an activity. The page is an embedded asset page named by
 * the launching intent, a restored saved state, or a URL from resources. PageViewClient sends
 * every navigation through handleUri. That method hands special schemes and app links to other
 * apps through intents and decides whether each link loads in place or opens outside. ChromeClient
 * answers page location requests by parking the callback and origin in activity fields until
 * onRequestPermissionsResult reports the runtime permission outcome for request code 1. The
 * lifecycle methods forward pause and resume to the WebView and start or stop cookie syncing,
 * while the page callbacks keep currentUrl and the loading flag that drive the refresh menu item.
 */
package com.mivorio.dev391844.app598321;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage596341 extends MivorioActivity {
    /**
     * Assigned in onCreate and set to null by onRenderProcessGone, which is why the key, menu,
     * lifecycle and state-saving code check it for null first.
     */
    WebView webView;
    /**
     * Last page URL whose load started, excluding about:blank; refresh, the error dialog's Retry
     * and handleLoadError's main-page check all read it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is true.
     */
    private boolean resumed;
    /**
     * -1 marks the value as not yet set; onCreate then fills it from AppInitializer.
     */
    int themeResId = -1;
    private int pendingIndex = -1;
    /**
     * When true, handleUri lets web links load in place and sends every other unmatched scheme,
     * sms included, through IntentFactory.toExternalUri to another app.
     */
    private boolean externalLinks = true;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created during a load can show
     * the refresh item as busy at once.
     */
    private boolean loading = false;
    /**
     * With false, onCreate leaves WebView geolocation off and every location prompt from a page is
     * answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * A single switch for the five zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Null until onCreateOptionsMenu runs, so code that touches it checks for null first.
     */
    MenuItem refreshItem;
    /**
     * Holds the page's location callback while a permission request or dialog is outstanding,
     * together with pendingGeoOrigin, until an answer is given.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Invoke a method on the WebView by name.
     * @param methodName Name of the method to invoke.
     */
    private void invokeWebViewMethod(String methodName) {
        // Calls the public no-argument WebView method with the given name. If the lookup or the
        // call fails, nothing happens and the failure is swallowed.
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException ex) {
                // Method not located
            }
            catch (IllegalAccessException e) {
                // Method not callable
            }
            catch (InvocationTargetException e) {
                // Function failed
            }
        }
    }

    /**
     * Check that a page URL does not step out of its asset folder.
     * @param url URL of the embedded page.
     * @return true if no path segment refers to a parent folder.
     */
    private static boolean isInsideAssetFolder(String url) {
        // Checks each path segment that Uri returns, then splits it on both slash and backslash.
        // For example, "/a/../b" and a segment such as "a\..\b" both yield a ".." part and return
        // false.
        for (String segment : Uri.parse(url).getPathSegments()) {
            for (String part : segment.split("[\\\\/]")) {
                if ("..".equals(part)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Expands the refresh item's action view to mark a load in progress; onPageFinished collapses
     * it again.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * WebChromeClient that sets database quotas and answers page requests for the device location.
     */
    final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimates it needs, so a 5 MB estimate yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
        
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation turned off, the else branch denies every origin without prompting.
            if (geolocationEnabled) {
                // Both fine and coarse permission must already be granted to answer at once.
                // Otherwise the code goes on to ask the user.
                if (ContextCompat.checkSelfPermission(Custompage596341.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Custompage596341.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    // The app already has the permission, pass along that information
                    callback.invoke(origin, true, false);
                    return;
                }
                // Get the user approval to share location
                pendingGeoCallback = callback;
                // The callback and origin are stored before asking because the answer arrives
                // later, in onRequestPermissionsResult or in the dialog listeners.
                pendingGeoOrigin = origin;
                // An explanation dialog is shown only when the system asks for a rationale for
                // either permission. Otherwise the system request opens directly.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage596341.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(Custompage596341.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // No rationale needed, so show the system request dialog directly
                    ActivityCompat.requestPermissions(Custompage596341.this, locationPermissions, 1);
                    return;
                }
                // Show a dialog describing the request
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK starts the system request, whose result comes back under request code
                        // 1. Cancel denies the origin straight away.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The OK button was clicked, show permission request
                                ActivityCompat.requestPermissions(Custompage596341.this, locationPermissions,
                                        1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // No location access granted
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                        }
                    }
                };

                // Dismissing the dialog by Back or by tapping outside counts as a denial, the same
                // as the Cancel button.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // No location access granted
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    }
                };
                new AlertDialog.Builder(Custompage596341.this).setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create().show();
            }
            else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Both location permissions are requested together, so grantResults carries one entry for
     * each.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION,
                                                    Manifest.permission.ACCESS_COARSE_LOCATION };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only request code 1 with a stored callback is handled here. Every other result goes to
        // the parent activity.
        if (requestCode == 1 &&
                pendingGeoCallback != null && pendingGeoOrigin != null) {
            // This was a location permission request, so report the results to the web page now
            boolean granted = false;
            // An empty result array, which occurs when the request was interrupted, counts as
            // denied. Access is granted only if every entry is granted, so a result of [GRANTED,
            // DENIED] gives false.
            if (grantResults.length > 0) {
                granted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            // Clearing the stored pair means a later result with code 1 and no new prompt falls
            // through to the parent.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
            return;
        }

        // Pass other request results to the parent
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Routes each navigation through handleUri and manages page start, finish, error and
     * renderer-crash events.
     */
    final class PageViewClient extends WebViewClient {
        /**
         * Address of the last navigation handled. It starts empty and is replayed when a page
         * navigates to about:blank.
         */
        String lastUrl = "";

        /**
         * Records the URI before launching, so lastUrl is updated even when no app can take it.
         * Returns false after any failure, which is reported with a toast.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try
            {
                Intent appIntent = IntentHelper.createSmsIntent(uri, scheme);
                startActivity(appIntent);
                return true;
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Starts an intent with the given action and URI. An alertMessage of 0 suppresses the
         * toast shown when no activity can handle it.
         */
        private boolean launchIntentAction(String action, Uri uri, int alertMessage) {
            lastUrl = uri.toString();
            try {
                Intent appIntent = new Intent(action, uri);
                startActivity(appIntent);
                return true;
            }
            catch (Exception e) {
                if (alertMessage != 0) {
                    Toast.makeText(getApplicationContext(), alertMessage, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Acts only when the failing URL is currentUrl, so errors for images or scripts inside a
         * page are ignored. The blank page replaces the error page, and because onPageStarted
         * skips about:blank, currentUrl keeps the failed address for Retry.
         */
        private void handleLoadError(final WebView webView, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                // A failure occurred on the main page load, so report the error
                webView.loadUrl("about:blank");
                // The dialog is shown only while the activity is in the foreground and not
                // finishing.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(Custompage596341.this);
                    alert.setTitle("No Internet connection");
                    alert.setMessage("Please check your connection and try again.");
                    alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Retry reads currentUrl when it is tapped, not when the dialog is
                            // built.
                            if (currentUrl != null) {
                                webView.loadUrl(currentUrl);
                            }
                        }
                    });
                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    alert.create().show();
                }
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself and false when it should. The
         * checks run in a fixed order: app links, then the fixed schemes, then the externalLinks
         * branch. As a result, the asset and about:blank cases are reached only when externalLinks
         * is false.
         */
        private boolean handleUri(WebView view, Uri uri) {
            Uri intentUri = null;
            String intentUrl = null;
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Custompage596341.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme))
            {
                // The number is opened in the dialer rather than called directly. Loading is
                // blocked even if no dialer exists.
                launchIntentAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                // This case is reached only when externalLinks is false. Otherwise sms and smsto
                // fall into the external-link branch below.
                launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                launchIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                launchIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                launchIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                launchIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (externalLinks)
            {
                try {
                    if (UriUtils.isWebLink(uri)) {
                        lastUrl = urlString;
                        return false;
                    }
                    intentUri = IntentFactory.toExternalUri(uri);
                    intentUrl = intentUri.toString();
                    // The inner catch covers only a missing activity. Any other exception,
                    // including one from the conversion, goes to the outer catch.
                    try {
                        IntentHelper.openUrl(view.getContext(), intentUrl);
                    }
                    catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUrl;
                    return true;
                }
                catch(Exception e)
                {
                    // Fall through and report the failure below
                }
                // The failure toast shows the shortened web link, the converted URI or the
                // original URI, depending on how far the conversion got. Loading is blocked in
                // every case.
                if (UriUtils.isWebLink(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.shortenForDisplay(UriUtils.getDisplayText(uri))), Toast.LENGTH_SHORT).show();
                }
                else if (intentUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.getDisplayText(intentUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = intentUrl;
                    return true;
                }
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = urlString;
                return true;
            }
            else if ("file:///android_asset/webkit/".equals(urlString))
            {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(urlString))
            {
                // about:blank is replaced by lastUrl. If lastUrl used one of the listed schemes,
                // it goes through handleUri again, so "mailto:x" reopens the mail app. Any other
                // address loads in the WebView.
                Uri lastMatchingUri = Uri.parse(lastUrl);
                boolean shouldLoad = false;
                if (lastMatchingUri != null)
                {
                    scheme = lastMatchingUri.getScheme();

                    if ("mivorio".equals(scheme) || "tel".equals(scheme) ||
                            "mailto".equals(scheme) || "geo".equals(scheme) ||
                            "market".equals(scheme) || "vnd.youtube".equals(scheme) ||
                            "sms".equals(scheme) || "smsto".equals(scheme))
                    {
                        shouldLoad = true;
                    }
                }

                if (shouldLoad)
                {
                    handleUri(view, lastMatchingUri);
                }
                else
                {
                    view.loadUrl(lastUrl);
                }

                return true;
            }
            else
            {
                // Any other URL loads in the WebView and is remembered as lastUrl.
                lastUrl = urlString;
                return false;
            }

        }

        @SuppressWarnings("deprecation")
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked but still recorded as lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUri(view, uri);
        }

        @TargetApi(24)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUri(view, uri);
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            if (webView != null)
            {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(24)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap bitmap) {
            // about:blank is excluded so the blank page that handleLoadError loads does not
            // overwrite the failed address.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            updateRefreshItem();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            // Writes cookies to storage after every finished page.
            CookieSyncManager.getInstance().sync();
            // Clearing history once the blank page finishes empties the back list, so onKeyDown's
            // canGoBack is false and Back leaves the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        PageViewClient() {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the fixed string "material" to the shared static parentChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the class names listed in the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is Back; it steps back through the WebView history before leaving the
        // activity. webView may be null here if onRenderProcessGone has cleared it.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Refresh loads currentUrl when it is known. After a failure this returns to the failed
        // page instead of reloading the blank placeholder.
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    }
                    else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The WebView is resumed, and cookie syncing restarted, after the parent's onResume. The
        // resumed flag is set last.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the WebView and stopping cookie syncing mirror onResume. Clearing resumed
        // prevents error dialogs while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returns false for the parent activity's custom window color option.
        return false;
    }

    @Override
    protected void setContentView() {
        // Inflates webview_main, which holds webView1 and contentAdLayout, both looked up in
        // onCreate.
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage596341_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both clients and all settings are installed before the first load, so that load is
        // already routed through handleUri.
        super.onCreate(savedInstanceState);
        if (themeResId == -1) {
            themeResId = AppInitializer.getAppNameResId(this);
        }

        setToolbarTitle(R.string.Custompage596341_activity_title);

        // CookieSyncManager must exist before onResume calls startSync and the page callbacks call
        // sync.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage goes under the app's own data folder, built from its package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed content mode and third-party cookies are set only on API 21 and above.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are offered to an app that views the URL with its MIME type. If none is found,
        // the URL goes to IntentHelper.openUrl.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                Uri pdfUriPath = Uri.parse(url);
                i.setDataAndType(pdfUriPath, mimetype);
                try {
                    startActivity(i);
                }
                catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });
        String pageName = "";
        Intent intent = getIntent();
        if (intent != null) {
            // The extra may be absent, which gives null; the check below handles that.
            pageName = intent.getStringExtra("com.mivorio.dev391844.app598321.NAVIGATION_PAGE");
        }
        if (pageName != null && !pageName.equals("")
                && isInsideAssetFolder("file:///android_asset/Custompage596341" + pageName)) {
            // Just load the single page embedded in the app
            String url = "file:///android_asset/Custompage596341" + pageName;
            webView.loadUrl(url);
        }
        else {
            // Saved state is restored only when no page name was supplied. Otherwise the named
            // page takes precedence.
            if (savedInstanceState != null) {
                // Restore a previous instance of the WebView
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Custompage596341_webview_content));
            }
        }
        // A content ad is loaded into contentAdLayout here and again in onDelayedAdLoad.
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdType.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // The WebView's history is saved only while it exists, which it may not after a
            // renderer crash. onCreate restores it.
            webView.saveState(outState);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdConfig.AdType.CONTENT);
    }

    /**
     * A single static checker shared by every instance, used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
}
