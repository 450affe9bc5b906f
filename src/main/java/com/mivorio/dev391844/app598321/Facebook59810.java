/*
 * Hosts one WebView that opens a bundled asset page, a restored state or a configured start URL,
 * and keeps the toolbar refresh item animating while a page loads. LinkWebViewClient decides for
 * each navigation whether the WebView loads the URL itself or hands it to another app such as the
 * dialer, mail, maps, store, video, SMS or app links. It records the last handled link in lastUrl
 * so that a later about:blank navigation can retry it. A load error on the current page swaps in
 * about:blank and offers a retry dialog that reloads currentUrl. ChromeClient holds geolocation
 * prompts until onRequestPermissionsResult delivers the runtime-permission outcome, and the
 * lifecycle callbacks pause and resume the WebView and cookie syncing.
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
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

public class Facebook59810 extends MivorioActivity
{
    /**
     * Set in onCreate and set to null once onRenderProcessGone destroys it; the refresh,
     * reflection and save-state paths check for null first.
     */
    WebView webView;   
    MenuItem refreshItem;
    /**
     * True between onResume and onPause; showRetryDialog builds its dialog only while this is
     * true.
     */
    private boolean isResumed;    
    /**
     * -1 means not yet resolved; onCreate fills it from AppInitializer only on that first pass.
     */
    int themeColor = -1;
    private int pendingIndex = -1;
    private boolean externalSchemeHandling = false;
    
    /**
     * True from onPageStarted until onPageFinished, so a menu created mid-load can restart the
     * refresh animation.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    
    /**
     * The WebView's pending geolocation answer, kept with geoOrigin while a rationale dialog or
     * permission request is open; onRequestPermissionsResult invokes it and clears both.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		              
		
		if (themeColor == -1) themeColor = AppInitializer.getAppNameResId(this);
		setToolbarTitle(R.string.Facebook59810_activity_title);              
		
        // The sync manager must exist before onPause, onResume and onPageFinished call getInstance
        // on it.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);		
        webView.setWebViewClient(new LinkWebViewClient());       
        webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
	    // Web databases live under the app's private data directory for its package name.
	    String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
	    webView.getSettings().setDatabasePath(databasePath);
	    webView.getSettings().setDomStorageEnabled(true);
	    CookieManager.getInstance().setAcceptCookie(true);
	    CookieManager.getInstance().setAcceptFileSchemeCookies(true);
	    // Mixed-content mode and third-party cookie settings exist only from API 21, so older
	    // devices skip them.
	    if (Build.VERSION.SDK_INT >= 21) 
	    {
	    	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
	    	CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
	    }
	    if(android.os.Build.VERSION.SDK_INT > 7) 
	    {
	    	webView.getSettings().setPluginState(WebSettings.PluginState.ON);	       
	    }	
	    // All zoom-related settings follow zoomEnabled, while the on-screen zoom buttons stay
	    // hidden so pinch zoom works without them.
	    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
	    webView.getSettings().setDisplayZoomControls(false);
	    webView.getSettings().setSupportZoom(zoomEnabled);
	    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
	    webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are offered to another app as ACTION_VIEW with the URL and its MIME type; if
		// no activity accepts that pair, the bare URL is opened through IntentHelper instead.
		webView.setDownloadListener(new DownloadListener() 
		{
    		@Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) 
            {            					
    			Intent i = new Intent(Intent.ACTION_VIEW);    	        
    	        i.setDataAndType(Uri.parse(url), mimetype);
    	        try
    	        {    	        	       	        
    	           startActivity(i); 
    	        }    	        
    	        catch (ActivityNotFoundException e)
    	        {
    	        	IntentHelper.openUrl(webView.getContext(), url);
    	        }	
    		}
    	});
		
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null)	navigationPage = intent.getStringExtra("com.mivorio.dev391844.app598321.NAVIGATION_PAGE");		
		if (navigationPage != null && !navigationPage.equals(""))
		{
		    String pageUrl = "file:///android_asset/Facebook59810" + navigationPage;
		    webView.loadUrl(pageUrl);
		}
		else if (savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		else
		{
		    webView.loadUrl(getString(R.string.Facebook59810_webview_content));
		}
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout, AdType.CONTENT);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
	    return getString(R.string.Facebook59810_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
	    return "Website";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
		
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * The checker is static, so every instance of this activity shares it.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);
		
		refreshItem = menu.findItem(R.id.refresh);		
		// onPageStarted may have fired before the menu existed, in which case its animation call
		// found no refresh item; this restarts it.
		if (pageLoading) startRefreshAnimation();
		
		return super.onCreateOptionsMenu(menu);
		
	}
	
	// Calls a no-argument WebView method by reflection, ignoring failures
	private void invokeWebViewMethod(String methodName)
    {
    	if (webView != null)
    	{
	    	try
	    	{
	    		// The method is looked up by name on every call, and a null webView after render
	    		// loss makes the call a no-op.
	    		Method method = WebView.class.getMethod(methodName);
	    		method.invoke(webView);
	    	}
	    	catch (NoSuchMethodException e)
	    	{
	    	}
	    	catch (IllegalAccessException e)
	    	{
	    	}
	    	catch (InvocationTargetException e)
	    	{	    	
	    	}
    	} 	
    }	
    
	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		// Reloads the content ad into the same container that onCreate used.
		LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adView, AdType.CONTENT);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		// Back first walks the WebView's own history; the activity handles the key only when that
		// history is empty.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
		{
	        webView.goBack();
	        return true;
		}
		else
		{
		    return super.onKeyDown(keyCode, event);
		}
    }
	
	/**
	 * The last non-blank URL that started loading; refresh, the retry dialog and error matching
	 * all compare against it.
	 */
	private String currentUrl;
	
	final class LinkWebViewClient extends WebViewClient 
	{
		
		/**
		 * The last link handled or loaded; an about:blank navigation retries it.
		 */
		String lastUrl = "";
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is swallowed: returning true stops the WebView from loading
			// anything.
			if (url != null && !url.equals(""))
			{
				return handleUrl(view, Uri.parse(url));
			}
			else
			{
				lastUrl = url;
				return true;
			}
		}
		
		/**
		 * The API 24+ overload routes into the same handleUrl logic.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) 
		{
		    return handleUrl(view, request.getUrl());
		}
		
		/**
		 * Returning true keeps the app alive after the renderer dies; the dead WebView is
		 * destroyed and dropped.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			if (webView != null)
			{
				webView.destroy();
				webView = null;			
			}
			
		    return true;
		}		
			
		/**
		 * Returns true when the WebView must not load the URI because it was handled elsewhere,
		 * and false to let it load. The checks run in order: app links, fixed schemes, the
		 * external-handling branch, then asset and blank special cases.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{					
						
			String scheme = uri.getScheme();
			String urlString = uri.toString();
			
			if (UriUtils.isAppLink(uri))
			{
				if (!IntentHelper.openAppLink(Facebook59810.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
						
			// Each fixed scheme returns true whether or not an app was found; failures only show a
			// toast. SMS is routed here only when external handling is off, because otherwise the
			// branch below handles it.
			if ("tel".equals(scheme)) { openIntentOrToast(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available); return true; }
			if (!externalSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) { openExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme); return true; }
			if ("mailto".equals(scheme)) { openIntentOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured); return true; }
			if ("geo".equals(scheme)) { openIntentOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location); return true; }
			if ("market".equals(scheme)) { openIntentOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link); return true; }
			if ("vnd.youtube".equals(scheme)) { openIntentOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url); return true; }
			
			// Here web links load in the WebView, and any other scheme is converted by
			// IntentFactory.toExternalUri and opened outside the app.
			if (externalSchemeHandling)
			{
				Uri intentUri = null; 
				String urlToOpen = null;
								
				try
				{
					if (UriUtils.isWebLink(uri))
					{
						lastUrl = urlString;
						return false;
					}				
					else
					{
						intentUri = IntentFactory.toExternalUri(uri);
						urlToOpen = intentUri.toString();
						try
						{
							IntentHelper.openUrl(view.getContext(), urlToOpen);
						}
						catch (ActivityNotFoundException ex)
						{
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = urlToOpen;
			            return true;
					}
				}
				catch (Exception ex)
				{
				}
				
				// Reached only when conversion or opening threw; a non-null intentUri means
				// conversion succeeded, so the toast names the converted URI instead of the
				// original.
				if (UriUtils.isWebLink(uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.getDisplayText(uri))), Toast.LENGTH_SHORT).show();				
				}
				else
				{
					if (intentUri != null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(intentUri)), Toast.LENGTH_SHORT).show();
						lastUrl = urlToOpen;
						return true;
					}				
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = urlString;
				return true;
			}

			// This asset URL loads in the WebView without updating lastUrl.
			if ("file:///android_asset/webkit/".equals(urlString)) return false;
			
			// After an error page, retry the last link that was handled
			if ("about:blank".equalsIgnoreCase(urlString))
			{
				// Example: if lastUrl is "tel:555" the dialer is offered again through handleUrl,
				// while an https lastUrl is simply reloaded into the WebView.
				Uri lastUri = Uri.parse(lastUrl);
				boolean retryPrevious = false;
				if (lastUri != null)
				{					
					String lastScheme = lastUri.getScheme();
					if ("mivorio".equals(lastScheme)) retryPrevious = true;
					else if ("tel".equals(lastScheme)) retryPrevious = true;
					else if ("mailto".equals(lastScheme)) retryPrevious = true;
					else if ("geo".equals(lastScheme)) retryPrevious = true;
					else if ("market".equals(lastScheme)) retryPrevious = true;
					else if ("vnd.youtube".equals(lastScheme)) retryPrevious = true;
					else if ("sms".equals(lastScheme)) retryPrevious = true;
					else if ("smsto".equals(lastScheme)) retryPrevious = true;
				}
				
				if (retryPrevious) handleUrl(view, lastUri);
				else view.loadUrl(lastUrl);
				return true;
			}
			
			// An ordinary navigation: remember it and let the WebView load it.
			lastUrl = urlString;			
			return false;
		}		
		
		/**
		 * Records the URI before launching so an about:blank retry can repeat it; a failureToast
		 * of 0 suppresses the toast, and handleUrl ignores the return value.
		 */
		private boolean openIntentOrToast(String intentType, Uri uri, int failureToast)
		{
			lastUrl = uri.toString();
			try
			{
		        Intent intent = new Intent(intentType, uri);
		        startActivity(intent);
		        return true;
			}
			catch (Exception ex)
			{
				if (failureToast != 0)
			    	Toast.makeText(getApplicationContext(), failureToast, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		
		/**
		 * Same pattern as openIntentOrToast, except that IntentHelper builds the intent from the
		 * URI and scheme.
		 */
		private boolean openExternalIntent(Uri uri, String scheme)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = IntentHelper.createSmsIntent(uri, scheme);				
		        startActivity(intent);
		        return true;
			}
			catch (Exception ex)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
	
		@Override  
	    public void onLoadResource (WebView view, String url)
		{			
		}
		
		/**
		 * This overload reports failures of any request, including subresources; showRetryDialog
		 * ignores every URL except the current page.
		 */
		@TargetApi(24)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			error.getErrorCode();
			showRetryDialog(view, request.getUrl().toString());				
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{					
			// about:blank is excluded so that currentUrl keeps the page that failed, letting retry
			// and refresh reload it.
			if (!url.equals("about:blank")) 
			{				
				currentUrl = url;
			}
			
			pageLoading = true;
			startRefreshAnimation();			
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			pageLoading = false;
			if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			
	        // Cookies are pushed to persistent storage after every finished page.
	        CookieSyncManager.getInstance().sync();
	        
			// Clearing history once the blank error page finishes means Back cannot land on that
			// page.
			if (url.equals("about:blank")) view.clearHistory();						
		}
	
        /**
         * This pre-API 24 overload receives only the failing URL string.
         */
        @Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		{
        	showRetryDialog(view, failingUrl);
	    }		
		
		@SuppressWarnings("deprecation")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}
		
		private void showRetryDialog(final WebView view, final String failingUrl)
		{
			// The page is replaced with about:blank before the dialog appears, and the dialog is
			// skipped while the activity is paused or finishing. Retry reads currentUrl when it is
			// clicked, not when the dialog is built.
			if (currentUrl != null && currentUrl.equals(failingUrl))
			{
				view.loadUrl("about:blank");
				if (isResumed && !isFinishing())
				{
                    AlertDialog.Builder builder = new AlertDialog.Builder(Facebook59810.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
    	    		builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() 
    				{        					
    					@Override
    					public void onClick(DialogInterface dialog, int which) 
    					{        						
    						if (currentUrl != null) 
    						{
    							view.loadUrl(currentUrl);
    						}
    					}
    				});
    	    		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
    				{        					
    					@Override
    					public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
    				});
    	    		builder.create().show();
				}
			}
		}
	}
		
    /**
     * Called from onPageStarted and onCreateOptionsMenu; does nothing until the menu has supplied
     * refreshItem.
     */
    protected final void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	final class ChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
		    // Grants twice the estimated size, so a 5 MB estimate yields a 10 MB quota.
		    quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
			// When geolocation is enabled and both permissions are already granted, the origin is
			// allowed at once without being retained. Otherwise the request is parked in geoOrigin
			// and geoCallback and the permissions are requested, after a rationale dialog when
			// Android asks for one. Choosing Cancel or dismissing that dialog denies the request.
			if (geolocationEnabled)
			{
				if (ContextCompat.checkSelfPermission(Facebook59810.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Facebook59810.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		        {
		            callback.invoke(origin, true, false);
		        }
		        else
		        {
		        	geoOrigin = origin;
		    		geoCallback = callback;
		    		if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook59810.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Facebook59810.this, Manifest.permission.ACCESS_COARSE_LOCATION))
		        	{
		    			String message = getString(R.string.location_permission_request);
		    			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
	    				{
	    					@Override
	    					public void onClick(DialogInterface dialog, int which)
	    					{
	    						switch (which)
	    						{
		    						case DialogInterface.BUTTON_POSITIVE:
		    							ActivityCompat.requestPermissions(Facebook59810.this, locationPermissions, 1);
		    							break;
		    						case DialogInterface.BUTTON_NEGATIVE:
		    							geoCallback.invoke(geoOrigin, false, false);
		    							break;		    						
	    						}
	    					}
	    				};
		    			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
	    				{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								geoCallback.invoke(geoOrigin, false, false);
							}				
	    				};
	    				new AlertDialog.Builder(Facebook59810.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
		        	}	
		    		else
		        	{
						ActivityCompat.requestPermissions(Facebook59810.this, locationPermissions, 1);
		        	}
		        }
			}
			else
			{
				callback.invoke(origin, false, false);
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		switch (requestCode) 
		{
			case 1: 
			{
				if (geoCallback != null && geoOrigin != null)
				{
					// Empty results, as from a cancelled request, count as not granted; [GRANTED,
					// DENIED] also yields false.
					boolean allGranted = grantResults.length > 0;
					for (int result : grantResults) 
					{
						if (result != PackageManager.PERMISSION_GRANTED)
						{
							allGranted = false;
							break;
						}
					}
					
					geoCallback.invoke(geoOrigin, allGranted, false);					
					geoCallback = null;
					geoOrigin = null;						
					// Returning skips super; other request codes, or code 1 with nothing pending,
					// fall through to it.
					return;
				}				
			}	
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.refresh)
		{						
			if (webView != null)	
			{																	
				// currentUrl is preferred because reload after an error would only reload
				// about:blank.
				if (currentUrl != null) webView.loadUrl(currentUrl);
				else webView.reload();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected boolean isDetailActivity() { return false; }
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onPause()
    {    			
		super.onPause();
		// Pauses the WebView, stops cookie syncing and clears isResumed so that no retry dialog is
		// shown while paused.
		invokeWebViewMethod("onPause");		
		CookieSyncManager.getInstance().stopSync();
		isResumed = false;
    }	
	
	@Override
	public void onResume()
    {    			
		super.onResume();		
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		isResumed = true;
    }
				
	@Override public void onDestroy()
	{		    
	    super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        // onCreate restores this state only when no navigation-page extra is given.
        if (webView != null) webView.saveState(state);
    }
}
