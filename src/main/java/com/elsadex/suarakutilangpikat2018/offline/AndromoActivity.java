/*
 * Abstract base activity for the app's screens. Subclasses supply their layout, analytics labels,
 * parent class names and toolbar flags through abstract hooks, and this class wires them into the
 * activity lifecycle. onCreate calls the setContentView() hook before it looks up the toolbar.
 * onPostCreate then passes the resolved primary colour to onToolbarSwatchReady, and the home item
 * closes the screen. ParentChecker answers reachability by loading the parent class names as
 * classes.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lets the subclass set its content through the
 * setContentView() hook, then installs the toolbar as the action bar and shows the up arrow when a
 * parent screen of the app can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether any of the parent screens an activity names exists in this app.
     */
    public static class ParentChecker {

        /**
         * Returns true at the first name that loads as a subclass of Activity. A name that fails
         * to load, or loads as some other class, is skipped, so an empty array or one with no
         * qualifying names gives false.
         */
        public boolean isReachable(AndromoActivity activity, String flavor) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    if (Activity.class.isAssignableFrom(Class.forName(className))) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // Not part of this app.
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called with the toolbar and accent colours picked for the screen; -1 means none.
     */
    protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook must run first, because findViewById below only finds R.id.toolbar once the
        // subclass layout is in place. A layout without that id leaves the default action bar as
        // it is.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Both conditions gate the whole setup, so with the toolbar disabled there is no up arrow
        // either. getSupportActionBar() is non-null right after setSupportActionBar, which is why
        // it is only called on this path.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Once the subclass has built its screen, the toolbar's colour is handed to it as the swatch;
     * no accent swatch is picked, so the toolbar theme's colours stay.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeAttrs.resolveColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int titleRes) {
        // Sets the activity title, which the action bar shows once the toolbar has been installed
        // in onCreate.
        setTitle(titleRes);
    }

    /**
     * The screens' menus are inflated by the screens; this only reports the menu as shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addParentItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this activity instead of starting a parent, so the user returns to
        // whatever screen lies beneath it on the back stack. Every other item goes to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
