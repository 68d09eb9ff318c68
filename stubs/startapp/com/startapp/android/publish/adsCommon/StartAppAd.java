// Stand-in for the ad SDK's StartAppAd, which no registry here serves: it shows no ad and only
// keeps what it is told in plain fields.
package com.startapp.android.publish.adsCommon;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.startapp.android.publish.ads.splash.SplashConfig;

public class StartAppAd {

    public static boolean splashDisabled;
    public static SplashConfig splashConfig;
    public static boolean autoInterstitialDisabled;
    public static AutoInterstitialPreferences autoInterstitialPreferences;
    public static int backPresses;

    public static void disableSplash() {
        splashDisabled = true;
    }

    public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig config) {
        splashConfig = config;
    }

    public static void disableAutoInterstitial() {
        autoInterstitialDisabled = true;
    }

    public static void setAutoInterstitialPreferences(AutoInterstitialPreferences preferences) {
        autoInterstitialPreferences = preferences;
    }

    public static void onBackPressed(Context context) {
        backPresses++;
    }
}
