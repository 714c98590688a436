/*
 * Supplies ActionBanner to the shared tests, either plain or with getScriptUrl overridden so that
 * a test can serve the script itself, and gives them direct write access to the adapter's action
 * map.
 */
package com.appnext.actions.banner;

import com.appnext.actionssdk.ActionData;
import com.appnext.banners.BannerAdapter;

/** This part's adapter, for the shared job tests and the example. */
final class Part {
    static BannerAdapter newAdapter() {
        return new ActionBanner();
    }

    /** An adapter whose banner script is fetched from this url. */
    static BannerAdapter newAdapter(final String scriptUrl) {
        return new ActionBanner() {
            @Override
            protected String getScriptUrl() {
                return scriptUrl;
            }
        };
    }

    /**
     * Overwrites the entry under the data's action param, for example with data that has already
     * expired. The cast fails for any adapter that was not made here.
     */
    static void putAction(BannerAdapter adapter, ActionData data) {
        ((ActionBanner) adapter).actionDataMap.put(data.getActionParam(), data);
    }
}
