package com.LanmeRo.Best;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every podcast screen: sets the screen's layout through the no-argument
 * setContentView() hook, sets up the toolbar (the theme's action bar) and, where the parent screen
 * can be reached, the Up arrow, which returns to the first class of getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Answers whether a screen's parent can be reached with the given navigation style. */
    public static class ActivityHelper {
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return getParentClass(activity) != null;
        }

        /** The first class of the screen's parent class names that resolves, or null. */
        static Class<?> getParentClass(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null)
                return null;
            for (String name : names) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // try the next name
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled())
                actionBar.hide();
            else if (isParentReachable())
                actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No colour is taken from any image, so the screens get -1 (none) for both colours.
        onToolbarSwatchReady(-1, -1);
        onDelayedAdLoad();
    }

    /** Sets the screen's layout; called from onCreate before anything else. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(resId);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /** Called once the screen is created, for the ad that loads late; ads are not loaded here. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar colour and its text colour; -1 when no colour is known. */
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
    }

    /** The screens inflate their menu themselves and hand it on here. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean useStyledTitle) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = ActivityHelper.getParentClass(this);
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
