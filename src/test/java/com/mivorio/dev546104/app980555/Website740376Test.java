/*
 * Robolectric tests that drive the Website740376 activity through its WebView client, refresh menu
 * item, back key and download listener, and check the URLs it loads, the intents it starts and the
 * toasts and dialogs it shows. JUnit makes a new test instance per test, so the field initializers
 * give each test a fresh resumed activity whose view, shadow and client the tests then call
 * directly. The app helper registers fake handler activities in the shadow package manager, so
 * that once activity checks are on, only intents matching a registered filter can start. The next
 * helper reads back what was started.
 */
package com.mivorio.dev546104.app980555;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Website740376Test {
    private static final String PAGE = "file:///android_asset/Website740376/index.html";
    /**
     * setup() takes the activity through create, start and resume, so the first page has already
     * been loaded when the fields below read the view.
     */
    private final ActivityController<Website740376> controller = Robolectric.buildActivity(Website740376.class).setup();
    private final Website740376 activity = controller.get();
    private final WebView webView = activity.findViewById(R.id.webView1);
    private final ShadowWebView shadowWebView = shadowOf(webView);
    /**
     * Captured once; tests invoke its callbacks by hand instead of through real page loads.
     */
    private final WebViewClient client = shadowWebView.getWebViewClient();

    /** Lets an outside app take intents of this action and scheme (or MIME type) when apps are checked. */
    private void app(String name, String action, String scheme, String type) throws Exception {
        ComponentName component = new ComponentName("org.example." + name, "org.example." + name + ".Main");
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents passed to startActivity carry the default category, so a filter without
        // it would never match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        if (type != null) filter.addDataType(type);
        // The activity must be known to the package manager before a filter can be attached to it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Consumes the next started intent, so repeated calls step through them in order. Returns null
     * when nothing was started, else action and data joined by a space, e.g.
     * "android.intent.action.DIAL tel:5550100".
     */
    private String next() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getAction() + " " + intent.getData();
    }

    @Test
    public void loadsItsPageOrTheNavigationPageThatTheIntentNames() {
        // With no navigation extra the activity loads its default index page.
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
        // The extra's path is appended to the asset folder: "/other.html" becomes
        // ".../Website740376/other.html".
        Intent intent = new Intent().putExtra(IntentHelper.EXTRA_NAVIGATION_PAGE, "/other.html");
        Website740376 other = Robolectric.buildActivity(Website740376.class, intent).setup().get();
        WebView view = other.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/Website740376/other.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void linksOpenTheirAppOrToastWhenNoneTakesThem() throws Exception {
        // With checks on, starting an intent that no registered activity accepts fails; the
        // activity turns that failure into the toasts listed below.
        shadowOf(activity.getApplication()).checkActivities(true);
        // Each row pairs a link with its expected toast; the link is also the assertion message,
        // so a failure names the row.
        String[][] links = {
                {"tel:5550100", "No dialer available"},
                {"mailto:info@example.com", "No email app is set up"},
                {"geo:0,0?q=here", "No app found to open this location"},
                {"market://details?id=x", "No app store found to open this link"},
                {"vnd.youtube:abc", "No app found to open this link"},
                {"sms:5550100", "No app found to open this link"},
                {"mivorio://Nowhere", "Failed to open Nowhere"}};
        for (String[] link : links) {
            // Returns true even when nothing can open the link, so the view never navigates to
            // these schemes.
            assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
            assertEquals(link[0], link[1], ShadowToast.getTextOfLatestToast());
        }

        app("dialer", Intent.ACTION_DIAL, "tel", null);
        app("mail", Intent.ACTION_VIEW, "mailto", null);
        app("maps", Intent.ACTION_VIEW, "geo", null);
        app("store", Intent.ACTION_VIEW, "market", null);
        app("video", Intent.ACTION_VIEW, "vnd.youtube", null);
        app("messages", Intent.ACTION_VIEW, "sms", null);
        app("compose", Intent.ACTION_SENDTO, "smsto", null);
        String[][] opened = {
                {"tel://5550100", Intent.ACTION_DIAL + " tel:5550100"},
                {"mailto:info@example.com", Intent.ACTION_VIEW + " mailto:info@example.com"},
                {"geo:0,0?q=here", Intent.ACTION_VIEW + " geo:0,0?q=here"},
                {"market://details?id=x", Intent.ACTION_VIEW + " market://details?id=x"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW + " vnd.youtube:abc"},
                {"sms:5550100", Intent.ACTION_VIEW + " sms:5550100"},
                {"smsto:5550100", Intent.ACTION_SENDTO + " smsto:5550100"}};
        for (String[] link : opened) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
            assertEquals(link[1], next());
        }

        // An app link opens the screen it names with its page; an ordinary link loads in the view.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Website740376/other.html"));
        // The host names the screen class to start and the path is passed as its navigation page.
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(Website740376.class.getName(), screen.getComponent().getClassName());
        assertEquals("/other.html", screen.getStringExtra(IntentHelper.EXTRA_NAVIGATION_PAGE));
        // A plain http link is not overridden, and next() returning null confirms no intent was
        // started for it.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://example.com/"));
        assertNull(next());
    }

    @Test
    public void refreshReloadsTheLastRealPageAndBackStepsThroughHistory() {
        // about:blank is started after the real page, yet refresh reloads PAGE, so blank pages are
        // not recorded as the page to refresh.
        client.onPageStarted(webView, PAGE, null);
        webView.loadUrl("about:blank");
        client.onPageStarted(webView, "about:blank", null);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());

        // goBack is called only while the view reports history; once it reports none, the count
        // stays at 1.
        shadowWebView.setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowWebView.getGoBackInvocations());
        shadowWebView.setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowWebView.getGoBackInvocations());
    }

    @Test
    public void backAfterTheRendererDiedSkipsTheGoneView() {
        // Returning true marks the renderer crash as handled; afterwards back must not touch the
        // gone view, so goBack is never called.
        assertTrue(client.onRenderProcessGone(webView, null));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, shadowWebView.getGoBackInvocations());
    }

    @Test
    public void aFailedMainPageBlanksTheViewAndOffersRetryWhileResumed() {
        client.onPageStarted(webView, PAGE, null);
        // The failing URL is a subresource, not the started page, so the view is neither blanked
        // nor given a dialog.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://example.com/image.png");
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());

        // An error for the started page itself replaces it with about:blank and shows a retry
        // dialog.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The retry reload is handled on the main looper, so it must be drained before PAGE shows
        // as loaded again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());

        controller.pause();
        // Clearing the earlier dialog lets the null check below prove that no dialog is shown
        // while paused, although the page is still blanked.
        ShadowDialog.reset();
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aDownloadOpensAnAppForItsTypeOrElseTheLink() throws Exception {
        shadowOf(activity.getApplication()).checkActivities(true);
        // The reader accepts http data only with the PDF type; the browser accepts http with no
        // type.
        app("reader", Intent.ACTION_VIEW, "http", "application/pdf");
        app("browser", Intent.ACTION_VIEW, "http", null);
        // The PDF download matches the reader, so the intent keeps both the link and its MIME
        // type.
        shadowWebView.getDownloadListener().onDownloadStart("http://example.com/a.pdf", "", "", "application/pdf", 10);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", intent.getType());
        assertEquals("http://example.com/a.pdf", intent.getDataString());

        // No app takes the zip type, so the activity falls back to a plain VIEW of the link with
        // no type set.
        shadowWebView.getDownloadListener().onDownloadStart("http://example.com/a.zip", "", "", "application/zip", 10);
        intent = shadowOf(activity).getNextStartedActivity();
        assertNull(intent.getType());
        assertEquals(Intent.ACTION_VIEW + " http://example.com/a.zip", intent.getAction() + " " + intent.getData());
    }
}
