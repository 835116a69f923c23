/*
 * Sets up a simulated device and launches the app as a launcher would, and its start test prints
 * the screen as text: the title, visible views, visible menu items and any dialog showing over it.
 * The other test classes reuse device, launch and menu, and call device before building any
 * activity.
 */
package com.norriren.fartsoundslite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start: does the launcher's part under Robolectric, the app's host on these machines. It sets
 * up what a phone with an accelerometer and both screen orientations has, starts the manifest's
 * launch activity and prints what the screen shows. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** What a device gives: its features, its accelerometer, a music volume and codecs for the sounds. */
    static void device(boolean accelerometer) {
        Application app = RuntimeEnvironment.getApplication();
        // The feature and the sensor come from one flag, so the app gets the same answer whichever
        // it checks.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, accelerometer);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SCREEN_PORTRAIT, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SCREEN_LANDSCAPE, true);
        if (accelerometer) {
            shadowOf((SensorManager) app.getSystemService(Application.SENSOR_SERVICE))
                    .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        ((AudioManager) app.getSystemService(Application.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // Every source reports 300 ms with no preparation delay, so a 1000 ms wait finds playback
        // done; the music volume of 7 set just before keeps the muted toast away.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /** Starts the activity that the launcher would, from the manifest's launch intent. */
    static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Takes the manifest's launch intent and loads its class by name, so the activity started
        // here is whichever the manifest names.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        device(true);
        Activity activity = launch();
        System.out.println("== " + activity.getTitle() + " ==");
        // android.R.id.content holds the activity's own layout without the window decor.
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
        Menu menu = menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                System.out.println("menu: " + menu.getItem(i).getTitle());
            }
        }
        // The latest dialog may already be closed, so it prints only while showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog over it ==");
            print(dialog.getWindow().getDecorView(), "");
        }
    }

    /** The options menu as the activity fills it. */
    static Menu menu(Activity activity) {
        // A PopupMenu supplies an empty Menu that the activity fills as it would its options menu,
        // with no action bar needed.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    static void print(View view, String indent) {
        // A hidden view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getClass().getSimpleName();
        if (view instanceof Spinner) {
            System.out.println(indent + name + ": " + ((Spinner) view).getSelectedItem());
        } else if (view instanceof SeekBar) {
            System.out.println(indent + name + ": " + ((SeekBar) view).getProgress());
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(indent + name + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children keep the parent's indent, so the printed tree stays flat.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
