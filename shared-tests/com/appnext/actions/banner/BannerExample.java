/*
 * Runs one banner from load to destroy and prints each step as a host would see it. The steps are:
 * the loaded page and which script it holds, the script sent once the page finishes, the reply to
 * loadActions, the screen that a click opens, and whether a web view is left after destroy.
 * Listener calls are printed instead of collected, because record is overridden.
 */
package com.appnext.actions.banner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.appnext.banners.BannerAdapter;
import com.appnext.banners.BannerSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part, and no more: puts this part's banner on an Activity, plays the banner script
 * through the Appnext bridge, and prints what comes back. Not one of the tests: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerExample extends BannerHost {

    @Test
    public void run() throws Exception {
        BannerAdapter banner = Part.newAdapter();
        print("loadAd", "BANNER on " + banner.getClass().getName());
        loadPage(banner, BannerSize.BANNER);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView()).getLastLoadDataWithBaseURL();
        // The built-in script begins with this text, which BannerJobsTest also checks, so finding
        // it tells which of the two scripts was loaded.
        print("page", page.baseUrl + (page.data.contains("var Appnext=function(n)") ? ", the built-in fallback script" : ", the fetched script"));
        // Robolectric never finishes a page by itself, so this step is played by hand; the adapter
        // answers by sending the scripts listed just below.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), page.baseUrl);
        for (String js : sentJs()) {
            print("sent", js);
        }

        js("loadActions", "ride,food");
        print("sent", lastJs());
        js("actionSelected", "ride");
        js("actionClicked", "ride", 10, 20);
        // getNextStartedActivity gives null if the click started nothing, and then the next line
        // throws.
        Intent screen = shadowOf(activity).getNextStartedActivity();
        print("opened", screen.getComponent().getClassName() + " " + screen.getExtras());

        banner.destroy();
        // After destroy the layout is expected to hold no child, so webView() finds nothing and
        // this prints false.
        print("destroyed", "web view in the banner: " + (webView() != null));
    }

    @Override
    protected void record(String call) {
        print("listener", call);
    }

    private static void print(String what, String text) {
        System.out.println(what + ": " + text);
    }
}
