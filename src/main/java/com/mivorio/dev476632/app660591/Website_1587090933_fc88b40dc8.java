package com.mivorio.dev476632.app660591;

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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website_1587090933_fc88b40dc8 extends MivorioActivity {
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    final class AppWebChromeClient extends android.webkit.WebChromeClient {

        /**
         * Method that responds to requests for geo-location permissions.
         *
         * @param origin The origin asking for the permission.
         * @param callback The object used to pass permission requests to.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if (!geolocationEnabled) {
                // The third argument of invoke is false, so WebView does not remember the decision
                // and the next prompt from this origin asks again. Since geolocationEnabled is
                // only ever false here, every origin is refused at this point.
                callback.invoke(origin, false, false);
                return;
            }
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Website_1587090933_fc88b40dc8.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(Website_1587090933_fc88b40dc8.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // The callback and origin are kept in fields because the answer arrives later, from
            // the dialog listeners or from onRequestPermissionsResult. A newer prompt replaces any
            // older pending one.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;

            // With no rationale needed for either permission, the system dialog is requested
            // straight away. Otherwise an explanation dialog comes first, and its positive button
            // makes the same request.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Website_1587090933_fc88b40dc8.this, android.Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Website_1587090933_fc88b40dc8.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(Website_1587090933_fc88b40dc8.this, LOCATION_PERMISSIONS, 1);
                return;
            }
            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener requestListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Website_1587090933_fc88b40dc8.this, LOCATION_PERMISSIONS, 1);
                            break;
                    }
                }
            };
            // Dismissing the dialog with back or an outside tap counts as a denial, so the page is
            // not left waiting for an answer.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                }
            };
            new android.support.v7.app.AlertDialog.Builder(Website_1587090933_fc88b40dc8.this)
                    .setMessage(message)
                    .setPositiveButton(requestListener)
                    .setNegativeButton(requestListener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
        }

        /**
         * Method triggered when the content requires more database space so we double it.
         *
         * @param url The origin URL of the database.
         * @param databaseIdentifier The database being requested.
         * @param currentQuota Current quota in bytes.
         * @param estimatedSize Estimated size of the database required.
         * @param totalUsedQuota Total quota used for all databases.
         * @param quotaUpdater Object to set the new quota.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // The new quota is twice the estimated size and ignores currentQuota. For example, an
            // estimate of 5 MB sets the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    final class AppWebViewClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Method to show an alert dialog to the user if there are any issues when loading the page.
         */
        private void handleLoadError(final WebView view, String failingUrl)
        {
            // Errors for subresources or for earlier navigations are ignored. Only a failure of
            // the page currently shown replaces it.
            if (currentUrl == null || !currentUrl.equals(failingUrl))
                return;

            // The blank page is loaded before the resumed check, so the failed page is cleared
            // even when no dialog can be shown.
            view.loadUrl("about:blank");
            // No dialog is shown while paused or finishing, because its window would belong to an
            // activity that is going away.
            if (!resumed || isFinishing())
                return;

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1587090933_fc88b40dc8.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (currentUrl != null)
                    {
                        // currentUrl never becomes about:blank, so Retry reloads the page that
                        // failed rather than the blank placeholder.
                        view.loadUrl(currentUrl);
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

        /**
         * Method to connect to other activities for market, email, telephone links etc.
         *
         * @param action The intent action to start.
         * @param uri The URI to open.
         * @param errorResourceId String resource shown if no activity is found, or 0 for none.
         */
        private boolean launchAction(String action, Uri uri, int errorResourceId)
        {
            // lastUrl is recorded before launching. A later about:blank navigation can then replay
            // this link through shouldOverride.
            lastUrl = uri.toString();
            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception ex)
            {
                // An errorResourceId of 0 means the failure is silent and only the return value
                // reports it.
                if (errorResourceId != 0)
                {
                    Toast.makeText(getApplicationContext(), errorResourceId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Method to open a URI with an intent built for its original scheme.
         *
         * @param uri The URI to open.
         * @param originalScheme The scheme of the link that was clicked.
         */
        private boolean launchUri(Uri uri, String originalScheme)
        {
            lastUrl = uri.toString();
            try
            {
                Intent intent = MarketIntentHelper.createIntent(uri, originalScheme);
	            startActivity(intent);
                return true;
            }
            catch (Exception ex)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
        }

        /**
         * Method is fired when the content finishes loading.
         *
         * @param view Reference to the WebView.
         * @param url The URL that just finished loading.
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            loading = false;
            if (refreshMenuItem != null)
            {
                android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
            }

            CookieSyncManager.getInstance().sync();

            // Prevent "about:blank" showing as first entry in history stack
            if (url.equals("about:blank"))
            {
                view.clearHistory();
            }
        }

        /**
         * Method is fired when the web view starts to load the page.
         *
         * @param view Reference to the WebView.
         * @param url The URL being loaded.
         * @param favicon Favicon for the page if it exists.
         */
        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon)
        {
            // about:blank is excluded so that currentUrl keeps the real page after an error has
            // replaced it. Retry and refresh depend on this.
            if (!url.equals("about:blank"))
            {
                currentUrl = url;
            }
            loading = true;
            refreshMenuState();
        }

        /**
         * Method that triggers when the web view fails to load a page.
         *
         * @param view Reference to the WebView.
         * @param errorCode HTTP error code or other standard error code from WebViewClient.ERROR_XXX.
         * @param description Text description of the error.
         * @param failingUrl URL that caused the error.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        /**
         * Method that triggers when the web view fails to load a page.
         *
         * @param view Reference to the WebView.
         * @param request The request object for the request.
         * @param error Information about the error that occurred.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Both error overloads go through handleLoadError. This one also fires for
            // subresources, which the URL comparison filters out.
            String url = request.getUrl().toString();
            handleLoadError(view, url);
        }

        /**
         * This method is fired when the render process of the webview is gone.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            // The destroyed view is nulled so that back, refresh, save-state and onDestroy skip
            // it. Returning true tells the system the app handled the renderer loss, so the
            // process is not killed.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * Method to determine whether to manually retrieve the content or let the web view handle it.
         *
         * @param view Reference to the WebView.
         * @param url The URL to retrieve.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Method that responds to interaction with the webpage.
         *
         * @param view The page to respond to.
         * @param url The URL of the link clicked.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Null or empty URLs are swallowed. Returning true means the WebView loads nothing.
            if (url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);

            return shouldOverride(view, uri);
        }

        /**
         * On API 24 and later this overload is used. Both overloads share shouldOverride, so the
         * rules are the same.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            return shouldOverride(view, request.getUrl());
        }

        /**
         * Returns true when the WebView must not load the URI itself and false when it should. The
         * checks run in order: app URIs, then fixed schemes, then the external-link policy, then
         * blank and asset pages.
         */
        private boolean shouldOverride(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isAppUri(uri))
            {
                if (!MarketIntentHelper.openUri(Website_1587090933_fc88b40dc8.this, uri))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // Phone links always open the dialer, whatever externalLinks is set to.
            if ("tel".equals(scheme))
            {
                launchAction(Intent.ACTION_DIAL, UriSanitizer.sanitize(UriUtils.getDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            
            // When externalLinks is on, sms links skip this branch and are handled by the
            // external-link logic below instead.
            if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                launchUri(UriSanitizer.sanitize(uri, 5432), scheme);
                return true;
            }
            
            if ("mailto".equals(scheme))
            {
                launchAction(Intent.ACTION_VIEW, UriSanitizer.sanitize(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme))
            {
                launchAction(Intent.ACTION_VIEW, UriSanitizer.sanitize(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            
            if ("market".equals(scheme))
            {
                launchAction(Intent.ACTION_VIEW, UriSanitizer.sanitize(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            
            if ("vnd.youtube".equals(scheme))  // handle youtube links, e.g. vnd.youtube:GDVCAMClb9g
            {
                launchAction(Intent.ACTION_VIEW, UriSanitizer.sanitize(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // With externalLinks on, every remaining URI is decided here. The asset and
            // about:blank checks below are never reached.
            if (externalLinks)
            {
                // If to open external links then check if we can handle it, if not then open in browser
                Uri browserUri = null;
                String browserUrl = null;
                try
                {
                    if (UriUtils.canOpenInWebView(uri))
                    {
                        lastUrl = url;
                        return false;
                    }

                    browserUri = UriSanitizer.toBrowserUri(uri);
                    browserUrl = browserUri.toString();
                    try
                    {
                        MarketIntentHelper.openInBrowser(view.getContext(), browserUrl);
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = browserUrl;
                    return true;
                }
                catch (Exception ex)
                {
                    // The toast depends on how far the attempt got. If a browser URI was built, it
                    // is reported and the link is consumed. Otherwise the original URI is
                    // reported.
                    if (UriUtils.canOpenInWebView(uri))
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    }
                    else if (browserUri != null)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(browserUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = browserUrl;
                        return true;
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = url;
                    return true;
                }
            }

            if ("file:///android_asset/webkit/".equals(url))
            {
                return false;
            }

            // A blank navigation replays lastUrl. Custom schemes go back through shouldOverride to
            // relaunch the external app, and other URLs reload in the WebView. Returning true
            // keeps the blank page from loading.
            if ("about:blank".equalsIgnoreCase(url))
            {
                Uri lastUri = Uri.parse(lastUrl);
                boolean isCustomScheme = false;
                if (lastUri != null)
                {
                    String lastScheme = lastUri.getScheme();
                    // This list mirrors the schemes handled above, plus "mivorio".
                    isCustomScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                if (isCustomScheme)
                {
                    shouldOverride(view, lastUri);
                }
                else
                {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Ordinary links are recorded and left for the WebView to load.
            lastUrl = url;
            return false;
        }
    }

    int pageIndex = -1;
    MenuItem refreshMenuItem;
    private static String[] LOCATION_PERMISSIONS = new String[]{
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private int lastCode = -1;
    /**
     * While false, links not claimed by a scheme rule load inside the WebView.
     */
    private boolean externalLinks = false;
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = false;
    private String currentUrl;
    /**
     * Set only between onResume and onPause. It stops handleLoadError from showing a dialog while
     * the activity is in the background.
     */
    private boolean resumed;
    WebView webView;
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityName() {
        return "Website";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Website_1587090933_fc88b40dc8_activity_title);
    }

    @Override
    protected final boolean checkActivity() {
        return activityHelper.check(this, "none");
    }

    @Override
    protected final void setupContentView() {
        setContentView(R.layout.webview_main);

    }

    @Override
    public final void initialize() {
        super.initialize();
    }

    /**
     * Updates the refresh menu item while a page is loading.
     */
    protected final void refreshMenuState()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Website_1587090933_fc88b40dc8_activity_title);
            
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new AppWebChromeClient());

        // geolocationEnabled is false, so this setting stays off.
        if (geolocationEnabled) {
            // Make sure geo-location is enabled
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Allow mixed content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // All zoom settings follow zoomEnabled. The on-screen zoom buttons stay hidden even when
        // pinch zoom is on.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);



        // Register download listener to allow downloading files like pdf
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
            {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                // A download is offered to any app that handles its MIME type. If none is found,
                // the URL is handed to the browser instead.
                viewIntent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    MarketIntentHelper.openInBrowser(webView.getContext(), url);
                }
            }
        });

        String startPage = "";

        Intent intent = getIntent();
        if (intent != null)
        {
            startPage = intent.getStringExtra("com.mivorio.dev476632.app660591.NAVIGATION_PAGE");
        }
        if (startPage != null && !startPage.equals("")) {
            String startPageUrl = "file:///android_asset/Website_1587090933_fc88b40dc8" + startPage;
            webView.loadUrl(startPageUrl);
        }
        else {
            // Saved state is restored only when no start page was requested.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website_1587090933_fc88b40dc8_webview_content));
            }
        }
    }

    /**
     * Method called when the activity is created to create the options menu.
     *
     * @param menu The menu object that will contain all of the items.
     * @return Returns the result of the base class as it returns a Boolean.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        refreshMenuItem = menu.findItem(R.id.refresh);
        // The menu can be created after a load has already started, so the spinner is shown here
        // as well.
        if (loading) {
            refreshMenuState();
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Calls a no-argument WebView method by name. A missing method or a failed call is ignored,
     * and nothing happens when webView is null.
     */
    private void callWebViewMethod(String method)
    {
        if (webView != null)
        {
            try
            {
                Method webMethod = WebView.class.getMethod(method);
                webMethod.invoke(webView);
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

    @Override
    public void onDestroy() {
        // webView may already be null after onRenderProcessGone has destroyed it.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Method to handle back press of the device.
     *
     * @param keyCode The soft key pressed (i.e. device buttons).
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first walks the WebView history. Only at the start of history does the activity
        // handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Method to respond to menu item clicks.
     *
     * @param item MenuItem, the selected menu item.
     * @return Return false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                if (webView != null)
                {
                    // currentUrl skips the about:blank error page, so refreshing after an error
                    // reloads the failed page. reload() is used only before any page has started.
                    if (currentUrl != null)
                    {
                        webView.loadUrl(currentUrl);
                    }
                    else
                    {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        callWebViewMethod("onPause"); // Pauses the WebView through reflection
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Code 1 matches the request code passed to requestPermissions in the geolocation prompt.
        // Results for other codes, or results arriving with no prompt pending, go to the base
        // class.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty grantResults array, as when the request is interrupted, counts as a denial.
        // Both location permissions must be granted, so one denial is enough to refuse the origin.
        boolean granted = true;
        if (grantResults.length > 0) {
            // We're only interested in whether all the expected permissions passed in the request are granted.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        else {
            granted = false;
        }

        // Each pending prompt is answered exactly once and then cleared. A later result with code
        // 1 then falls through to the base class instead of invoking a used callback.
        pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        callWebViewMethod("onResume"); // Resumes the WebView through reflection
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView is null after the renderer was lost, and then no page state is saved.
        if (webView != null)
            webView.saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
