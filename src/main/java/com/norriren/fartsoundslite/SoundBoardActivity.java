/*
 * Shows seven sound buttons labelled from the sounds array; each plays the matching entry of
 * soundFiles, and the first button and the B key pick a random index from 1 to 6. onCreate records
 * that the board has run. On devices without an accelerometer it shows the about dialog until the
 * EULA is accepted, and onDestroy dismisses that dialog. The options menu hides its own entry and
 * offers about, settings and a store link.
 */
package com.norriren.fartsoundslite;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.Random;

/**
 * Contains the sound board which has the buttons for the user to use to play fart sounds
 */
public class SoundBoardActivity extends BaseActivity {
	
	/**
	 * Plays the sound with the given index from soundFiles
	 * @param index the index of the sound to play
	 */
	private void playSound(int index){
		// The raw resource is looked up by the file name in soundFiles, so index must fall within
		// that array (0 to 6 here). Each call builds its own player, which releases itself on
		// completion, so sounds can overlap.
		MediaPlayer player = MediaPlayer.create(context, getResources().getIdentifier(soundFiles[index], "raw", getPackageName()));
		if(Build.VERSION.SDK_INT >= 21) CompatUtils.setPlayerAudioUsage(player);
		// The volume preference defaults to 5 and is divided by 5, so 5 plays at full volume and 3
		// at 0.6.
		int vol = preferences.getInt("volume", 5);
		player.setVolume(vol/5.0F, vol/5.0F);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

			@Override
			public void onCompletion(MediaPlayer player) {
				player.release();
				
			}});
		player.start();
		AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        // The toast warns that the sound is inaudible because the media stream volume is zero.
        if(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0){
		    Toast.makeText(this, getResources().getString(R.string.muted), Toast.LENGTH_SHORT).show();
        }
	}
	
	
	/**
	 * The context for this activity and other app components
	 */
	final Context context = this;
	
	/**
	 * The list of files of the sounds
	 */
	String[] soundFiles;
	
	/**
	 * Whether the activity is paused or not
	 */
	private boolean paused;
	
	/**
	 * The about dialog shown on devices without an accelerometer until the EULA is accepted
	 */
	private Dialog eulaDialog;
	
	/**
	 * The shared preferences that stores settings such as language and volume.
	 */
	private SharedPreferences preferences;
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only the first key-down of B plays a sound; repeats from holding the key and the key-up
        // are ignored, and the event still goes on to the default handling.
        if( event.getKeyCode() == KeyEvent.KEYCODE_B && event.getRepeatCount() == 0){
            if(event.getAction() == KeyEvent.ACTION_DOWN){
                playSound(new Random().nextInt(6)+1);
            }
        }
        return super.dispatchKeyEvent(event);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Makes the volume keys adjust the media stream that playSound uses.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
        preferences = getSharedPreferences("settings", MODE_PRIVATE);
        // These run before super.onCreate and setContentView so the layout and title are built in
        // the chosen locale, and so any reset of "lang" to -1 happens before BaseActivity reads
        // it.
        SettingsApplier.applyOrientation(this, preferences);
        SettingsApplier.applySavedLanguage(this, preferences, R.string.fartSoundBoard);
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_sound_board);
        SharedPreferences.Editor edit = preferences.edit();

        edit.putBoolean("soundBoardHasRan", true);

        if(Build.VERSION.SDK_INT < 9){
            edit.commit();
        } else {
        	CompatUtils.applyEdits(edit);
        }
		// The labels array must hold at least seven entries, one for each button.
		String[] sounds = getResources().getStringArray(R.array.sounds);
		soundFiles = getResources().getStringArray(R.array.soundFiles);
		Button btn1 = (Button)findViewById(R.id.btn1);
		btn1.setText(sounds[0]);
		Button btn2 = (Button)findViewById(R.id.btn2);
		btn2.setText(sounds[1]);
		Button btn3 = (Button)findViewById(R.id.btn3);
		btn3.setText(sounds[2]);
		Button btn4 = (Button)findViewById(R.id.btn4);
		btn4.setText(sounds[3]);
		Button btn5 = (Button)findViewById(R.id.btn5);
		btn5.setText(sounds[4]);
		Button btn6 = (Button)findViewById(R.id.btn6);
		btn6.setText(sounds[5]);
		Button btn7 = (Button)findViewById(R.id.btn7);
		btn7.setText(sounds[6]);
		btn1.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// nextInt(6)+1 yields 1 to 6, the indices of the other six buttons.
				playSound((new Random()).nextInt(6)+1);
			}});
		btn2.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				playSound(1);
			}});
		btn3.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				playSound(2);
			
			}});
		btn4.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				playSound(3);
			
			}});
		btn5.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				playSound(4);
			
			}});
		btn6.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				playSound(5);
			
			}});
		btn7.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				playSound(6);
			
			}});
		// eulaDialog stays null when a device has an accelerometer or the EULA was already
		// accepted, which is why onDestroy checks it.
		if(Build.VERSION.SDK_INT >= 8
		&& !CompatUtils.hasFeature(getPackageManager(), PackageManager.FEATURE_SENSOR_ACCELEROMETER)){
			eulaDialog = AboutHelper.showAboutDialog(this, preferences);
		}
		if(Build.VERSION.SDK_INT >= 26){
			CompatUtils.disableActionBarTouchFocus(this);
		}
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
        // The sound board entry is hidden because this activity is the sound board.
        menu.findItem(R.id.itmSoundBoard).setEnabled(false).setVisible(false);
		if(Build.VERSION.SDK_INT >= 11){
			CompatUtils.showAsAction(menu.findItem(R.id.itmBuyFull));
		}
		return true;
	}
	
	@Override
    public void onDestroy(){
    	super.onDestroy();
        if(eulaDialog != null) eulaDialog.dismiss();
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.itmAbout:
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.itmSettings:
			Intent sIntent = new Intent(this, SettingsActivity.class);
			startActivity(sIntent);
			break;
		case R.id.itmBuyFull:
			// startLinkSafely shows a toast instead of starting the store link when no app can
			// open it.
			AboutHelper.startLinkSafely(AboutHelper.getStoreIntent(this), this);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	@Override
    public void onPause() {
        super.onPause();
        paused = true;
    }
}
