/*
 * Shared fixture for the banner tests and the example. Before each test it builds an Activity
 * whose content is a FrameLayout root, and it hands any adapter that root plus a listener that
 * turns each callback into a string in calls. loadPage and showPage drive an adapter until its web
 * view holds a page. js plays the page's script by calling the bridge object that the adapter
 * registered, and lastJs and sentJs read back what the adapter sent. JsRecorder, installed through
 * @Config, keeps every loadUrl so that sentJs can list them in order.
 */
package com.appnext.actions.banner;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.appnext.banners.BannerAdRequest;
import com.appnext.banners.BannerAdapter;
import com.appnext.banners.BannerListener;
import com.appnext.banners.BannerSize;
import com.appnext.core.AppnextError;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the banner host and the page's script for the tests and the example:
 * an Activity with a root view, the adapter of this part (Part), a listener that records each call.
 */
@Config(shadows = BannerHost.JsRecorder.class)
public abstract class BannerHost {
    protected Activity activity;
    protected FrameLayout root;
    /**
     * Listener calls in arrival order, such as onAdLoaded then adImpression; the tests compare
     * this list with expected lists.
     */
    protected final List<String> calls = new ArrayList<>();
    protected final BannerListener listener = new BannerListener() {
        @Override
        public void onAdLoaded(String result) {
            record("onAdLoaded");
        }

        @Override
        public void onError(AppnextError error) {
            record("onError: " + error.getErrorMessage());
        }

        @Override
        public void adImpression() {
            record("adImpression");
        }

        @Override
        public void onAdClicked() {
            record("onAdClicked");
        }
    };

    /**
     * Every listener callback passes through here, so a subclass can print instead of collect, as
     * BannerExample does.
     */
    protected void record(String call) {
        calls.add(call);
    }

    @Before
    public void putRootViewOnActivity() {
        // setup() takes the Activity through create, start and resume, so that the views added to
        // it are attached and laid out.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        // WRAP_CONTENT lets the root take its banner's size. The impression test casts these
        // FrameLayout params to move the root by its left margin.
        activity.setContentView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Hands the adapter its five values and loads a banner, then waits for the page that it shows. */
    protected BannerAdapter loadPage(BannerAdapter adapter, BannerSize size) throws InterruptedException {
        // setParams has to come before loadAd, which works from the activity, root, placement,
        // size and listener given here.
        adapter.setParams(activity, root, "placement-1", size, listener);
        adapter.loadAd(new BannerAdRequest());
        // loadAd must already have added a layout holding a web view to the root; otherwise
        // webView() breaks here.
        ShadowWebView web = shadowOf(webView());
        // Polls at most 1000 times with a 10 ms sleep, which is about ten seconds. The page may
        // arrive later through the main looper rather than inside loadAd, and idling runs whatever
        // was posted there.
        for (int i = 0; i < 1000 && web.getLastLoadDataWithBaseURL() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        // Reached with no page only once the roughly ten seconds have run out.
        assertNotNull("no page was loaded", web.getLastLoadDataWithBaseURL());
        return adapter;
    }

    /** Loads a banner and plays the web view's part: the page has finished. */
    protected BannerAdapter showPage(BannerAdapter adapter) throws InterruptedException {
        loadPage(adapter, BannerSize.BANNER);
        // Robolectric's web view never fires this callback by itself, so it is played here to
        // start the adapter's script.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), "https://page.example/");
        return adapter;
    }

    protected WebView webView() {
        // Assumes that the adapter puts its layout first in root and the web view first in that
        // layout. Once the layout is empty, getChildAt gives null.
        return (WebView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
    }

    /** Calls the script bridge named Appnext as the page's script would, then runs what it posted. */
    protected void js(String method, Object... args) throws Exception {
        // Looks methods up by name only, so every public overload with that name is invoked with
        // the same args, and a name with no match does nothing. A missing bridge is null and makes
        // the loop throw.
        Object bridge = shadowOf(webView()).getJavascriptInterface("Appnext");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                // Integer args such as 10 and 20 are unboxed to int parameters. A wrong count or
                // type throws IllegalArgumentException.
                m.invoke(bridge, args);
            }
        }
        // Runs on the main looper whatever the bridge posted there before the caller asserts.
        idle();
    }

    /** Installs an app, in this package, that opens the link. */
    protected void installAppThatOpens(Uri link, String packageName) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = packageName + ".Main";
        // The intent given here must equal the one the adapter starts, with ACTION_VIEW and this
        // uri, for Robolectric to resolve it to this app.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, link), app);
    }

    protected String lastJs() {
        // The adapter sends script through loadUrl too, so this is the last script or link that
        // the web view got.
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** Each url and script that the adapter sent to its web view, in order. */
    protected List<String> sentJs() {
        // The cast holds only because @Config on this class makes JsRecorder the web view's
        // shadow.
        return ((JsRecorder) Shadow.extract(webView())).sent;
    }

    @Implements(WebView.class)
    public static class JsRecorder extends ShadowWebView {
        /**
         * One list per web view, since each shadow belongs to a single view; a new web view starts
         * with an empty list.
         */
        final List<String> sent = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Recorded before delegating, so that the default shadow still keeps the last url that
            // lastJs reads.
            sent.add(url);
            super.loadUrl(url);
        }
    }

    protected static void idle() {
        // Runs every task that is already due on the main looper; tasks posted with a later time
        // stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
