/*
 * Shows an action banner as a WebView page and wires it to an action SDK through a JavaScript
 * bridge. loadAd builds a fresh WebView, fetches the banner script (or falls back to a local one)
 * and loads it inside a small HTML page. When the page finishes, parameters and init are injected.
 * The script then calls back through JsBridge: loadActions fills actionDataMap and actionsList and
 * calls Appnext.load, actionSelected marks the ad loaded and fires the impression, and
 * actionClicked reports the click and opens ActionsServiceActivity. Listener calls are always
 * posted to the main looper.
 */
package com.appnext.actions.banner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.appnext.actionssdk.ActionAd;
import com.appnext.actionssdk.ActionData;
import com.appnext.actionssdk.ActionSDK;
import com.appnext.actionssdk.ActionsServiceActivity;
import com.appnext.actionssdk.AdData;
import com.appnext.actionssdk.callback.OnActionError;
import com.appnext.actionssdk.callback.OnActionsLoaded;
import com.appnext.banners.BannerAdRequest;
import com.appnext.banners.BannerAdapter;
import com.appnext.core.AppnextError;
import com.appnext.core.callbacks.OnECPMLoaded;
import com.appnext.core.webview.AppnextWebView;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionBanner extends BannerAdapter {

    /**
     * Replaced on every loadAd; the old instance is detached and destroyed first.
     */
    protected WebView webView;

    protected ActionSDK actionSdk;
    /**
     * Keyed by action param and filled in loadActions; the shown code never clears it, so entries
     * from earlier loads stay.
     */
    protected Map<String, ActionData> actionDataMap = new HashMap<>();
    /**
     * Comma-joined params from the last loadActions result; passed to the activity as "actions".
     */
    protected String actionsList;

    /**
     * An empty string means no action has been selected yet, which blocks impression().
     */
    protected String selectedAction = "";

    /**
     * Ensures one impression per load; it is reset in loadAd.
     */
    protected boolean reportedImpression = false;

    protected boolean loaded = false;

    /**
     * Set true only just before the script page is loaded and cleared on every reload or http
     * navigation, so bridge calls from any other page are ignored. It is volatile because the main
     * thread writes it while bridge methods read it on the WebView's JavaScript thread.
     */
    private volatile boolean showingScriptPage = false;

    @SuppressLint("SetJavaScriptEnabled")
     public void loadAd(BannerAdRequest adRequest) {

         if (adRequest == null) {
             throw new IllegalStateException("BannerAdRequest cannot be null.");
         }

         if (getPlacementId() == null) {
             throw new IllegalStateException("Missing placement id.");
         }
         if (getBannerSize() == null) {
             throw new IllegalStateException("Missing banner size.");
         }

         if (actionSdk == null) {
             actionSdk = new ActionSDK(context, getPlacementId());
         }
         // Registered before the rootView check, so it is set even when the method then returns
         // early; SDK errors hide the banner and reach the listener on the main thread.
         actionSdk.setOnActionErrorCallback(new OnActionError() {
             @Override
             public void actionError(String code, final String message) {
                 new Handler(Looper.getMainLooper()).post(new Runnable() {
                     @Override
                     public void run() {
                         rootView.setVisibility(View.INVISIBLE);
                         if (getBannerListener() != null) {
                             getBannerListener().onError(new AppnextError(message));
                         }
                     }
                 });
             }
         });

         // Without a root view there is nothing to attach to, so the load is dropped silently and
         // the listener is not told.
         if (rootView == null) return;
         if (context == null) {
             rootView.removeAllViews();
             return;
         }

         loaded = false;
         showingScriptPage = false;

         if (webView != null) {
             rootView.removeAllViews();
             webView.destroyDrawingCache();
             webView.destroy();
         }

         com.appnext.actionssdk.ActionsController.getInstance().setActive(false);

         LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

         // An unsupported banner size makes getBannerLayout throw here, after the old WebView has
         // already been destroyed.
         View innerView = layoutInflater.inflate(getBannerLayout(), rootView, false);

         // The application context is used so the WebView does not hold on to the caller's
         // context.
         webView = new WebView(context.getApplicationContext());
         ((ViewGroup)innerView).addView(webView);

         webView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
         webView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

         webView.getSettings().setJavaScriptEnabled(true);
         webView.getSettings().setAllowFileAccess(false);
         webView.getSettings().setAppCacheEnabled(true);
         webView.getSettings().setDomStorageEnabled(true);
         webView.getSettings().setDatabaseEnabled(true);
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
             webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
         }

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
             webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
         }

         // Returning true consumes every console message from the page.
         webView.setWebChromeClient(new WebChromeClient() {
             public boolean onConsoleMessage(ConsoleMessage cmsg) {
                 return true;
             }
         });

         webView.setWebViewClient(new WebViewClient() {

             @Override
             public boolean shouldOverrideUrlLoading(final WebView view, String url) {

                 if (url == null) {
                     return false;
                 }

                 // This matches both http and https. Such URLs load in this same WebView, and the
                 // flag is cleared so the new page cannot drive the bridge.
                 if (url.startsWith("http")) {
                     showingScriptPage = false;
                     view.loadUrl(url);
                     return true;
                 } else {
                     return super.shouldOverrideUrlLoading(view, url);
                 }
             }

             @Override
             public void onPageFinished(WebView view, String url) {
                 // Runs for every finished page, including ones reached by navigation, but only
                 // the script page has the bridge enabled.
                 super.onPageFinished(view, url);

                 // Any failure while building the JSON is swallowed, so Appnext.init() is still
                 // injected even if setParams was not.
                 try {
                     JSONObject jsonObject = new JSONObject();
                     jsonObject.put("vid", "2.4.1.471");
                     jsonObject.put("tid", "");
                     jsonObject.put("auid", "");
                     jsonObject.put("id", getPlacementId());
                     jsonObject.put("osid", "100");
                     // Each injected call is wrapped so that JavaScript exceptions go to jsError
                     // instead of escaping.
                     loadJs("javascript:(function() { try { Appnext.setParams(" + jsonObject.toString() + "); } catch(err){ Appnext.jsError(err.message); }})()");
                 } catch (Throwable t) {}

                 loadJs("javascript:(function() { try { Appnext.init(); } catch(err){ Appnext.jsError(err.message); }})()");
             }
         });


         // Both outcomes of the script fetch are posted to the main looper. When loadAd runs on
         // the main thread, this means the bridge below is registered before the page is loaded.
         final String scriptUrl = getScriptUrl();

         AppnextWebView.getInstance(context).loadScript(scriptUrl, new AppnextWebView.ScriptListener() {
             @Override
             public void onScriptLoaded(final String fromCacheText) {
                 new Handler(Looper.getMainLooper()).post(new Runnable() {
                     @Override
                     public void run() {
                         loadHtmlScript(scriptUrl, AppnextWebView.getInstance(context).getScript(scriptUrl));
                     }
                 });


             }

             @Override
             public void error(final String reason) {
                 new Handler(Looper.getMainLooper()).post(new Runnable() {
                     @Override
                     public void run() {
                         // If the fetch fails, the page is built from getInitScript() instead.
                         loadHtmlScript(scriptUrl, getInitScript());
                     }
                 });
             }
         });

         // Requests the result script without a listener; the same URL is later sent to the
         // activity as "jsURL".
         AppnextWebView.getInstance(context).loadScript(getResultUrl(), null);

         webView.addJavascriptInterface(createJsBridge(), "Appnext");

         reportedImpression = false;

         rootView.addView(innerView);

     }

     /**
      * Subclasses can override this to expose a different bridge object under the name Appnext.
      */
     protected JsBridge createJsBridge() {
         return new JsBridge();
     }

     protected class JsBridge {

         public JsBridge() {
         }

         @JavascriptInterface
         public void actionClicked(final String actionParam, final int x, final int y) {
             if (!showingScriptPage) {
                 return;
             }
             ActionAd ad = new ActionAd(context, getPlacementId());
             ad.setCategories(actionParam);
             final ArrayList<AdData> ads = ad.getSortedAds();

             ActionData actionData = actionDataMap.get(actionParam);
             // An expired action sends an error and an "expired" event, but execution falls
             // through and the click is still reported and the activity opened. The activity then
             // receives isExpired=true.
             if (actionData != null && actionData.getExpireMillis() < System.currentTimeMillis()) {
                 new Handler(Looper.getMainLooper()).post(new Runnable() {
                     @Override
                     public void run() {
                         if (getBannerListener() != null) {
                             getBannerListener().onError(new AppnextError("Action Expired"));
                         }
                     }
                 });

                 try {
                     JSONArray actions = new JSONArray();
                     actions.put(new JSONObject().put("action", actionParam).put("acid", ads.get(0).getAcid()));

                     JSONObject jsonObject = new JSONObject()
                             .put("actions", actions);
                     com.appnext.actionssdk.ActionsEventReporter.report(context, "expired", jsonObject.toString());
                 } catch (Throwable t) {
                     com.appnext.core.Logger.logException(t);
                 }
             }

             try {
                 JSONArray actions = new JSONArray();
                 actions.put(new JSONObject().put("action", actionParam).put("click_x_coord", x).put("acid", ads.get(0).getAcid()));

                 JSONObject jsonObject = new JSONObject()
                         .put("banner_type", getServiceType()+(getBannerSize().toString().equals("BANNER") ? "_banner" : "_large_banner"))
                         .put("actions", actions);
                 com.appnext.actionssdk.ActionsEventReporter.report(context, "clicked", jsonObject.toString());
             } catch (Throwable t) {
                 com.appnext.core.Logger.logException(t);
             }

             new Handler(Looper.getMainLooper()).post(new Runnable() {
                 @Override
                 public void run() {
                     if (getBannerListener() != null) {
                         getBannerListener().onAdClicked();
                     }

                     openActionsActivity(actionParam);
                 }
             });

         }

         @JavascriptInterface
         public void loadActions(final String actionsArray) {
             if (!showingScriptPage) {
                 return;
             }
             // For example, "a,b" is split into ["a","b"], which are passed as varargs to the SDK.
             final String[] actionParams = actionsArray.split(",");
             actionSdk.loadActions(new OnActionsLoaded() {
                 @Override
                 public void onActionsLoaded(ArrayList<ActionData> list) {
                     // For example, params a and b build "a,b,", and the trailing comma is then
                     // trimmed to "a,b". An empty list leaves "".
                     String allParams = "";
                     for (ActionData actionData : list) {
                         actionDataMap.put(actionData.getActionParam(), actionData);
                         allParams += actionData.getActionParam() + ",";
                     }

                     if (allParams.length() > 0) {
                         allParams = allParams.substring(0, allParams.length() - 1);
                     }
                     actionsList = allParams;

                     // The params are quoted with single quotes inside the script, followed by the
                     // banner width and height in whatever units getBannerSize reports.
                     final String jsFunctionLoad = "javascript:(function() { try { Appnext.load('" + allParams + "'," +
                             " " + getBannerSize().getWidth() + "," +
                             getBannerSize().getHeight() + ");} catch(err){ Appnext.jsError(err.message); }})()";

                     loadJs(jsFunctionLoad);
                 }
             }, actionParams);
         }

         @JavascriptInterface
         public void actionSelected(final String actionParam) {
             if (!showingScriptPage) {
                 return;
             }
             selectedAction = actionParam;

             // Set before the post so that impression() inside the posted runnable sees the ad as
             // loaded.
             loaded = true;

             new Handler(Looper.getMainLooper()).post(new Runnable() {
                 @Override
                 public void run() {
                     if (getBannerListener() != null) {
                         getBannerListener().onAdLoaded("");
                     }
                     // The view is made visible before impression() so that the visible-percent
                     // check can pass.
                     rootView.setVisibility(View.VISIBLE);

                     impression();
                 }
             });

         }

         @JavascriptInterface
         public void jsError(String message) {

         }

         @JavascriptInterface
         public void error(String message) {
             if (!showingScriptPage) {
                 return;
             }

             new Handler(Looper.getMainLooper()).post(new Runnable() {
                 @Override
                 public void run() {
                     if (getBannerListener() != null) {
                         getBannerListener().onError(new AppnextError("No Ads"));
                     }
                 }
             });

         }

         @JavascriptInterface
         public void redirect(String url) {
             if (!showingScriptPage) {
                 return;
             }

             try {
                 // Any exception from openLink is reported to the listener as a missing market.
                 openLink(url);
             } catch (Throwable e) {
                 new Handler(Looper.getMainLooper()).post(new Runnable() {
                     @Override
                     public void run() {
                         if (getBannerListener() != null) {
                             getBannerListener().onError(new AppnextError("No market installed on the device"));
                         }
                     }
                 });

             }

         }
     }

    public void getECPM(BannerAdRequest adRequest, OnECPMLoaded callback) {
        // Always fails, so this banner never supplies an eCPM.
        callback.error("no ecpm");
    }

    public void impression() {
        // Needs a loaded ad, a selected action and no earlier impression for this load.
        if(!loaded || selectedAction.equals("") || reportedImpression) {
            return;
        }
        // At 40% visible this returns without setting reportedImpression, so a later call can
        // still count the impression.
        if( getVisiblePercent(rootView) < 50 ) {
            return;
        }

        reportedImpression = true;

        // Any failure here, such as a missing actionDataMap entry or an empty ad list, skips only
        // the "displayed" report; adImpression is still posted.
        try {
            JSONArray actions = new JSONArray();

            ActionAd ad = new ActionAd(context, getPlacementId());
            ad.setCategories(selectedAction);

            ActionData actionData = actionDataMap.get(selectedAction);

            ArrayList<AdData> ads = ad.getSortedAds();
            actions.put(new JSONObject().put("action", actionData.getActionParam()).put("acid", ads.get(0).getAcid()));

            JSONObject json = new JSONObject()
                    .put("banner_type", getServiceType()+(getBannerSize().toString().equals("BANNER") ? "_banner" : "_large_banner"))
                    .put("actions", actions);

            com.appnext.actionssdk.ActionsEventReporter.report(context, "displayed", json.toString());
        } catch (Throwable t) {}

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getBannerListener() != null) {
                    getBannerListener().adImpression();
                }
            }
        });


    }

    public void click() {
        // Relies on actionSdk having been created by loadAd.
        actionSdk.showAction(selectedAction);
    }

    @Override
    public void destroy() {
        super.destroy();

        if (actionSdk != null) {
            actionSdk.onDestroy();
        }

        // The exception is swallowed when webView or its parent is null, so destroy() can be
        // called before any load.
        try {
            ViewGroup parent = (ViewGroup) webView.getParent();
            parent.removeView(webView);
        } catch (Throwable e) {

        }

        if (webView != null) {
            webView.destroyDrawingCache();
            webView.destroy();
        }
    }

    protected String getScriptUrl() {
        return "https://cdn.adnetwork.example/tools/sdk/actions_webview/service_banner/banner.min.js";
    }

    protected String getResultUrl() {
        return "https://cdn.adnetwork.example/tools/tmp/sprint4/result.min.js";
    }

    protected String getInitScript() {
        ScriptProvider provider = new ScriptProvider();
        return provider.getScript();
    }

    protected String getServiceType() {
        return "service";
    }

    /**
     * loadUrl with a "javascript:" URL runs the script in the current page; this requires webView
     * to be set by loadAd.
     */
    protected final void loadJs(String script) {
        webView.loadUrl(script);
    }

    protected void openActionsActivity(String actionParam) {
         // Replaces ActionSDK's shared ad with one for this placement before the activity starts.
         ActionSdkHolder.initActionAd(context, getPlacementId());

         Intent intent = new Intent(context, ActionsServiceActivity.class);
         Bundle bundle = new Bundle();
         bundle.putString("actions", actionsList);
         bundle.putString("selected", actionParam);
         bundle.putString("placement", getPlacementId());
         bundle.putString("size", getServiceType()+(getBannerSize().toString().equals("BANNER") ? "_banner" : "_large_banner"));
         bundle.putString("jsURL", getResultUrl());
         ActionData actionData = actionDataMap.get(actionParam);
         // Uses the same expiry test as actionClicked: expiry time earlier than now.
         bundle.putBoolean("isExpired", actionData != null && actionData.getExpireMillis() < System.currentTimeMillis());
         intent.putExtras(bundle);
         context.startActivity(intent);
     }

    // Wraps the script in an HTML page whose base URL is the script URL's origin.
    private void loadHtmlScript(String scriptUrl, String script) {
        try {
            // A malformed URL throws here and the page is not loaded; showingScriptPage then keeps
            // its false value from loadAd.
            URL url = new URL(scriptUrl);
            // Only the protocol and host are kept, dropping any port and path, so the page's
            // origin is that host.
            final String baseUrl = url.getProtocol() + "://" + url.getHost();
            StringBuilder html = new StringBuilder()
                    .append("<html><body><script>")
                    .append(script)
                    .append("</script></body></html>");

            showingScriptPage = true;
            // A null MIME type lets the WebView treat the data as text/html.
            webView.loadDataWithBaseURL(baseUrl, html.toString(), null, "UTF-8", null);
        } catch (Throwable t) {}

    }

    private int getBannerLayout() {
        // Only BANNER and LARGE_BANNER are supported; other sizes throw.
        if (getBannerSize().toString().equals("BANNER")) {
            return R.layout.small_banner;
        } else if (getBannerSize().toString().equals("LARGE_BANNER")) {
            return R.layout.large_banner;
        } else {
            throw new IllegalArgumentException("Wrong banner size " + getBannerSize().toString());
        }

    }

    // Subclass that gives access to ActionSDK's protected static ad field.
    protected static final class ActionSdkHolder extends ActionSDK {
        public ActionSdkHolder(Context context, String placementId) {
            super(context, placementId);
        }

        /**
         * Each call overwrites the shared static field, so the most recent click decides which
         * placement the activity sees.
         */
        protected static void initActionAd(Context context, String placementId) {
            ActionSDK.sharedAd = new ActionAd(context, placementId);
        }
    }
}
