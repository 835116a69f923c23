/*
 * Shows the about screen, applying the saved language and orientation from the "settings"
 * preferences before the activity is created. It fills in a version label and offers a button that
 * opens a web address from a string resource. When no app can handle that address, the button
 * gives way to a plain text view, and from API 8 a notice appears when no accelerometer is
 * reported.
 */
package com.norriren.fartsoundslite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);

        // Both settings are applied before super.onCreate and setContentView, so they are already
        // set when the layout is built.
        SettingsApplier.applySavedLanguage(this, prefs, R.string.about);
        SettingsApplier.applyOrientation(this, prefs);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        ((TextView) findViewById(R.id.txtVersion)).setText(getString(R.string.version, "1.4"));

        final Button btnWebsite = (Button) findViewById(R.id.btnWebsite);
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.ojanenSite)));

        // Without a browser, show the address as text instead of a button.
        if (intent.resolveActivity(getPackageManager()) == null) {
            btnWebsite.setVisibility(View.GONE);
            findViewById(R.id.txtWebsite).setVisibility(View.VISIBLE);
        } else {
            btnWebsite.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    startActivity(intent);
                }
            });
        }

        // The feature check runs only from API 8, so older devices never show the no-accelerometer
        // notice.
        if (android.os.Build.VERSION.SDK_INT >= 8) {
            if (!CompatUtils.hasFeature(getPackageManager(),
                    PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
                findViewById(R.id.txtNoAccel).setVisibility(View.VISIBLE);
            }
        }

        if (android.os.Build.VERSION.SDK_INT >= 26) {
            CompatUtils.disableActionBarTouchFocus(this);
        }
    }

}
