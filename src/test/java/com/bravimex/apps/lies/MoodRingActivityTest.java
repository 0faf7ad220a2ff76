/*
 * Robolectric tests that drive MoodRingActivity through its views and check what it shows and
 * does: status text, the power-light drawable, sound players, vibration, saved preferences and the
 * intents it starts. setUp registers media info for the three sounds and records every MediaPlayer
 * created, so assertPlaying can inspect the newest one. Time moves only through idle, which
 * advances the main looper, so scan timing is checked in fixed steps. The "prefs" preferences
 * persist between start calls within a test, which the rate-prompt test relies on to reach the
 * third launch.
 */
package com.bravimex.apps.lies;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adsdk.sdk.AdManager;
import com.adsdk.sdk.banner.AdView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MoodRingActivityTest {
    /**
     * Every player the activity creates, in creation order; the last entry is the one most
     * recently set up.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    private ActivityController<MoodRingActivity> controller;
    private MoodRingActivity activity;

    @Before
    public void setUp() {
        for (int sound : new int[] { R.raw.scanning, R.raw.done, R.raw.error }) {
            // Gives each sound a 1000 ms duration and no preparation delay, so the shadow players
            // can prepare and start them.
            ShadowMediaPlayer.addMediaInfo(sound(sound), new MediaInfo(1000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private static DataSource sound(int id) {
        // Must match the resource URI the activity plays, because assertPlaying compares data
        // sources by equality.
        return DataSource.toDataSource("android.resource://com.bravimex.apps.lies/" + id);
    }

    private void assertPlaying(int id) {
        // Only the newest player is checked, so a sound started earlier in the test does not
        // satisfy a later assertion.
        ShadowMediaPlayer last = shadowOf(players.get(players.size() - 1));
        assertEquals(sound(id), last.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, last.getState());
    }

    private MoodRingActivity start() {
        // Each call builds a new activity and replaces controller and activity; earlier instances
        // are left undestroyed.
        controller = Robolectric.buildActivity(MoodRingActivity.class).setup();
        return activity = controller.get();
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.textView1)).getText().toString();
    }

    private int light() {
        // Compares the resource id the drawable was built from, so a fresh drawable from the same
        // resource still matches.
        return shadowOf(((ImageView) activity.findViewById(R.id.imPower)).getDrawable()).getCreatedFromResId();
    }

    private ShadowVibrator vibrator() {
        return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
    }

    private void touch(int action) {
        // Sends a single event at (50, 50) to the picture area, which is where the activity
        // listens for the scanning finger.
        activity.findViewById(R.id.rlPics).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50, 50, 0));
    }

    private void idle(long millis) {
        // Advances the main looper clock, running the posted and delayed work that falls due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private Object field(String name) throws Exception {
        Field f = MoodRingActivity.class.getDeclaredField(name);
        // Reads private fields by reflection, so renaming mAdView or mManager in the activity
        // breaks the ad test at run time, not at compile time.
        f.setAccessible(true);
        return f.get(activity);
    }

    @Test
    public void startShowsInstructionsAndRestoresSavedSettings() {
        // 1 is the value radio2 stores, as speedRadiosSaveAndSetRepeatCount shows, so the restored
        // setting should check radio2.
        prefs().edit().putInt("speedSetting", 1).putString("customText", "Always honest").commit();
        start();
        assertEquals(activity.getString(R.string.instruction_string), status());
        Typeface font = ((TextView) activity.findViewById(R.id.textView1)).getTypeface();
        // The status text must use a custom typeface, not the default.
        assertTrue(font != null && font != Typeface.DEFAULT);
        assertTrue(((RadioButton) activity.findViewById(R.id.radio2)).isChecked());
        assertEquals("Always honest", ((EditText) activity.findViewById(R.id.editText1)).getText().toString());
        assertEquals(View.GONE, visibility(R.id.settingsBar));
        assertEquals(View.GONE, visibility(R.id.rlScanBar));
    }

    @Test
    public void scanCalculatesThenShowsReadout() {
        start();
        // Records every text the status view shows. The progress message is replaced before
        // status() could read it, so only the watcher sees it.
        final List<String> shown = new ArrayList<String>();
        ((TextView) activity.findViewById(R.id.textView1)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        touch(MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.pwr_on, light());
        assertEquals(View.VISIBLE, visibility(R.id.rlScanBar));
        assertPlaying(R.raw.scanning);

        // Robolectric runs the whole bar animation on the first frame.
        idle(10);
        assertEquals(activity.getString(R.string.progress_message), shown.get(0));
        // A vibration of 100 ms, framed by zero-length gaps, accompanies the scan, and it is
        // cancelled once the bar finishes.
        assertArrayEquals(new long[] { 0, 100, 0 }, vibrator().getPattern());
        assertTrue(vibrator().isCancelled());
        assertEquals(activity.getString(R.string.calculating_message), status());
        assertEquals(R.drawable.pwr_green, light());
        assertEquals(View.GONE, visibility(R.id.rlScanBar));
        assertPlaying(R.raw.done);
        // Lifting the finger while calculating changes nothing.
        touch(MotionEvent.ACTION_UP);
        assertEquals(activity.getString(R.string.calculating_message), status());

        // The readout is still absent 1910 ms after the touch and present by 2010 ms, which pins
        // the calculating delay near two seconds.
        idle(1900);
        assertEquals(activity.getString(R.string.calculating_message), status());
        idle(100);
        // The percentage is 1 to 100 with at least two digits, so 7 shows as "07". The rescan hint
        // follows on its own line.
        assertTrue(status(), status().matches("Result: (0[1-9]|[1-9][0-9]|100) percent certain (TRUTH|LIE) detected\\.\n"
                + activity.getString(R.string.rescan_message)));
        assertEquals(R.drawable.pwr_off, light());
    }

    @Test
    public void liftingTheFingerAbortsTheScan() {
        start();
        touch(MotionEvent.ACTION_DOWN);
        // Lifting the finger before the bar animation runs aborts the scan, with the error sound
        // and a cancelled vibration.
        touch(MotionEvent.ACTION_UP);
        assertEquals(activity.getString(R.string.abort_message), status());
        assertEquals(R.drawable.pwr_off, light());
        assertEquals(View.GONE, visibility(R.id.rlScanBar));
        assertPlaying(R.raw.error);
        assertTrue(vibrator().isCancelled());
        // No readout is left pending after an abort, so the message stays for at least 5 s.
        idle(5000);
        assertEquals(activity.getString(R.string.abort_message), status());

        MediaPlayer error = players.get(players.size() - 1);
        touch(MotionEvent.ACTION_DOWN);
        // Starting a new scan ends the previous error player instead of leaving it alive.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(error).getState());
        touch(MotionEvent.ACTION_UP);
        // Destroying the activity ends the newest player too, so no player outlives the activity.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
    }

    @Test
    public void customResponseReplacesReadoutUnlessBlank() {
        start();
        click(R.id.checkBox1);
        ((EditText) activity.findViewById(R.id.editText1)).setText("  You are lying ");
        // The text is saved on every change, exactly as typed, including surrounding spaces.
        assertEquals("  You are lying ", prefs().getString("customText", null));
        touch(MotionEvent.ACTION_DOWN);
        idle(5000);
        // The readout trims the custom text, and the rescan hint still follows.
        assertEquals("You are lying\n" + activity.getString(R.string.rescan_message), status());

        ((EditText) activity.findViewById(R.id.editText1)).setText("   ");
        touch(MotionEvent.ACTION_DOWN);
        idle(5000);
        // Text of only spaces counts as blank, so the random result is shown instead.
        assertTrue(status(), status().startsWith("Result: "));
    }

    @Test
    public void speedRadiosSaveAndSetRepeatCount() {
        start();
        click(R.id.radio0);
        // radio0 stores 8 and radio2 stores 1. The stored value becomes the scan bar animation's
        // repeat count.
        assertEquals(8, prefs().getInt("speedSetting", 0));
        touch(MotionEvent.ACTION_DOWN);
        assertEquals(8, activity.findViewById(R.id.rlScanBar).getAnimation().getRepeatCount());
        // Aborting resets the scan, so the next touch starts a fresh animation that uses the new
        // speed.
        touch(MotionEvent.ACTION_UP);
        click(R.id.radio2);
        assertEquals(1, prefs().getInt("speedSetting", 0));
        touch(MotionEvent.ACTION_DOWN);
        assertEquals(1, activity.findViewById(R.id.rlScanBar).getAnimation().getRepeatCount());
    }

    @Test
    public void settingsMenuTogglesAndCloses() {
        start();
        // Tapping the background while settings are closed leaves them closed, so it only ever
        // hides them.
        click(R.id.baseLayout);
        assertEquals(View.GONE, visibility(R.id.settingsBar));
        click(R.id.ivSettings);
        assertEquals(View.VISIBLE, visibility(R.id.settingsBar));
        click(R.id.baseLayout);
        assertEquals(View.GONE, visibility(R.id.settingsBar));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(View.VISIBLE, visibility(R.id.settingsBar));
        // BACK with settings open only closes them; the activity does not finish.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, visibility(R.id.settingsBar));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void settingsEntriesOpenTheirLinks() {
        start();
        // Pairs each settings entry with the string resource holding the URL it must open.
        int[][] links = { { R.id.settings_discussions, R.string.discussions_category },
                { R.id.settings_facebook, R.string.facebook_page }, { R.id.settings_twitter, R.string.twitter_page },
                { R.id.settings_gplus, R.string.gplus_page }, { R.id.settings_youtube, R.string.youtube_channel },
                { R.id.settings_video, R.string.youtube_video }, { R.id.settings_apemarket, R.string.more_apps_url },
                { R.id.settings_upgrade, R.string.premium_url } };
        for (int[] link : links) {
            click(link[0]);
            // getNextStartedActivity consumes the intent it returns, so each loop pass reads only
            // the one its click started.
            Intent intent = nextStarted();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(activity.getString(link[1]), intent.getDataString());
        }
        click(R.id.settings_webapps);
        // This entry's URL is a literal rather than a string resource.
        assertEquals("http://www.studio-portal.example/browser-tools/", nextStarted().getDataString());
    }

    @Test
    public void shareOffersTheShareUrl() {
        start();
        click(R.id.ivShare);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Lie Detector via:", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the actual send intent, which carries the share text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.share_url), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void adsAreBuiltOnResumeAndReleasedOnPause() throws Exception {
        start();
        RelativeLayout adLayout = (RelativeLayout) activity.findViewById(R.id.adLayout);
        assertEquals(1, adLayout.getChildCount());
        // The banner is the ad layout's only child.
        AdView banner = (AdView) adLayout.getChildAt(0);
        assertEquals(View.VISIBLE, visibility(R.id.settings_promovideo));
        click(R.id.settings_promovideo);
        // Clicking the promo video entry must not leave the manager reporting a loaded ad.
        assertFalse(((AdManager) field("mManager")).isAdLoaded());

        controller.pause();
        // Pausing drops both ad objects, so nothing ad-related is held while paused.
        assertNull(field("mAdView"));
        assertNull(field("mManager"));
        controller.resume();
        assertEquals(1, adLayout.getChildCount());
        // Resuming builds a new banner instead of reattaching the old one.
        assertNotSame(banner, adLayout.getChildAt(0));
    }

    @Test
    public void ratePromptShowsOnTheThirdLaunch() {
        // The launch count in "prefs" carries over across these starts, so the third start is the
        // third launch.
        start();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click before the started intent is read.
        idle(0);
        Intent rate = nextStarted();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(activity.getString(R.string.rate_url), rate.getDataString());
    }
}
