/*
 * Hosts a WebView that shows a configured web page or a bundled asset page inside a toolbar
 * activity, and routes link taps, load errors, downloads and location prompts to Android intents
 * and dialogs. onCreate configures the WebView, attaches AppWebViewClient and AppWebChromeClient,
 * then loads an asset page named by the launch intent, the saved state, or the configured URL, in
 * that order of preference. AppWebViewClient keeps currentUrl for refresh and retry, and its own
 * lastUrl so a blank page can replay the previous link. A location prompt parks its callback in
 * geoCallback and geoOrigin until onRequestPermissionsResult answers it under request code 1.
 * onResume and onPause resume and pause the WebView and cookie syncing, and set the resumed flag
 * that gates the error dialog.
 */
package com.mivorio.dev391844.app598321;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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

public class Website_1620652581_138f352ca5 extends MivorioActivity {
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper;

    /**
     * Both location permissions are requested together, so onRequestPermissionsResult reports
     * granted only when every entry in the result comes back granted.
     */
    private static String[] locationPermissions;

    /**
     * Last page whose load started, excluding about:blank, so after an error swaps in a blank page
     * it still holds the failed address for Retry and the refresh item.
     */
    private String currentUrl;

    WebView webView;


    MenuItem refreshMenuItem;


    /**
     * -1 marks "not yet assigned"; onCreate fills it only while it still holds that value.
     */
    int sessionId = -1;
    private int pendingIndex = -1;
    private boolean externalLinksEnabled = false;
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * A location prompt waiting on the system permission dialog; it is set together with
     * geoOrigin, and onRequestPermissionsResult answers it and then clears both.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * True between onResume and onPause; handleErrorPage shows its dialog only while this holds
     * and the activity is not finishing.
     */
    private boolean resumed;

    /**
     * Decides which links stay in the WebView and which go to other apps, keeps the refresh item's
     * action view in step with loading, and turns a failed load of the current page into a blank
     * page with a retry dialog.
     */
    final class AppWebViewClient extends WebViewClient {
        /**
         * Last link this client handled or handed off; when about:blank is requested with external
         * links disabled, handleUrl replays it.
         */
        String lastUrl = "";

        /**
         * about:blank is not recorded as the current page, so refresh and Retry reload the real
         * address rather than the blank page that replaced it.
         */
        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            if (!url.equals("about:blank")) {
                Website_1620652581_138f352ca5.this.currentUrl = url;
            }
            Website_1620652581_138f352ca5.this.pageLoading = true;
            Website_1620652581_138f352ca5.this.refreshMenuItem();
        }

        /**
         * Collapses the refresh item's action view that onPageStarted expanded, and pushes cookies
         * to storage once each load ends.
         */
        @Override
        public final void onPageFinished(WebView webView, String url) {
            Website_1620652581_138f352ca5.this.pageLoading = false;
            if (Website_1620652581_138f352ca5.this.refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Website_1620652581_138f352ca5.this.refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history when the blank page finishes leaves canGoBack false, so the back
            // key in onKeyDown leaves the screen instead of returning to the blank page or the
            // page that failed.
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Returning true for a null or empty address stops the WebView from loading it.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrl(webView, Uri.parse(url));
        }

        /**
         * On API 24 and later the WebView calls this request-based form; both forms end in
         * handleUrl.
         */
        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            return handleUrl(webView, webResourceRequest.getUrl());
        }

        private boolean handleUrl(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // App links are handed off whatever the external-link setting; a toast shows the
            // link's display text if nothing could open it.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Website_1620652581_138f352ca5.this, uri)) {
                    Toast.makeText(Website_1620652581_138f352ca5.this.getApplicationContext(), Website_1620652581_138f352ca5.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The tel link is converted to a dial URI and opened in the dialer rather than
                // called, so the user must still confirm the call.
                startIntentWithFallback("android.intent.action.DIAL", IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else {
                // sms and smsto links reach this block only when external links are on; otherwise
                // they skip to openExternal at the end.
                if (Website_1620652581_138f352ca5.this.externalLinksEnabled || (!"sms".equals(scheme) && !"smsto".equals(scheme))) {
                    if ("mailto".equals(scheme)) {
                        startIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                        return true;
                    }
                    if ("geo".equals(scheme)) {
                        startIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                        return true;
                    }
                    if ("market".equals(scheme)) {
                        startIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                        return true;
                    }
                    if ("vnd.youtube".equals(scheme)) {
                        startIntentWithFallback("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                        return true;
                    }
                    boolean isSpecialScheme = false;
                    // With external links off, every ordinary link loads inside the WebView; only
                    // two addresses are treated specially.
                    if (!Website_1620652581_138f352ca5.this.externalLinksEnabled) {
                        // The bundled webkit asset folder loads without touching lastUrl, so a
                        // later blank-page replay still targets the link before it.
                        if ("file:///android_asset/webkit/".equals(url)) {
                            return false;
                        }
                        if ("about:blank".equalsIgnoreCase(url)) {
                            // A blank page follows a link that was handed to another app; replay the last link
                            Uri previousUri = Uri.parse(this.lastUrl);
                            if (previousUri != null) {
                                String previousScheme = previousUri.getScheme();
                                // If the link before the blank page used one of these schemes, it
                                // is routed through handleUrl again so it reaches its app; any
                                // other address is loaded straight into the WebView.
                                if ("mivorio".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme) || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme) || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
                                    isSpecialScheme = true;
                                }
                            }
                            if (isSpecialScheme) {
                                handleUrl(webView, previousUri);
                            } else {
                                webView.loadUrl(this.lastUrl);
                            }
                            return true;
                        }
                        this.lastUrl = url;
                        return false;
                    }
                    // Reached only with external links on: web links still load in the WebView,
                    // and anything else is converted and handed to another app, with a toast if no
                    // app accepts it.
                    String externalUrl = null;
                    Uri externalUri = null;
                    // Any exception other than ActivityNotFoundException, thrown while checking,
                    // converting or opening the link, lands in the empty catch and falls through
                    // to the toasts below.
                    try {
                        if (UriUtils.isWebLink(uri)) {
                            this.lastUrl = url;
                            return false;
                        }
                        externalUri = IntentFactory.toExternalUri(uri);
                        externalUrl = externalUri.toString();
                        try {
                            IntentHelper.openUrl(webView.getContext(), externalUrl);
                        } catch (ActivityNotFoundException unused) {
                            Toast.makeText(Website_1620652581_138f352ca5.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = externalUrl;
                        return true;
                    } catch (Exception unused2) {
                    }
                    // Opening the link outside the app failed: report the address that could not be opened
                    if (UriUtils.isWebLink(uri)) {
                        Toast.makeText(Website_1620652581_138f352ca5.this.getApplicationContext(), Website_1620652581_138f352ca5.this.getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.getDisplayText(uri))), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                        return true;
                    }
                    // A non-null externalUri means the conversion worked and a later step threw,
                    // so the toast names the converted address.
                    if (externalUri != null) {
                        Toast.makeText(Website_1620652581_138f352ca5.this.getApplicationContext(), Website_1620652581_138f352ca5.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayText(externalUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = externalUrl;
                        return true;
                    }
                    Toast.makeText(Website_1620652581_138f352ca5.this.getApplicationContext(), Website_1620652581_138f352ca5.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
                    this.lastUrl = url;
                    return true;
                }
                openExternal(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
        }

        /**
         * lastUrl is set before the intent starts, so it holds the prepared address even when no
         * app can take it. A messageId of 0 suppresses the toast. Callers in handleUrl return true
         * whatever this returns, so a failed launch still keeps the link out of the WebView.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int messageId) {
            this.lastUrl = uri.toString();
            try {
                Website_1620652581_138f352ca5.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception unused) {
                if (messageId != 0) {
                    Toast.makeText(Website_1620652581_138f352ca5.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * Used for sms and smsto links when external links are off; IntentHelper builds the intent
         * from the URI and scheme, and any failure to start it ends in a generic toast.
         */
        private boolean openExternal(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Website_1620652581_138f352ca5.this.startActivity(IntentHelper.createSmsIntent(uri, scheme));
                return true;
            } catch (Exception unused) {
                Toast.makeText(Website_1620652581_138f352ca5.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Acts only when the failing address equals currentUrl, so a failed image or script inside
         * a page changes nothing. The page is replaced with about:blank, and the dialog is built
         * only when the activity is resumed and not finishing. Retry reloads currentUrl, which
         * still holds the failed address because onPageStarted skips about:blank.
         */
        private void handleErrorPage(final WebView webView, String url) {
            if (Website_1620652581_138f352ca5.this.currentUrl != null && Website_1620652581_138f352ca5.this.currentUrl.equals(url)) {
                webView.loadUrl("about:blank");
                if (Website_1620652581_138f352ca5.this.resumed && !Website_1620652581_138f352ca5.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1620652581_138f352ca5.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            if (Website_1620652581_138f352ca5.this.currentUrl != null) {
                                webView.loadUrl(Website_1620652581_138f352ca5.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        /**
         * Destroys the WebView and drops the activity's reference. Returning true tells the
         * WebView the crash was handled, so the app process is not ended. Refresh, back key, save
         * state and the lifecycle hooks check webView for null after this.
         */
        @Override
        public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
            if (Website_1620652581_138f352ca5.this.webView != null) {
                Website_1620652581_138f352ca5.this.webView.destroy();
                Website_1620652581_138f352ca5.this.webView = null;
            }
            return true;
        }

        /**
         * Called on API 24 and later; the failing request's URL is passed on so handleErrorPage
         * can compare it with currentUrl.
         */
        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            webResourceError.getErrorCode();
            handleErrorPage(webView, webResourceRequest.getUrl().toString());
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            handleErrorPage(webView, failingUrl);
        }
    }

    /**
     * Grows web database quotas on demand and bridges page geolocation prompts to Android runtime
     * permissions.
     */
    final class AppWebChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimated size, so a 3 MB estimate yields a 6 MB quota and leaves
            // room for the database to grow.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
        }

        /**
         * If geolocation is off, the origin is denied at once; a false third argument means the
         * answer is not retained for later prompts. If both permissions are already granted (0 is
         * PERMISSION_GRANTED), it is allowed at once. Otherwise the callback and origin are parked
         * for onRequestPermissionsResult.
         */
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!Website_1620652581_138f352ca5.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (android.support.v4.content.ContextCompat.checkSelfPermission(Website_1620652581_138f352ca5.this, "android.permission.ACCESS_FINE_LOCATION") == 0 && android.support.v4.content.ContextCompat.checkSelfPermission(Website_1620652581_138f352ca5.this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                callback.invoke(origin, true, false);
            } else {
                Website_1620652581_138f352ca5.this.geoCallback = callback;
                Website_1620652581_138f352ca5.this.geoOrigin = origin;
                // A rationale dialog is shown first when Android suggests one for either
                // permission; otherwise the system request starts directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website_1620652581_138f352ca5.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Website_1620652581_138f352ca5.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String string = Website_1620652581_138f352ca5.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // -2 is the negative (cancel) button and denies the origin; -1 is the
                            // positive (OK) button and starts the permission request under code 1.
                            switch (which) {
                                case -2:
                                    Website_1620652581_138f352ca5.this.geoCallback.invoke(Website_1620652581_138f352ca5.this.geoOrigin, false, false);
                                    return;
                                case -1:
                                    ActivityCompat.requestPermissions(Website_1620652581_138f352ca5.this, Website_1620652581_138f352ca5.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Website_1620652581_138f352ca5.this).setMessage(string).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Dismissing the dialog with back or an outside tap also denies the
                            // origin, so the page's location request gets an answer.
                            Website_1620652581_138f352ca5.this.geoCallback.invoke(Website_1620652581_138f352ca5.this.geoOrigin, false, false);
                        }
                    }).create().show();
                } else {
                    ActivityCompat.requestPermissions(Website_1620652581_138f352ca5.this, Website_1620652581_138f352ca5.locationPermissions, 1);
                }
            }
        }
    }

    static {
        navigationHelper = new MivorioActivity.ParentChecker();
        locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when navigationHelper confirms it for this activity under
        // the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website_1620652581_138f352ca5_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    /**
     * CookieSyncManager.createInstance must run before getInstance is used in onPageFinished,
     * onResume and onPause. Both clients and all settings are attached before any load starts, so
     * the first page already goes through them. Geolocation in the WebView is switched on only
     * when geolocationEnabled is true.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (this.sessionId == -1) {
            this.sessionId = AppInitializer.getAppNameResId(this);
        }
        setToolbarTitle(R.string.Website_1620652581_138f352ca5_activity_title);
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new AppWebChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new AppWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored in the app's own databases folder, built from the package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance();
        CookieManager.setAcceptFileSchemeCookies(true);
        // From API 21, mixed content and third-party cookies are off by default and are turned on
        // here explicitly.
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One zoomEnabled flag drives pinch zoom, overview mode and the wide viewport together;
        // the on-screen zoom buttons stay hidden either way.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are offered to any app that views the URL with its MIME type; if no app
        // matches, the plain URL is opened through IntentHelper instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Website_1620652581_138f352ca5.this.startActivity(intent);
                } catch (ActivityNotFoundException unused) {
                    IntentHelper.openUrl(Website_1620652581_138f352ca5.this.webView.getContext(), url);
                }
            }
        });
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.mivorio.dev391844.app598321.NAVIGATION_PAGE");
        }
        // A page from the launch intent wins only if isAssetPage accepts it; a saved state then
        // comes before the configured URL. With a valid page, any saved state is ignored and the
        // asset page loads again.
        if (page == null || page.equals("") || !isAssetPage(page)) {
            if (bundle != null) {
                this.webView.restoreState(bundle);
            } else {
                this.webView.loadUrl(getString(R.string.Website_1620652581_138f352ca5_webview_content));
            }
        } else {
            // The page is appended straight to the asset folder name, so it needs a leading slash:
            // "/help.html" loads ".../Website_1620652581_138f352ca5/help.html".
            this.webView.loadUrl("file:///android_asset/Website_1620652581_138f352ca5" + page);
        }
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT);
    }

    /**
     * Rejects any page whose path contains a ".." segment, splitting on both slash and backslash.
     * For example "/a/../../x.html" gives segments including "..", so it returns false, and
     * "/a/b.html" returns true. A null path also returns false.
     */
    private static boolean isAssetPage(String page) {
        String path = Uri.parse("file:///android_asset/Website_1620652581_138f352ca5" + page).getPath();
        if (path == null) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        // The menu can be created after a load has started, so the action view is expanded here to
        // match pageLoading.
        if (this.pageLoading) {
            refreshMenuItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the refresh item is handled here; every other item goes to the base class.
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        if (this.webView != null) {
            // Reloading currentUrl rather than calling reload() recovers after an error, since the
            // WebView then holds about:blank, not the failed page.
            if (this.currentUrl != null) {
                this.webView.loadUrl(this.currentUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers only a prompt that was parked under request code 1; other codes go to the base
        // class.
        if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
            // granted becomes true only when the array is non-empty and every entry is 0
            // (granted). For example [0, 0] runs index to 2 and sets true, [0, -1] breaks at index
            // 1 and stays false, and an empty array from an interrupted request stays false.
            boolean granted = false;
            if (grantResults.length > 0) {
                int length = grantResults.length;
                int index = 0;
                while (true) {
                    if (index >= length) {
                        granted = true;
                        break;
                    } else if (grantResults[index] != 0) {
                        break;
                    } else {
                        index++;
                    }
                }
            }
            this.geoCallback.invoke(this.geoOrigin, granted, false);
            // Clearing both fields stops a later result from answering the same prompt again.
            this.geoCallback = null;
            this.geoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it. Does
     * nothing until the options menu has been created.
     */
    protected final void refreshMenuItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.webView != null) {
            // onCreate hands this bundle back to restoreState when no valid asset page is
            // requested.
            this.webView.saveState(bundle);
        }
    }

    /**
     * Calls a public no-argument WebView method by name through reflection and ignores the listed
     * failures, so a missing method is skipped without error.
     */
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException unused) {
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the WebView and cookie syncing, then sets resumed so handleErrorPage may show
        // its dialog again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing; clearing resumed keeps handleErrorPage from
        // opening a dialog while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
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
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back first steps through the WebView's history; only when there is none left, or the
        // WebView has been destroyed, does the base class handle the key.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Loads the content ad into the same layout as onCreate, when the base class signals a delayed
     * ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT);
    }
}
