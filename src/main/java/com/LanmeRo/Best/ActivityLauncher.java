package com.LanmeRo.Best;

import android.app.Activity;
import android.content.Intent;

/** Starts one activity when run; the screens hand it to AdManager to run after the ad step. */
public final class ActivityLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
