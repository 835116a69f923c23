/*
 * Base for the app's activities: it restarts the activity when the saved language changed while it
 * was in the background, and it reapplies the orientation setting whenever the window regains
 * focus.
 */
package com.norriren.fartsoundslite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

public class BaseActivity extends Activity {
    private SharedPreferences preferences;
    private int savedLanguage;
    private boolean hasFocused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("settings", MODE_PRIVATE);
        if(Build.VERSION.SDK_INT < 33)
            savedLanguage = preferences.getInt("lang", -1);
        hasFocused = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // hasFocused skips the first focus gain after onCreate, so these checks run only when
        // focus comes back; below API 33 the "lang" value read in onCreate is compared with the
        // current one.
        if(hasFocused && hasFocus){
            if(Build.VERSION.SDK_INT < 33 && savedLanguage != preferences.getInt("lang", -1)) {
                // Reopen activity
                startActivity(new Intent(this, this.getClass()));
                finish();
            }
            SettingsApplier.applyOrientation(this, preferences);
        }
        hasFocused = true;
    }
}
