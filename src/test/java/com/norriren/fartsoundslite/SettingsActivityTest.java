/*
 * Checks the settings screen: each spinner or slider writes its value to the "settings"
 * preferences, and the other screens use it when they start. It also covers the language handed to
 * LocaleManager, the defaults button that clears stored values and reopens the screen, and
 * exporting a raw sound to a document picked through the create-document action. Every test begins
 * with Start.device(true), so both orientations and the accelerometer are present unless a test
 * turns one off.
 */
package com.norriren.fartsoundslite;

import static com.norriren.fartsoundslite.MainActivityTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocaleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        Start.device(true);
    }

    private static SettingsActivity open() {
        // Built fresh each time so the screen reads the preferences as they stand at that moment.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static void choose(Activity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        // Spinner selection callbacks are posted, so the value is saved only once the looper runs.
        idle(0);
    }

    @Test
    public void volumeIsSavedAndPlayedAtAFifth() {
        SettingsActivity settings = open();
        // Position 4 is the default; position 1 saves 2, and the sound board then plays at 2 / 5 =
        // 0.4.
        assertEquals(4, ((Spinner) settings.findViewById(R.id.spnVolume)).getSelectedItemPosition());
        choose(settings, R.id.spnVolume, 1);
        assertEquals(2, prefs.getInt("volume", -1));
        // Recorded after the settings screen is built, so player 0 is the one the sound board
        // creates.
        List<MediaPlayer> players = MainActivityTest.recordPlayers();
        Robolectric.buildActivity(SoundBoardActivity.class).setup().get().findViewById(R.id.btn3).performClick();
        assertEquals(0.4f, shadowOf(players.get(0)).getLeftVolume(), 0.001f);
    }

    @Test
    public void timerIsSavedInWholeSecondsAndShownInInstructions() {
        SettingsActivity settings = open();
        // Position 3 is the default; position 0 saves 1000 ms, which the main screen shows as "1
        // second."
        assertEquals(3, ((Spinner) settings.findViewById(R.id.spnTimer)).getSelectedItemPosition());
        choose(settings, R.id.spnTimer, 0);
        assertEquals(1000, prefs.getInt("timer", -1));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((TextView) main.findViewById(R.id.txtInstr)).getText().toString().contains("1 second."));
    }

    @Test
    public void orientationIsAppliedToEveryScreenAndHiddenWithoutBothOrientations() {
        SettingsActivity settings = open();
        // Position 1 saves 1 and turns this screen to user portrait at once; position 2 makes each
        // of the four activities ask for user landscape when built.
        choose(settings, R.id.spnOrient, 1);
        assertEquals(1, prefs.getInt("orient", -1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, settings.getRequestedOrientation());
        choose(settings, R.id.spnOrient, 2);
        for (Class<? extends Activity> type : List.of(MainActivity.class, SoundBoardActivity.class, AboutActivity.class, SettingsActivity.class)) {
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE,
                    Robolectric.buildActivity(type).setup().get().getRequestedOrientation());
        }
        // Removing landscape leaves the device with only portrait, so a newly opened screen hides
        // the spinner and its label.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SCREEN_LANDSCAPE, false);
        settings = open();
        assertEquals(android.view.View.GONE, settings.findViewById(R.id.spnOrient).getVisibility());
        assertEquals(android.view.View.GONE, settings.findViewById(R.id.txtOrient).getVisibility());
    }

    @Test
    public void languageGoesToLocaleManagerAndIsShownWhenReopened() {
        // Position 2 hands "es" to LocaleManager and a reopened screen selects position 2 again;
        // position 0 clears the app locales so the system's apply.
        choose(open(), R.id.spnLang, 2);
        assertEquals("es", app.getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags());
        assertEquals(2, ((Spinner) open().findViewById(R.id.spnLang)).getSelectedItemPosition());
        choose(open(), R.id.spnLang, 0);
        assertTrue(app.getSystemService(LocaleManager.class).getApplicationLocales().isEmpty());
    }

    /**
     * Runs with the Spanish resource qualifier, so the spinner, the button and the settings title
     * come from the Spanish strings.
     */
    @Test
    @Config(qualifiers = "es")
    public void spanishLocaleShowsSpanishText() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Aleatorio", ((Spinner) main.findViewById(R.id.spnSounds)).getSelectedItem());
        assertEquals("Usar", ((TextView) main.findViewById(R.id.btnUse)).getText());
        assertEquals("Ajustes", open().getTitle());
    }

    @Test
    public void defaultsResetAndReopenTheScreen() {
        // Seeds values for all four keys so the reset has something to remove.
        prefs.edit().putInt("timer", 1000).putInt("sensitivity", 80).putInt("volume", 2).putInt("orient", 1).commit();
        SettingsActivity settings = open();
        // The button removes the keys, finishes the screen and starts it again; the reopened one
        // shows the defaults: volume 4, timer 3, orientation 0 and sensitivity 35.
        settings.findViewById(R.id.btnDefaults).performClick();
        assertTrue(settings.isFinishing());
        for (String key : new String[] {"timer", "sensitivity", "volume", "orient"}) {
            assertFalse(prefs.contains(key));
        }
        Intent reopen = shadowOf(settings).getNextStartedActivity();
        settings = Robolectric.buildActivity(SettingsActivity.class, reopen).setup().get();
        assertEquals(4, ((Spinner) settings.findViewById(R.id.spnVolume)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) settings.findViewById(R.id.spnTimer)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) settings.findViewById(R.id.spnOrient)).getSelectedItemPosition());
        assertEquals(35, ((SeekBar) settings.findViewById(R.id.skbSensitivity)).getProgress());
    }

    /** Gives the device a document picker, as the system's create-document action. */
    private static void handleCreateDocument() {
        // Without this handler the export cannot start a picker and shows the SAFNotSupported
        // message instead.
        SoundBoardActivityTest.handle(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("audio/ogg"));
    }

    /** Opens the export menu and picks the entry with the given position. */
    private static AlertDialog export(Activity settings, int position) {
        // The export menu is the latest alert dialog; clicking the row at the given position picks
        // that sound, and idle(0) lets the choice be handled.
        settings.findViewById(R.id.btnExport).performClick();
        idle(0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = menu.getListView();
        list.performItemClick(list.getChildAt(position), position, position);
        idle(0);
        return menu;
    }

    @Test
    public void exportWritesTheRawSoundToTheChosenDocument() throws Exception {
        handleCreateDocument();
        SettingsActivity settings = open();
        // Entry 2 of the six asks the picker for a document titled sound3.ogg, so entry n suggests
        // sound(n+1).ogg.
        AlertDialog menu = export(settings, 2);
        assertEquals(6, menu.getListView().getCount());
        assertEquals(app.getString(R.string.export), shadowOf(menu).getTitle().toString());
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("sound3.ogg", picker.intent.getStringExtra(Intent.EXTRA_TITLE));

        File document = File.createTempFile("export", ".ogg");
        // Hands back a file URI as the picked document; the export must write the raw resource's
        // exact bytes there.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (InputStream in = app.getResources().openRawResource(R.raw.sound3)) {
            in.transferTo(raw);
        }
        assertArrayEquals(raw.toByteArray(), Files.readAllBytes(document.toPath()));
        document.delete();
    }

    @Test
    public void exportWithoutDocumentAppShowsMessageAgainAfterRecreate() {
        // No create-document handler is registered in this test.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        export(controller.get(), 0);
        String message = app.getString(R.string.SAFNotSupported);
        assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // After recreate the message dialog must be showing again with the same text.
        controller.recreate();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again.isShowing());
        assertEquals(message, shadowOf(again).getMessage());
    }

    @Test
    public void exportThatCannotBeWrittenShowsErrorSave() {
        handleCreateDocument();
        SettingsActivity settings = open();
        export(settings, 0);
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        // A result without data and one naming a content authority nothing serves each end in the
        // errorSave toast.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals(app.getString(R.string.errorSave), ShadowToast.getTextOfLatestToast());
        // Cleared so the second check cannot pass on the first toast.
        ShadowToast.reset();
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nobody/sound1.ogg")));
        assertEquals(app.getString(R.string.errorSave), ShadowToast.getTextOfLatestToast());
    }
}
