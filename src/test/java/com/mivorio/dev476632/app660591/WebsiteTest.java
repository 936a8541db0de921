/*
 * Builds Website_1587090933_fc88b40dc8 before each test and drives its WebView through
 * Robolectric's shadow. The WebViewClient taken from the shadow stands in for the web engine, so
 * the tests call shouldOverrideUrlLoading, onPageStarted, onReceivedError and onRenderProcessGone
 * themselves, then read back loaded URLs, started intents, toasts and dialogs. page, the asset URL
 * from a string resource, is what the screen loads at start and what a retry has to load again.
 */
package com.mivorio.dev476632.app660591;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * The URL prefix WebView uses for app assets; cutting it off leaves a path that AssetManager
     * can open.
     */
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private Website_1587090933_fc88b40dc8 activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;
    private String page;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Website_1587090933_fc88b40dc8.class).setup().get();
        webView = activity.findViewById(R.id.webView1);
        shadowWebView = shadowOf(webView);
        client = shadowWebView.getWebViewClient();
        page = activity.getString(R.string.Website_1587090933_fc88b40dc8_webview_content);
    }

    private Intent clickLink(String url) {
        // The client has to claim the link by returning true; the result is the activity it
        // started, or null when it started none.
        assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void loadsItsPageFromTheAssets() throws Exception {
        assertEquals(page, shadowWebView.getLastLoadedUrl());
        assertTrue(page.startsWith(ASSET_PREFIX + "Website_1587090933_fc88b40dc8/"));
        try (InputStream in = activity.getAssets().open(page.substring(ASSET_PREFIX.length()))) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The asset page has to contain a link of each kind the client is expected to route.
            for (String link : new String[] {"tel:", "mailto:", "geo:", "market:", "mivorio://", "https://"}) {
                assertTrue(link, html.contains("href=\"" + link));
            }
        }
    }

    @Test
    public void linksGoWhereTheirKindIsHandled() {
        Intent dial = clickLink("tel:+1 (555) 0100;ext=2");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Spaces, parentheses and the ";ext=2" suffix are dropped, leaving only "+" and digits in
        // the dial number.
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());

        // Each pair is the clicked link and the URI expected in the VIEW intent; in the geo link
        // the newline with its following space becomes one %20, and the trailing space is dropped.
        String[][] viewed = {
                {"mailto:hello@example.com?subject=Hi", "mailto:hello@example.com?subject=Hi"},
                {"geo:0,0?q=Main\n Street 1 ", "geo:0,0?q=Main%20Street%201"},
                {"market://details?id=com.example", "market://details?id=com.example"},
                {"sms:+15550100", "sms:+15550100"},
        };
        for (String[] link : viewed) {
            Intent intent = clickLink(link[0]);
            assertEquals(link[0], Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse(link[1]), intent.getData());
        }
        // smsto opens a SENDTO intent, while sms goes through VIEW like the links above.
        assertEquals(Intent.ACTION_SENDTO, clickLink("smsto:+15550100").getAction());

        // An app link opens the screen it names, on the page its path names.
        Intent screen = clickLink("mivorio://website_1587090933_fc88b40dc8/contact.html");
        assertEquals(Website_1587090933_fc88b40dc8.class.getName(), screen.getComponent().getClassName());
        // The started intent is fed back into a new activity to check that it loads contact.html
        // from the assets.
        Website_1587090933_fc88b40dc8 opened = Robolectric.buildActivity(Website_1587090933_fc88b40dc8.class, screen).setup().get();
        assertEquals(ASSET_PREFIX + "Website_1587090933_fc88b40dc8/contact.html",
                shadowOf((WebView) opened.findViewById(R.id.webView1)).getLastLoadedUrl());

        // An app link naming no known screen starts nothing and shows a toast quoting the link.
        assertNull(clickLink("mivorio://NoSuchScreen"));
        assertEquals("Could not open mivorio://NoSuchScreen", ShadowToast.getTextOfLatestToast());

        // Web links stay in the view.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With no app to take them, the link's own message is shown; a download falls back to the browser.
        shadowOf(activity.getApplication()).checkActivities(true);
        clickLink("tel:5550100");
        assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        // The download falls back to the browser; with no app to take it either, the no-app toast
        // is shown.
        shadowWebView.getDownloadListener().onDownloadStart("https://example.com/a.pdf", "", "", "application/pdf", 1);
        assertEquals(activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageErrorOnTheCurrentPageOffersRetry() {
        // onPageStarted marks page as the current page; an error on another URL, such as a script
        // it loads, shows no dialog.
        client.onPageStarted(webView, page, null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", "https://example.com/other.js");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // An error on the current page swaps the view to about:blank, and the retry dialog appears
        // only once that blank page starts.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", page);
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
        client.onPageStarted(webView, "about:blank", null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button loads page again after the main looper runs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsTheCurrentPage() {
        // With no page started yet, refresh calls reload once.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(1, shadowWebView.getReloadInvocations());

        // Once a page has started, refresh loads that page's URL again, even while the view shows
        // about:blank.
        client.onPageStarted(webView, "https://example.com/", null);
        webView.loadUrl("about:blank");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals("https://example.com/", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInThePageHistory() {
        shadowWebView.pushEntryToHistory(page);
        shadowWebView.pushEntryToHistory("https://example.com/");
        // Back is consumed while there is history: goBack runs once and page becomes the current
        // URL.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertEquals(page, webView.getUrl());

        // Once the page's renderer is gone, back leaves the screen instead of failing.
        client.onRenderProcessGone(webView, null);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // goBack stays at one call, so back after the renderer is gone does not touch the view.
        assertEquals(1, shadowWebView.getGoBackInvocations());
    }

    @Test
    public void geolocationPromptIsDeniedWhileTheScreenHasItOff() {
        List<Object> answer = new ArrayList<>();
        shadowWebView.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example.com",
                (origin, allow, retain) -> { answer.add(origin); answer.add(allow); answer.add(retain); });
        // The prompt is answered with the asking origin, permission denied and not retained.
        assertEquals(List.of("https://maps.example.com", false, false), answer);
    }
}
