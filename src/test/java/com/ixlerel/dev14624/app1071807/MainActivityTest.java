package com.ixlerel.dev14624.app1071807;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity startMain() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void listsTheThreeScreensAndOpensTheOneTapped() {
        MainActivity main = startMain();
        assertEquals("Podcasts and Audio", main.getSupportActionBar().getTitle());
        RecyclerView recycler = main.findViewById(R.id.recycler);
        assertEquals(3, recycler.getChildCount());
        assertEquals("Podcast One", ((TextView) recycler.getChildAt(0)).getText().toString());
        assertEquals("Podcast Two", ((TextView) recycler.getChildAt(1)).getText().toString());
        assertEquals("Audio Player", ((TextView) recycler.getChildAt(2)).getText().toString());

        recycler.getChildAt(1).performClick();
        Intent started = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals("com.ixlerel.dev14624.app1071807.Podcast_1608104154_fcb1f494d0",
                started.getComponent().getClassName());
    }

    /** A screen whose parent is the main screen, as the podcast screens are. */
    public static class ChildScreen extends AndromoActivity {
        @Override
        protected void setContentView() {
            setContentView(R.layout.activity_main);
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }
    }

    @Test
    public void upLeadsFromAScreenToTheMainScreenAndNotFromTheMainScreen() {
        ChildScreen child = Robolectric.buildActivity(ChildScreen.class).setup().get();
        assertTrue(child.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = Shadows.shadowOf(child).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(child.isFinishing());

        MainActivity main = startMain();
        assertFalse(main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertFalse(main.isFinishing());
    }

    @Test
    public void glideFindsTheAppsModuleInTheManifest() {
        assertTrue(new ManifestParser(RuntimeEnvironment.getApplication()).parse().get(0)
                instanceof GlideConfiguration);
    }
}
