// A stand-in for the outside ad SDK, which can't be had here: only what the banner parts call.
package com.appnext.banners;

public class BannerAdRequest {
}
