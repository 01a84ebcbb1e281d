/*
 * Lets the user set three volumes with sliders: the system music stream, a ringtone level kept in
 * preferences and WorkoutTimer.volume, and a music level shown only while the music player is
 * started. The phone and ringtone values apply while dragging, and values are saved and auditioned
 * when the drag ends. Test sounds play on background threads that lock on the dialog and share
 * that lock with the close path, so the single MediaPlayer is released and not restarted once
 * closed. The activity's onStartClick is called when the dialog opens and again when OK closes it.
 */
package app.ui2;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.MusicPlayerManager;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.WorkoutTimer;

public class VolumeDialog extends BaseScreen implements SeekBar.OnSeekBarChangeListener {

	private TextView valueView;
	private AudioManager audioManager;
	private MediaPlayer player;
	/**
	 * Volatile flag read by playback threads; set false when the layout is built and true on
	 * close.
	 */
	private volatile boolean closed;
	private QuarotiaActivity activity2;
	
	public VolumeDialog(QuarotiaActivity activity){
		
		activity2 = activity;
		if ( activity != null){ 
			activity.onStartClick(null);
		}
	}
	
	private final void playSound(final String res, final boolean isMusic){

		// A new thread per call; threads queue on the dialog's lock, so each waits for the
		// previous one to finish preparing and starting.
		new Thread(){
			public void run(){
				synchronized (VolumeDialog.this) {
				
				try {
				
					// Each call releases the previous player before replacing the field; none start after close.
					if ( player != null){
						player.release();
						player = null;
					}
					if ( closed){
						return;
					}
					player = new MediaPlayer();
					player.setLooping(false);
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { 
						public void onCompletion(MediaPlayer mp) {
						}
			        });
					if ( isMusic){
						applyMusicVolume(player);
					}
					AssetFileDescriptor afd = activity.getAssets().openFd(res);
				    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					player.prepare();
					player.start();
					player.setLooping(false);
				}
				
				catch (Exception ex) {  
				}
				}
			}
		}.start();		
	}
	
	public static final void applyMusicVolume(MediaPlayer player) {

		if ( player != null){
			
			try {
				// Examples: 99 gives 1 - ln 1 / ln 100 = 1.0, 90 gives 1 - ln 10 / ln 100 = 0.5,
				// and 0 gives 0.0.
				int v = Preferences.system().readInt("volume_music", 99);
				// logarithmic curve so the slider feels linear to the ear
				float volume = (float)(1 - (Math.log(100 - v) / Math.log(100)));
				player.setVolume(volume, volume);
			}
			catch( Exception ex){
				ErrorLogger.log(ex); 
			}
		}
	}

	@Override
	public final void onClose() {
		
		rootView = showLayout(R.layout.layout_volume);
		if ( rootView != null){ 
		 
			closed = false;
			valueView = (TextView) rootView.findViewById(R.id.value);
			
			setCardSize(rootView, 8, 8);
			
			setClickListenerIds(rootView, this, R.id.ok);
			audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
	
			SeekBar seekBar = (SeekBar) rootView.findViewById(R.id.volume_phone);
			// The phone slider uses the music stream's own 0 to max scale, so progress is passed
			// to setStreamVolume unchanged.
			seekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			seekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			seekBar.setOnSeekBarChangeListener(this);
			
			Preferences pref = Preferences.system();
			
			seekBar = (SeekBar) rootView.findViewById(R.id.volume_ringtone);
			seekBar.setMax(100);
			seekBar.setProgress(pref.readInt("volume_ringtone", 100));
			seekBar.setOnSeekBarChangeListener(this);
			
			seekBar = (SeekBar) rootView.findViewById(R.id.volumn_music);
	
			if ( MusicPlayerManager.isStarted()){
	
				rootView.findViewById(R.id.volumn_music_layout).setVisibility(View.VISIBLE);
				seekBar.setMax(99);
				seekBar.setProgress(pref.readInt("volume_music", 99));
				seekBar.setOnSeekBarChangeListener(this);
			}
			else{
				rootView.findViewById(R.id.volumn_music_layout).setVisibility(View.GONE);
			}
			
			setCardTouchId(rootView, R.id.cardview);		
	
			setBackgroundById(rootView, R.id.title, makeDrawable(0xffe0e0e0, 0, 0, new float[] {5, 5, 5, 5, 0, 0, 0, 0}));
			
			setBackgroundById(rootView, R.id.value, makeRoundedBackground(0xffe0e0e0, 0, 0, 6));
				
		}
		else{
			
			// A null root view is handled as closing: the flag stops pending threads from starting
			// playback, and the current player is released under the same lock.
			synchronized (this) {
			closed = true;
			if ( player != null){
				try {
					player.release();
					player = null;
				}
				catch( Exception ex){ 
					ErrorLogger.log(ex);
				}
			}
			}
		}
	}

	@Override
	public final void onClick(View v) {
		
		if ( screenId != -1) {
			
			// Detaching the OK listener first keeps a second tap from running onStartClick again.
			setClickListenerIds(rootView, null, R.id.ok);
			if ( activity2 != null){
				activity2.onStartClick(null);
			}
			onClose();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		if ( audioManager != null){
		
			try {
			
				valueView.setText("" + progress);
					
				
				int id = seekBar.getId();
				
				if ( id == R.id.volume_phone){
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_SHOW_UI);
				}
				else if ( id == R.id.volume_ringtone){
					// Ringtone progress maps to a 0 to 1 level, so 40 becomes 0.4; it is saved
					// only when the drag ends.
					WorkoutTimer.volume = (float)progress / 100.0f;
				}
			}
			catch ( Exception ex){ 
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { 
		try {
			valueView.setVisibility(View.VISIBLE);
		}
		catch( Exception ex){ 
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { 
		
		try {
			int drop = seekBar.getId();
			Preferences p = Preferences.system(); 
					
			// The test sound for the phone slider plays without the music-volume scaling.
			if ( drop == R.id.volume_phone){
						
				playSound("sound/test.mp3", false);
			}
			else if ( drop == R.id.volume_ringtone){
				WorkoutTimer.playSound(0);
				p.saveInt("volume_ringtone", seekBar.getProgress());
			}
			else if ( drop == R.id.volumn_music){
	
				// Saved before playSound so that applyMusicVolume reads the new level.
				p.saveInt("volume_music", seekBar.getProgress());
				MusicPlayerManager.applyVolume();  
				playSound("sound/test.mp3", true);
			}
			
			valueView.setVisibility(View.INVISIBLE);
		}
		catch ( Exception ex){ }
			
	}
	

}
