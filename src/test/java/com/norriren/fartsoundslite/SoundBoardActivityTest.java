/*
 * Covers the sound board, the options menus of the main screen and the board, the about screen,
 * and a device with no accelerometer, where the main screen hands over to the sound board. Links
 * and pickers resolve only after handle has registered a matching activity, so a test can check
 * both the missing-app path and the started intent. next reads the last intent an activity
 * started, as a class name for screens and as the data string for links.
 */
package com.norriren.fartsoundslite;

import static com.norriren.fartsoundslite.MainActivityTest.SOUNDS;
import static com.norriren.fartsoundslite.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The sound board, the menus, the about screen and a device without an accelerometer. */
@RunWith(RobolectricTestRunner.class)
public class SoundBoardActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE);

    /** Gives the device an app that opens the intent, as a browser or store would. */
    static void handle(Intent intent) {
        // A made-up package and class are enough, since the shadow package manager only needs some
        // match for the intent to resolve.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Handler";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Explicit intents name a class; links have no component, so their URI is returned
        // instead.
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
    }

    @Test
    public void withoutAccelerometerMainHandsOverToSoundBoardWhichShowsAboutDialog() throws Exception {
        // Without the accelerometer feature the launch activity finishes at once and starts the
        // sound board, whose intent is reused below.
        Start.device(false);
        Activity main = Start.launch();
        assertTrue(main.isFinishing());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SoundBoardActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(SoundBoardActivity.class, intent).setup();
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        // The board's about dialog shows the no-accelerometer note; after OK a second start shows
        // no new dialog, so the count stays at 1.
        assertEquals(View.VISIBLE, about.findViewById(R.id.txtNoAccel).getVisibility());
        about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Robolectric.buildActivity(SoundBoardActivity.class, intent).setup();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With no accelerometer the timer and sensitivity controls and their labels are hidden in
        // settings.
        for (int id : new int[] {R.id.txtTimer, R.id.spnTimer, R.id.txtSensitivity, R.id.skbSensitivity}) {
            assertEquals(View.GONE, settings.findViewById(id).getVisibility());
        }
        Activity about2 = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(View.VISIBLE, about2.findViewById(R.id.txtNoAccel).getVisibility());
    }

    @Test
    public void sevenButtonsPlayTheirSoundsAndBPlaysARandomOne() {
        Start.device(true);
        List<MediaPlayer> players = MainActivityTest.recordPlayers();
        prefs.edit().putInt("volume", 3).commit();
        Activity board = Robolectric.buildActivity(SoundBoardActivity.class).setup().get();
        // With an accelerometer, the first start only records "soundBoardHasRan" and shows no
        // dialog.
        assertTrue(prefs.getBoolean("soundBoardHasRan", false));
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        String[] sounds = app.getResources().getStringArray(R.array.sounds);
        int[] buttons = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7};
        // Labels follow the sounds string array; button 1 plays a random sound and button i+1
        // plays sound i, each on a new player at 3 / 5 = 0.6.
        for (int i = 0; i < 7; i++) {
            Button button = board.findViewById(buttons[i]);
            assertEquals(sounds[i], button.getText());
            button.performClick();
            int played = shadowOf(players.get(i)).getSourceResId();
            assertTrue(i == 0 ? SOUNDS.contains(played) : played == SOUNDS.get(i - 1));
            assertEquals(0.6f, shadowOf(players.get(i)).getLeftVolume(), 0.001f);
            assertTrue(players.get(i).isPlaying());
        }
        board.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
        // The repeated B event adds no player, so one random play brings the total to 8.
        board.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 1));
        assertEquals(8, players.size());
        assertTrue(SOUNDS.contains(shadowOf(players.get(7)).getSourceResId()));
        // 1000 ms is past the 300 ms sound length, so all eight players must be released.
        idle(1000);
        for (MediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // With the music stream at 0, a button shows the muted toast.
        board.findViewById(R.id.btn2).performClick();
        assertEquals(app.getString(R.string.muted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menusOpenAboutSettingsSoundBoardAndStore() {
        Start.device(true);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity board = Robolectric.buildActivity(SoundBoardActivity.class).setup().get();
        // The board's own menu item is hidden and disabled on the board, but shown on the main
        // screen, where it opens the board.
        Menu boardMenu = Start.menu(board);
        assertFalse(boardMenu.findItem(R.id.itmSoundBoard).isVisible());
        assertFalse(boardMenu.findItem(R.id.itmSoundBoard).isEnabled());
        Menu mainMenu = Start.menu(main);
        assertTrue(mainMenu.findItem(R.id.itmSoundBoard).isVisible());
        main.onOptionsItemSelected(mainMenu.findItem(R.id.itmSoundBoard));
        assertEquals(SoundBoardActivity.class.getName(), next(main));

        String store = app.getString(R.string.storeLink);
        Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(store));
        // Both menus open about and settings; buy full shows linkError while nothing handles the
        // store link and opens the link once something does.
        for (Activity activity : new Activity[] {main, board}) {
            Menu menu = Start.menu(activity);
            activity.onOptionsItemSelected(menu.findItem(R.id.itmAbout));
            assertEquals(AboutActivity.class.getName(), next(activity));
            activity.onOptionsItemSelected(menu.findItem(R.id.itmSettings));
            assertEquals(SettingsActivity.class.getName(), next(activity));
            ShadowToast.reset();
            activity.onOptionsItemSelected(menu.findItem(R.id.itmBuyFull));
            assertEquals(app.getString(R.string.linkError), ShadowToast.getTextOfLatestToast());
            handle(storeIntent);
            activity.onOptionsItemSelected(menu.findItem(R.id.itmBuyFull));
            assertEquals(store, next(activity));
            // Removing the handler lets the next loop pass start again without one.
            shadowOf(app.getPackageManager()).removeResolveInfosForIntent(storeIntent, "other.app");
        }
    }

    @Test
    public void aboutScreenShowsVersionAndWebsiteButtonOnlyWithABrowser() {
        Start.device(true);
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(app.getString(R.string.about), about.getTitle());
        assertEquals("Version 1.4", ((TextView) about.findViewById(R.id.txtVersion)).getText());
        // With no browser registered the website button is hidden and the text shown; with one,
        // the text hides and the button opens the site.
        assertEquals(View.GONE, about.findViewById(R.id.btnWebsite).getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.txtWebsite).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.txtNoAccel).getVisibility());

        String site = app.getString(R.string.ojanenSite);
        handle(new Intent(Intent.ACTION_VIEW, Uri.parse(site)));
        about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(View.GONE, about.findViewById(R.id.txtWebsite).getVisibility());
        about.findViewById(R.id.btnWebsite).performClick();
        assertEquals(site, next(about));
    }
}
