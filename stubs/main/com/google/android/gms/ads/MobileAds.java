package com.google.android.gms.ads;

import android.webkit.WebView;

/**
 * Stand-in for the ad SDK's entry point, which no package registry serves. It registers nothing:
 * the shell only hands its WebView over, and no ads are shown here.
 */
public final class MobileAds {
    private MobileAds() {}

    public static void registerWebView(WebView webView) {
    }
}
