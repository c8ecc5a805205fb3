/*
 * Checks how ColumnGridLayoutManager settles its span count. The manager is created asking for 2
 * columns, the RecyclerView is laid out at a known width, and the count is read after the view is
 * attached to an activity's content. Under the app theme the count follows the width: 1080 and
 * 1200 px both give 4. Under a plain AppCompat theme the requested 2 stays. When the view is
 * attached before its width is known, the count is chosen at the next global layout.
 */
package com.ixlerel.dev14624.app1071807;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** At mdpi the app theme's preferred grid width is 600 px. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mdpi")
public class ColumnGridLayoutManagerTest {

    /**
     * Measures exactly width by 800 and lays the view out, so its width is known before it is
     * attached.
     */
    private RecyclerView laidOut(Context context, ColumnGridLayoutManager manager, int width) {
        RecyclerView recycler = new RecyclerView(context);
        recycler.setLayoutManager(manager);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, width, 800);
        return recycler;
    }

    private Activity activity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Applied after setup, so it reaches the views later created with this activity as
        // context.
        activity.setTheme(R.style.AppTheme);
        return activity;
    }

    @Test
    public void autoColumnsPickTheCountNearestThePreferredWidthAgainOnEachAttach() {
        Activity activity = activity();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        RecyclerView recycler = laidOut(activity, manager, 1080);

        // Attaching is what triggers the choice of column count.
        root.addView(recycler);
        // 300 px wanted per column: 1080 / 4 = 270 is nearest
        assertEquals(4, manager.getSpanCount());
        // Detaching and attaching again chooses anew; the width is unchanged, so the count is 4
        // again.
        root.removeView(recycler);
        root.addView(recycler);
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void withoutAutoColumnsTheRequestedCountStays() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A theme holding only AppCompat's style, without the app theme's attributes.
        Resources.Theme theme = activity.getResources().newTheme();
        theme.applyStyle(android.support.v7.appcompat.R.style.Theme_AppCompat, true);
        Context plain = new ContextThemeWrapper(activity, theme);
        FrameLayout root = new FrameLayout(plain);
        activity.setContentView(root);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(plain, 2);
        root.addView(laidOut(plain, manager, 1080));
        assertEquals(2, manager.getSpanCount());
    }

    @Test
    public void beforeLayoutTheCountIsChosenOnceTheWidthIsKnown() {
        Activity activity = activity();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(manager);

        // Attached before any measure, at width 0, so the requested 2 still holds.
        root.addView(recycler, new FrameLayout.LayoutParams(1200, 800));
        assertEquals(2, manager.getSpanCount());
        root.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1200, 800);
        // Firing the global layout listeners lets the manager choose now that the width is 1200.
        recycler.getViewTreeObserver().dispatchOnGlobalLayout();
        // 1200 / 4 = 300 px
        assertEquals(4, manager.getSpanCount());
    }
}
