package com.veltevia.ads.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.veltevia.ads.enums.AspectRatio;
import com.veltevia.ads.enums.EngagementFlowStatEvent;
import com.veltevia.ads.enums.EngagementFlowType;
import com.veltevia.ads.managers.VelteViaImpl;
import com.veltevia.ads.models.EngagementCanvasData;
import com.veltevia.ads.models.EngagementFlowData;
import com.veltevia.ads.util.MSImageHelpers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * Web view engagement canvas, used for banner type images, and framed/unframed assets
 * 
 */
public class WebViewEngagementCanvas extends EngagementCanvas {
   // Max times to attempt to load url if something goes wrong and "about:blank" is loaded for url
   public static final int MS_WEBVIEW_CANVAS_MAX_ATTEMPTS = 3;
   // Indicates a blank page, default for web view
   public static final String MS_ABOUT_BLANK = "about:blank";

   private String _headerAssetPath;
   private String _alternateHeaderAssetPath;
   // Loaded header images
   private Bitmap _headerAsset;
   private Bitmap _alternateHeaderAsset;
   // View stuff
   private WebView _webView;
   private ImageButton _headerAssetBtn;

   // Web view properties
   // What aspect ratio set to display to this device
   private AspectRatio _aspectRatio;
   // Url for web view page to launch
   private String _urlToLoad;
   // Did this web view page do any loading
   private boolean _pageLoaded;
   // How many times has this web view attempted to pull the page that should be loaded
   private int _getUrlAttempts;
   // Index in canvasData.Assets() list of url list to retrieve
   private int _urlIdx;
   // Index in canvasData.Assets() list of alternate url in landscape
   private int _altUrlIdx;

   public WebViewEngagementCanvas (EngagementCanvasData canvasData, EngagementFlowData flowData, String framedHeaderAssetPath,
      String alternateHeaderAssetPath, AspectRatio aspectRatio, boolean useMemoryCaching) {
      super(canvasData, flowData, useMemoryCaching);

      _headerAssetPath = framedHeaderAssetPath;
      _alternateHeaderAssetPath = alternateHeaderAssetPath;
      _aspectRatio = aspectRatio;
      setView();
      // Call immediately, do at beginning to begin loading images
      if (_useMemoryCaching) {
         this.loadToMemoryCache();
      }
   }

   /**
    * Load necessary assets to memory cache
    */
   @Override
   public void loadToMemoryCache() {
      if (_headerAsset == null) {
         _headerAsset = MSImageHelpers.loadLocalImage(_headerAssetPath);
      }
      if (_alternateHeaderAsset == null) {
         _alternateHeaderAsset = MSImageHelpers.loadLocalImage(_alternateHeaderAssetPath);
      }

      this.verifyLoadedImages();
   }

   /**
    * Unload assets from memory cache
    */
   @Override
   public void unloadFromMemoryCache() {
      if (_headerAsset != null) {
         _headerAsset.recycle();
      }
      if (_alternateHeaderAsset != null) {
         _alternateHeaderAsset.recycle();
      }

      _headerAsset = null;
      _alternateHeaderAsset = null;

      if (_headerAssetBtn != null) {
         _headerAssetBtn.setImageBitmap(null);
      }
   }

   /**
    * Inflate the layout for the flow type
    */
   @SuppressLint("SetJavaScriptEnabled")
   @Override
   protected void setView() {
      // Both indices default to 0, so flows that do not set them use the first asset URL for both
      // orientations, and setLoadUrl never switches.
      _altUrlIdx = 0;
      _urlIdx = 0;

      Point dpSize = VelteViaImpl.getInstance().getDisplayDP();

      Resources res = VelteViaImpl.applicationContext.getResources();
      LayoutInflater inflater = (LayoutInflater) VelteViaImpl.applicationContext
         .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      // Get the correct layout resource
      String pkgName = VelteViaImpl.applicationContext.getPackageName();
      int layoutID;
      // For fullscreen we need to set how many assets go to which url landscape/portrait
      if (_flowData.getFlowType() == EngagementFlowType.FLOW_FULLSCREEN_FRAMED) {
         layoutID = res.getIdentifier("ms_fullscreen_header", "layout", pkgName);
         // Fullscreen asset lists are read in pairs: index 0 for 3:2 portrait and 2 for 3:2
         // landscape, then 4 and 6 for the 4:3 equivalents.
         if (_aspectRatio == AspectRatio.THREE_TWO) {
            _urlIdx = 0;
            _altUrlIdx = 2;
         } else { // 4:3
            _urlIdx = 4;
            _altUrlIdx = 6;
         }
      } else if (_flowData.getFlowType() == EngagementFlowType.FLOW_FULLSCREEN_UNFRAMED) {
         layoutID = res.getIdentifier("ms_fullscreen", "layout", pkgName);
         if (_aspectRatio == AspectRatio.THREE_TWO) {
            _urlIdx = 0;
            _altUrlIdx = 2;
         } else { // 4:3
            _urlIdx = 4;
            _altUrlIdx = 6;
         }
      } else if (_flowData.getFlowType() == EngagementFlowType.FLOW_LARGEST_AVAILABLE_FRAMED) {
         // Get largest framed layout that can be used on device
         if (dpSize.x >= 640 && dpSize.y >= 640) {
            layoutID = res.getIdentifier("ms_640_480_header", "layout", pkgName);
            // The large layout has one URL at index 2 for both orientations, so setLoadUrl does
            // not switch on rotation.
            _altUrlIdx = 2;
            _urlIdx = 2;
         } else { // standard sized device
            layoutID = res.getIdentifier("ms_300_250_header", "layout", pkgName);
         }
      } else if (_flowData.getFlowType() == EngagementFlowType.FLOW_LARGEST_AVAILABLE_UNFRAMED) {
         // Get largest unframed layout that can be used on device
         if (dpSize.x >= 640 && dpSize.y >= 640) {
            layoutID = res.getIdentifier("ms_640_480", "layout", pkgName);
            _altUrlIdx = 2;
            _urlIdx = 2;
         } else { // standard sized device
            layoutID = res.getIdentifier("ms_300_250", "layout", pkgName);
         }
      } else if (_flowData.getFlowType() == EngagementFlowType.FLOW_300x250_FRAMED) {
         layoutID = res.getIdentifier("ms_300_250_header", "layout", pkgName);
      } else if (_flowData.getFlowType() == EngagementFlowType.FLOW_300x250_UNFRAMED) {
         layoutID = res.getIdentifier("ms_300_250", "layout", pkgName);
      } else if (_flowData.getFlowType() == EngagementFlowType.FLOW_640x480_FRAMED) {
         layoutID = res.getIdentifier("ms_640_480_header", "layout", pkgName);
      } else {
         layoutID = res.getIdentifier("ms_640_480", "layout", pkgName);
      }
      // getIdentifier returns 0 when the layout is not found; returning here leaves the views
      // unset and skips the base setView.
      if (layoutID == 0) {
         Log.e("VelteVia", "Unable to retrieve layout for Engagement Flow. Flow will not work");
         return;
      }

      _canvasView = inflater.inflate(layoutID, null);
      _headerAssetBtn = (ImageButton) _canvasView.findViewWithTag("header_asset");
      _webView = (WebView) _canvasView.findViewWithTag("ad_web");
      _webView.getSettings().setJavaScriptEnabled(true);

      // Allow media to play without a user gesture; the setter may not exist on older
      // platforms, so it is called via reflection
      try {
         // Looked up by name so the class still runs on platforms where this setter is missing;
         // any failure leaves the default gesture requirement unchanged.
         Method method = WebSettings.class.getMethod("setMediaPlaybackRequiresUserGesture", boolean.class);

         method.invoke(_webView.getSettings(), false);
      } catch (NoSuchMethodException nsme) {
         // Do nothing, on purpose
      } catch (IllegalArgumentException iae) {
         // Do nothing, on purpose
      } catch (IllegalAccessException iae) {
         // Do nothing, on purpose
      } catch (InvocationTargetException ite) {
         // Do nothing, on purpose
      }

      super.setView();
   }

   /**
    * On canvas start, setup web view if necessary
    * 
    * @param superView
    */
   @Override
   public void onStart(ViewGroup superView) {
      // Ensure images are loaded before continuing
      this.loadToMemoryCache();
      // Images are loaded before resizing so the resize sees the current bitmaps; a null bitmap is
      // passed on if loading failed.
      MSImageHelpers.resizeAndSaveImageIfNecessary(_headerAsset, _headerAssetPath, superView.getWidth(),
         superView.getHeight());
      MSImageHelpers.resizeAndSaveImageIfNecessary(_alternateHeaderAsset, _alternateHeaderAssetPath,
         superView.getWidth(), superView.getHeight());

      // The attempt count and loaded flag are reset on every start, so each showing gets a full
      // set of reload attempts.
      _getUrlAttempts = 0;
      _pageLoaded = false;
      if (VelteViaImpl.getInstance().isNetworkAvailable()) {
         _webView.setVisibility(View.VISIBLE);
         setClientListeners();

         setLoadUrl(superView);
         // The first load counts as an attempt, so with a maximum of 3 the page is reloaded from
         // about:blank at most twice.
         _getUrlAttempts++;
         _webView.loadUrl(_urlToLoad);
         if (_headerAssetBtn != null) {
            _headerAssetBtn.setVisibility(View.VISIBLE);
         }
      } else { // No network
         VelteViaImpl.getInstance().reportEngagementFlowEvent(EngagementFlowStatEvent.CANVAS_UNREACHABLE,
            _flowData.getSupportedPlacementID(), _flowData.getFlowID(), _canvasData.getCanvasID(), 1);

         Runnable task = new Runnable() {
            public void run() {
               if (_visible) {
                  _webView.getHandler().post(new Runnable() {
                     public void run() {
                        close(false, true);
                     }
                  });
               }
            }
         };

         // With no network, the failed visit is reported and the canvas closes itself shortly
         // afterwards on the web view's UI thread.
         worker.schedule(task, 10, TimeUnit.MILLISECONDS);
      }

      super.onStart(superView);
   }

   /**
    * Close and clear web view
    */
   @Override
   public void close(boolean success, boolean sendStats) {
      // Listeners are detached first so the about:blank load below does not reach onPageLoaded,
      // which would reload the page or close again.
      removeClientListeners();

      _pageLoaded = false;

      _webView.setVisibility(View.INVISIBLE);
      _webView.stopLoading();
      // Loading about:blank clears the current page so media or scripts on it stop after the
      // canvas closes.
      _webView.loadUrl(MS_ABOUT_BLANK);
      if (_headerAssetBtn != null) {
         _headerAssetBtn.setVisibility(View.INVISIBLE);
      }

      if (sendStats) {
         // The view time is measured from when the target page finished loading, because
         // onPageLoaded restarts the timer then.
         VelteViaImpl.getInstance().reportEngagementFlowEvent(EngagementFlowStatEvent.CANVAS_VIEW,
            _flowData.getSupportedPlacementID(), _flowData.getFlowID(), _canvasData.getCanvasID(),
            Math.round(_viewTime));
      }

      super.close(success, sendStats);
   }

   @Override
   public void onPause() {
      _webView.onPause();
      super.onPause();
   }

   @Override
   public void onResume() {
      _webView.onResume();
      super.onResume();
   }

   @Override
   public void onClick(View v) {
      // Remove listener to avoid action being handled twice
      if (_headerAssetBtn != null) {
         // Detached before the base handles the click so a second tap during closing is not
         // handled twice.
         _headerAssetBtn.setOnClickListener(null);
      }
      super.onClick(v);
   }

   @Override
   public void saveInstanceState(Bundle bundle) {
      // !Important remember to set these keys properly if changing!
      bundle.putString("MS_flow_webview_url", _urlToLoad);
      super.saveInstanceState(bundle);
   }

   @Override
   public void restore(Bundle bundle) {
      // !Important remember to set these keys properly if changing!
      super.restore(bundle);
      // Standardized the same way as the live URL so equality checks in the page callbacks keep
      // matching after restore.
      _urlToLoad = this.getStandardizedUrl(bundle.getString("MS_flow_webview_url"));
      _getUrlAttempts = 0;
   }

   /**
    * On web view error
    * 
    * @param errorCode
    * @param description
    * @param failingUrl
    */
   private void onError(int errorCode, String description, String failingUrl) {
      // A load of ms:done is the page's way to signal it has finished, so the resulting error
      // closes as a success.
      if (this.getStandardizedUrl(failingUrl).equals("ms:done")) {
         this.close(true, true);
      } else {
         // The log always shows the first asset URL, which may differ from the URL that failed.
         Log.e("VelteVia", "Error loading web view url: " + _canvasData.getAssetUrls().get(0) + ". Error code: "
            + errorCode + ". Desc: " + description);
         close(false, true);
      }
   }

   /**
    * Trim and remove trailing slashes
    * 
    * @param originalUrl
    */
   private String getStandardizedUrl(String originalUrl) {
      // A null input returns null and is never trimmed.
      String processedUrl = null;

      if (originalUrl != null) {
         processedUrl = originalUrl.trim();
         int lastSlashIdx = processedUrl.length() - 1;
         // remove all extra slashes
         while (lastSlashIdx > 0 && processedUrl.charAt(lastSlashIdx) == '/') {
            lastSlashIdx--;
         }

         if (lastSlashIdx + 1 < processedUrl.length()) {
            processedUrl = processedUrl.substring(0, lastSlashIdx + 1);
         }
      }

      return processedUrl;
   }

   /**
    * On load web view page completed
    * 
    * @param url
    */
   private void onPageLoaded(String url) {
      String lastFinishedUrl = this.getStandardizedUrl(url);

      // Target page has completed loading
      if (lastFinishedUrl != null && lastFinishedUrl.equals(_urlToLoad) && !_pageLoaded) {
         if (_viewTimer != null) {
            _viewTimer.cancel();
            _viewTimer = null;
         }

         // Restart the view timer now that the target page is loaded
         _viewTime = 0L;
         this.startTimer();
         _pageLoaded = true;
      } else if (lastFinishedUrl != null && !lastFinishedUrl.equals(_urlToLoad)) {
         // Another page has finished loading
         if (lastFinishedUrl.equals(MS_ABOUT_BLANK) && _getUrlAttempts < MS_WEBVIEW_CANVAS_MAX_ATTEMPTS) {
            // about:blank, and we haven't exhausted the load
            // attempts. attempt to reload the
            // entry page.
            _getUrlAttempts++;
            _webView.loadUrl(_urlToLoad);
         } else {
            // A page other than the desired one was loaded, so close
            this.close(true, true);
         }
      }
   }

   /**
    * Handle click throughs to specified urls in engagement flows, no redirects
    * 
    * @param loadingFrom
    * @param goingTo
    */
   private void onPageLoadStart(String loadingFrom, String goingTo) {
      final String fLoadingFrom = this.getStandardizedUrl(loadingFrom);
      final String fGoingTo = this.getStandardizedUrl(goingTo);
      // About to leave where we are and go to a new page other than the target entry point
      if (!_urlToLoad.equals(fGoingTo) && !fGoingTo.equals(MS_ABOUT_BLANK) && !fGoingTo.equals("ms:done")) {

         // Open the link externally when web clicks are set to go outside the app
         if (_canvasData.getWebClicksExternal()) {
            VelteViaImpl.getInstance().reportEngagementFlowEvent(EngagementFlowStatEvent.CANVAS_CLICK_THROUGH,
               _flowData.getSupportedPlacementID(), _flowData.getFlowID(), _canvasData.getCanvasID(), 1);

            // Close the canvas, then launch the url
            this.close(true, true);
            Runnable task = new Runnable() {
               public void run() {
                  VelteViaImpl.getInstance().launchURL(fGoingTo);
               }
            };

            worker.schedule(task, 0, TimeUnit.MILLISECONDS);
         }
      }
   }

   /**
    * Set url to load
    * 
    * @param superView
    */
   private void setLoadUrl(View superView) {
      // Check if we need to switch to landscape asset
      if (_urlIdx != _altUrlIdx
         && superView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
         _urlToLoad = this.getStandardizedUrl(_canvasData.getAssetUrls().get(_altUrlIdx));
         if (_headerAssetBtn != null) {
            if (_alternateHeaderAsset != null) {
               _headerAssetBtn.setImageBitmap(_alternateHeaderAsset);
            } else { // Use portrait asset
               _headerAssetBtn.setImageBitmap(_headerAsset);
            }
         }
      } else { // Portrait, or no separate landscape asset
         _urlToLoad = this.getStandardizedUrl(_canvasData.getAssetUrls().get(_urlIdx));
         if (_headerAssetBtn != null) {
            _headerAssetBtn.setImageBitmap(_headerAsset);
         }
      }
   }

   /**
    * Attach web view clients and header click listener
    */
   private void setClientListeners() {
      _webView.setWebViewClient(new WebViewClient() {
         @Override
         public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            onError(errorCode, description, failingUrl);
         }

         @Override
         public void onPageFinished(WebView view, String url) {
            onPageLoaded(url);
         }

         @Override
         public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The original URL is the start of the current navigation chain; it is standardized
            // with the new URL before the two are compared.
            onPageLoadStart(view.getOriginalUrl(), url);
         }
      });
      _webView.setWebChromeClient(new WebChromeClient());

      // Clicks on the header asset are treated as the entire ad being clicked
      if (_headerAssetBtn != null) {
         _headerAssetBtn.setOnClickListener(this);
      }
   }

   /**
    * Set web view clients to null before removing from parent view
    */
   private void removeClientListeners() {
      // Handle web related stuff
      _webView.setWebViewClient(null);
      _webView.setWebChromeClient(null);
      if (_headerAssetBtn != null) {
         _headerAssetBtn.setOnClickListener(null);
      }
   }

   /**
    * Only the flow types below need header images: fullscreen framed needs both images, other
    * framed types need the header only, and unframed types need none. The result is only logged
    * here, not acted on.
    */
   @Override
   protected boolean verifyLoadedImages() {
      boolean imagesLoaded = true;
      if (_flowData.getFlowType() == EngagementFlowType.FLOW_FULLSCREEN_FRAMED) {
         if (_headerAsset == null || _alternateHeaderAsset == null) {
            Log.e(
               "VelteVia",
               "Unable to load all the requisite images for Full Screen w/ Header canvas with ID: "
                  + _canvasData.getCanvasID() + "Images retrieved: Header:"
                  + (_headerAsset != null) + ", Alt Header:" + (_alternateHeaderAsset != null));
            imagesLoaded = false;
         }
      } else if (_flowData.getFlowType() == EngagementFlowType.FLOW_300x250_FRAMED
         || _flowData.getFlowType() == EngagementFlowType.FLOW_640x480_FRAMED
         || _flowData.getFlowType() == EngagementFlowType.FLOW_LARGEST_AVAILABLE_FRAMED) {
         if (_headerAsset == null) {
            Log.e("VelteVia", "Unable to load all the requisite images for Header canvas with ID: "
               + _canvasData.getCanvasID() + "Images retrieved: Header:" + (_headerAsset != null));
            imagesLoaded = false;
         }
      }
      return imagesLoaded;
   }

   // **FOR TEST
   public WebView getWebView__FOR_TEST() {
      return _webView;
   }

   // **FOR TEST
   public boolean getPageLoaded__FOR_TEST() {
      return _pageLoaded;
   }

   // **FOR TEST
   @Override
   public boolean isManualCachingSupported__FOR_TEST() {
      return true;
   }

   // **FOR TEST
   @Override
   public boolean isLoadedToMemCache__FOR_TEST(boolean condition) throws Exception {
      boolean success = true;
      Vector<Bitmap> assetsWeCareAbout = new Vector<Bitmap>();

      // Only assets that have a path are checked, so a canvas with a single header image is judged
      // on that image alone.
      if (_headerAssetPath != null && !_headerAssetPath.equals("")) {
         assetsWeCareAbout.add(_headerAsset);
      }
      if (_alternateHeaderAssetPath != null && !_alternateHeaderAssetPath.equals("")) {
         assetsWeCareAbout.add(_alternateHeaderAsset);
      }

      // Return true if there are no image assets, ie the canvas is url only
      if (assetsWeCareAbout.size() == 0) {
         return true;
      }
      for (int i = 0; i < assetsWeCareAbout.size(); i++) {
         // If the condition does not match the asset loaded truth, then things are not as expected
         if (condition != (assetsWeCareAbout.get(i) != null)) {
            success = false;
            break;
         }
      }
      return success;
   }

   @Override
   public ArrayList<String> getAssetPaths__FOR_TEST() {
      ArrayList<String> assetsWeCareAbout = new ArrayList<String>();

      if (_headerAssetPath != null && !_headerAssetPath.equals("")) {
         assetsWeCareAbout.add(_headerAssetPath);
      }
      if (_alternateHeaderAssetPath != null && !_alternateHeaderAssetPath.equals("")) {
         assetsWeCareAbout.add(_alternateHeaderAssetPath);
      }
      return assetsWeCareAbout;
   }
}
