/*
 * Runs the jobs that every banner part must do, each against the adapter its own Part supplies.
 * The jobs are loading the page, refusing bad arguments, fetching the script, answering the bridge
 * calls, counting impressions, clicking and destroying. Each test plays the host through
 * BannerHost and checks up to three outputs: the listener calls in calls, what was sent to the web
 * view, and the events logged under Logger.TAG, which events reads back. One test runs the
 * built-in page script itself in Rhino to see how it picks an action.
 */
package com.appnext.actions.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.appnext.actionssdk.ActionData;
import com.appnext.actionssdk.ActionsServiceActivity;
import com.appnext.banners.BannerAdRequest;
import com.appnext.banners.BannerAdapter;
import com.appnext.banners.BannerSize;
import com.appnext.core.Logger;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** The jobs that every part offers through the same surface, run in each part against its own adapter. */
@RunWith(RobolectricTestRunner.class)
public class BannerJobsTest extends BannerHost {

    /**
     * No script url answers here, so the page must carry the built-in script, inside a
     * RelativeLayout whose height follows the size.
     */
    @Test
    public void loadAd_showsFallbackPageInSizedLayout_andStartsScriptWhenPageFinishes() throws Exception {
        showPage(Part.newAdapter());

        View layout = root.getChildAt(0);
        assertTrue(layout instanceof RelativeLayout);
        // BANNER gives a layout 50 high, as read from its layout params; the next test expects 100
        // for LARGE_BANNER.
        assertEquals(50, layout.getLayoutParams().height);
        assertEquals(webView().getParent(), layout);
        assertFalse(webView().getSettings().getAllowFileAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView().getSettings().getMixedContentMode());
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView()).getLastLoadDataWithBaseURL();
        // Even with no fetched script, the page gets an https base url on a cdn host.
        assertTrue(page.baseUrl, page.baseUrl.matches("https://cdn\\.[a-z]+\\.[a-z]+"));
        // The built-in script is a function called at once on Appnext||{}, inside a bare html
        // page. pageScript_picksAnActionByItsWeight cuts the script out by these same wrappers.
        assertTrue(page.data.startsWith("<html><body><script>var Appnext=function(n){"));
        assertTrue(page.data.endsWith("}(Appnext||{});</script></body></html>"));

        List<String> sent = sentJs();
        // Exactly two loadUrl calls follow the finished page: setParams with a JSON object whose
        // id is the placement, then init. Any earlier loadUrl would break this count.
        assertEquals(2, sent.size());
        assertTrue(sent.get(0), sent.get(0).contains("Appnext.setParams({\"vid\":"));
        assertTrue(sent.get(0), sent.get(0).contains("\"id\":\"placement-1\""));
        assertTrue(sent.get(1), sent.get(1).contains("Appnext.init();"));
    }

    /**
     * The first three cases need a request, a placement and a size, and each throws
     * IllegalStateException. MEDIUM_RECTANGLE instead throws IllegalArgumentException. Each case
     * must throw before anything is added to root, which the child count of zero checks.
     */
    @Test
    public void loadAd_refusesMissingArgumentsAndServesOnlyItsSizes() throws Exception {
        BannerAdapter adapter = Part.newAdapter();
        adapter.setParams(activity, root, "placement-1", BannerSize.BANNER, listener);
        expect(IllegalStateException.class, adapter, null);
        adapter.setParams(activity, root, null, BannerSize.BANNER, listener);
        expect(IllegalStateException.class, adapter, new BannerAdRequest());
        adapter.setParams(activity, root, "placement-1", null, listener);
        expect(IllegalStateException.class, adapter, new BannerAdRequest());
        adapter.setParams(activity, root, "placement-1", BannerSize.MEDIUM_RECTANGLE, listener);
        expect(IllegalArgumentException.class, adapter, new BannerAdRequest());
        assertEquals(0, root.getChildCount());

        // A new adapter; LARGE_BANNER must give a layout 100 high.
        loadPage(Part.newAdapter(), BannerSize.LARGE_BANNER);
        assertEquals(100, root.getChildAt(0).getLayoutParams().height);
    }

    /**
     * Compares the exact class, so a subclass of the expected type fails. fail throws an
     * AssertionError, which is an Error, so the RuntimeException catch does not swallow it.
     */
    private static void expect(Class<? extends RuntimeException> type, BannerAdapter adapter, BannerAdRequest request) {
        try {
            adapter.loadAd(request);
            fail("expected " + type.getSimpleName());
        } catch (RuntimeException e) {
            assertEquals(type, e.getClass());
        }
    }

    @Test
    public void loadAd_showsFetchedScriptWhenItsUrlAnswers() throws Exception {
        // Port 0 makes the system pick a free port, which getAddress reads back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/banner.min.js", exchange -> {
            byte[] body = "var fetched = 1;".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // loadPage returns once the page has arrived, so the server is needed only until then. It
        // stops in finally even if loading fails.
        try {
            loadPage(Part.newAdapter("http://127.0.0.1:" + server.getAddress().getPort() + "/banner.min.js"), BannerSize.BANNER);
        } finally {
            server.stop(0);
        }
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView()).getLastLoadDataWithBaseURL();
        assertTrue(page.baseUrl.startsWith("http://127.0.0.1"));
        // The fetched body is wrapped unchanged in the same bare page, and the base url comes from
        // the script's own host rather than from the cdn.
        assertEquals("<html><body><script>var fetched = 1;</script></body></html>", page.data);
    }

    @Test
    public void loadActions_sendsTheLoadedActionsBackWithTheBannerSize() throws Exception {
        showPage(Part.newAdapter());
        js("loadActions", "ride,food");
        // The reply passes back the same comma list, followed by the BANNER width and height as
        // 320,50 with no space between them.
        assertTrue(lastJs(), lastJs().contains("Appnext.load('ride,food', 320,50);"));
    }

    /**
     * The prelude gives the script bare window, console and document objects, plus an Appnext
     * whose actionSelected and error push onto picked, so the script can run outside a browser.
     */
    @Test
    public void pageScript_picksAnActionByItsWeight_evenTheOnlyOne() throws Exception {
        loadPage(Part.newAdapter(), BannerSize.BANNER);
        String page = shadowOf(webView()).getLastLoadDataWithBaseURL().data;
        // Strips the fixed wrappers that the first test checks, leaving only the script.
        String script = page.substring("<html><body><script>".length(), page.length() - "</script></body></html>".length());
        Context cx = Context.enter();
        try {
            // Runs the script in Rhino's interpreter rather than compiling it to classes.
            cx.setInterpretedMode(true);
            Scriptable scope = cx.initStandardObjects();
            cx.evaluateString(scope, "var picked = [], window = {}, console = {log: function() {}};"
                    + "var document = {body: {style: {}, appendChild: function() {}}, addEventListener: function() {},"
                    + " createElement: function() { return {style: {}, addEventListener: function() {}}; }};"
                    + "var Appnext = {actionSelected: function(a) { picked.push(a); }, error: function(e) { picked.push('error ' + e); }};",
                    "host", 1, null);
            // The script assigns Appnext the result of its function, called on the Appnext defined
            // above, and the load call below goes through that result.
            cx.evaluateString(scope, script, "page", 1, null);
            // food weighs three times ride in the config, but only ride is loaded. picked.join()
            // must therefore be exactly ride: one actionSelected call and no error.
            Object picked = cx.evaluateString(scope, "Appnext.config = {asset_base_url: 'https://assets.example',"
                    + " actions: [{action: 'ride', p: 1}, {action: 'food', p: 3}]};"
                    + " Appnext.load('ride', 320, 50); picked.join()", "load", 1, null);
            assertEquals("ride", picked);
        } finally {
            Context.exit();
        }
    }

    @Test
    public void actionSelected_showsBannerAndCountsItsImpression() throws Exception {
        showPage(Part.newAdapter());
        js("loadActions", "ride,food");
        // The root is hidden first, to show that selecting an action is what makes it visible
        // again.
        root.setVisibility(View.INVISIBLE);
        js("actionSelected", "ride");

        // No impression() call is made here, so selecting an action while the banner is on screen
        // reports the impression by itself.
        assertEquals(Arrays.asList("onAdLoaded", "adImpression"), calls);
        assertEquals(View.VISIBLE, root.getVisibility());
        // The displayed event is matched exactly: the banner type, and for the selected action
        // both its action and acid, here both ride.
        assertEquals(Arrays.asList("event displayed {\"banner_type\":\"service_banner\",\"actions\":[{\"action\":\"ride\",\"acid\":\"ride\"}]}"),
                events("displayed"));
    }

    /**
     * If the banner is 320 wide, as the loadActions reply says, a left margin of -240 leaves 80 px
     * on screen, which is 25 percent, and -160 leaves 160 px, which is exactly 50 percent.
     */
    @Test
    public void impression_onlyOnceSelectedAndAtLeastHalfOnScreen_andOnlyOnce() throws Exception {
        BannerAdapter adapter = showPage(Part.newAdapter());
        js("loadActions", "ride,food");
        // Before any action is selected, impression() counts nothing, even though the banner is
        // fully on screen.
        adapter.impression();
        idle();
        assertEquals(new ArrayList<String>(), calls);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) root.getLayoutParams();
        params.leftMargin = -240;
        root.requestLayout();
        idle();
        js("actionSelected", "ride");
        // Selected while only a quarter shows: onAdLoaded comes, but no adImpression yet.
        assertEquals(Arrays.asList("onAdLoaded"), calls);

        params.leftMargin = -160;
        root.requestLayout();
        idle();
        // At exactly half on screen the impression must count, so the check has to accept 50
        // percent.
        adapter.impression();
        // The second call must not count again: in all there is one adImpression and one displayed
        // event.
        adapter.impression();
        idle();
        assertEquals(Arrays.asList("onAdLoaded", "adImpression"), calls);
        assertEquals(1, events("displayed").size());
    }

    @Test
    public void actionClicked_reportsTheClickAndOpensTheActionScreen() throws Exception {
        showPage(Part.newAdapter());
        js("loadActions", "ride,food");
        js("actionSelected", "ride");
        // Drops onAdLoaded and adImpression from the selection, so only the click's callbacks
        // remain.
        calls.clear();
        js("actionClicked", "ride", 10, 20);

        assertEquals(Arrays.asList("onAdClicked"), calls);
        // The clicked event carries click_x_coord 10, the bridge's first number; the second
        // number, 20, is not in it.
        assertEquals(Arrays.asList("event clicked {\"banner_type\":\"service_banner\",\"actions\":[{\"action\":\"ride\",\"click_x_coord\":10,\"acid\":\"ride\"}]}"),
                events("clicked"));
        // isExpired is read with a default of true, so the check also fails if the extra is
        // missing.
        Bundle extras = nextScreen(ActionsServiceActivity.class).getExtras();
        assertEquals("ride,food", extras.getString("actions"));
        assertEquals("ride", extras.getString("selected"));
        assertEquals("placement-1", extras.getString("placement"));
        assertEquals("service_banner", extras.getString("size"));
        assertTrue(extras.getString("jsURL").endsWith("/result.min.js"));
        assertFalse(extras.getBoolean("isExpired", true));
    }

    @Test
    public void actionClicked_withAnExpiredAction_reportsTheExpiry() throws Exception {
        BannerAdapter adapter = showPage(Part.newAdapter());
        js("loadActions", "ride,food");
        // An expiry one millisecond in the past, put over the loaded ride entry, makes the click
        // find an expired action.
        Part.putAction(adapter, new ActionData("ride", System.currentTimeMillis() - 1));
        js("actionClicked", "ride", 10, 20);

        // onError comes before onAdClicked, and the click is still reported. isExpired is read
        // with a default of false, so a missing extra fails.
        assertEquals(Arrays.asList("onError: Action Expired", "onAdClicked"), calls);
        // Unlike the displayed and clicked events, the expired event carries no banner_type.
        assertEquals(Arrays.asList("event expired {\"actions\":[{\"action\":\"ride\",\"acid\":\"ride\"}]}"), events("expired"));
        assertEquals(1, events("clicked").size());
        assertTrue(nextScreen(ActionsServiceActivity.class).getBooleanExtra("isExpired", false));
    }

    @Test
    public void actionClicked_withNoDataNorAdsForTheAction_stillCountsTheClickAndOpensTheActionScreen() throws Exception {
        showPage(Part.newAdapter());
        // Nothing is loaded and the action name is empty.
        js("actionClicked", "", 10, 20);

        // The listener still hears the click and the screen still opens with the empty name as
        // selected, but no clicked event is logged.
        assertEquals(Arrays.asList("onAdClicked"), calls);
        assertEquals(0, events("clicked").size());
        Intent screen = nextScreen(ActionsServiceActivity.class);
        assertEquals("", screen.getStringExtra("selected"));
        assertFalse(screen.getBooleanExtra("isExpired", true));
    }

    @Test
    public void click_showsTheSelectedActionOnceLoaded_elseHidesBannerWithTheSdkError() throws Exception {
        BannerAdapter adapter = showPage(Part.newAdapter());
        // Nothing is selected yet, so the banner must hide and the listener gets exactly one
        // onError, with any message after the prefix, and no screen opens.
        adapter.click();
        idle();
        assertEquals(View.INVISIBLE, root.getVisibility());
        assertEquals(1, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("onError: "));
        assertNull(shadowOf(activity).getNextStartedActivity());

        js("loadActions", "ride,food");
        js("actionSelected", "ride");
        // No idle follows this call, so click() must start the screen before it returns.
        adapter.click();
        assertEquals("ride", nextScreen(ActionsServiceActivity.class).getStringExtra("selected"));
    }

    @Test
    public void redirect_opensTheLink_orReportsNoMarket() throws Exception {
        showPage(Part.newAdapter());
        // No app opens market links yet, so redirect reports an error instead of starting
        // anything.
        js("redirect", "market://details?id=app");
        assertEquals(Arrays.asList("onError: No market installed on the device"), calls);

        installAppThatOpens(Uri.parse("market://details?id=app"), "store.example");
        js("redirect", "market://details?id=app");
        // Once an app is installed, the same redirect adds no listener call and starts a VIEW
        // intent with the link as its data.
        assertEquals(1, calls.size());
        assertEquals(Uri.parse("market://details?id=app"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void scriptError_givesNoAds_andEcpmIsRefused() throws Exception {
        BannerAdapter adapter = showPage(Part.newAdapter());
        js("error", "random faild");
        // The listener hears No Ads, whatever message the script gave.
        assertEquals(Arrays.asList("onError: No Ads"), calls);

        List<String> ecpm = new ArrayList<>();
        // The callback receives the string no ecpm instead of a value.
        adapter.getECPM(new BannerAdRequest(), ecpm::add);
        assertEquals(Arrays.asList("no ecpm"), ecpm);
    }

    @Test
    public void destroy_removesAndDestroysTheWebView() throws Exception {
        BannerAdapter adapter = showPage(Part.newAdapter());
        // Kept in a local, because webView() finds nothing after destroy.
        WebView webView = webView();
        adapter.destroy();
        // destroy must take the web view out of its layout, leave the empty layout in root, and
        // call destroy on the view.
        assertNull(webView.getParent());
        assertEquals(0, ((ViewGroup) root.getChildAt(0)).getChildCount());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    /** The events that the adapter reported under this name, as the SDK logged them. */
    private static List<String> events(String name) {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Logger.TAG)) {
            if (item.type == Log.DEBUG && item.msg.startsWith("event " + name + " ")) {
                events.add(item.msg);
            }
        }
        return events;
    }

    private Intent nextScreen(Class<?> screen) {
        // Takes the next started activity off Robolectric's queue, so each screen can be read only
        // once. If nothing started, intent is null and the next line throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
