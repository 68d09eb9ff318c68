// Stand-in for the ad SDK's AutoInterstitialPreferences, which no registry here serves: it only
// keeps the seconds between ads.
package com.startapp.android.publish.adsCommon;

public class AutoInterstitialPreferences {

    public int secondsBetweenAds;

    public AutoInterstitialPreferences setSecondsBetweenAds(int seconds) {
        secondsBetweenAds = seconds;
        return this;
    }
}
