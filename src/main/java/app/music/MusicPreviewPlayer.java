/*
 * Plays a preview for one list row at a time, driven by play buttons whose tag holds a file path,
 * an asset name or an http URL, with an optional second source under R.id.dual. A local source
 * plays on mainPlayer. In dual mode an http source prepares mainPlayer and restPlayer together,
 * and the first one to prepare plays while the other is stopped. playingButton and playingUrl
 * track the active row, and a second click on the same row stops it. Between plays the players are
 * stopped and reset, not released, until releaseAll. setDualMode must run before a dual preview
 * because it creates restPlayer.
 */
package app.music;

import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import java.io.File;

import app.ui2.ErrorLogger;

public class MusicPreviewPlayer implements
        View.OnClickListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener
{

    /**
     * Icon ids and ARGB background colours for the play and active states; MusicRowHolder also
     * reads them.
     */
    public final int playIcon = R.drawable.music_play;

    public final int pauseIcon = R.drawable.music_pause;

    public final int activeColor = 0xFFF44336;

    public final int idleColor = 0xFF4CAF50;
    private MediaPlayer mainPlayer;

    /**
     * Null until setDualMode; the static helpers accept a null player.
     */
    private MediaPlayer restPlayer;

    private ProgressDialog loadingDialog;

    private boolean dualMode;

    /**
     * True while the current preview set a source on restPlayer as well as, or in place of,
     * mainPlayer.
     */
    private boolean dualPlayback;

    /**
     * In dual playback, the player that prepared first and is playing; stopPlayback clears it.
     */
    private MediaPlayer queuedPlayer;

    private ImageView playingButton;

    /**
     * Source of the row shown as playing; selectRow compares new clicks against it.
     */
    private String playingUrl;

    /**
     * Whether at least one player received a source in the current play call.
     */
    private boolean sourceReady;

    // Players of a dual playback that were set and have neither prepared nor failed yet.
    private int pendingPlayers;

    // action: 2 = stop, 3 = reset, 4 = pause, 5 = release
    public final static boolean applyPlayerAction(MediaPlayer player, int action)
    {
        // A null player counts as success; any exception from the player, such as a call in a
        // state it rejects, yields false.
        if (player != null)
        {
            try
            {
                switch (action)
                {
                    case 2:
                    {
                        if (player.isPlaying())
                            player.stop();
                        break;
                    }
                    case 3:
                    {
                        player.reset();
                        break;
                    }
                    case 4:
                    {
                        if (player.isPlaying())
                            player.pause();
                        break;
                    }
                    case 5:
                    {
                        player.release();
                        break;
                    }
                }
            }
            catch (Exception ex)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts preparing without blocking; the outcome arrives later in onPrepared or onError.
     * Returns false when the player is null or prepareAsync throws, which is logged.
     */
    public final static boolean prepareSafely(MediaPlayer player)
    {
        if (player != null)
        {
            try
            {
                player.prepareAsync();
                return true;
            }
            catch (Exception ex)
            {
                ErrorLogger.log(ex);
            }
        }
        return false;
    }

    /**
     * Toggle: when the source is already the one playing, it clears the selection and returns
     * false, so play does nothing beyond its stopPlayback. For example, one click on row A plays
     * it and a second click stops it. After onCompletion clears playingUrl, a click plays A again.
     */
    private final boolean selectRow(String row, View button)
    {
        if (row != null)
        {
            if (playingUrl != null && row.equals(playingUrl))
            {
                playingUrl = null;
                playingButton = null;
                return false;
            }
            playingUrl = row;
            playingButton = (ImageView) button;
            playingButton.clearFocus();
            playingButton.setImageResource(pauseIcon);
            playingButton.setBackground(BaseScreen
                    .makeGradient(activeColor, 0));
            return true;
        }
        return false;
    }

    /**
     * Returns null so callers can clear their field by assigning the result.
     */
    public static final MediaPlayer releasePlayer(MediaPlayer mp)
    {
        if (mp != null)
        {
            stopAndReset(mp);
            applyPlayerAction(mp, 5);
            mp = null;
        }
        return mp;
    }

    /**
     * Hides the loader, stops everything and clears the row. When refresh is true it calls play
     * once more with retry false, so a second failure does not retry again.
     */
    private final void resetOnFailure(String url, View button,
            boolean refresh)
    {
        BaseScreen.toggleDialog(loadingDialog, false);
        stopPlayback();
        playingButton = null;
        playingUrl = null;
        if (refresh)
        {
            play(url, button, false);
        }
    }

    /**
     * A row without a dual tag returns false, which leaves dualPlayback off for that preview.
     */
    public static final boolean setSourceFromTag(MediaPlayer player, Object tag)
    {
        if (player != null && tag != null)
        {
            return setDataSourceSafely(player, tag.toString());
        }
        return false;
    }

    /**
     * Returns false when setDataSource throws, so in dual mode the main source counts as ready
     * only when it was set.
     */
    private final static boolean setDataSourceSafely(MediaPlayer player,
            String localPath)
    {
        if (player != null)
        {
            try
            {
                player.setDataSource(localPath);
            }
            catch (Exception ex)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Stop, then reset, returns the player to its idle state, so it can accept a new data source.
     */
    public final static void stopAndReset(MediaPlayer player)
    {
        applyPlayerAction(player, 2);
        applyPlayerAction(player, 3);
    }

    public MusicPreviewPlayer()
    {
        mainPlayer = new MediaPlayer();
        loadingDialog = BaseScreen.createProgressDialog();
        mainPlayer.setOnCompletionListener(this);
        mainPlayer.setOnPreparedListener(this);
        mainPlayer.setOnErrorListener(this);
    }

    /**
     * Afterwards both player fields are null.
     */
    public final void releaseAll()
    {
        try
        {
            mainPlayer = releasePlayer(mainPlayer);
            restPlayer = releasePlayer(restPlayer);
        }
        catch (final Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    public final void play(String source, View button,
            boolean retry)
    {
        // Resets both players and restores the previous row's icon before any new source is set.
        stopPlayback();
        if (selectRow(source, button))
        {
            sourceReady = false;
            try
            {
                if (!source.startsWith("http"))
                {
                    dualPlayback = false;
                    boolean fileOnDisk = false;
                    try
                    {
                        // A path that is not an existing file is opened as an asset name instead.
                        fileOnDisk = new File(source).exists();
                    }
                    catch (Exception ignored)
                    {
                    }
                    try
                    {
                        if (fileOnDisk)
                        {
                            mainPlayer.setDataSource(source);
                        }
                        else
                        {
                            AssetFileDescriptor asset = BaseScreen.activity
                                    .getAssets().openFd(source);
                            mainPlayer.setDataSource(
                                    asset.getFileDescriptor(),
                                    asset.getStartOffset(),
                                    asset.getLength());
                            asset.close();
                        }
                        sourceReady = true;
                    }
                    catch (Exception ex)
                    {
                        // Without a source, the non-dual branch below still calls prepareAsync,
                        // which throws IllegalStateException; the outer catch then runs
                        // resetOnFailure.
                        sourceReady = false;
                    }
                }
                else if (dualMode)
                {
                    // Counts the players that will prepare. If main and rest sources are both set,
                    // the count is 1 here and 2 after the rest player is queued. If only the rest
                    // source is set, sourceReady is still forced true and the count ends at 1. If
                    // neither is set, resetOnFailure runs.
                    pendingPlayers = 0;
                    if (setDataSourceSafely(mainPlayer, source))
                    {
                        sourceReady = true;
                        pendingPlayers = 1;
                    }
                    dualPlayback = setSourceFromTag(restPlayer,
                            button.getTag(R.id.dual));
                    if (!sourceReady && dualPlayback)
                    {
                        sourceReady = true;
                    }
                }
                else
                {
                    mainPlayer.setDataSource(source);
                    sourceReady = true;
                }

                // Shown before preparing; onPrepared, onError or resetOnFailure hides it.
                BaseScreen.toggleDialog(loadingDialog, true);
                if (dualMode)
                {
                    if (sourceReady)
                    {
                        if (pendingPlayers > 0)
                        {
                            prepareSafely(mainPlayer);
                        }
                        if (dualPlayback)
                        {
                            pendingPlayers++;
                            prepareSafely(restPlayer);
                        }
                    }
                    else
                    {
                        resetOnFailure(source, button, retry);
                    }
                }
                else
                {
                    mainPlayer.prepareAsync();
                }
            }
            catch (Exception ex)
            {
                resetOnFailure(source, button, retry);
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Each call replaces restPlayer with a fresh player that reports to this object.
     */
    public final void setDualMode(boolean enable)
    {
        dualMode = enable;
        restPlayer = new MediaPlayer();
        restPlayer.setOnCompletionListener(this);
        restPlayer.setOnPreparedListener(this);
        restPlayer.setOnErrorListener(this);
    }

    /**
     * Applies to mainPlayer only.
     */
    public final void setStreamType(int streamType)
    {
        try
        {
            if (mainPlayer != null)
            {
                mainPlayer.setAudioStreamType(streamType);
            }
        }
        catch (final Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Keeps playingButton and playingUrl set, because selectRow needs playingUrl to notice a
     * second click on the same row.
     */
    public final void stopPlayback()
    {
        try
        {
            stopAndReset(mainPlayer);
            stopAndReset(restPlayer);
            if (playingButton != null)
            {
                playingButton.setImageResource(playIcon);
                playingButton.setBackground(BaseScreen
                        .makeGradient(idleColor, 0));
                playingButton.clearFocus();
            }
            queuedPlayer = null;
        }
        catch (final Exception ignored)
        {
        }
    }

    @Override
    public void onClick(View button)
    {
        try
        {
            String source = button.getTag().toString();
            if (source != null)
            {
                // The tag is the path that MusicRowHolder set; retry true allows one retry through
                // resetOnFailure.
                play(source, button, true);
            }
        }
        catch (final Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCompletion(MediaPlayer player)
    {
        // In dual playback, only the completion of the player that is actually playing resets the
        // row; completion of the stopped peer is ignored.
        if (playingButton != null && (!dualPlayback || player == queuedPlayer))
        {
            playingButton.setImageResource(playIcon);
            playingButton.setBackground(BaseScreen
                    .makeGradient(idleColor, 0));
            playingButton = null;
            playingUrl = null;
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int arg1, int arg2)
    {
        // In dual playback a failing player is only reset while the other one can still play.
        if (dualPlayback && player != queuedPlayer && (queuedPlayer != null || --pendingPlayers > 0))
        {
            stopAndReset(player);
            return true;
        }
        BaseScreen.toggleDialog(loadingDialog, false);
        try
        {
            stopPlayback();
        }
        catch (Exception ignored)
        {
        }
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onPrepared(final MediaPlayer player)
    {
        // The first player to finish preparing hides the loader.
        BaseScreen.toggleDialog(loadingDialog, false);
        if (dualPlayback)
        {
            // the first player that gets ready plays, the other one is stopped
            if (queuedPlayer == null)
            {
                queuedPlayer = player;
                MediaPlayer silent = player == mainPlayer ? restPlayer
                        : mainPlayer;
                stopAndReset(silent);
                player.start();
            }
            else
            {
                stopAndReset(player);
            }
        }
        else
        {
            try
            {
                // In single playback the prepared player is always mainPlayer.
                mainPlayer.start();
            }
            catch (Exception ignored)
            {
            }
        }
    }

}
