/*
 * Drives the main screen under Robolectric and checks what it does: the about dialog on first
 * launch, playing the chosen or a random sound, volume scaling, the muted notice, and the motion
 * mode that plays a sound on each shake once armed. Every test starts from Start.device(true), so
 * the device has an accelerometer, a music volume of 7 and 300 ms sounds. The list from
 * recordPlayers sees every MediaPlayer created after setUp. Shakes reach the app as accelerometer
 * events sent to the registered listeners, and waits advance the main looper's clock, which all
 * timing here follows.
 */
package com.norriren.fartsoundslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Raw resources in order, so SOUNDS.get(n - 1) is soundn; playback checks compare a player's
     * source id against this list.
     */
    static final List<Integer> SOUNDS = Arrays.asList(R.raw.sound1, R.raw.sound2, R.raw.sound3,
            R.raw.sound4, R.raw.sound5, R.raw.sound6);

    private List<MediaPlayer> players;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app uses, so tests can seed values before an activity starts
     * and read back what it saved.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        // Must run before any activity is built, because the features, the sensor and the media
        // info have to exist when the activity looks them up.
        Start.device(true);
        players = recordPlayers();
    }

    /** Collects every player the app creates from now on. */
    static List<MediaPlayer> recordPlayers() {
        List<MediaPlayer> players = new ArrayList<>();
        // The listener is static in ShadowMediaPlayer, so only the list from the latest call is
        // filled; the returned list is live and grows as players are created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    private ActivityController<MainActivity> start(Intent intent) {
        // setup() runs create, start and resume, so on return the views are laid out and the
        // sensor listener is registered.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private MainActivity start() {
        return start(new Intent(app, MainActivity.class)).get();
    }

    static void idle(long millis) {
        // Runs main-thread work due within the given time; idle(0) only flushes what is due now,
        // such as spinner selection callbacks and dialog button handling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static SensorEvent reading(float z) {
        // Only z carries a value, so with x and y at zero the reading's size equals z, and plain
        // gravity is GRAVITY_EARTH.
        return SensorEventBuilder.newBuilder().setValues(new float[] {0, 0, z})
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).build();
    }

    private static void sense(float z) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Sends the event to every listener registered with the shadow sensor manager, as a real
        // sensor would.
        shadowOf(sensors).sendSensorEventToListeners(reading(z));
    }

    /** A jolt of the given size on top of gravity, then gravity again. */
    static void shake(float size) {
        // Starting at rest makes the jump to gravity plus size a single step, and the 40 readings
        // at rest after it leave each call ending at plain gravity.
        sense(SensorManager.GRAVITY_EARTH);
        sense(SensorManager.GRAVITY_EARTH + size);
        for (int i = 0; i < 40; i++) {
            sense(SensorManager.GRAVITY_EARTH);
        }
    }

    private int playing() {
        // The newest player is the one the last play created or reused.
        return shadowOf(players.get(players.size() - 1)).getSourceResId();
    }

    @Test
    public void launcherShowsMainScreenAndAboutDialogUntilOk() throws Exception {
        // Goes through the manifest's launch intent, so this also checks that MainActivity is what
        // the launcher opens when an accelerometer exists.
        MainActivity main = (MainActivity) Start.launch();
        assertEquals("Random", ((Spinner) main.findViewById(R.id.spnSounds)).getSelectedItem());
        assertEquals("Use", ((TextView) main.findViewById(R.id.btnUse)).getText());
        assertTrue(main.findViewById(R.id.btnMotionControls) instanceof ToggleButton);
        assertEquals(35, ((SeekBar) main.findViewById(R.id.skbSensitivity)).getProgress());
        // The default instructions name 4 seconds, the wait after each shake.
        assertTrue(((TextView) main.findViewById(R.id.txtInstr)).getText().toString().contains("4 seconds"));

        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        // Confirming stores "eula" as true, so the second launch shows no dialog and the shown
        // count stays at 1.
        about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(prefs.getBoolean("eula", false));
        Start.launch();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void chosenSoundPlaysItsRawFileAndRestartsInsteadOfOverlapping() {
        MainActivity main = start();
        Spinner spinner = main.findViewById(R.id.spnSounds);
        // Position 0 is Random, so position n plays soundn: 2 gives sound2 here and 5 gives sound5
        // below.
        spinner.setSelection(2);
        idle(0);
        main.findViewById(R.id.btnUse).performClick();
        assertEquals(R.raw.sound2, playing());
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        // 200 ms into the 300 ms sound, a second press must rewind the same player to 0 rather
        // than create a new one.
        idle(200);
        main.findViewById(R.id.btnUse).performClick();
        idle(0);
        assertEquals(0, player.getCurrentPosition());
        assertEquals(player, players.get(players.size() - 1));

        spinner.setSelection(5);
        idle(0);
        main.findViewById(R.id.btnUse).performClick();
        assertEquals(R.raw.sound5, playing());
        // A fresh activity reopens on position 5, so the choice is saved.
        assertEquals(5, ((Spinner) start().findViewById(R.id.spnSounds)).getSelectedItemPosition());
    }

    @Test
    public void randomChoicePlaysOneOfTheSixAndReleasesIt() {
        MainActivity main = start();
        // With Random each press gets its own player: 30 presses give 30 players, each playing one
        // of the six sounds.
        for (int i = 0; i < 30; i++) {
            main.findViewById(R.id.btnUse).performClick();
            assertTrue(SOUNDS.contains(playing()));
        }
        assertEquals(30, players.size());
        // 1000 ms is past the 300 ms length, so every player must have finished and been released
        // to END.
        idle(1000);
        for (MediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
    }

    @Test
    public void bKeyPlaysOncePerPress() {
        MainActivity main = start();
        main.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 0));
        // The second down event has repeat count 1, as a held key sends; only the first press
        // plays, and the up event plays nothing.
        main.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 1));
        main.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B, 0));
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void savedVolumeIsScaledByFive() {
        prefs.edit().putInt("volume", 3).putInt("soundSelected", 1).commit();
        start().findViewById(R.id.btnUse).performClick();
        // Stored volume 3 reaches the player as 3 / 5 = 0.6; soundSelected 1 picks sound1.
        assertEquals(0.6f, shadowOf(players.get(players.size() - 1)).getLeftVolume(), 0.001f);
    }

    @Test
    public void mutedToastOnlyWhenMusicStreamIsMuted() {
        MainActivity main = start();
        main.findViewById(R.id.btnUse).performClick();
        assertNull(ShadowToast.getLatestToast());
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // With the music stream at 0 a play shows the muted toast, while at volume 7 it showed
        // none.
        main.findViewById(R.id.btnUse).performClick();
        assertEquals(app.getString(R.string.muted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void motionToggleArmsAfterDelayThenWaitsTheTimerAfterEachShake() {
        MainActivity main = start();
        ToggleButton toggle = main.findViewById(R.id.btnMotionControls);
        View wait = main.findViewById(R.id.txtWait);
        // Turning motion on keeps the screen on and shows the wait text; shakes during this wait
        // are ignored.
        toggle.performClick();
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(View.VISIBLE, wait.getVisibility());
        shake(3);
        assertEquals(0, players.size());

        // After 1700 ms the wait text hides and the next shake plays, then shows again for the
        // default 4000 ms timer: a shake at 3600 ms is ignored and one at 4000 ms plays the second
        // sound.
        idle(1700);
        assertEquals(View.INVISIBLE, wait.getVisibility());
        shake(3);
        assertEquals(1, players.size());
        assertEquals(View.VISIBLE, wait.getVisibility());
        idle(3600);
        shake(3);
        assertEquals(1, players.size());
        idle(400);
        shake(3);
        assertEquals(2, players.size());

        // Turning it off clears keep-screen-on, and even 5000 ms later a shake plays nothing and
        // the wait text stays hidden.
        toggle.performClick();
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        idle(5000);
        shake(3);
        assertEquals(2, players.size());
        assertEquals(View.INVISIBLE, wait.getVisibility());
    }

    @Test
    public void detectorIgnoresGravityAndCountsShakesCloserThan300MsOnce() {
        // Uses the detector alone, with the test as listener counting each reported shake.
        ShakeDetector detector = new ShakeDetector();
        int[] shakes = {0};
        detector.setListener(() -> shakes[0]++);
        detector.setSensitivity(35);
        float[] jolt = {SensorManager.GRAVITY_EARTH + 3, SensorManager.GRAVITY_EARTH};
        // Fifty readings of plain gravity must report no shake.
        for (int i = 0; i < 50; i++) {
            detector.onSensorChanged(reading(SensorManager.GRAVITY_EARTH));
        }
        assertEquals(0, shakes[0]);
        // Jolts land at 300, 400 and 600 ms: the first counts, the one 100 ms later is dropped,
        // and the one at 600 ms counts, being 300 ms after the first counted jolt though only 200
        // ms after the dropped one, for a total of 2.
        for (long wait : new long[] {300, 100, 200}) {
            idle(wait);
            for (float z : jolt) {
                detector.onSensorChanged(reading(z));
            }
        }
        assertEquals(2, shakes[0]);
    }

    @Test
    public void sensitivitySliderIsSavedWhenMovedAndLowersTheThreshold() {
        ActivityController<MainActivity> controller = start(new Intent(app, MainActivity.class));
        MainActivity main = controller.get();
        main.findViewById(R.id.btnMotionControls).performClick();
        idle(1700);
        // A 0.2 jolt is too small at the default sensitivity 35, and nothing is saved while the
        // slider is untouched.
        shake(0.2f);
        assertEquals(0, players.size());
        assertFalse(prefs.contains("sensitivity"));

        SeekBar slider = main.findViewById(R.id.skbSensitivity);
        // Each right-arrow press moves the slider one step until its maximum of 100, and each move
        // saves the value.
        while (slider.getProgress() < slider.getMax()) {
            slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        assertEquals(100, prefs.getInt("sensitivity", -1));
        // Pause and resume make the activity use the saved sensitivity, after which the same 0.2
        // jolt plays a sound.
        controller.pause().resume();
        idle(400);
        shake(0.2f);
        assertEquals(1, players.size());
    }

    @Test
    public void motionEnabledExtraStartsArmingLikeATap() {
        // The "motionEnabled" extra turns the toggle on at start, with the same wait text and 1700
        // ms arming as a tap.
        MainActivity main = start(new Intent(app, MainActivity.class).putExtra("motionEnabled", true)).get();
        assertTrue(((ToggleButton) main.findViewById(R.id.btnMotionControls)).isChecked());
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtWait).getVisibility());
        idle(1700);
        shake(3);
        assertEquals(1, players.size());
    }

    @Test
    public void pauseUnregistersAndResumeRereadsTimerForInstructions() {
        ActivityController<MainActivity> controller = start(new Intent(app, MainActivity.class));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // One listener while resumed; pause removes it and resume adds it back.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        controller.pause();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        // Changed while paused, so only resume can pick it up; 1000 ms reads "1 second." in the
        // singular.
        prefs.edit().putInt("timer", 1000).commit();
        controller.resume();
        assertEquals(1, shadowOf(sensors).getListeners().size());
        assertTrue(((TextView) controller.get().findViewById(R.id.txtInstr)).getText().toString().contains("1 second."));
    }
}
