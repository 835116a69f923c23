/*
 * Applies the stored "orient" and "lang" preferences to an activity. Orientation 0 lets the system
 * decide, 1 locks portrait and 2 locks landscape, using the user or sensor variant the running API
 * offers; other values leave the orientation unchanged. Language is applied only below API 33:
 * applySavedLanguage maps 1 to English, 2 to Spanish and 0 to the device default. setLocale
 * rewrites the resources' configuration only when its language differs from the target.
 */
package com.norriren.fartsoundslite;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

class SettingsApplier {
	
	static void applyOrientation(Activity activity, SharedPreferences preferences){
		// Nothing changes when SettingsActivity.supportsOrientationControl returns false.
		if(SettingsActivity.supportsOrientationControl(activity))
			switch(preferences.getInt("orient", 0)){
				case 0:
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					break;
				case 1:
					if(Build.VERSION.SDK_INT >= 9){
						if(Build.VERSION.SDK_INT >= 18)
							activity.setRequestedOrientation(
									ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
						else activity.setRequestedOrientation(
								ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					} else activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				case 2:
					if(Build.VERSION.SDK_INT >= 9){
						if(Build.VERSION.SDK_INT >= 18)
							activity.setRequestedOrientation(
									ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
						else activity.setRequestedOrientation(
								ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					} else activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
			}
	}
	
	/**
	 * Sets the right locale to be used by activity to show.
	 * Sets the title of activity to string with stringID below API 33 if stringID is not -1.
	 * @param activity the activity to change languages of
	 * @param preferences the SharedPreferences to load the preference value from
	 * @param stringID the string ID to find string to update title
	 */
	static void applySavedLanguage(Activity activity, SharedPreferences preferences, int stringID){
		if(Build.VERSION.SDK_INT < 33)
			switch(preferences.getInt("lang", -1)){
				case 2:
					setLocale(activity,"es");
	
					if(stringID != -1)
						activity.setTitle(stringID);
					break;
				case 1:
					setLocale(activity,"en");
	
					if(stringID != -1)
						activity.setTitle(stringID);
					break;
				case 0:
					setLocale(activity,"");
	
					if(stringID != -1)
						activity.setTitle(stringID);
	
					// The 0 choice is reset to -1 with a synchronous commit. Once the default
					// locale is applied, later calls skip the switch, and a read right after this
					// one already sees -1.
					preferences.edit().putInt("lang", -1).commit();
					break;
			}
	}
	static void setLocale(Activity activity, String languageCode)
	{
		if(Build.VERSION.SDK_INT < 33) {

			String defaultLanguage = Locale.getDefault().getLanguage();

			Resources resources = activity.getResources();
			Configuration config = resources.getConfiguration();
			DisplayMetrics dm = resources.getDisplayMetrics();
			// An empty languageCode means the device default language. The update is skipped when
			// the configuration already has the target language: a config of "es" with code "" and
			// default "en" switches to new Locale("en"), while a config of "en" does nothing.
			if((!languageCode.equals("") && !config.locale.getLanguage().equals(languageCode)) || (languageCode.equals("") && !config.locale.getLanguage().equals(defaultLanguage))) {
				Locale locale;
				if(languageCode.equals(""))
					locale = new Locale(defaultLanguage);
				else
					locale = new Locale(languageCode);
				if (Build.VERSION.SDK_INT >= 17)
					CompatUtils.setConfigLocale(config, locale);
				else {
					config.locale = locale;
				}
				resources.updateConfiguration(config, dm);
			}
		}
	}

}
