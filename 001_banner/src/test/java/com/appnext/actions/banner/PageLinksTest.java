package com.appnext.actions.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageLinksTest extends BannerHost {

    @Test
    public void httpLinkInThePage_opensOutside_andThePageStays() throws Exception {
        showPage(Part.newAdapter());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser.example";
        browser.activityInfo.name = "browser.example.Browser";
        Uri link = Uri.parse("https://site.example/page");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, link), browser);

        assertTrue(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), link.toString()));
        assertEquals(link, shadowOf(activity).getNextStartedActivity().getData());
        assertNotEquals(link.toString(), lastJs());
    }
}
