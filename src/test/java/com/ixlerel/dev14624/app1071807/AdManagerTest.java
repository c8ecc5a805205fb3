/*
 * The tests drive AdManager.launch with a DelayedLaunch under Robolectric and watch the started
 * activities and services through shadows. AdManager.interstitials is static, so its first entry,
 * the AdMob helper, is shared by every test and reset in setUp. Ad fills and closes are made by
 * hand through AdStandIn, and idling the main looper lets posted ad callbacks run.
 */
package com.ixlerel.dev14624.app1071807;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Launches through AdManager, with no interstitial loaded and with one that shows first. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    private static final String PFX = "com.ixlerel.dev14624.app1071807.";

    private final AdMobInterstitialHelper admob = (AdMobInterstitialHelper) AdManager.interstitials[0];
    private Activity activity;
    private ShadowApplication application;

    @Before
    public void setUp() {
        admob.releaseAd(); // AdManager's helpers outlive a test
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        application = shadowOf(RuntimeEnvironment.getApplication());
    }

    private Intent launch(Class<? extends Activity> screen) {
        Intent intent = new Intent(activity, screen);
        // The intent is returned so a test can compare it with the activity actually started,
        // either at once or after an ad.
        AdManager.launch(activity, new DelayedLaunch(activity, intent));
        return intent;
    }

    @Test
    public void withNoAdLoadedALaunchStartsAtOnceAndAsksForANonPersonalizedAdThatIsNotFilled() {
        Intent intent = launch(MainActivityTest.ChildScreen.class);
        assertEquals(intent, shadowOf(activity).getNextStartedActivity());
        // The request carries AdMobAdapter network extras with npa set to "1", the AdMob flag for
        // non-personalised ads.
        assertEquals("1", AdStandIn.networkExtras(admob.interstitialAd, AdMobAdapter.class).getString("npa"));

        shadowOf(Looper.getMainLooper()).idle();
        // Nothing filled the request, so once the looper has run the helper keeps no ad.
        assertNull(admob.interstitialAd);
    }

    @Test
    public void anAdShownBeforeALaunchPausesPlaybackAndTheLaunchAndThePausedItemFollowItsClose() {
        launch(MainActivity.class);
        // The first launch only starts an ad load. Its started activity is taken off the queue so
        // the later check sees the second launch alone.
        shadowOf(activity).getNextStartedActivity();
        AdStandIn.fill(admob.interstitialAd);
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = launch(MainActivityTest.ChildScreen.class);
        // With an ad ready, the launch waits, and playback is asked to pause first.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(PFX + "audio.action.PAUSE_IF_PLAYING", application.getNextStartedService().getAction());

        AudioItem playing = new AudioItem("One", null, "http://localhost:8765/one.wav", AudioItem.TrackType.REMOTE);
        Intent paused = new Intent(PFX + "broadcast.PAUSED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PFX + "extra.AUDIO_ITEM", playing);
        // Sent synchronously, this broadcast plays the player's report of the item it paused. It
        // must arrive before the close so that the item is known when playback resumes.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(paused);
        AdStandIn.close(admob.interstitialAd);

        Intent resume = application.getNextStartedService();
        assertEquals(PFX + "audio.action.PLAY_IF_PAUSED", resume.getAction());
        assertEquals(AudioService.class.getName(), resume.getComponent().getClassName());
        assertEquals(playing, resume.getParcelableExtra(PFX + "extra.AUDIO_ITEM"));
        assertEquals(intent, shadowOf(activity).getNextStartedActivity());
        // The ad that was shown is used up.
        assertFalse(admob.isLoaded());
    }
}
