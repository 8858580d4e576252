package com.dorvarel.radioscatolicas;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the content and the action bar up from what the screen
 * answers.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can go up to a parent screen.
     */
    public static class MainActivityHelper {

        /**
         * A parent is reachable when the screen lists a class other than its own that this app
         * can load.
         */
        public boolean isReachable(AndromoActivity activity, String themeName) {
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames == null) {
                return false;
            }
            for (String className : classNames) {
                if (className != null && !className.equals(activity.getClass().getName())) {
                    try {
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // Not part of this app
                    }
                }
            }
            return false;
        }
    }

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called with a colour taken from the screen's header art and a title colour readable on it;
     * -1 when there is none.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor);

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * The screen has inflated its menu; the base adds no items of its own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when ads may be loaded again; the base screen shows none.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }
}
