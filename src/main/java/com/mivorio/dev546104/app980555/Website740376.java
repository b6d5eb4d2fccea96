/*
 * Hosts a WebView screen that loads one of three things: a bundled asset page named in the
 * launching intent, saved WebView state, or a URL taken from resources. It also routes link clicks
 * by URI scheme. onCreate configures the WebView and installs ChromeClient, which handles database
 * quota and location prompts, and PageClient, which handles navigation, loading state and errors.
 * PageClient's callbacks update the activity fields pageUrl and pageLoading, which drive the
 * refresh menu item and the error dialog. A location prompt spans two calls: ChromeClient stores
 * geoCallback and geoOrigin and requests permissions, then onRequestPermissionsResult answers the
 * callback and clears both fields. Pause and resume are forwarded to the WebView and to cookie
 * syncing.
 */
package com.mivorio.dev546104.app980555;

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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website740376 extends MivorioActivity
{
   /**
    * URL of the last page the WebView started loading, excluding about:blank; refresh reloads it
    * and error dialogs compare against it.
    */
   private String pageUrl;
   /**
    * Pending location answer, stored while a permission request or rationale dialog is open;
    * onRequestPermissionsResult invokes and clears it.
    */
   private GeolocationPermissions.Callback geoCallback = null;
   private String geoOrigin = null;
   WebView webView;
   MenuItem refreshItem;
   /**
    * Value -1 means not yet loaded; onCreate fills it from AppTitles only on that value.
    */
   int adType = -1;
   private int pendingFlag = -1;
   /**
    * True between onResume and onPause; error dialogs are shown only while this is true.
    */
   private boolean resumed;
   /**
    * When true, http-style links that are not internal open outside the app, and sms links skip
    * the dedicated intent branch.
    */
   private boolean externalHandling = false;
   private boolean pageLoading = false;
   /**
    * While false, every page request for location is denied without asking for permission.
    */
   private boolean geolocationEnabled = false;
   private boolean zoomEnabled = true;
   private static String[] locationPermissions = new String[] {
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION
   };
   private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

   // Calls a WebView lifecycle method by reflection, ignoring it where unavailable.
   private void invokeWebViewMethod(String method) {
      if (webView != null) {
         try {
            // Looks up a public no-argument method by name, so the string must match a WebView
            // method exactly; failures are swallowed.
            WebView.class.getMethod(method).invoke(webView);
         }
         catch (NoSuchMethodException e) {
            ;
         }
         catch (IllegalAccessException e) {
            ;
         }
         catch (InvocationTargetException e) {
            ;
         }

      }
   }

   protected final void updateRefreshIcon() {
      if (refreshItem != null) {
         // Expanding the action view marks the refresh item as busy; onPageFinished collapses it
         // again.
         MenuItemCompat.expandActionView(refreshItem);
      }

   }

   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Website740376_activity_title);
   }

   protected String getActivityTypeForAnalytics() {
      return "Website";
   }

   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   protected boolean isDetailActivity() {
      return false;
   }

   protected boolean isParentReachable() {
      return parentChecker.isParentReachable(this, "material");
   }

   protected boolean isToolbarEnabled() {
      return true;
   }

   public void onBackPressed() {
      super.onBackPressed();
   }

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Loads the ad type only once per instance, leaving any value already set in place.
      if (adType == -1) {
         adType = AppTitles.getAdType(this);
      }

      this.setToolbarTitle(R.string.Website740376_activity_title);
      // CookieSyncManager must exist before onPause and onResume call getInstance on it.
      CookieSyncManager.createInstance(this);
      this.webView = this.findViewById(R.id.webView1);
      this.webView.setWebChromeClient(new Website740376.ChromeClient());
      if (geolocationEnabled) {
         this.webView.getSettings().setGeolocationEnabled(true);
      }

      this.webView.setWebViewClient(new Website740376.PageClient());
      webView.getSettings().setJavaScriptEnabled(true);

      webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      webView.getSettings().setLightTouchEnabled(true);
      webView.getSettings().setDatabaseEnabled(true);
      // Database storage is placed under this app's own data directory, built from the package
      // name.
      webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
      webView.getSettings().setDomStorageEnabled(true);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
      }

      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
         webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

      // One flag drives all zoom and viewport settings; on-screen zoom buttons stay hidden even
      // when pinch zoom is on.
      webView.getSettings().setBuiltInZoomControls(zoomEnabled);
      webView.getSettings().setDisplayZoomControls(false);
      webView.getSettings().setSupportZoom(zoomEnabled);
      webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
      webView.getSettings().setUseWideViewPort(zoomEnabled);
      this.webView.setDownloadListener(new DownloadListener() {
         public final void onDownloadStart(String url, String userAgent, String contentDisposition,
                                           String mimetype, long contentLength) {
            // Downloads are handed to another app by URL and MIME type; if none accepts the
            // intent, the URL is opened through IntentHelper instead.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(url), mimetype);

            try {
               Website740376.this.startActivity(i);
            }
            catch (ActivityNotFoundException e) {
               IntentHelper.openUrl(webView.getContext(), url);
            }

         }
      });
      Intent intent = this.getIntent();
      String url;
      if (intent != null) {
         url = intent.getStringExtra(IntentHelper.EXTRA_NAVIGATION_PAGE);
      }
      else {
         url = "";
      }
      if (url != null && !url.equals("")) {
         webView.loadUrl("file:///android_asset/Website740376" + url);
      }
      else if (savedInstanceState != null) {
         this.webView.restoreState(savedInstanceState);
      }
      else {
         webView.loadUrl(this.getString(R.string.Website740376_webview_content));
      }
      AdManager.loadAd(this, this.findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);

   }

   public boolean onCreateOptionsMenu(Menu menu) {
      this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
      refreshItem = menu.findItem(R.id.refresh);
      // The menu can be created after a page has already started loading, so the busy state is
      // applied here as well as in onPageStarted.
      if (pageLoading) {
         updateRefreshIcon();
      }

      return super.onCreateOptionsMenu(menu);
   }

   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadAd(this, this.findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
   }

   public void onDestroy() {
      super.onDestroy();
   }

   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back steps through WebView history before leaving the activity.
      if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
         this.webView.goBack();
         return true;
      }
      else {
         return super.onKeyDown(keyCode, event);
      }
   }

   public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() == R.id.refresh) {
         if (webView != null) {
            // Refresh reloads the last started URL rather than the current one, so a page replaced
            // by about:blank after an error is fetched again.
            if (pageUrl != null) {
               webView.loadUrl(pageUrl);
            }
            else {
               webView.reload();
            }
         }

         return true;
      }
      else {
         return super.onOptionsItemSelected(item);
      }
   }

   public void onPause() {
      super.onPause();
      // Pausing the WebView and stopping cookie sync are paired with the resume calls in onResume.
      this.invokeWebViewMethod("onPause");
      CookieSyncManager.getInstance().stopSync();
      this.resumed = false;
   }

   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Request code 1 matches both permission requests in ChromeClient; any other code, or no
      // pending callback, goes to the superclass.
      if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
         boolean allGranted = false;
         // Location is granted only if there is at least one result and every entry is
         // granted. An empty array counts as denied.
         if (grantResults.length > 0) {
            // Example: {GRANTED, DENIED} stops at index 1 and leaves allGranted false, while
            // {GRANTED, GRANTED} reaches index 2 and sets it to true.
            int count = grantResults.length;
            int index = 0;

            while(true) {
               if (index >= count) {
                  allGranted = true;
                  break;
               }

               int grantResult = grantResults[index];
               if (grantResult != PackageManager.PERMISSION_GRANTED) {
                  break;
               }

               ++index;
            }
         }

         // The third argument false tells WebView not to remember the decision, so the page asks
         // again next time.
         this.geoCallback.invoke(this.geoOrigin, allGranted, false);
         this.geoCallback = null;
         this.geoOrigin = null;
      }
      else {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

   }

   public void onResume() {
      super.onResume();
      this.invokeWebViewMethod("onResume");
      CookieSyncManager.getInstance().startSync();
      this.resumed = true;
   }

   /**
    * Saves the WebView's history so that onCreate can restore it when the intent carries no page
    * path.
    */
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (webView != null) {
         webView.saveState(outState);
      }

   }

   public void onStart() {
      super.onStart();
   }

   public void onStop() {
      super.onStop();
   }

   protected void setContentView() {
      this.setContentView(R.layout.webview_main);
   }

   final class ChromeClient extends WebChromeClient
   {
      public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
         // Grants twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota, leaving
         // room before the next quota request.
         quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
      }

      public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
         if (Website740376.this.geolocationEnabled) {
            // Permission is requested when either the fine or the coarse location permission is
            // missing; with both granted, the origin is allowed at once.
            if (ContextCompat.checkSelfPermission(Website740376.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(Website740376.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
               Website740376.this.geoCallback = callback;
               Website740376.this.geoOrigin = origin;
               // A rationale dialog is shown first when the system says an explanation is due for
               // either permission.
               if (ActivityCompat.shouldShowRequestPermissionRationale(Website740376.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website740376.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                  String rationale = Website740376.this.getString(R.string.location_permission_request);
                  DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                     public final void onClick(DialogInterface dialog, int which) {
                        // The negative button denies. The positive button starts the request,
                        // which is answered in onRequestPermissionsResult.
                        switch(which) {
                           case DialogInterface.BUTTON_NEGATIVE:
                              Website740376.this.geoCallback.invoke(Website740376.this.geoOrigin, false, false);
                              break;
                           // The positive case falls through to the break with nothing more to do;
                           // the answer arrives later in onRequestPermissionsResult.
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Website740376.this, Website740376.locationPermissions, 1);
                           case 0:
                           default:
                              break;
                        }

                     }
                  };
                  // Dismissing the dialog without a button counts as a denial, the same as the
                  // negative button.
                  DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                     public final void onCancel(DialogInterface dialog) {
                        Website740376.this.geoCallback.invoke(Website740376.this.geoOrigin, false, false);
                     }
                  };
                  (new AlertDialog.Builder(Website740376.this)).setMessage(rationale).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(listener).create().show();
               } else {
                  ActivityCompat.requestPermissions(Website740376.this, Website740376.locationPermissions, 1);
               }
            } else {
               // Both permissions are already held, so the origin is allowed without any dialog.
               callback.invoke(origin, true, false);
            }
         } else {
            // Location is turned off for this screen, so every origin is denied.
            callback.invoke(origin, false, false);
         }

      }
   }

   final class PageClient extends WebViewClient
   {
      /**
       * Last URL followed or handed to another app; the about:blank branch of handleUrl retries
       * it.
       */
      String lastNavigatedUrl = "";

      private void showErrorDialog(final WebView view, String url) {
         // Only errors for the main page, not for its sub-resources, replace the view with a blank
         // page and a retry dialog.
         if (pageUrl != null && pageUrl.equals(url)) {
            view.loadUrl("about:blank");
            // Showing a dialog after pause or while finishing could fail because the window may be
            // gone, so the blank page is loaded but no dialog is shown.
            if (resumed && !isFinishing()) {
               AlertDialog.Builder builder = new AlertDialog.Builder(Website740376.this);
               builder.setTitle("No Internet connection");
               builder.setMessage("Please check your connection and try again.");
               builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                  public final void onClick(DialogInterface dialog, int which) {
                     if (pageUrl != null) {
                        view.loadUrl(pageUrl);
                     }

                  }
               });
               builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                  public final void onClick(DialogInterface dialog, int which) {
                     dialog.dismiss();
                  }
               });
               builder.create().show();
            }
         }

      }

      /**
       * Records the URI before launching, so a later about:blank can resend it; returns false and
       * shows a toast when no activity can handle it.
       */
      private boolean launchUriIntent(Uri uri, String scheme) {
         lastNavigatedUrl = uri.toString();

         try {
            Intent intent = IntentHelper.buildIntent(uri, scheme);
            startActivity(intent);
            return true;
         }
         catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
         }
      }

      /**
       * Returns true when the link is consumed here and false when the WebView should load it
       * itself. Special links come first, then fixed app schemes, then external handling, and
       * finally the blank-page retry.
       */
      private boolean handleUrl(WebView view, Uri uri) {
         String scheme = uri.getScheme();
         String url = uri.toString();
         // When a special link fails to launch, a toast is shown, but the link still counts as
         // handled so the WebView does not load it.
         if (UriHelper.isSpecialLink(uri)) {
            if (!IntentHelper.launchUri(Website740376.this, uri)) {
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.describe(uri)), Toast.LENGTH_SHORT).show();
            }

            this.lastNavigatedUrl = uri.toString();
            return true;
         }
         else if ("tel".equals(scheme)) {
            // tel links become dial URIs and open the dialer, which shows the number without
            // placing the call.
            Uri targetUri = UriIntentFactory.transform(UriHelper.toDialUri(uri), 5432);
            this.startIntentWithFallback(Intent.ACTION_DIAL, targetUri, R.string.dialer_not_available);
            return true;
         }
         else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            Uri targetUri = UriIntentFactory.transform(uri, 5432);
            this.launchUriIntent(targetUri, scheme);
            return true;
         } else if ("mailto".equals(scheme)) {
            Uri targetUri = UriIntentFactory.transform(uri, 5418);
            this.startIntentWithFallback(Intent.ACTION_VIEW, targetUri, R.string.no_email_clients_configured);
            return true;
         }
         else if ("geo".equals(scheme)) {
            Uri targetUri = UriIntentFactory.transform(uri, 5418);
            this.startIntentWithFallback(Intent.ACTION_VIEW, targetUri, R.string.no_app_found_to_open_map_location);
            return true;
         }
         else if ("market".equals(scheme)) {
            Uri targetUri = UriIntentFactory.transform(uri, 5432);
            this.startIntentWithFallback(Intent.ACTION_VIEW, targetUri, R.string.no_app_found_to_open_market_link);
            return true;
         }
         else if ("vnd.youtube".equals(scheme)) {
            Uri targetUri = UriIntentFactory.transform(uri, 5383);
            this.startIntentWithFallback(Intent.ACTION_VIEW, targetUri, R.string.no_app_found_to_open_url);
            return true;
         }
         else if (externalHandling) {
            Uri externalUri = null;
            String externalUrl = null;

            try {
               if (UriHelper.isInternal(uri)) {
                  this.lastNavigatedUrl = url;
                  return false;
               }

               externalUri = UriIntentFactory.toExternalUri(uri);
               externalUrl = externalUri.toString();

               try {
                  IntentHelper.openUrl(view.getContext(), externalUrl);
               }
               catch (ActivityNotFoundException e) {
                  Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
               }

               this.lastNavigatedUrl = externalUrl;
               return true;
            }
            catch (Exception e) {
               if (UriHelper.isInternal(uri)) {
                  Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.formatDescription(UriHelper.describe(uri))), Toast.LENGTH_SHORT).show();
               }
               else if (externalUri != null) {
                  Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.describe(externalUri)), Toast.LENGTH_SHORT).show();
                  this.lastNavigatedUrl = externalUrl;
                  return true;
               }
               else {
                  Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.describe(uri)), Toast.LENGTH_SHORT).show();
               }

               this.lastNavigatedUrl = url;
               return true;
            }
         }
         else if ("file:///android_asset/webkit/".equals(url)) {
            return false;
         }
         else if ("about:blank".equalsIgnoreCase(url)) {
            // Blank page after a link: retry the last link, handing app schemes to their handlers again.
            Uri lastUri = Uri.parse(this.lastNavigatedUrl);
            // Example: if the last link was "tel:123", about:blank sends it to the dialer again;
            // an ordinary https link is simply reloaded.
            boolean intentLink = false;
            if (lastUri != null) {
               String lastScheme = lastUri.getScheme();
               if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                  intentLink = true;
               }
            }

            if (intentLink) {
               this.handleUrl(view, lastUri);
            }
            else {
               view.loadUrl(this.lastNavigatedUrl);
            }

            return true;
         }
         else {
            // Ordinary links load inside the WebView and become the retry target.
            this.lastNavigatedUrl = url;
            return false;
         }
      }

      /**
       * Records the URI first, so it remains the retry target even when no app handles it; a
       * failMessage of 0 suppresses the toast.
       */
      private boolean startIntentWithFallback(String action, Uri uri, int failMessage) {
         this.lastNavigatedUrl = uri.toString();

         try {
            Intent intent = new Intent(action, uri);
            startActivity(intent);
            return true;
         }
         catch (Exception e) {
            if (failMessage != 0) {
               Toast.makeText(getApplicationContext(), failMessage, Toast.LENGTH_SHORT).show();
            }

            return false;
         }
      }

      public final void onLoadResource(WebView view, String url) {
      }

      public final void onPageFinished(WebView view, String url) {
         // Clears the busy state set in onPageStarted and flushes cookies to storage after each
         // page.
         pageLoading = false;
         if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
         }

         CookieSyncManager.getInstance().sync();
         // Clearing history after the error blank page stops Back from returning to the failed
         // page.
         if (url.equals("about:blank")) {
            view.clearHistory();
         }

      }

      public final void onPageStarted(WebView view, String url, Bitmap favicon) {
         // about:blank is skipped so that pageUrl keeps the failed URL for retry and refresh.
         if (!url.equals("about:blank")) {
            pageUrl = url;
         }

         pageLoading = true;
         updateRefreshIcon();
      }

      public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
         // The older callback reports only the failing URL; the newer overload below reports a
         // request and is routed to the same dialog.
         this.showErrorDialog(view, failingUrl);
      }

      @TargetApi(Build.VERSION_CODES.N)
      public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
         this.showErrorDialog(view, request.getUrl().toString());
      }

      /**
       * Returning true tells the system the app has dealt with the lost renderer; afterwards
       * webView is null, which the other null checks allow for.
       */
      public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
         if (webView != null) {
            webView.destroy();
            webView = null;
         }

         return true;
      }

      public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
         return super.shouldInterceptRequest(view, url);
      }

      @TargetApi(Build.VERSION_CODES.N)
      public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
         return this.handleUrl(view, request.getUrl());
      }

      public final boolean shouldOverrideUrlLoading(WebView view, String url) {
         if (url != null && !url.equals("")) {
            Uri uri = Uri.parse(url);
            return this.handleUrl(view, uri);
         }
         else {
            // Null or empty URLs are blocked from loading and become the retry target as they are.
            this.lastNavigatedUrl = url;
            return true;
         }
      }
   }
}
