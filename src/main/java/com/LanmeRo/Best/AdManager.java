package com.LanmeRo.Best;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not rebuilt: it loads no ad and leaves the ad container
 * empty; an activity launch that would follow an interstitial ad runs at once.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load a banner into the container; loads nothing. */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    /** Would show an interstitial ad first; runs the launch at once. */
    public static void showInterstitial(Activity activity, Runnable launcher) {
        launcher.run();
    }

    /** Would renew the ad session after the screen restarts; there is none. */
    public static void refresh() {
    }
}
