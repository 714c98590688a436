// A stand-in for the outside ad SDK, which can't be had here: only what the banner parts call.
package com.appnext.banners;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.appnext.core.callbacks.OnECPMLoaded;

/** What a banner host loads: it hands the adapter its values, then drives it. */
public abstract class BannerAdapter {
    protected Context context;
    protected ViewGroup rootView;
    private String placementId;
    private BannerSize bannerSize;
    private BannerListener bannerListener;

    public void setParams(Context context, ViewGroup rootView, String placementId, BannerSize bannerSize, BannerListener bannerListener) {
        this.context = context;
        this.rootView = rootView;
        this.placementId = placementId;
        this.bannerSize = bannerSize;
        this.bannerListener = bannerListener;
    }

    public abstract void loadAd(BannerAdRequest request);

    public abstract void getECPM(BannerAdRequest request, OnECPMLoaded ecpm);

    public abstract void impression();

    public abstract void click();

    public void destroy() {
        bannerListener = null;
    }

    public String getPlacementId() {
        return placementId;
    }

    public BannerSize getBannerSize() {
        return bannerSize;
    }

    public BannerListener getBannerListener() {
        return bannerListener;
    }

    /** The share of the view's area that is on screen, 0-100. */
    protected int getVisiblePercent(View view) {
        Rect visible = new Rect();
        long area = (long) view.getWidth() * view.getHeight();
        if (area == 0 || !view.isShown() || !view.getGlobalVisibleRect(visible)) {
            return 0;
        }
        return (int) ((long) visible.width() * visible.height() * 100 / area);
    }

    protected void openLink(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            throw new ActivityNotFoundException("Nothing opens " + url);
        }
        context.startActivity(intent);
    }
}
