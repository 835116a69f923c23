package com.norriren.fartsoundslite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.LocaleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.LocaleList;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

/**
 * This class has methods that are for newer versions of Android and would not compile or cause
 * VerifyErrors on older versions. They must be located in this class because the methods have
 * annotations for newer versions of the SDK.
 */
class CompatUtils {
	/**
	 * Held as Object so this class's field does not name AudioAttributes, which older APIs lack.
	 */
	private static Object audioAttributes = null;

	@TargetApi(33)
	static String getAppLocales(Context context) {
		LocaleManager localeManager = context.getSystemService(LocaleManager.class);
		return localeManager.getApplicationLocales().toLanguageTags();
	}

    /**
     * Disables action bar touch focus on API 26 and above.
     * @param activity the activity that runs the UI with the action bar to disable touch focus on
     */
	@TargetApi(26)
    static void disableActionBarTouchFocus(Activity activity){
		try {
			int actionBarContainerId = activity.getResources().getIdentifier("action_bar_container", "id", "android");
			int actionBarId = activity.getResources().getIdentifier("action_bar", "id", "android");
			// getIdentifier returns 0 when the system has no such id, so each lookup is skipped in
			// that case.
			if(actionBarContainerId != 0)
				((ViewGroup) activity.findViewById(actionBarContainerId)).setTouchscreenBlocksFocus(false);
			if(actionBarId != 0)
				((ViewGroup) activity.findViewById(actionBarId)).setTouchscreenBlocksFocus(false);
		}
		catch (Exception ignored){}
	}

	@TargetApi(33)
	static void setAppLanguage(Context context, int lang) {
		// 1 selects English, 2 Spanish, and any other value clears the app locales so the system
		// language is used.
		if(lang == 1) {
			LocaleManager localeManager = context.getSystemService(LocaleManager.class);
			localeManager.setApplicationLocales(LocaleList.forLanguageTags("en"));
		}
		else if(lang == 2) {
			LocaleManager localeManager = context.getSystemService(LocaleManager.class);
			localeManager.setApplicationLocales(LocaleList.forLanguageTags("es"));
		}
		else {
			LocaleManager localeManager = context.getSystemService(LocaleManager.class);
			localeManager.setApplicationLocales(LocaleList.getEmptyLocaleList());
		}
	}
	
	/**
	 * Executes the {@code apply()} method on SharedPreferences.Editor on
	 * devices that support it (API 9 and above).
	 * @param editor the editor to call the {@code apply()} method on
	 */
	@TargetApi(9)
	static void applyEdits(SharedPreferences.Editor editor){
		editor.apply();
	}
	
	/**
	 * Sets the <code>Configuration</code>'s locale to the provided <code>Locale</code>.
	 * @param config the current <code>Configuration</code>
	 * @param locale the new <code>Locale</code> to use in the <code>Configuration</code>
	 */
	@TargetApi(17)
	static void setConfigLocale(Configuration config, Locale locale){
		if(Build.VERSION.SDK_INT < 33)
			config.setLocale(locale);
	}
	
	/**
	 * Sets the <code>MediaPlayer</code>'s audio usage as a media source on API 21 and above.
	 * @param player the MediaPlayer to set the audio usage of
	 */
	@TargetApi(21)
	static void setPlayerAudioUsage(MediaPlayer player){
		// One attributes object is built lazily and shared by all players.
		if(audioAttributes == null)
			audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build();
		player.setAudioAttributes((AudioAttributes)audioAttributes);
	}
	
	/**
	 * Sets the action to show if there is room on API 11 and above.
	 * @param item the MenuItem to show as an action
	 */
	@TargetApi(11)
	static void showAsAction(MenuItem item){
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}
	
	/**
	 * Sets the View as the label for the View with the given id
	 * @param labelView the View that labels the other one
	 * @param labeledViewId the id of the View that is labeled
	 */
	@TargetApi(17)
	static void setLabelForView(View labelView, int labeledViewId){
		labelView.setLabelFor(labeledViewId);
	}
	
	/**
	 * Checks if the device has the feature requested, such as device accelerometers
	 * @param pm the PackageManager to check for features in
	 * @param feature the name of the feature to check if the device has
	 * @return true if the device has the feature, false if not
	 */
	@TargetApi(5)
	static boolean hasFeature(PackageManager pm, String feature){
		return pm.hasSystemFeature(feature);
	}

}
