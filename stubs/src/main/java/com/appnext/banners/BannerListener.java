// A stand-in for the outside ad SDK, which can't be had here: only what the banner parts call.
package com.appnext.banners;

import com.appnext.core.AppnextError;

public interface BannerListener {
    void onAdLoaded(String result);

    void onError(AppnextError error);

    void adImpression();

    void onAdClicked();
}
