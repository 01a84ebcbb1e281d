/*
 * Runs the sound settings screen. It shows one row per workout cue (preparation, go, workout,
 * rest, done), and each row has a play button, an on/off toggle and a picker button; the screen
 * also has a master switch, a fix dialog and an OK button. Each row toggle is saved at once under
 * its own preference key. After each toggle, syncAllSwitch turns the master switch on when any row
 * is on and off otherwise. Flipping the master switch writes WorkoutTimer.soundEnabled and
 * sound_all_switch and forces every row to the same state. Previews share one MediaPlayer: playCue
 * resets it, loads an asset and prepares it asynchronously, and onPrepared starts playback.
 */
package app.ui2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.SoundLoader;
import com.zenmelin.workout.quarotia.WorkoutTimer;

import app.info.SoundPickerDialog;
import app.music.MusicPreviewPlayer;

public class SoundSettings extends BaseScreen implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener{

  private final Preferences prefs;
  /**
   * Filled by onClose with five rows in layout order and null until then, so anything that walks
   * it needs onClose to have run.
   */
  private SoundRow[] rows;

  /**
   * One preview player is reused for every cue; pressing OK replaces it with whatever
   * MusicPreviewPlayer.releasePlayer returns.
   */
  private MediaPlayer player;

  private final Drawable rowBackground;

  /**
   * Binds one layout row: child 0 is the label and child 1 holds the image buttons, whose index in
   * that group picks the action. The three constants serve both as button indexes and as stored
   * values: index 0 plays, index 1 toggles and index 2 opens the picker, while stored 1 means on
   * and 0 means off.
   */
  private final class SoundRow implements View.OnClickListener{
    /**
     * Mirrors the saved state; applyRowState keeps it in step and syncAllSwitch reads it.
     */
    boolean enabled;

    final int offValue = 0;
    final int onValue = 1;
    final int dimValue = 2;

    final ImageView[] buttons;

    final TextView label;
    final int cueId;
    final String prefKey;

    public SoundRow(int cueId, String prefKey, ViewGroup parent){


      parent.setBackground(rowBackground);

      this.cueId = cueId;
      this.prefKey = prefKey;

      label = (TextView) parent.getChildAt(0);
      label.setText(cueId);

      ViewGroup menu = (ViewGroup) parent.getChildAt(1);

      buttons = new ImageView[menu.getChildCount()];

      for(int i = 0; i < buttons.length; i += 1){
        buttons[i] = (ImageView) menu.getChildAt(i);
        // The index is kept as a tag so the one shared onClick can tell the buttons apart.
        buttons[i].setTag(R.id.position, i);
        buttons[i].setOnClickListener(this);

        if(i == dimValue){
          buttons[i].setBackground(makeGradient(0xFF795548, 0));
        }
      }

      // A cue with no saved value starts on, because the default is onValue, and the call also
      // writes that value back.
      applyRowState(this, buttons[onValue], prefKey, prefs.readInt(prefKey, onValue));

    }

    public final void setState(int on){
      applyRowState(this, buttons[onValue], prefKey, on);
    }

    @Override
    public void onClick(View v){
      click(v);

      int index = Integer.valueOf(v.getTag(R.id.position).toString());

      if(index == onValue){

        // Flips the saved value: a stored 1 becomes 0, and 0 or any other value becomes 1.
        applyRowState(this, buttons[onValue], prefKey,
          prefs.readInt(prefKey, onValue) == onValue ? offValue : onValue);

        // The master switch follows the rows, so it is recomputed after every toggle.
        syncAllSwitch();

      } else if(index == dimValue){

        (new SoundPickerDialog(cueId)).onClose();

      } else if(index == offValue){
        // play the cue
        playCue(cueId);
      }
    }
  }

  /**
   * Turns the master switch on if any built row is on and off only when all are off; for example,
   * rows on, off, off, off, off leave it on. Null entries are skipped.
   */
  public final void syncAllSwitch(){

    boolean enabled = false;

    for(SoundRow row : rows){
      if(row != null && row.enabled){
        enabled = true;
        break;
      }
    }

    setAllEnabled(enabled);
  }

  /**
   * Maps the cue label to the preference key that holds its chosen sound and to a bundled default
   * path. A cue with no branch here, such as done, leaves both null.
   */
  public final void playCue(int cueId){
    String defaultCuePath = null;
    String storedCue = null;

    SharedPreferences pref = Preferences.soundPrefs();

    if(cueId == R.string.preparation){
      storedCue = "sound_prepare_countdown";
      defaultCuePath = "sound/gong-played1.mp3";

    } else if(cueId == R.string.go){
      storedCue = "sound_go";
      defaultCuePath = "sound/roll-finish1.mp3";
    } else if(cueId == R.string.workout){
      storedCue = "sound_cycle_done";
      defaultCuePath = "sound/gong-played2.mp3";

    } else if(cueId == R.string.rest){
      storedCue = "sound_rest_countdown";
      defaultCuePath = "sound/gong-played1.mp3";
    }

    // MediaPlayer accepts a new data source only from its idle state, so the shared player is
    // reset before each preview.
    resetPlayer();

    AssetManager assets = activity.getAssets();

    String path = pref.getString(storedCue, defaultCuePath);

    // Only files listed in the assets sound folder are played; any other saved path gives no
    // sound.
    if(assetExists(assets, path)){
      try {
        AssetFileDescriptor afd = assets.openFd(path);

        player.setDataSource(
            afd.getFileDescriptor(),
            afd.getStartOffset(),
            afd.getLength());

        // Preparation runs off the calling thread, and playback begins in onPrepared, which
        // onClose registers.
        player.prepareAsync();
      } catch(Exception e){

      }
    }
  }

  /**
   * Example: sound/gong-played1.mp3 becomes gong-played1.mp3 and is searched for in the listing of
   * sound. A null path, a path outside sound or a listing error yields false.
   */
  private static final boolean assetExists(AssetManager assetManager, String path) {
    if(path == null || !path.startsWith("sound")){
      return false;
    }
    String fileName = path.replace("sound/", "");

    try {
      String[] files = assetManager.list("sound");
      for (String file : files) {
        if (file.equals(fileName)) {
          return true;
        }
      }
    } catch (Exception e) { }
    return false;
  }

  private final void resetPlayer(){
    player.reset();
  }

  /**
   * Keeps three copies of the master switch in step: the static WorkoutTimer.soundEnabled flag,
   * the switch view's text and icon, and the saved sound_all_switch value (1 on, 0 off).
   */
  public final void setAllEnabled(boolean enabled){
    if(enabled){

      WorkoutTimer.soundEnabled = true;

      BaseScreen.setTextAndDrawable(rootView, R.id.sound_switch, R.string.enabled,
          R.drawable.menu_enabled, 1);

      BaseScreen.setTextResource(rootView, R.id.sound_switch, R.string.enabled);

      prefs.saveInt("sound_all_switch", 1);

    } else {

      WorkoutTimer.soundEnabled = false;

      BaseScreen.setTextAndDrawable(rootView, R.id.sound_switch, R.string.disabled,
          R.drawable.menu_disabled, 1);
      BaseScreen.setTextResource(rootView, R.id.sound_switch, R.string.disabled);

      prefs.saveInt("sound_all_switch", 0);
    }
  }

  /**
   * Saves the state first. Then it paints the given button green with the on icon when on equals
   * 1, or grey with the off icon for any other value, and sets row.enabled to match.
   */
  public final void applyRowState(SoundRow row, ImageView imageButton, String prefKey, int on){

    prefs.saveInt(prefKey, on);

    if(on == row.onValue){

      imageButton.setImageResource(R.drawable.sound_on);
      imageButton.setBackground(makeGradient(0xFF4CAF50, 0));
      row.enabled = true;

    } else {

      imageButton.setImageResource(R.drawable.sound_off);
      imageButton.setBackground(makeGradient(0xFF9E9E9E, 0));

      row.enabled = false;
    }
  }

  @Override
  public final void onClose(){

    rootView = showLayout(R.layout.sound_setting_dialog);
    if(rootView == null){
      return;
    }

    // A missing sound_all_switch value counts as on.
    boolean checked = prefs.readInt("sound_all_switch", 1) == 1;

    WorkoutTimer.soundEnabled = checked;

    setAllEnabled(checked);

    ViewGroup rowContainer = (ViewGroup) rootView.findViewById(R.id.row_container);

    // Both arrays are paired by index with the first five children of row_container, so their
    // order must match the layout.
    int[] cueIds      = new int[]{R.string.preparation, R.string.go,      R.string.workout,    R.string.rest,       R.string.done};
    String[] prefKeys = new String[]{"sound_prepare_radio", "sound_go_radio", "sound_work_radio", "sound_rest_radio", "sound_done_radio"};

    rows = new SoundRow[5];

    for(int i = 0; i < rows.length; i += 1){
      rows[i] = new SoundRow(cueIds[i], prefKeys[i], (ViewGroup) rowContainer.getChildAt(i));
    }

    player.setOnPreparedListener(this);

    // Reconciles the master switch with the rows just loaded, which may differ from the saved
    // switch value.
    syncAllSwitch();

    setClickListeners(R.id.ok, R.id.sound_switch, R.id.fix);

    BaseScreen.setHeader(rootView, R.string.sound_new, 0xFF2196F3);
  }

  private final void showResetDialog(){
    try {
      // Keeps the value from when the dialog opened so OK can tell whether the player choice
      // changed.
      final boolean wasPlayer2 = Preferences.system().getBoolOrDefault("spf_media_player", false);

      View inputElement = BaseScreen.inflater.inflate(R.layout.reset_sound_layout, null, false);

      View reset = inputElement.findViewById(R.id.reset_button);

      // Reset restores the sounds through SoundLoader and then turns the master switch and every
      // row on; any failure here is ignored.
      reset.setOnClickListener(new View.OnClickListener(){

        @Override
        public void onClick(View v){
          SoundLoader.resetSounds();

          try {
            setAllEnabled(true);

            for(SoundRow row : rows){
              row.enabled = true;

              row.setState(row.onValue);
            }
          } catch(Exception e){

          }
        }
      });

      RadioGroup group = (RadioGroup) inputElement.findViewById(R.id.radio_group);
      RadioButton player1 = (RadioButton) inputElement.findViewById(R.id.player1);
      RadioButton player2 = (RadioButton) inputElement.findViewById(R.id.player2);

      if(wasPlayer2){
        player2.setChecked(true);
      } else {
        player1.setChecked(true);
      }

      // The player choice is saved as soon as a radio button changes, before OK is pressed.
      group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId){

          if(checkedId == R.id.player1){
            Preferences.system().saveBoolean("spf_media_player", false);
          } else {
            Preferences.system().saveBoolean("spf_media_player", true);
          }
        }
      });

      AlertDialog.Builder builder = new AlertDialog.Builder(activity);

      builder.setTitle(R.string.fix_an_issue);
      builder.setView(inputElement);

      builder.setPositiveButton(android.R.string.ok,
          new DialogInterface.OnClickListener(){

            @Override
            public void onClick(final DialogInterface dialog, final int which){

              // Restarts the sound loader only when the choice differs from the one at opening,
              // for example false at opening and player2 chosen now.
              if(wasPlayer2 != Preferences.system().getBoolOrDefault("spf_media_player", false)){
                WorkoutTimer.startSoundLoader();
              }

              dialog.dismiss();
            }
          });
      builder.create().show();
    } catch(Exception ignore){ }
  }

  @Override
  public void onClick(View button){
    // Clicks are ignored while screenId is -1.
    if(this.screenId == -1){
      return;
    }

    try {
      int id = button.getId();
      if(id == R.id.ok){

        // Syncing first saves a sound_all_switch value that matches the rows before the radio
        // settings are reloaded.
        syncAllSwitch();

        SoundLoader.loadRadioSettings();

        player = MusicPreviewPlayer.releasePlayer(player);

        onClose();

      } else if(id == R.id.fix){

        showResetDialog();

      } else if(id == R.id.sound_switch){

        // Flips the static flag and forces every row to match it (on sets each row to 1, off to
        // 0); the switch view and saved value follow after.
        boolean enabled = WorkoutTimer.soundEnabled = !WorkoutTimer.soundEnabled;

        for(SoundRow row : rows){
          row.setState(enabled ? 1 : 0);
        }

        setAllEnabled(WorkoutTimer.soundEnabled);
      }
    } catch(Exception e){
      ErrorLogger.log(e);
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp){
    try {
      // Returns the player to idle so it can accept the next data source.
      mp.reset();
    } catch(Exception e){
      ErrorLogger.log(e);
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp){
    player.start();
  }

  public SoundSettings(){

    prefs = Preferences.system();

    player = new MediaPlayer();

    // All rows share this one rounded background, which the row constructor applies.
    rowBackground = makeRoundedBackground(-526345, 1F, 0xFF757575, 5F);
  }
}
