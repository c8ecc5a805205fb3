/*
 * Gives every screen one onCreate sequence: the subclass's setContentView() runs first, then,
 * unless isToolbarEnabled() returns false, the layout's toolbar becomes the action bar, with its
 * Up arrow shown only when a parent screen can be found. A tap on Up starts that parent by class
 * name with CLEAR_TOP and SINGLE_TOP, then finishes this screen. Subclasses steer all of it
 * through the overridable hooks; with the default empty parent list, no parent is found and Up
 * stays hidden.
 */
package com.ixlerel.dev14624.app1071807;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's content through the setContentView() hook, installs the
 * toolbar and navigates Up to the first parent screen of getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds the parent screen that Up leads to: the first of the activity's parent class names that is not
     * the activity itself and that the app has.
     */
    public static class ParentChecker {

        /**
         * Walks the names in order, skips the activity's own class and returns the first that
         * Class.forName can load; for {own class, "x.B", "x.C"} it gives "x.B" when that class
         * exists, else "x.C".
         */
        public String findParent(AndromoActivity activity, String style) {
            for (String className : activity.getParentClassNamesArray()) {
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    Class.forName(className);
                    return className;
                } catch (ClassNotFoundException e) {
                    // not part of this app
                }
            }
            // null means no parent: isReachable then returns false and Up is neither shown nor
            // handled.
            return null;
        }

        public boolean isReachable(AndromoActivity activity, String style) {
            return findParent(activity, style) != null;
        }
    }

    /**
     * One checker shared by all screens; it keeps no state, so sharing it is enough.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /** Sets the screen's content view; called by onCreate before the toolbar is installed. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /** Called with a toolbar background and text colour once they are known; -1 means none. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            // Every screen with a toolbar needs a view with id toolbar in its layout, cast here to
            // Toolbar.
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // Only decides whether the arrow shows; the parent is looked up again when Up is
            // tapped.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Ends a screen's onCreateOptionsMenu(Menu) once its menu is inflated; the menu shows when show is true. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Checked first, so the findParent call below returns a class name rather than null.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // The parent is named by class in this app's package; CLEAR_TOP with SINGLE_TOP brings
            // back a parent already on the stack instead of stacking a new copy.
            startActivity(new Intent().setClassName(this, parentChecker.findParent(this, "material"))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            // Finishing this screen keeps Back from returning to it after going Up.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
