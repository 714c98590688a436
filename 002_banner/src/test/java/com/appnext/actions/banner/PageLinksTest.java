/*
 * Checks that an http link followed inside the banner page is loaded in the web view itself. After
 * that the script bridge ignores every call: nothing more is sent to the web view and the listener
 * hears nothing.
 */
package com.appnext.actions.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageLinksTest extends BannerHost {

    @Test
    public void httpLinkInThePage_loadsInPlace_andTheBridgeThenIgnoresTheScript() throws Exception {
        showPage(Part.newAdapter());
        String link = "https://site.example/page";

        // Returning true means that the client took over the navigation; the next two lines show
        // that it loaded the link itself and started no activity.
        assertTrue(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), link));
        assertEquals(link, lastJs());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // In the shared job tests each of these four bridge calls sends script or calls the
        // listener. Here lastJs must still be the link and calls must stay empty.
        js("loadActions", "ride,food");
        js("actionSelected", "ride");
        js("error", "random faild");
        js("redirect", "market://details?id=app");
        assertEquals(link, lastJs());
        assertEquals(new ArrayList<String>(), calls);
    }
}
