/*
 * Hosts a WebView banner whose page script picks an action to show, then reports impressions and
 * clicks and opens the action screen. loadAd builds a fresh WebView and fills it with the banner
 * script, fetched or built in. When the page finishes it gets setParams and then init. The script
 * then calls back through ActionJsBridge: loadActions fetches action data and sends it back via a
 * JS load call, and actionSelected marks the banner loaded, shows it and tries an impression. The
 * fields act as state shared between loadAd, the bridge callbacks, impression and
 * openActionActivity.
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
import android.widget.RelativeLayout;

import com.appnext.actionssdk.ActionAd;
import com.appnext.actionssdk.ActionData;
import com.appnext.actionssdk.ActionSDK;
import com.appnext.actionssdk.ActionsController;
import com.appnext.actionssdk.ActionsEventReporter;
import com.appnext.actionssdk.ActionsServiceActivity;
import com.appnext.actionssdk.AdData;
import com.appnext.actionssdk.callback.OnActionError;
import com.appnext.actionssdk.callback.OnActionsLoaded;
import com.appnext.banners.BannerAdRequest;
import com.appnext.banners.BannerAdapter;
import com.appnext.core.AppnextError;
import com.appnext.core.Logger;
import com.appnext.core.callbacks.OnECPMLoaded;
import com.appnext.core.webview.AppnextWebView;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionBannerAd extends BannerAdapter {
    /**
     * Filled by loadActions and keyed by each action's param; read on click, impression and
     * activity launch to find the expiry and the action param.
     */
    protected Map<String, ActionData> actionDataByParam = new HashMap<>();
    /**
     * Set by the script through actionSelected; an empty value keeps impression from reporting.
     */
    protected String selectedAction = "";
    protected WebView webView;
    protected ActionSDK sdk;
    /**
     * Comma-joined params from the last loadActions result, passed to the action activity as
     * "actions".
     */
    protected String loadedActions;
    /**
     * Reset on every loadAd so each new load can report exactly one impression.
     */
    protected boolean reportedImpression = false;
    /**
     * True only after the script has called actionSelected for the current load.
     */
    protected boolean loaded = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void loadAd(BannerAdRequest request) {
        // The request, placement id and banner size are checked before any SDK or view work, so a
        // bad call fails fast with an exception.
        if (request == null) {
            throw new IllegalStateException("BannerAdRequest cannot be null.");
        }
        if (getPlacementId() == null) {
            throw new IllegalStateException("Missing placement id.");
        }
        if (getBannerSize() == null) {
            throw new IllegalStateException("Missing banner size.");
        }

        // The SDK object is kept across loads; only its error callback is replaced each time.
        if (sdk == null) {
            sdk = new ActionSDK(context, getPlacementId());
        }
        sdk.setOnActionErrorCallback(new OnActionError() {
            @Override
            public void actionError(String method, final String msg) {
                // Error callbacks may come off the main thread, so hiding the view and notifying
                // the listener are posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        rootView.setVisibility(View.INVISIBLE);
                        if (getBannerListener() != null) {
                            getBannerListener().onError(new AppnextError(msg));
                        }
                    }
                });
            }
        });

        // Without a root view there is nowhere to attach the banner, so loading stops here, after
        // the SDK has been set up.
        if (rootView == null) {
            return;
        }

        if (context == null) {
            rootView.removeAllViews();
            return;
        }

        // Cleared so that impression stays blocked until the new page selects an action.
        loaded = false;

        // A reload removes and destroys the previous WebView before a new one is built.
        if (webView != null) {
            rootView.removeAllViews();
            webView.destroyDrawingCache();
            webView.destroy();
        }

        ActionsController.getInstance().setActive(false);
        // The inflated layout is not attached yet; it is added to rootView only at the end of
        // loadAd, once the WebView is fully set up.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        View layout = inflater.inflate(getLayoutId(), rootView, false);

        // The WebView is built from the application context and made to fill the inflated layout.
        webView = new WebView(context.getApplicationContext());
        ((ViewGroup) layout).addView(webView);
        webView.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
        webView.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
        // JavaScript is needed for the bridge calls; file access is off and mixed content is
        // refused on API 21+.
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

        // Page console output is routed to the SDK logger; returning true marks the message as
        // handled.
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Logger.log("[" + cm.messageLevel().name() + ":CONSOLE(" + cm.lineNumber() + ")] \""
                        + cm.message() + "\", source: " + cm.sourceId() + " (" + cm.lineNumber() + ")");
                return true;
            }
        });
        // Any http or https link the page navigates to is handed to openLink and the WebView does
        // not load it; other schemes use the default handling.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) {
                    return false;
                }

                if (url.startsWith("http")) {
                    try {
                        openLink(url);
                    } catch (Throwable t) {
                        Logger.logException(t);
                    }
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);

                try {
                    JSONObject params = new JSONObject();
                    params.put("vid", "2.3.0.469");
                    params.put("tid", "");
                    params.put("auid", "");
                    params.put("id", getPlacementId());
                    params.put("osid", "100");
                    loadJs("javascript:(function() { try { Appnext.setParams(" + params.toString() + "); } catch(err){ Appnext.jsError(err.message); }})()");
                } catch (Throwable ignored) {
                }
                loadJs("javascript:(function() { try { Appnext.init(); } catch(err){ Appnext.jsError(err.message); }})()");
            }
        });
        // If the script loads, its cached copy is used; on error the built-in script from
        // getDefaultScript is used. Either way the HTML is loaded on the main thread.
        final String scriptUrl = getBannerScriptUrl();
        AppnextWebView.getInstance(context).loadScript(scriptUrl, new AppnextWebView.ScriptListener() {
            @Override
            public void onScriptLoaded(String result) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loadHtmlWithScript(scriptUrl, AppnextWebView.getInstance(context).getScript(scriptUrl));
                    }
                });
            }

            @Override
            public void error(String err) {
                Logger.log("error loading script " + err);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loadHtmlWithScript(scriptUrl, getDefaultScript());
                    }
                });
            }
        });
        // The result script is preloaded with no listener; its URL is also passed to the action
        // activity as jsURL.
        AppnextWebView.getInstance(context).loadScript(getResultScriptUrl(), null);

        // The bridge is exposed to page JavaScript under the name the injected calls use, so
        // jsError and the other callbacks resolve to ActionJsBridge.
        webView.addJavascriptInterface(createJsBridge(), "Appnext");
        reportedImpression = false;
        rootView.addView(layout);
    }

    /**
     * Hook for subclasses to supply their own bridge.
     */
    protected ActionJsBridge createJsBridge() {
        return new ActionJsBridge();
    }

    protected String getBannerScriptUrl() {
        return "https://cdn.appnext.com/tools/sdk/actions_webview/service_banner/banner.min.js";
    }

    protected String getResultScriptUrl() {
        return "https://cdn.appnext.com/tools/tmp/sprint4/result.min.js";
    }

    /**
     * Fallback page script used when the remote banner script fails to load.
     */
    protected String getDefaultScript() {
        BannerScriptProvider bannerScriptProvider = new BannerScriptProvider();
        return bannerScriptProvider.getScript();
    }

    /**
     * Joined with a size suffix to give the banner type in events, e.g. "service" plus "_banner"
     * gives "service_banner".
     */
    protected String getBannerTypePrefix() {
        return "service";
    }

    /**
     * Maps the size's string form to a layout: "BANNER" to small_banner and "LARGE_BANNER" to
     * large_banner; any other size throws.
     */
    private int getLayoutId() {
        if (getBannerSize().toString().equals("BANNER")) {
            return R.layout.small_banner;
        } else if (getBannerSize().toString().equals("LARGE_BANNER")) {
            return R.layout.large_banner;
        } else {
            throw new IllegalArgumentException("Wrong banner size " + getBannerSize().toString());
        }
    }


    @Override
    public void getECPM(BannerAdRequest request, OnECPMLoaded ecpm) {
        // This adapter always answers eCPM requests with an error.
        ecpm.error("no ecpm");
    }

    @Override
    public void impression() {

        // Reports at most once per load, and only after an action is selected and at least half of
        // rootView is visible.
        if (!loaded || selectedAction.equals("") || reportedImpression || getVisiblePercent(rootView) < 50) {
            // the ad hasn't loaded or action hasn't loaded or the ad was already reported or the ad isn't visible
            return;
        }
        // The flag is set before reporting, so a failed report still counts as the one impression
        // for this load.
        reportedImpression = true;
        // The event holds the banner type, the selected action's param and the acid of the first
        // sorted ad. A missing map entry or an empty ad list throws inside this try and is
        // swallowed, so no event is sent but the listener below is still notified.
        try {
            ActionAd actionAd = new ActionAd(context, getPlacementId());
            actionAd.setCategories(selectedAction);
            ArrayList<AdData> sortedAds = actionAd.getSortedAds();

            ActionsEventReporter.report(context, "displayed", new JSONObject()
                    .put("banner_type", getBannerTypePrefix() + (getBannerSize().toString().equals("BANNER") ? "_banner" : "_large_banner"))
                    .put("actions", new JSONArray().put(new JSONObject().put("action", actionDataByParam.get(selectedAction).getActionParam()).put("acid", sortedAds.get(0).getAcid()))).toString());
        } catch (Throwable t) {
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getBannerListener() != null) {
                    getBannerListener().adImpression();
                }
            }
        });
    }

    @Override
    public void click() {
        // Shows whatever action the script last selected, which is empty until actionSelected has
        // run.
        sdk.showAction(selectedAction);
    }

    @Override
    public void destroy() {
        // The SDK and the WebView are both torn down here. Removing the view from its parent sits
        // in a try because webView or its parent may be null.
        super.destroy();

        if (sdk != null) {
            sdk.onDestroy();
        }
        try {
            ((ViewGroup) (webView.getParent())).removeView(webView);
        } catch (Throwable t) {
        }

        if (webView != null) {
            webView.destroyDrawingCache();
            webView.destroy();
        }
    }

    /**
     * Runs a "javascript:" URL in the current page; all calls from native code into the script go
     * through here.
     */
    protected void loadJs(String url) {
        if (webView != null) {
            Logger.log("loading js " + url);
        }
        webView.loadUrl(url);
    }

    /**
     * Stores a fresh shared ActionAd for this placement, then starts the service activity with the
     * loaded action list, the chosen param, the placement, the banner type and the result script
     * URL.
     */
    protected void openActionActivity(String actionParam) {
        ActionSdkHolder.setSharedAd(context, getPlacementId());
        Intent actionActivity = new Intent(context, ActionsServiceActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("actions", loadedActions);
        bundle.putString("selected", actionParam);
        bundle.putString("placement", getPlacementId());
        bundle.putString("size", getBannerTypePrefix() + (getBannerSize().toString().equals("BANNER") ? "_banner" : "_large_banner"));
        bundle.putString("jsURL", getResultScriptUrl());
        ActionData data = actionDataByParam.get(actionParam);
        // isExpired is false when the param has no entry in the map; otherwise it compares the
        // action's expiry with the current time.
        bundle.putBoolean("isExpired", data != null && data.getExpireMillis() < System.currentTimeMillis());

        actionActivity.putExtras(bundle);
        context.startActivity(actionActivity);
    }

    /**
     * Subclasses ActionSDK only so it can assign ActionSDK.sharedAd, which openActionActivity
     * relies on.
     */
    protected static class ActionSdkHolder extends ActionSDK {
        public ActionSdkHolder(Context context, String placementId) {
            super(context, placementId);
        }

        protected static void setSharedAd(Context context, String placementId) {
            ActionSDK.sharedAd = new ActionAd(context, placementId);
        }
    }


    /**
     * Methods the page script calls. JavascriptInterface calls arrive off the main thread, which
     * is why listener and view work here is posted to the main looper.
     */
    protected class ActionJsBridge {
        public ActionJsBridge() {
        }

        @JavascriptInterface
        public void actionSelected(String actionParam) {
            Logger.log("actionSelected() called with: actionParam = [" + actionParam + "]");

            selectedAction = actionParam;

            loaded = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (getBannerListener() != null) {
                        getBannerListener().onAdLoaded("");
                    }
                    rootView.setVisibility(View.VISIBLE);

                    impression();
                }
            });

        }

        @JavascriptInterface
        public void error(final String errMsg) {
            Logger.log(errMsg);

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
        public void jsError(String errMsg) {
            Logger.log(errMsg);
        }


        @JavascriptInterface
        public void loadActions(String actionsArray) {
            Logger.log("loadActions() called with: actionsArray = [" + actionsArray + "]");

            String[] actionIDs = actionsArray.split(",");

            sdk.loadActions(new OnActionsLoaded() {
                @Override
                public void onActionsLoaded(ArrayList<ActionData> loadedActionsData) {
                    // Joins params with trailing commas and trims the last one, so "a" and "b"
                    // give "a,b". An empty result stays "", and the length check avoids
                    // substring(0, -1).
                    String allParams = "";
                    for (ActionData data : loadedActionsData) {
                        actionDataByParam.put(data.getActionParam(), data);
                        allParams += data.getActionParam() + ",";
                    }

                    if (allParams.length() > 0) {
                        allParams = allParams.substring(0, allParams.length() - 1);
                    }

                    loadedActions = allParams;
                    // call js load function
                    loadJs("javascript:(function() { try { Appnext.load('" + allParams + "', " + getBannerSize().getWidth() + "," + getBannerSize().getHeight() + ");} catch(err){ Appnext.jsError(err.message); }})()");
                }

            }, actionIDs);
        }


        @JavascriptInterface
        public void actionClicked(final String actionParam, int x, int y) {
            Logger.log("actionClicked() called with: actionParam = [" + actionParam + "], x = [" + x + "], y = [" + y + "]");

            ActionAd actionAd = new ActionAd(context, getPlacementId());
            actionAd.setCategories(actionParam);
            final ArrayList<AdData> sortedAds = actionAd.getSortedAds();

            ActionData data = actionDataByParam.get(actionParam);
            if (data != null && data.getExpireMillis() < System.currentTimeMillis()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (getBannerListener() != null) {
                            getBannerListener().onError(new AppnextError("Action Expired"));
                        }
                    }
                });

                try {
                    ActionsEventReporter.report(context, "expired", new JSONObject()
                            .put("actions", new JSONArray().put(new JSONObject().put("action", actionParam).put("acid", sortedAds.get(0).getAcid()))).toString());
                } catch (Throwable t) {
                    Logger.logException(t);
                }
            }

            // The click event holds the banner type, the action param, the x coordinate and the
            // first sorted ad's acid; report failures are only logged.
            try {
                ActionsEventReporter.report(context, "clicked", new JSONObject()
                        .put("banner_type", getBannerTypePrefix() + (getBannerSize().toString().equals("BANNER") ? "_banner" : "_large_banner"))
                        .put("actions", new JSONArray().put(new JSONObject().put("action", actionParam).put("click_x_coord", x).put("acid", sortedAds.get(0).getAcid()))).toString());
            } catch (Throwable t) {
                Logger.logException(t);
            }

            // Listener notification and the activity launch run together on the main thread, the
            // listener first.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (getBannerListener() != null) {
                        getBannerListener().onAdClicked();
                    }
                    // open action
                    openActionActivity(actionParam);
                }
            });

        }

        @JavascriptInterface
        public void redirect(String url) {
            try {
                openLink(url);
            } catch (Throwable t) {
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

    private void loadHtmlWithScript(String scriptUrl, String script) {
        try {
            URL url = new URL(scriptUrl);
            String base = url.getProtocol() + "://" + url.getHost();

            StringBuilder html = new StringBuilder();
            html.append("<html><body>");
            html.append("<script>");
            html.append(script);
            html.append("</script>");
            html.append("</body></html>");
            webView.loadDataWithBaseURL(base, html.toString(), null, "UTF-8", null);
        } catch (Throwable ignore) {
        }
    }
}
