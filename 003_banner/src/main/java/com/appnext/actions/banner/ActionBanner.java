/*
 * Shows an action banner ad by hosting a WebView whose page script picks one action and talks back
 * to Java through a bridge object named Appnext. loadAd builds the WebView and fetches the banner
 * script, using an embedded fallback if the fetch fails. When the page finishes, it injects
 * parameters and calls Appnext.init. The script then calls loadActions; Java loads action data
 * through ActionSDK and calls Appnext.load, and the script answers with actionSelected. That
 * callback sets selectedAction and loaded, which impression and click depend on, while page clicks
 * report an event and start ActionsServiceActivity with the collected actions.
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
import com.appnext.actionssdk.ActionsController;
import com.appnext.actionssdk.ActionsEventReporter;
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
     * Stays empty until the page script calls actionSelected; impression does nothing while it is
     * empty, and click passes it to ActionSDK.showAction as is.
     */
    protected String selectedAction = "";
    /**
     * Keeps the displayed event and adImpression to at most once per loadAd; it is reset near the
     * end of every loadAd.
     */
    protected boolean reportedImpression = false;
    protected ActionSDK actionSdk;
    /**
     * Keyed by action param and filled in the loadActions callback; entries are never removed, so
     * a later load overwrites or adds to earlier ones.
     */
    protected Map<String, ActionData> actionMap = new HashMap<>();
    protected WebView webView;
    /**
     * Cleared at the start of each load and set only by actionSelected, so impression cannot
     * report before the script has chosen an action.
     */
    protected boolean loaded = false;
    /**
     * Comma-joined params from the latest loadActions result, sent to ActionsServiceActivity as
     * the "actions" extra.
     */
    protected String actionsList;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void loadAd(BannerAdRequest bannerAdRequest) {
        // The three precondition checks throw before any field or view is touched.
        if(bannerAdRequest == null){
            throw new IllegalStateException("BannerAdRequest cannot be null.");
        }
        if (getPlacementId() == null) {
            throw new IllegalStateException("Missing placement id.");
        }
        if (getBannerSize() == null) {
            throw new IllegalStateException("Missing banner size.");

        }
        // The ActionSDK instance is created once and reused across loads, but its error callback
        // is set again on every call.
        if (actionSdk == null) {
            actionSdk = new ActionSDK(context, getPlacementId());
        }
        actionSdk.setOnActionErrorCallback(new OnActionError() {
            @Override
            public void actionError(String eventName, final String errorDescription) {
                // Posted to the main looper so the view and listener are used on the UI thread,
                // whatever thread reports the error.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        rootView.setVisibility(View.INVISIBLE);
                        if (getBannerListener() != null) {
                            getBannerListener().onError(new AppnextError(errorDescription));
                        }
                    }
                });

            }
        });
        // Without a container nothing is built, though actionSdk and its callback are already set
        // up by this point.
        if (rootView == null) {
            return;
        }
        if (context == null) {
            rootView.removeAllViews();
            return;
        }
        loaded = false;
        // The previous WebView is detached and destroyed so repeated loadAd calls do not stack web
        // views in the container.
        if (webView != null) {
            rootView.removeAllViews();
            webView.destroyDrawingCache();
            webView.destroy();
        }
        ActionsController.getInstance().setActive(false);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View layout;

        // getLayout throws for any size other than BANNER or LARGE_BANNER, so an unsupported size
        // fails here, after the old WebView is already gone.
        layout = inflater.inflate(getLayout(), rootView, false);
        webView = new WebView(context.getApplicationContext());
        ((ViewGroup) layout).addView(webView);
        webView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        webView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The banner content is entirely script, and that script reaches Java only through the
        // interface added below, so JavaScript must be on.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // setMixedContentMode exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // setMediaPlaybackRequiresUserGesture exists only from API 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        // Returning true marks every console message as handled, so script logging goes no
        // further.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https links load inside this same WebView; other schemes fall back to
                // the default handling.
                if (url == null)
                    return false;
                if (url.startsWith("http")) {
                    view.loadUrl(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    // setParams must run before init so the script already holds the placement id;
                    // if building the JSON throws, init below is still injected.
                    JSONObject obj = new JSONObject();
                    obj.put("vid", "2.4.5.472");
                    obj.put("tid", "");
                    obj.put("auid", "");
                    obj.put("id", getPlacementId());
                    obj.put("osid", "100");
                    loadJS("javascript:(function() { try { Appnext.setParams(" + obj.toString() + "); } catch(err){ Appnext.jsError(err.message); }})()");
                } catch (Throwable ignored) {
                }
                // init starts the script side of the chain, which ends in the bridge's
                // loadActions.
                loadJS("javascript:(function() { try { Appnext.init(); } catch(err){ Appnext.jsError(err.message); }})()");
            }
        });


        final String scriptUrl = getJSurl();
        // The script loads asynchronously; both outcomes post loadWebview to the main looper
        // because the WebView must be used on the UI thread.
        AppnextWebView.getInstance(context).loadScript(scriptUrl, new AppnextWebView.ScriptListener() {
            @Override
            public void onScriptLoaded(String script) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The script text is read back from AppnextWebView by URL instead of from
                        // the callback argument.
                        loadWebview(scriptUrl, AppnextWebView.getInstance(context).getScript(scriptUrl));
                    }
                });

            }

            @Override
            public void error(String reason) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // On a download error the embedded script is used, so a banner can still
                        // render without the remote file.
                        loadWebview(scriptUrl, getFallbackScript());
                    }
                });

            }
        });
        // The result-page script is requested now with no listener; only its URL is later passed
        // to ActionsServiceActivity as "jsURL".
        AppnextWebView.getInstance(context).loadScript(getTargetJSurl(), null);

        // The name "Appnext" matches the object the injected snippets call, such as
        // Appnext.jsError inside every catch block.
        webView.addJavascriptInterface(createBridge(), "Appnext");
        reportedImpression = false;
        rootView.addView(layout);
    }

    /**
     * Overridable so a subclass can expose a different bridge to the page.
     */
    protected JsBridge createBridge() {
        return new JsBridge();
    }

    /**
     * The scheme and host of this URL also become the page's base URL in loadWebview.
     */
    protected String getJSurl() {
        return "https://cdn.adserver.example/tools/sdk/actions_webview/service_banner/banner.min.js";
    }

    protected String getTargetJSurl() {
        return "https://cdn.adserver.example/tools/sdk/actions_webview/result_page/result.min.js";
    }

    /**
     * Used only when the getJSurl download fails; since onPageFinished and loadActions call
     * setParams, init and load, any replacement script has to define them.
     */
    protected String getFallbackScript(){
        return "var Appnext=function(n){var t=n;return t.build=\"1519567888438\",t.vid=t.vid||\"1\",t.tid=t.tid||\"300\",t.osid=t.osid||\"100\",t.ads_type=\"interstitial_tag\",t}(Appnext||{}),Appnext=function(n){function t(n,t,o,e){window.callback=function(n){return n?n:!0}(t);var i=document.createElement(\"script\");n+=~n.indexOf(\"?\")?\"&\":\"?\",i.src=n,i.className=\"appnext_cb\",i.type=\"undefined\"!=typeof e&&e?e:\"text/javascript\",i.async=!0;try{document.body?document.body.appendChild(i):document.head.appendChild(i)}catch(c){return o?o(c):!1}}function o(n){var o=r.config,e=function(n){console.log(\"fail to load config\")};t(o,n,e,null)}function e(n){var t=c.config.asset_base_url+\"/\"+c.action+\"/banner_\"+c.type+\".webp\";document.body.style.backgroundImage=\"url(\"+t+\")\",document.body.style.backgroundSize=c.width+\"px \"+c.height+\"px \",document.body.style.backgroundRepeat=\"no-repeat\";var o=document.createElement(\"div\");o.style.width=\"15px\",o.style.height=\"15px\",o.style.padding=\"5px\",o.style.position=\"absolute\",o.style.top=0,o.style.left=0,o.addEventListener(\"click\",function(n){n.stopPropagation();var t=\"https://www.adserver.example/privacy_policy/index.html?z=\"+c.id.split(\"-\")[0];c.redirect(t)},!1),document.body.appendChild(o),document.addEventListener(\"click\",function(n){c.open(c.action,n.offsetX,n.offsetY)})}function i(n){var t=[],o=c.config.actions;for(var e in o)n.indexOf(o[e].action)>-1&&t.push(o[e]);var i=0;for(var e in t)i+=t[e].p;if(0==i)return\"no-action\";for(var a=Math.floor(Math.random()*i)+1,r=0,d=0;d<t.length;++d){var p=t[d].p;if(r+=p,r>=a)return t[d].action}return\"no-action\"}var c=n;c.id=c.android_id||c.id;var a=\"admin.adserver.example\",r={log:\"https://\"+a+\"/tp12.aspx\",config:\"https://cdn.adserver.example/tools/sdk/actions_webview/config/banner_config.json\"};return c.setParams=function(n){for(key in n)c[key]=decodeURIComponent(n[key])},c.redirect=c.redirect||function(n){window.open(n,\"_top\")},c.error=c.error||function(n){console.log(n)},c.open=function(n,t,o){console.log(\"open action \",arguments),c.actionClicked(n,t,o)},c.init=function(){o(function(n){c.config=n;var t=c.config.actions_list.join(\",\");c.loadActions(t)})},c.load=function(n,t,o){n=n.split(\",\");var a=t+\"x\"+o;return c.width=t,c.height=o,\"320x50\"!=a&&\"320x100\"!=a&&(a=\"320x50\"),c.type=a,c.action=i(n),\"no-action\"==c.action?(c.error(\"random faild\"),!1):(e(c.action),c.actionSelected(c.action),console.log(c.config),!0)},c}(Appnext||{});";
    }
    /**
     * Joined with "_banner" or "_large_banner" to form the banner type, for example
     * "service_banner" for a BANNER size.
     */
    protected String getServiceType(){
        return "service";
    }

    /**
     * Chooses the layout by the size's toString name; any other name throws
     * IllegalArgumentException.
     */
    private int getLayout() {
        if (getBannerSize().toString().equals("BANNER")) {
            return R.layout.small_banner;
        } else if (getBannerSize().toString().equals("LARGE_BANNER")) {
            return R.layout.large_banner;
        } else {
            throw new IllegalArgumentException("Wrong banner size " + getBannerSize().toString());
        }
    }

    /**
     * No eCPM is ever offered; the callback always gets the error "no ecpm".
     */
    @Override
    public void getECPM(BannerAdRequest request, final OnECPMLoaded ecpmLoaded) {
        ecpmLoaded.error("no ecpm");
    }

    @Override
    public void impression() {
        // Runs from actionSelected and any other caller; it needs a finished load, a chosen action
        // and no earlier report.
        if (loaded && !selectedAction.equals("") && !reportedImpression) {

            int visiblePercent = getVisiblePercent(rootView);
            // With 40 percent visible nothing happens and reportedImpression stays false, so a
            // later call at 50 percent or more can still report.
            if (visiblePercent >= 50) {
                reportedImpression = true;
                // The acid comes from the first sorted ad; if that list is empty or the action is
                // missing from actionMap, the throw is swallowed, yet reportedImpression stays
                // true and adImpression still fires.
                try {
                    ActionAd actionAd = new ActionAd(context, getPlacementId());
                    actionAd.setCategories(selectedAction);
                    ArrayList<AdData> sortedAds = actionAd.getSortedAds();

                    ActionsEventReporter.report(context, "displayed", new JSONObject().put("banner_type", getServiceType() + (getBannerSize().toString().equals("BANNER") ? "_banner" : "_large_banner"))
                            .put("actions", new JSONArray().put(new JSONObject().put("action", actionMap.get(selectedAction).getActionParam())
                                    .put("acid", sortedAds.get(0).getAcid()))).toString());
                } catch (Throwable ignored) {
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
        }

    }

    @Override
    public void click() {
        // Before actionSelected has run, this passes an empty string.
        actionSdk.showAction(selectedAction);
    }

    @Override
    public void destroy() {
        // Both removing the view and the null check are needed because destroy may be called
        // before loadAd has created a WebView.
        super.destroy();
        if (actionSdk != null) {
            actionSdk.onDestroy();
        }
        try {
            ((ViewGroup) webView.getParent()).removeView(webView);
        } catch (Throwable ignored) {
        }
        if (webView != null) {
            webView.destroyDrawingCache();
            webView.destroy();
        }
    }

    /**
     * Runs the javascript: URL in the current page; it depends on loadAd having created webView.
     */
    protected final void loadJS(String js) {
        webView.loadUrl(js);
    }

    /**
     * internal openAction method to move the request to Actions SDK.
     *
     * @param action the selected action.
     */
    protected void openActionsActivity(String action) {
        // A fresh ActionAd replaces ActionSDK.sharedAd before the activity starts.
        ActionSdkHolder.initActionAd(context,getPlacementId());

        Intent intent = new Intent(context, ActionsServiceActivity.class);
        Bundle extras = new Bundle();
        extras.putString("actions", actionsList);
        extras.putString("selected", action);
        extras.putString("placement", getPlacementId());
        // Uses the same banner type string as the displayed and clicked events.
        extras.putString("size", getServiceType() + (getBannerSize().toString().equals("BANNER") ? "_banner" : "_large_banner"));
        extras.putString("jsURL", getTargetJSurl());
        ActionData data = actionMap.get(action);
        // True only when the action is in actionMap and its expiry time has passed; an unknown
        // action counts as not expired.
        extras.putBoolean("isExpired", data != null && data.getExpireMillis() < System.currentTimeMillis());
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    private void loadWebview(String scriptUrl, String script) {
        try {
            URL url = new URL(scriptUrl);
            String base = url.getProtocol() + "://" + url.getHost();
            String html = "<html><body><script>" + script + "</script></body></html>";
            webView.loadDataWithBaseURL(base, html, null, "UTF-8", null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Gives access to the shared ActionAd kept by ActionSDK.
     */
    protected static final class ActionSdkHolder extends ActionSDK {

        public ActionSdkHolder(Context context, String placement) {
            super(context, placement);
        }

        /**
         * Reached through this subclass so the banner can set ActionSDK.sharedAd.
         */
        protected static void initActionAd(Context context, String placement) {
            ActionSDK.sharedAd = new ActionAd(context, placement);
        }
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, which is why every listener
     * or view call here is posted to the main looper.
     */
    protected class JsBridge {

        public JsBridge() {
        }

        /**
         * Builds sorted ads for the clicked action so each event can carry the first ad's acid.
         */
        @JavascriptInterface
        public void actionClicked(final String actionParam, int x, int y) {
            ActionAd actionAd = new ActionAd(context, getPlacementId());
            actionAd.setCategories(actionParam);
            ArrayList<AdData> sortedAds = actionAd.getSortedAds();
                ActionData data = actionMap.get(actionParam);
                // An expired action raises onError and an "expired" event, but the flow does not
                // stop: the click is still reported and the activity still opens, with isExpired
                // set.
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
                        ActionsEventReporter.report(context, "expired", new JSONObject().put("actions", new JSONArray().put(new JSONObject().put("action", actionParam).put("acid", sortedAds.get(0).getAcid()))).toString());
                    } catch (Throwable ignored) {
                    }
                }

            try {
                ActionsEventReporter.report(context, "clicked", new JSONObject().put("banner_type", getServiceType() + (getBannerSize().toString().equals("BANNER") ? "_banner" : "_large_banner"))
                        .put("actions", new JSONArray().put(new JSONObject().put("action", actionParam).put("click_x_coord", x).put("acid", sortedAds.get(0).getAcid()))).toString());
            } catch (Throwable ignored) {
            }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (getBannerListener() != null) {
                        getBannerListener().onAdClicked();
                    }
                    // The activity starts after onAdClicked, on the main thread.
                    openActionsActivity(actionParam);
                }
            });

        }

        @JavascriptInterface
        public void loadActions(String actionsArray) {
            // The script sends a comma-joined list, which is split back into the params ActionSDK
            // expects.
            final String[] params = actionsArray.split(",");
            actionSdk.loadActions(new OnActionsLoaded() {
                @Override
                public void onActionsLoaded(ArrayList<ActionData> actions) {
                    // This local shadows the field and is copied to it explicitly below.
                    String actionsList = "";
                    for (ActionData data : actions) {
                        actionMap.put(data.getActionParam(), data);
                        actionsList += data.getActionParam() + ",";
                    }
                    // Drops the trailing comma, so actions a and b give "a,b"; an empty result
                    // passes an empty string to Appnext.load.
                    if (actionsList.length() > 0) {
                        actionsList = actionsList.substring(0, actionsList.length() - 1);
                    }
                    ActionBanner.this.actionsList = actionsList;

                    // Width and height come from the banner size, which the script uses to lay out
                    // the banner.
                    loadJS("javascript:(function() { try { Appnext.load('" + actionsList + "', "
                            + getBannerSize().getWidth() + "," + getBannerSize().getHeight() + ");} catch(err){ Appnext.jsError(err.message); }})()");
                }
            }, params);
        }

        @JavascriptInterface
        public void actionSelected(final String actionParam) {
            // Both fields are set before posting, so the impression call in the runnable already
            // sees loaded as true.
            selectedAction = actionParam;
            loaded = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (getBannerListener() != null) {
                        getBannerListener().onAdLoaded("");
                    }
                    // Makes the banner visible again in case an earlier action error hid it.
                    rootView.setVisibility(View.VISIBLE);
                    impression();
                }
            });
        }

        /**
         * The script's reason text is dropped; the listener always gets "No Ads".
         */
        @JavascriptInterface
        public void error(String error) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (getBannerListener() != null) {
                        getBannerListener().onError(new AppnextError("No Ads"));
                    }
                }
            });
        }

        /**
         * Script errors caught by the injected snippets end here and are dropped.
         */
        @JavascriptInterface
        public void jsError(String error) {
        }

        @JavascriptInterface
        public void redirect(String link) {
            // Any throw from openLink is reported to the listener as a missing market.
            try {
                openLink(link);
            } catch (Throwable ignored) {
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
}
