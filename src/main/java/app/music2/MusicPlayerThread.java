/*
 * Keeps a seek bar and an elapsed-time label in step with a playing MediaPlayer. startPlayback
 * stops any earlier thread through the static current reference, shows the track's length and
 * title, then starts a new thread. That thread's loop posts ProgressUpdater about once a second
 * through a Handler bound to the thread that created it. ProgressUpdater also listens to the seek
 * bar: dragging pauses the player and the updates, and releasing seeks to the chosen second and
 * resumes.
 */
package app.music2;

import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import app.ui2.ErrorLogger;

public class MusicPlayerThread extends Thread
{
    MediaPlayer player;
    private Handler handler;
    /**
     * Volatile because the seek-bar callbacks and startPlayback clear these flags while the loop
     * in run reads them.
     */
    private volatile boolean updating = true, running = true;
    ProgressUpdater progressTask = new ProgressUpdater();
    /**
     * At most one progress thread is tracked; startPlayback ends the previous one before replacing
     * it.
     */
    private static MusicPlayerThread current;


    public MusicPlayerThread(MediaPlayer player)
    {
        this.player = player;
        this.handler = new Handler();
    }

    public static final void startPlayback(MediaPlayer player, View root, String file, int index)
    {
        try
        {
            int maxProgress = -1;

            if (current != null)
            {
                current.running = false;
                current.updating = false;
                current = null;
            }

            // A missing or stopped player only ends the old thread, so isIdle then returns true.
            if (root == null || player == null || !player.isPlaying())
                return;

            try
            {
                // Duration in whole seconds as mm:ss; for example 185000 ms gives 185 s, min 3 and
                // sec 5, shown as 03:05.
                maxProgress = player.getDuration() / 1000;
                int sec = maxProgress % 60;
                int min = maxProgress / 60;
                String ss = (min < 10 ? "0" + min : min + "") + ":" + (sec < 10 ? "0" + sec : sec + "");
                BaseScreen.setTextString(root, R.id.music_duration, ss);

                if (file != null)
                {
                    BaseScreen.setTextString(root, R.id.play_music_title, MusicFragment.fileNameWithoutExtension(file));

                    if (index != -1)
                        MusicFragment.highlightRow(root, index);
                }
            }
            catch(Exception err)
            {
                ErrorLogger.log(err);
            }

            current = new MusicPlayerThread(player);
            current.setMaxProgress(maxProgress);
            current.start();
        }
        catch(Exception err)
        {
            ErrorLogger.log(err);
        }
    }

    public static boolean isIdle()
    {
        return current == null;
    }

    public final void setMaxProgress(int mx)
    {
        // -1 means the duration could not be read, so the seek bar is left alone; otherwise its
        // max is the length in seconds and it restarts at 0.
        if (mx != -1)
        try
        {
            if (progressTask != null && progressTask.bindViews())
            {
                progressTask.seekBar.setMax(mx);
                progressTask.seekBar.setProgress(0);
            }
        }
        catch(Exception err)
        {
            ErrorLogger.log(err);
        }
    }

    @Override
    public final void run()
    {
        try
        {
            long last = System.currentTimeMillis();

            while (running)
            {
                long now = System.currentTimeMillis();

                // Posts only after at least 1000 ms have passed, and never while a drag has
                // cleared updating.
                if (now - last >= 1000 && updating)
                {
                    handler.post(progressTask);
                    last = now;
                }
            }
        }
        catch(Exception err)
        {
            ErrorLogger.log(err);
        }
    }

    private class ProgressUpdater implements Runnable, SeekBar.OnSeekBarChangeListener
    {
        private TextView timeText;
        private int minutes, seconds, position;
        private SeekBar seekBar;


        /**
         * Looks the views up in the activity, not in a given root, and returns true only when the
         * seek bar exists; the seek bar also gets this object as its listener.
         */
        public final boolean bindViews()
        {
            try
            {
                seekBar = (SeekBar) BaseScreen.activity.findViewById(R.id.music_progress);
                timeText = (TextView) BaseScreen.activity.findViewById(R.id.music_time);

                if (seekBar != null)
                {
                    seekBar.setOnSeekBarChangeListener(this);
                    return true;
                }
            }
            catch(Exception err)
            {
                ErrorLogger.log(err);
            }

            return false;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            updating = false;

            try
            {
                player.pause();
            }
            catch(Exception err)
            {

            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            try
            {
                // Seek-bar units are seconds, so progress 42 seeks to 42000 ms.
                player.seekTo(seekBar.getProgress() * 1000);
            }
            catch(Exception err)
            {
                ErrorLogger.log(err);
            }

            updating = true;

            try
            {
                player.start();
            }
            catch(Exception err)
            {

            }
        }

        @Override
        public final void run()
        {
            try
            {
                // Reads the position in seconds and formats it the same way as the duration; the
                // label and bar change only while playing and once both views are bound.
                if (player != null && player.isPlaying())
                {
                    position = player.getCurrentPosition() / 1000;
                    seconds = position % 60;
                    minutes = position / 60;

                    if (timeText != null && seekBar != null)
                    {
                        timeText.setText(((minutes < 10 ? "0" + minutes : minutes + "") + ":" + (seconds < 10 ? "0" + seconds : seconds + "")));
                        seekBar.setProgress(position);
                    }
                }
            }
            catch(Exception err)
            {

            }
        }
    }
}
