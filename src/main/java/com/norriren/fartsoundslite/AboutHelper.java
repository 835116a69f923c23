/*
 * Builds the about dialog and opens external links. showAboutDialog inflates the about layout and
 * swaps the website button for plain text when no app can open the site. It adds a note when the
 * device has no accelerometer, and it shows the dialog only while the "eula" preference is false;
 * pressing OK stores true. getStoreIntent and startLinkSafely work together so that a store link
 * shows a toast instead of failing when nothing can handle it.
 */
package com.norriren.fartsoundslite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

class AboutHelper {
	
	static Dialog showAboutDialog(final Context context, final SharedPreferences preferences){
		LayoutInflater inflater = LayoutInflater.from(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View layout = inflater.inflate(R.layout.activity_about, null);
		Button btnWebsite = (Button)layout.findViewById(R.id.btnWebsite);
        final Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.ojanenSite)));
        // Below API 11 the background is set to the inverse of the text color so the text stays
        // readable; a text color of rgb(200, 200, 200) gives a background of rgb(55, 55, 55).
        if(Build.VERSION.SDK_INT < 11){
			TextView txtWebsite = (TextView)layout.findViewById(R.id.txtWebsite);
			int color = txtWebsite.getCurrentTextColor();
			layout.setBackgroundColor(Color.rgb(255-Color.red(color), 255-Color.green(color), 255-Color.blue(color)));
		}
        // resolveActivity returns null when no installed app can handle the link, so starting it
        // would fail.
        if(websiteIntent.resolveActivity(context.getPackageManager()) == null){
        	btnWebsite.setVisibility(Button.GONE);
        	layout.findViewById(R.id.txtWebsite).setVisibility(TextView.VISIBLE);
        } else {
            btnWebsite.setOnClickListener(new View.OnClickListener(){
    			
    			@Override
    			public void onClick(View v) {
    				context.startActivity(websiteIntent);
    			}});
        }
		
		if(Build.VERSION.SDK_INT >= 8 && !CompatUtils.hasFeature(context.getPackageManager(), PackageManager.FEATURE_SENSOR_ACCELEROMETER))
			layout.findViewById(R.id.txtNoAccel).setVisibility(TextView.VISIBLE);
		((TextView)layout.findViewById(R.id.txtVersion)).setText(context.getString(R.string.version, "1.4"));
        builder.setView(layout);
		builder.setTitle(context.getString(R.string.about));
		builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface di, int arg1) {
				SharedPreferences.Editor edit = preferences.edit();
		        edit.putBoolean("eula", true);
		        // commit writes synchronously on old APIs; from API 9 apply is used through
		        // CompatUtils and the write happens in the background.
		        if(Build.VERSION.SDK_INT < 9){
					edit.commit();
				} else {
					CompatUtils.applyEdits(edit);
				}
			}});
		// The builder is filled in either way, but the dialog is shown and returned only while the
		// flag is unset, so callers get null once the EULA is accepted.
		if(!preferences.getBoolean("eula", false)){
            return builder.show();
        } else return null;
	}
	
	static Intent getStoreIntent(Context context){
		return new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.storeLink)));
	}
	
	static void startLinkSafely(Intent linkIntent, Context context){
		if(linkIntent.resolveActivity(context.getPackageManager()) == null){
			Toast.makeText(context, context.getString(R.string.linkError), Toast.LENGTH_SHORT).show();
		} else {
			context.startActivity(linkIntent);
		}
	}

}
