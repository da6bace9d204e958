package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads' entry point (the ad service can't be had here); initializing
 * does nothing.
 */
public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
