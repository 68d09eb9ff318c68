// Stand-in for the ad SDK's StartAppSDK, which no registry here serves: it makes no network call
// and only keeps what it is told in plain fields.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {

    public static String appId;
    public static boolean returnAds;
    public static String consentType;
    public static long consentTimestamp;
    public static Boolean consent;

    public static void init(Context context, String appId, boolean returnAds) {
        StartAppSDK.appId = appId;
        StartAppSDK.returnAds = returnAds;
    }

    public static void setUserConsent(Context context, String consentType, long timestamp, boolean consent) {
        StartAppSDK.consentType = consentType;
        consentTimestamp = timestamp;
        StartAppSDK.consent = consent;
    }
}
