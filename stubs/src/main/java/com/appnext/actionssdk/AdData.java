// A stand-in for the outside ad SDK, which can't be had here: only what the banner parts call.
package com.appnext.actionssdk;

public class AdData {
    private final String acid;

    public AdData(String acid) {
        this.acid = acid;
    }

    public String getAcid() {
        return acid;
    }
}
