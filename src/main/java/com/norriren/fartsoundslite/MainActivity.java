/*
 * Main screen that plays a sound on a button press, a B key press or a device shake. The spinner's
 * choice is saved under "soundSelected": a non-zero choice keeps one prepared MediaPlayer in
 * player, while choice 0 builds a player for one of soundFiles entries 1 to 6 at random on each
 * play. Shake handling goes through a ShakeDetector registered in onResume and unregistered in
 * onPause; a shake plays only while the motion toggle is on and armed is true, then disarms and
 * posts armTask to re-arm after timerDelay. armed and timerRunning together decide the wait text
 * and whether a pending re-arm is posted or cancelled. When API 8+ reports no accelerometer, this
 * screen hands over to SoundBoardActivity.
 */
package com.norriren.fartsoundslite;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Random;

public class MainActivity extends BaseActivity {


    /**
     * About dialog from AboutHelper, kept so onDestroy can dismiss it; stays null when the screen
     * hands over to the sound board.
     */
    private Dialog dialog = null;
    private ShakeDetector detector;
    private MediaPlayer player;
    private Spinner soundSpinner;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private int sensitivity;
    private TextView waitText;
    private TextView instructionsText;
    private ToggleButton motionToggle;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * True below API 8 or when the accelerometer feature is reported; sensorManager and detector
     * are created only then, and onPause and onResume check it before touching the sensor.
     */
    private boolean motionSupported;
    private final Handler handler = new Handler();

    /**
     * True when a shake may play a sound; cleared after each shake-triggered play and by turning
     * motion off, and set again by armTask or by turning motion on while timerRunning is true.
     */
    private boolean armed = false;
    /**
     * Set when armTask is posted and left true after armTask runs; cleared when the toggle turns
     * off, or in onPause when armed is true, where onResume then posts armTask again.
     */
    private boolean timerRunning = false;
    /**
     * Milliseconds from a shake-triggered play to re-arming, reloaded from the "timer" preference
     * in each onResume with 4000 as default.
     */
    private int timerDelay = 4000;

    // Re-enables shake detection once the waiting period is over.
    private final Runnable armTask = new Runnable() {
        @Override
        public void run() {
            armed = true;
            // Sensitivity is reread so a value saved meanwhile, by the slider here or on the
            // settings screen, is used from the next re-arm.
            sensitivity = prefs.getInt("sensitivity", 35);
            timerRunning = true;
            detector.setSensitivity(sensitivity);
            updateWaitVisibility();
        }
    };

    private final OnClickListener playClickListener = new OnClickListener() {

        public void onClick(View v) {
            playSound();
        }
    };

    /**
     * The wait text shows only while disarmed with timerRunning set; INVISIBLE rather than GONE
     * keeps its space in the layout.
     */
    private void updateWaitVisibility() {
        if (!armed && timerRunning) {
            waitText.setVisibility(View.VISIBLE);
        } else {
            waitText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation and language are applied before super.onCreate and setContentView, so the
        // layout is built with them in effect.
        prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        SettingsApplier.applyOrientation(this, prefs);
        SettingsApplier.applySavedLanguage(this, prefs, R.string.app_name);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        if (android.os.Build.VERSION.SDK_INT >= 17) {
            CompatUtils.setLabelForView(findViewById(R.id.txtSounds),
                    R.id.spnSounds);
            CompatUtils.setLabelForView(findViewById(R.id.txtMotionLabel),
                    R.id.btnMotionControls);
            CompatUtils.setLabelForView(findViewById(R.id.txtSensitivity),
                    R.id.skbSensitivity);
        }

        prefsEditor = prefs.edit();
        soundSpinner = ((Spinner) findViewById(R.id.spnSounds));
        // Restores the last saved choice, default 0, the random entry.
        soundSpinner.setSelection(prefs.getInt("soundSelected", 0));

        soundSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Each selection is saved at once: commit below API 9, CompatUtils.applyEdits
                // otherwise.
                prefsEditor.putInt("soundSelected", position);
                if (android.os.Build.VERSION.SDK_INT < 9) {
                    prefsEditor.commit();
                } else {
                    CompatUtils.applyEdits(prefsEditor);
                }

                // Only one prepared player is held, so the old one is released before a new one is
                // made or before switching to random.
                if (player != null) {
                    player.release();
                    player = null;
                }

                // Position 0 plays a random sound, created on each press.
                if (position != 0) {

                    // The position indexes R.array.soundFiles and that entry is looked up as a raw
                    // resource name; e.g. position 3 loads the raw resource named by
                    // soundFiles[3].
                    player = MediaPlayer
                            .create(MainActivity.this,
                                    getResources()
                                            .getIdentifier(
                                                    getResources().getStringArray(
                                                            R.array.soundFiles)[soundSpinner.getSelectedItemPosition()],
                                                    "raw", getPackageName()));
                    if (android.os.Build.VERSION.SDK_INT >= 21) {
                        CompatUtils.setPlayerAudioUsage(player);
                    }

                    // The new player gets the saved volume before its first play.
                    applyVolume();
                }

            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        sensitivity = prefs.getInt("sensitivity", 35);

        waitText = ((TextView) findViewById(R.id.txtWait));
        Button useButton = (Button) findViewById(R.id.btnUse);

        instructionsText = (TextView) findViewById(R.id.txtInstr);

        motionToggle = (ToggleButton) findViewById(R.id.btnMotionControls);

        // Below API 8 the feature check is skipped and motion is taken as supported.
        motionSupported = (android.os.Build.VERSION.SDK_INT < 8 || CompatUtils
                .hasFeature(getPackageManager(),
                        PackageManager.FEATURE_SENSOR_ACCELEROMETER));

        // The sound board replaces this screen; the rest of onCreate still runs for this call,
        // without any of the motion setup.
        if (!motionSupported) {
            Intent intent = new Intent(this, SoundBoardActivity.class);
            startActivity(intent);
            finish();
        } else {
            dialog = AboutHelper.showAboutDialog(this, prefs);

            motionToggle
                    .setOnCheckedChangeListener(new OnCheckedChangeListener() {

                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            // Turning motion on with no re-arm pending starts a 1700 ms wait
                            // before shakes count; if timerRunning is already true, shakes count
                            // at once.
                            if (isChecked) {

                                if (!timerRunning) {
                                    armed = false;
                                    handler.postDelayed(armTask, 1700);
                                    timerRunning = true;
                                } else {
                                    armed = true;
                                }

                                // The screen is kept on while motion mode is on, and the flag is
                                // cleared when it is turned off.
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            } else {
                                // Turning motion off disarms and cancels any pending re-arm, so
                                // armTask cannot arm it again later.
                                armed = false;
                                if (timerRunning) {
                                    handler.removeCallbacks(armTask);
                                    timerRunning = false;
                                }

                                getWindow().clearFlags(
                                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                            }

                            updateWaitVisibility();
                        }
                    });
            // A motionEnabled extra sets the toggle; when this changes its state, the listener
            // above runs and starts the arming wait.
            if (getIntent() != null) {
                motionToggle.setChecked(getIntent().getBooleanExtra("motionEnabled", false));
            }

            detector = new ShakeDetector();
            detector.setSensitivity(sensitivity);
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);


            // Each counted shake plays once, disarms and posts armTask after timerDelay, and
            // shakes during that wait are ignored; e.g. with a 4000 ms timer, a shake at 0 ms
            // allows the next play from about 4000 ms.
            detector.setListener(new ShakeDetector.OnShakeListener() {
                public void onShake() {
                    if (motionToggle.isChecked() && armed) {
                        playSound();

                        armed = false;
                        handler.postDelayed(armTask, timerDelay);

                        updateWaitVisibility();
                    }
                }
            });
        }

        useButton.setOnClickListener(playClickListener);

        // A saved non-zero choice gets its player here, built the same way as in the spinner
        // listener.
        if (soundSpinner.getSelectedItemPosition() != 0) {
            player = MediaPlayer
                    .create(this,
                            getResources()
                                    .getIdentifier(
                                            getResources().getStringArray(
                                                    R.array.soundFiles)[soundSpinner.getSelectedItemPosition()],
                                            "raw", getPackageName()));
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                CompatUtils.setPlayerAudioUsage(player);
            }

            applyVolume();
        }

        // The slider on this screen shares its setup and "sensitivity" writes with the settings
        // screen.
        SettingsActivity.setupSensitivitySlider(prefs, this);
        // Hardware volume keys adjust the music stream, the same stream whose level playSound
        // checks before the mute warning.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (android.os.Build.VERSION.SDK_INT >= 26) {
            CompatUtils.disableActionBarTouchFocus(this);
        }
    }

    /**
     * Only the first ACTION_DOWN of a B press plays, so holding the key does not repeat the sound;
     * every event is still passed to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Pressing B on a keyboard plays a sound.
        if (event.getKeyCode() == KeyEvent.KEYCODE_B) {

            if (event.getRepeatCount() == 0) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    playSound();
                }
            }

        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Scales the saved volume by 1/5 for both channels of MediaPlayer's 0 to 1 range; e.g. 3 gives
     * 0.6 and the default 5 gives 1.0.
     */
    private void applyVolume() {
        if (player != null) {
            int volume = prefs.getInt("volume", 5);
            player.setVolume(volume / 5f, volume / 5f);
        }
    }

    /**
     * With a fixed choice, a sound that is already playing restarts from the beginning, otherwise
     * it starts. With choice 0, a new player is built for a random entry, released when it
     * finishes, and started.
     */
    private void playSound() {

        if (soundSpinner.getSelectedItemPosition() != 0) {
            if (player.isPlaying()) {
                player.seekTo(0);
            } else {
                player.start();
            }
        } else {

            Random r = new Random();

            // nextInt(6) yields 0 to 5, so i runs from 1 to 6 and entry 0, the random choice
            // itself, is never picked.
            int i = r.nextInt(6) + 1;

            player = MediaPlayer
                    .create(this,
                            getResources()
                                    .getIdentifier(
                                            getResources().getStringArray(
                                                    R.array.soundFiles)[i],
                                            "raw", getPackageName()));
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                CompatUtils.setPlayerAudioUsage(player);
            }

            // The random player releases itself once playback ends.
            player.setOnCompletionListener(new OnCompletionListener() {

                public void onCompletion(MediaPlayer player) {
                    player.release();

                }

            });

            applyVolume();
            player.start();
        }

        // After the sound starts, a toast warns when the music stream volume is zero.
        if (((AudioManager) getSystemService(AUDIO_SERVICE))
                .getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            Toast.makeText(this,
                    getResources().getString(R.string.muted),
                    Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);

        // From API 11 the buy and sound board items go through CompatUtils.showAsAction.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            CompatUtils.showAsAction(menu.findItem(R.id.itmBuyFull));
            CompatUtils.showAsAction(menu.findItem(R.id.itmSoundBoard));
        }

        return true;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Dismissing the dialog and releasing the held player keep them from outliving the
        // activity.
        if (dialog != null) {
            dialog.dismiss();
        }

        if (player != null) {
            player.release();
            player = null;
        }

    }

    /**
     * Routes the about, settings, buy and sound board items; any other id goes to super, whose
     * result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        int itemId = item.getItemId();
        if (itemId == R.id.itmAbout) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        } else if (itemId == R.id.itmSettings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (itemId == R.id.itmBuyFull) {
            AboutHelper.startLinkSafely(AboutHelper.getStoreIntent(this), this);
        } else if (itemId == R.id.itmSoundBoard) {
            Intent intent = new Intent(this, SoundBoardActivity.class);
            startActivity(intent);
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onPause() {

        // Sensor updates stop while paused. A pending re-arm is cancelled only when armed and
        // timerRunning are both true, and onResume then posts armTask again.
        if (motionSupported) {
            sensorManager.unregisterListener(detector);
        }

        if (armed && timerRunning) {
            handler.removeCallbacks(armTask);
            timerRunning = false;
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Posts armTask 100 ms after resuming when onPause cancelled it, so sensitivity is reread
        // and the wait text updated.
        if (armed && !timerRunning) {
            handler.postDelayed(armTask, 100);
            timerRunning = true;
        }

        // The instructions show whole seconds, also used to pick the plural form; e.g. 4000 ms
        // gives 4, and 4500 would also give 4.
        timerDelay = prefs.getInt("timer", 4000);

        if (motionSupported) {
            instructionsText.setText(getResources().getQuantityString(R.plurals.instructions, timerDelay / 1000, timerDelay / 1000));
        }

        // Sensitivity is reread and given to the detector before it is registered for the
        // accelerometer at UI rate.
        sensitivity = prefs.getInt("sensitivity", 35);

        if (motionSupported) {
            detector.setSensitivity(sensitivity);
            sensorManager.registerListener(detector, accelerometer,
                    SensorManager.SENSOR_DELAY_UI);
        }

    }

}
