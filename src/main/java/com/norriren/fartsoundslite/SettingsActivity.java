/*
 * Settings screen whose controls write to the "settings" preferences: volume, shake timer,
 * sensitivity, orientation and, below API 33, language, while on API 33 and up language goes to
 * CompatUtils.setAppLanguage. Each spinner saves its value as soon as it is selected, and the
 * defaults button and a language change below API 33 restart the activity so every control
 * reloads. The export button opens a context menu of sounds; picking one stores its raw resource
 * name in selectedSoundFile and starts a create-document request, and onActivityResult copies that
 * raw resource into the returned document. A message dialog's text is kept across recreation
 * through the instance state.
 */
package com.norriren.fartsoundslite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class SettingsActivity extends Activity {

    /**
     * Editor shared by all listeners here; commitPrefs writes what they put into it.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Raw resource name picked in the context menu; createExportIntent uses it for the title and
     * onActivityResult for the copy, so it must be set before the request starts.
     */
    private String selectedSoundFile;
    /**
     * Text of the last message dialog, saved in onSaveInstanceState while that dialog shows.
     */
    private String dialogText;
    private int volume;
    private AlertDialog dialog;

    // Named as a string because Intent.ACTION_CREATE_DOCUMENT exists only from API 19.
    private String createDocumentAction = "android.intent.action.CREATE_DOCUMENT";

    /**
     * Builds a request for an openable audio/ogg document titled with the selected name plus
     * ".ogg", e.g. a file name "x" gives "x.ogg"; the action is a parameter so onCreate can test
     * either action name.
     */
    private Intent createExportIntent(String action) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/ogg");
        intent.putExtra(Intent.EXTRA_TITLE, selectedSoundFile + ".ogg");
        return intent;
    }

    /**
     * commit below API 9, CompatUtils.applyEdits otherwise.
     */
    private void commitPrefs() {
        if (Build.VERSION.SDK_INT < 9) {
            prefsEditor.commit();
        } else {
            CompatUtils.applyEdits(prefsEditor);
        }
    }

    /**
     * Static so MainActivity reuses it for its own slider; the activity's layout must hold
     * txtSensitivity and skbSensitivity. With an accelerometer, or below API 8, the slider starts
     * at the saved value, default 35, and saves user moves; otherwise both views are hidden.
     */
    static void setupSensitivitySlider(SharedPreferences prefs, Activity activity) {

        final SharedPreferences.Editor editor = prefs.edit();

        final int sensitivity = prefs.getInt("sensitivity", 35);

        final TextView sensLabel = (TextView) activity.findViewById(R.id.txtSensitivity);

        final SeekBar sens = (SeekBar) activity.findViewById(R.id.skbSensitivity);

        if (android.os.Build.VERSION.SDK_INT < 8
                || CompatUtils.hasFeature(activity.getPackageManager(),
                PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {

            sens.setProgress(sensitivity);


            sens.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Only user moves that differ from the stored value are written, so the
                    // setProgress call above and repeated positions cause no write.
                    if (prefs.getInt("sensitivity", 35) != progress) {
                        if (fromUser) {
                            editor.putInt("sensitivity", progress);
                            if (android.os.Build.VERSION.SDK_INT < 9) {
                                editor.commit();
                            } else {
                                CompatUtils.applyEdits(editor);
                            }
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }

            });

        } else {
            sensLabel.setVisibility(View.GONE);
            sens.setVisibility(View.GONE);
        }
    }

    /**
     * True below API 13, otherwise only when both portrait and landscape are reported; onCreate
     * hides the orientation choice when false.
     */
    static boolean supportsOrientationControl(Activity activity) {
        return android.os.Build.VERSION.SDK_INT < 13
                || (CompatUtils.hasFeature(activity.getPackageManager(),
                PackageManager.FEATURE_SCREEN_PORTRAIT) && CompatUtils.hasFeature(
                activity.getPackageManager(), PackageManager.FEATURE_SCREEN_LANDSCAPE));
    }

    /**
     * Shows a dialog with only an OK button and records its text so onSaveInstanceState can keep
     * it.
     */
    private void showMessageDialog(String text) {
        dialog = new AlertDialog.Builder(this)
                .setMessage(text).setPositiveButton(R.string.ok, null)
                .show();
        dialogText = text;
    }

    /**
     * Request code 0 is the export started from the context menu. The returned URI is opened for
     * writing and the raw sound named by selectedSoundFile is copied into it in 1024-byte chunks;
     * an IOException or NullPointerException, e.g. from a result with no data URI, shows the
     * errorSave toast instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                InputStream sourceFileStream = null;
                ParcelFileDescriptor pfd = null;
                FileOutputStream fileOutputStream = null;
                try {
                    final Uri uri = Uri.parse(resultData.getData().toString());
                    sourceFileStream = getResources()
                            .openRawResource(
                                    getResources().getIdentifier(selectedSoundFile, "raw",
                                            getPackageName()));
                    pfd = getContentResolver().openFileDescriptor(uri, "w");

                    fileOutputStream =
                            new FileOutputStream(pfd.getFileDescriptor());
                    byte buf[] = new byte[1024];

                    int len;
                    // read returns -1 at the end of the stream, which ends the loop.
                    while ((len = sourceFileStream.read(buf)) > 0) {
                        fileOutputStream.write(buf, 0, len);
                    }
                    sourceFileStream.close();
                    fileOutputStream.close();
                    pfd.close();
                } catch (IOException | NullPointerException e) {
                    Toast.makeText(this,
                            getString(R.string.errorSave),
                            Toast.LENGTH_SHORT).show();
                } finally {
                    // What an error left open is closed here; closing a second time does nothing.
                    try {
                        if (sourceFileStream != null) {
                            sourceFileStream.close();
                        }
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                        if (pfd != null) {
                            pfd.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }
    }


    /**
     * Maps the clicked title back to its index in R.array.sounds and takes the same index in
     * R.array.soundFiles, so the two arrays must line up entry by entry; e.g. the third title
     * listed is index 3 and selects soundFiles[3]. When no app resolves the request, a message
     * dialog is shown instead.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        final List<String> soundNames = Arrays.asList(getResources().getStringArray(R.array.sounds));
        selectedSoundFile = getResources().getStringArray(R.array.soundFiles)[soundNames.indexOf(item.getTitle())];

        Intent intent = createExportIntent(createDocumentAction);
        if (intent.resolveActivity(getPackageManager()) != null) {

            // Request code 0 is the one onActivityResult checks for.
            startActivityForResult(intent, 0);
        } else {
            showMessageDialog(getString(R.string.SAFNotSupported));
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);

        volume = prefs.getInt("volume", 5);

        final int savedOrient = prefs.getInt("orient", 0);

        final int initialLang;

        SettingsApplier.applyOrientation(this, prefs);
        SettingsApplier.applySavedLanguage(this, prefs, R.string.settings);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // After recreation, a message dialog that was showing is opened again with the saved text.
        if (savedInstanceState != null) {
            dialogText = savedInstanceState.getString("genericDialogText");
            if (dialogText != null) {
                showMessageDialog(dialogText);
            }
        }

        prefsEditor = prefs.edit();
        commitPrefs();
        Spinner volumeSpinner = ((Spinner) findViewById(R.id.spnVolume));
        final Spinner orientSpinner = ((Spinner) findViewById(R.id.spnOrient));
        Spinner timerSpinner = ((Spinner) findViewById(R.id.spnTimer));
        TextView txtOrient = (TextView) findViewById(R.id.txtOrient);
        Button defaultsButton = (Button) findViewById(R.id.btnDefaults);
        final Button exportButton = (Button) findViewById(R.id.btnExport);


        if (android.os.Build.VERSION.SDK_INT >= 17) {
            CompatUtils.setLabelForView(findViewById(R.id.txtSensitivity),
                    R.id.skbSensitivity);
            CompatUtils.setLabelForView(findViewById(R.id.txtTimer),
                    R.id.spnTimer);
            CompatUtils.setLabelForView(findViewById(R.id.txtVolume),
                    R.id.spnVolume);
            CompatUtils.setLabelForView(txtOrient, R.id.spnOrient);
            CompatUtils.setLabelForView(findViewById(R.id.txtLang),
                    R.id.spnLang);
        }

        // Below API 19 the export button is hidden when no app handles the create-document
        // action. From API 19 it stays visible, and an unresolvable intent leads to the
        // SAFNotSupported message.
        if (android.os.Build.VERSION.SDK_INT < 19) {
            Intent intent = createExportIntent(createDocumentAction);
            if (intent.resolveActivity(getPackageManager()) == null) {
                exportButton.setVisibility(View.GONE);
            }
        } else {
            Intent intent = createExportIntent(
                    Intent.ACTION_CREATE_DOCUMENT);
            if (intent.resolveActivity(getPackageManager()) != null) {
                createDocumentAction = Intent.ACTION_CREATE_DOCUMENT;
            }
        }

        if (!supportsOrientationControl(this)) {
            orientSpinner.setVisibility(View.GONE);
            txtOrient.setVisibility(View.GONE);
        }

        // Removes the stored timer, sensitivity, volume and orientation so their defaults apply;
        // below API 33 a stored language is set to 0, the system language, rather than removed.
        // The activity then restarts itself so every control reloads.
        defaultsButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                prefsEditor.remove("timer");
                prefsEditor.remove("sensitivity");
                prefsEditor.remove("volume");
                prefsEditor.remove("orient");
                if (Build.VERSION.SDK_INT < 33) {
                    if (prefs.getInt("lang", -1) != -1) {
                        prefsEditor.putInt("lang", 0);
                    }
                }
                commitPrefs();
                startActivity(new Intent(SettingsActivity.this, SettingsActivity.class));
                finish();
            }
        });

        orientSpinner.setSelection(savedOrient);

        orientSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Orientation is saved and applied to this screen at once.
                prefsEditor.putInt("orient", orientSpinner
                        .getSelectedItemPosition());
                commitPrefs();
                SettingsApplier.applyOrientation(
                        SettingsActivity.this, prefs);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Positions start at 0 while the saved volume is one higher, so the default 5 selects
        // position 4.
        volumeSpinner.setSelection(volume - 1);

        volumeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                // The saved value is parsed from the item text, not taken from the position.
                volume = Integer.parseInt(volumeSpinner.getSelectedItem()
                        .toString());
                prefsEditor.putInt("volume", volume);
                commitPrefs();

            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });

        if (android.os.Build.VERSION.SDK_INT < 8
                || CompatUtils.hasFeature(getPackageManager(),
                PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
            // Position n stands for n+1 seconds: the default 4000 gives 4000/1000 - 1 = 3, and
            // selecting position 3 saves (3+1)*1000 = 4000.
            timerSpinner.setSelection((prefs.getInt("timer", 4000) / 1000) - 1);

            timerSpinner
                    .setOnItemSelectedListener(new OnItemSelectedListener() {

                        public void onItemSelected(AdapterView<?> parent,
                                                   View view, int position, long id) {

                            prefsEditor.putInt("timer", (position + 1) * 1000);
                            commitPrefs();
                        }

                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });
        } else {
            timerSpinner.setVisibility(View.GONE);
            findViewById(R.id.txtTimer)
                    .setVisibility(View.GONE);
        }
        setupSensitivitySlider(prefs, this);
        // The export button opens its registered context menu on a plain click as well.
        registerForContextMenu(exportButton);

        exportButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                openContextMenu(v);
            }
        });

        Spinner langSpinner = (Spinner) findViewById(R.id.spnLang);

        // Position 0 follows the system language, 1 is English, 2 is Spanish.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            // App locales are lowercased and matched by substring, Spanish first, so any value
            // containing "es" selects 2 even if "en" is also present.
            String currentLanguages = CompatUtils.getAppLocales(this).toLowerCase();
            if (currentLanguages.contains("es")) {
                initialLang = 2;
                langSpinner.setSelection(2);
            } else if (currentLanguages.contains("en")) {
                initialLang = 1;
                langSpinner.setSelection(1);
            } else {
                initialLang = 0;
                langSpinner.setSelection(0);
            }
        } else {
            // A missing "lang" is stored as -1 and shown as 0, the system language.
            int savedLang = prefs.getInt("lang", -1);
            initialLang = savedLang == -1 ? 0 : savedLang;
            langSpinner.setSelection(initialLang);
        }

        langSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Only a change away from initialLang acts. API 33 and up hand the position to
                // CompatUtils.setAppLanguage; older versions save it and restart this screen,
                // whose onCreate applies the saved language.
                if (initialLang != position) {
                    if (android.os.Build.VERSION.SDK_INT >= 33) {
                        CompatUtils.setAppLanguage(SettingsActivity.this, position);
                    } else {
                        prefsEditor.putInt("lang", position);

                        if (android.os.Build.VERSION.SDK_INT >= 9) {
                            CompatUtils.applyEdits(prefsEditor);
                        } else {
                            prefsEditor.commit();
                        }

                        startActivity(new Intent(SettingsActivity.this, SettingsActivity.class));
                        finish();
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        if (android.os.Build.VERSION.SDK_INT >= 26) {
            CompatUtils.disableActionBarTouchFocus(this);
        }
    }

    /**
     * Lists every sound title except entry 0 under the export header; onContextItemSelected maps
     * the clicked title back to its file.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.export);

        // The first entry is the random choice, which has no file to export.
        for (int i = 1; i < getResources().getStringArray(R.array.sounds).length; i++) {

            menu.add(getResources().getStringArray(R.array.sounds)[i]);
        }

    }

    /**
     * The text is saved only while the dialog shows, so a dismissed dialog is not reopened after
     * recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (dialog != null && (dialog.isShowing())) {
            outState.putString("genericDialogText", dialogText);
        }
    }

}
