/*
 * Sets up what every screen shares. onCreate lets the subclass set its layout first, then either
 * shows Up on the action bar (only when the subclass reports its parents reachable) or hides the
 * bar. onPostCreate colours the status bar and passes the primary colour and the title colour to
 * onToolbarSwatchReady, and onResume logs a screen-view line. ParentNavigator checks that every
 * parent class named by getParentClassNamesArray can be loaded. onOptionsItemSelected uses the
 * first of those names for Up, except on a detail screen, which just finishes.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it sets the screen's content, its action bar (title, Up to the
 * parent screen) and hands the action bar's colours to the screen once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private static final String TAG = "AndromoActivity";

    /**
     * Tells whether a screen's parent screens exist, so Up can lead to them.
     */
    public static class ParentNavigator {

        public ParentNavigator() {
        }

        /**
         * @param activity        The screen
         * @param navigationStyle The app's navigation style; Up works the same in every style
         * @return true if the screen names parent classes and all of them exist
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // Only this base class can name parent screens, so any other Activity counts as having
            // no reachable parent.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
            if (classNames == null || classNames.length == 0) {
                return false;
            }
            // Each name is loaded with Class.forName. One name that does not resolve makes the
            // whole answer false, so a chain with a missing class gets no Up arrow.
            for (String className : classNames) {
                try {
                    Class.forName(className);
                } catch (ClassNotFoundException e) {
                    return false;
                }
            }
            return true;
        }
    }

    /** Sets the screen's layout; called right after super.onCreate. */
    protected abstract void setContentView();

    /**
     * false makes onCreate hide the action bar instead of setting up Up.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Read once in onCreate to decide whether the action bar shows the Up arrow.
     */
    protected abstract boolean isParentReachable();

    /** The screens that Up leads to, the first one first. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Together with getActivityTypeForAnalytics, forms the screen-view line that onResume logs.
     */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** true if the screen colours the window itself; otherwise the status bar gets the theme's. */
    protected abstract boolean getHandleCustomWindowColor();

    /** A detail screen's Up goes back to the screen that opened it. */
    protected abstract boolean isDetailActivity();

    /**
     * Called once the content exists, with the action bar's background colour and its title
     * colour (-1 for none).
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is looked up, so subclasses can find their views
        // right after super.onCreate returns.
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

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Window.setStatusBarColor exists only from Lollipop on, so older devices keep the theme's
        // status bar.
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getColor(this, R.attr.colorPrimaryDark));
        }
        // -1 is the "no colour" value that onToolbarSwatchReady implementations check for; it
        // stays when there is no action bar.
        int textColor = -1;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            textColor = ThemeUtils.getPrimaryColor(actionBar.getThemedContext());
        }
        // This runs after the subclass's onCreate has finished, so the colours can be applied to
        // views that the subclass inflated there.
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), textColor);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // There is no analytics service: the screen view is only logged.
        Log.d(TAG, "Screen view: " + getActivityTypeForAnalytics() + " " + getActivityTitleForAnalytics());
    }

    /**
     * Without an action bar, the window title is set instead, so the call always has a visible
     * effect.
     */
    public void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * The base's part of creating the options menu, after the screen has inflated its items.
     *
     * @param hideMenu true keeps the options menu from showing
     * @return whether the menu shows
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        // The two results are ANDed, so hideMenu set to true hides the menu whatever the framework
        // returns.
        return super.onCreateOptionsMenu(menu) && !hideMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the item id the action bar gives its Up arrow.
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            // The first name is the nearest parent. CLEAR_TOP brings an existing instance forward
            // and removes the screens above it, and finish closes this one. With no names, the
            // click falls through to the framework.
            String[] classNames = getParentClassNamesArray();
            if (classNames != null && classNames.length > 0) {
                Intent intent = new Intent();
                intent.setClassName(this, classNames[0]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
