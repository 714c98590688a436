// A stand-in for the outside ad SDK, which can't be had here: only what the banner parts call.
package com.appnext.actionssdk;

import android.content.Context;

import java.util.ArrayList;

/** The ads of a placement for some action categories: one ad a category. */
public class ActionAd {
    private String categories = "";

    public ActionAd(Context context, String placementId) {
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }

    public ArrayList<AdData> getSortedAds() {
        ArrayList<AdData> ads = new ArrayList<>();
        for (String category : categories.split(",")) {
            if (!category.isEmpty()) {
                ads.add(new AdData(category));
            }
        }
        return ads;
    }
}
