/*
 * Checks that an http link followed inside the banner page leaves the page in place and is opened
 * by an outside app through a VIEW intent.
 */
package com.appnext.actions.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageLinksTest extends BannerHost {

    @Test
    public void httpLinkInThePage_opensOutside_andThePageStays() throws Exception {
        showPage(Part.newAdapter());
        Uri link = Uri.parse("https://site.example/page");
        // Gives Robolectric's package manager an app for the VIEW intent of this uri, so that the
        // intent has somewhere to resolve.
        installAppThatOpens(link, "browser.example");

        assertTrue(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), link.toString()));
        assertEquals(link, shadowOf(activity).getNextStartedActivity().getData());
        // lastJs is the last url the web view loaded, so this shows that the link was not loaded
        // in the banner.
        assertNotEquals(link.toString(), lastJs());
    }
}
