/*
 * Fills a music picker dialog with one row per track. Bundled asset files come first, then a fixed
 * set of remote tracks, and finally a placeholder row when those are unavailable. A selected local
 * file is inserted at the top. populateMusicList drives the whole flow and calls getTrackList for
 * the remote entries. It writes the selected path onto the dialog before any row is built, and
 * every row is a MusicRowHolder view appended to the given parent.
 */
package app.music;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static methods and has no state of its own, so every call rebuilds its data from
 * scratch.
 */
public class MusicTrackList{

    /**
     * Returns remote track entries as three-string arrays, or an empty list when the network check
     * fails. The result is never null.
     */
    public static final List<String[]> getTrackList(){

        // A fresh list is made on each call, so a caller that changes the result does not affect
        // later calls.
        List<String[]> list = new ArrayList();

        // The network check is the only thing that decides between the full list and an empty one.
        // Because the online branch always adds entries, an empty result means the device was seen
        // as offline, and populateMusicList relies on that.
        if( BaseScreen.isNetworkOnline() ){

            // Each entry is laid out as index 0 = the path the row uses, index 1 = the display
            // title, and index 2 = a value passed as the row holder's last argument. Entries are
            // added in display order, since populateMusicList appends rows in list order.
            list.add(new String[]{"http://musicisvfr.com/sounds/bgm/pre/bo-tto%20hidamari.mp3",
                    "ぼーっと陽だまり (Music is VFR)",
                    "https://www.dropbox.com/s/xecjsymdc23rf9b/bo-tto%20hidamari.mp3?dl=1"});

            list.add(new String[]{"http://musicisvfr.com/sounds/bgm/pre/tekuteku%20arukou.mp3",
                    "てくてく歩こう (Music is VFR)",
                    "https://www.dropbox.com/s/w3oiz2da8uen3qz/tekuteku%20arukou.mp3?dl=1"});

            list.add(new String[]{"http://musicisvfr.com/sounds/bgm/pre/oti%20ha%20nai.mp3",
                    "オチは無い (Music is VFR)",
                    "https://www.dropbox.com/s/4p4z65yqxpnprtp/oti%20ha%20nai.mp3?dl=1"});

            list.add(new String[]{"http://musicisvfr.com/sounds/bgm/pre/ra%20ra%20ra%20ragtime.mp3",
                    "らららラグタイム (Music is VFR)",
                    "https://www.dropbox.com/s/fqhnwflgkoz3oy6/ra%20ra%20ra%20ragtime.mp3?dl=1"});

            list.add(new String[]{"http://musicisvfr.com/sounds/bgm/pre/Formidable%20Enemy.mp3",
                "Formidable Enemy (Music is VFR)",
                "https://www.dropbox.com/s/ahdbp8plg2azzn1/Formidable%20Enemy.mp3?dl=1"});

            list.add(new String[]{"http://musicisvfr.com/sounds/bgm/pre/himatubusi.mp3",
                    "暇つぶし (Music is VFR)",
                    "https://www.dropbox.com/s/i2rc2no12iu82z2/himatubusi.mp3?dl=1"});

            list.add(new String[]{"http://musicisvfr.com/sounds/bgm/pre/inaka%20no%20daisougen.mp3",
                    "田舎の大草原 (Music is VFR)",
                    "https://www.dropbox.com/s/u0kzzzz7ffcg5wx/inaka%20no%20daisougen.mp3?dl=1"});

            list.add(new String[]{"http://musicisvfr.com/sounds/bgm/pre/Teeth.mp3",
                    "Teeth (Music is VFR)",
                    "https://www.dropbox.com/s/y1rp3qogpaxz4eh/Teeth.mp3?dl=1"});

            list.add(new String[]{"http://musicisvfr.com/sounds/bgm/pre/Mystic%20Edge.mp3",
                    "Mystic Edge (Music is VFR)",
                    "https://www.dropbox.com/s/8du8cip7t06ffci/Mystic%20Edge.mp3?dl=1"});

            list.add(new String[]{"http://musicisvfr.com/sounds/bgm/pre/Dog%20Days.mp3",
                    "Dog Days (Music is VFR)",
                    "https://www.dropbox.com/s/90v531dkn1295ca/Dog%20Days.mp3?dl=1"});

            list.add(new String[]{"http://musicisvfr.com/sounds/bgm/pre/Daytime%20activity.mp3",
                    "Daytime activity (Music is VFR)",
                    "https://www.dropbox.com/s/6b4jhdwd95vjt85/Daytime%20activity.mp3?dl=1"});

            list.add(new String[]{"http://musicisvfr.com/sounds/bgm/pre/aoi%20hosi.mp3",
                    "青い星 (Music is VFR)",
                    "https://www.dropbox.com/s/d2mai6ec6xj9yz2/aoi%20hosi.mp3?dl=1"});

            list.add(new String[]{"http://musicisvfr.com/sounds/bgm/pre/Loop01.mp3",
                    "ループ 1 (Music is VFR)",
                    "https://www.dropbox.com/s/st88prc0xa0qdlw/Loop01.mp3?dl=1"});

            list.add(new String[]{"http://musicisvfr.com/sounds/bgm/pre/Loop02.mp3",
                    "ループ 2 (Music is VFR)",
                    "https://www.dropbox.com/s/ldmfjzw54izqy3t/Loop02.mp3?dl=1"});

            list.add(new String[]{"http://musicisvfr.com/sounds/bgm/pre/makiba%20no%20kaze.mp3",
                    "牧場の風 (Music is VFR)",
                    "https://www.dropbox.com/s/cevv2fdz43xegyu/makiba%20no%20kaze.mp3?dl=1"});

            list.add(new String[]{"http://musicisvfr.com/sounds/bgm/pre/yousei%20no%20mori.mp3",
                    "妖精の森 (Music is VFR)",
                    "https://www.dropbox.com/s/wfy5c0l3dc9mamk/yousei%20no%20mori.mp3?dl=1"});

            list.add(new String[]{"http://musicisvfr.com/sounds/jing/pre/kibun%20issin1.mp3",
                    "気分一新 (Music is VFR)",
                    "https://www.dropbox.com/s/hr4rd5casquhamf/kibun%20issin1.mp3?dl=1"});

            list.add(new String[]{"http://musicisvfr.com/sounds/jing/pre/tuki%20no%20naiyoru1.mp3",
                    "月の無い夜 (Music is VFR)",
                    "https://www.dropbox.com/s/cr30zsoqh990m88/tuki%20no%20naiyoru1.mp3?dl=1"});

            list.add(new String[]{"http://maoudamashii.jokersounds.com/music/game/mp3/game_maoudamashii_1_battle34.mp3",
                    "戦闘曲33 (魔王魂)",
                    "https://onedrive.live.com/download?resid=D75D090B5707725A!116&authkey=!AGnhm-iBHv7qbpo&ithint=file%2cmp3"});

            list.add(new String[]{"http://maoudamashii.jokersounds.com/music/game/mp3/game_maoudamashii_1_battle20.mp3",
                    "戦闘曲20 (魔王魂)",
                    "https://onedrive.live.com/download?resid=D75D090B5707725A!115&authkey=!AOhQ0LASmuA56oM&ithint=file%2cmp3"});

            list.add(new String[]{"http://maoudamashii.jokersounds.com/music/game/mp3/game_maoudamashii_1_battle09.mp3",
                    "戦闘曲09 (魔王魂)",
                    "https://onedrive.live.com/download?resid=D75D090B5707725A!114&authkey=!ACdgvV2jh8_-6U8&ithint=file%2cmp3"});

            list.add(new String[]{"http://maoudamashii.jokersounds.com/music/game/mp3/game_maoudamashii_4_field04.mp3",
                    "フィールド04 (魔王魂)",
                    "https://onedrive.live.com/download?resid=D75D090B5707725A!118&authkey=!AP7j9VmWYHeqrNw&ithint=file%2cmp3"});

            list.add(new String[]{"http://maoudamashii.jokersounds.com/music/game/mp3/game_maoudamashii_4_field02.mp3",
                    "フィールド02 (魔王魂)",
                    "https://onedrive.live.com/download?resid=D75D090B5707725A!117&authkey=!AH_jO43rD79OPR0&ithint=file%2cmp3"});

            list.add(new String[]{"http://maoudamashii.jokersounds.com/music/game/mp3/game_maoudamashii_5_town27.mp3",
                    "街27 (魔王魂)",
                    "https://onedrive.live.com/download?resid=D75D090B5707725A!124&authkey=!AM33TEhdaqbTQ2k&ithint=file%2cmp3"});

            list.add(new String[]{"http://maoudamashii.jokersounds.com/music/game/mp3/game_maoudamashii_5_town14.mp3",
                    "街14 (魔王魂)",
                    "https://onedrive.live.com/download?resid=D75D090B5707725A!122&authkey=!AB9xhapkrUfmgQM&ithint=file%2cmp3"});

            list.add(new String[]{"http://maoudamashii.jokersounds.com/music/game/mp3/game_maoudamashii_5_town05b.mp3",
                    "街05b (魔王魂)",
                    "https://onedrive.live.com/download?resid=D75D090B5707725A!121&authkey=!AHK3tKVFiABrmz4&ithint=file%2cmp3"});

            list.add(new String[]{"http://maoudamashii.jokersounds.com/music/game/mp3/game_maoudamashii_5_town04.mp3",
                    "街04 (魔王魂)",
                    "https://onedrive.live.com/download?resid=D75D090B5707725A!120&authkey=!ALA35u8N0kn8EQw&ithint=file%2cmp3"});

            list.add(new String[]{"http://maoudamashii.jokersounds.com/music/game/mp3/game_maoudamashii_5_village10.mp3",
                    "村10 (魔王魂)",
                    "https://onedrive.live.com/download?resid=D75D090B5707725A!129&authkey=!AO9hUncGd_yCI2A&ithint=file%2cmp3"});

            list.add(new String[]{"http://maoudamashii.jokersounds.com/music/game/mp3/game_maoudamashii_5_village07.mp3",
                    "村07 (魔王魂)",
                    "https://onedrive.live.com/download?resid=D75D090B5707725A!123&authkey=!AGH5vLlGb6d07EM&ithint=file%2cmp3"});

            list.add(new String[]{"http://maoudamashii.jokersounds.com/music/game/mp3/game_maoudamashii_5_village05.mp3",
                    "村05 (魔王魂)",
                    "https://onedrive.live.com/download?resid=D75D090B5707725A!126&authkey=!ADE3-0-UcZ9Du3c&ithint=file%2cmp3"});

            list.add(new String[]{"http://maoudamashii.jokersounds.com/music/game/mp3/game_maoudamashii_5_casino04.mp3",
                    "カジノ04 (魔王魂)",
                    "https://onedrive.live.com/download?resid=D75D090B5707725A!119&authkey=!AKLkXF6SMENFyVo&ithint=file%2cmp3"});

            list.add(new String[]{"http://maoudamashii.jokersounds.com/music/game/mp3/game_maoudamashii_7_event44.mp3",
                    "イベント44 (魔王魂)",
                    "https://onedrive.live.com/download?resid=D75D090B5707725A!128&authkey=!AOkGV-YCG1zGSiM&ithint=file%2cmp3"});

            list.add(new String[]{"http://maoudamashii.jokersounds.com/music/game/mp3/game_maoudamashii_7_event34.mp3",
                    "イベント34 (魔王魂)",
                    "https://onedrive.live.com/download?resid=D75D090B5707725A!127&authkey=!AAGlWsUF04HyDTU&ithint=file%2cmp3"});

            list.add(new String[]{"http://maoudamashii.jokersounds.com/music/game/mp3/game_maoudamashii_8_piano02.mp3",
                    "イベント-ピアノ02 (魔王魂)",
                    "https://onedrive.live.com/download?resid=D75D090B5707725A!130&authkey=!AIh9-Ys0ZYFZQZs&ithint=file%2cmp3"});

            list.add(new String[]{"http://maoudamashii.jokersounds.com/music/game/mp3/game_maoudamashii_7_event15.mp3",
                    "イベント15 (魔王魂)",
                    "https://onedrive.live.com/download?resid=D75D090B5707725A!125&authkey=!ABDkVURtzspZpbo&ithint=file%2cmp3"});

        }else{
            // Only the offline branch shows this message, and it still returns the empty list
            // rather than failing. The numeric first argument is passed through unchanged.
            BaseScreen.showToast( 17, R.string.not_connect_to_network );
        }

        // The caller checks the size of this list, not null, to detect the offline case.
        return list;
    }

    /**
     * Builds all picker rows into parent in a fixed order: bundled assets, then remote tracks,
     * then the selected local file at index 0, then an offline placeholder at the end if needed.
     * Rows are only ever added, never removed, so calling it twice on the same parent duplicates
     * rows.
     */
    public static final void populateMusicList( final MusicDialog musicDialog, final String folder, final String selectedPath, final ViewGroup parent){

        // Stored on the dialog before any row is created. The local-file check below reads it back
        // from the dialog rather than from the parameter.
        musicDialog.selectedPath = selectedPath;

        // Title prefix for bundled tracks. The trailing space makes the first asset read as prefix
        // + "1 (…)".
        String aNew = BaseScreen.activity.getString(R.string.music_new) + " ";

        try{

            // One inflater is fetched and shared by every row built below.
            final LayoutInflater inflater = BaseScreen.activity.getLayoutInflater();
            // Fetched before listing the assets, so the offline message appears even if the asset
            // listing later throws.
            List<String[]> list = getTrackList();
            // Names come back relative to folder, which is why each row path is rebuilt as folder
            // + "/" + name. If folder is "music" and the name is "a.mp3", the path becomes
            // "music/a.mp3".
            String[] files = BaseScreen.activity.getAssets().list(folder);
            for( int i = 0; i < files.length; i++ ){

                // the first three bundled tracks are credited differently from the rest
                if( i < 3 ){
                    // Numbering is 1-based from the loop index. Index 0 gets the number 1, and
                    // indexes 0 to 2 use the first credit suffix. The last argument is null
                    // because bundled rows have no third value.
                    final MusicRowHolder holder = new MusicRowHolder(musicDialog, folder + "/" + files[i], aNew + (i+1) + " (魔王魂)", null);
                    final View row = holder.createView(inflater, parent);
                    parent.addView( row );
                }else {
                    // From index 3 onward the other credit suffix is used. For example, the fourth
                    // asset is titled prefix + "4 (Music is VFR)".
                    final MusicRowHolder holder = new MusicRowHolder(musicDialog, folder + "/" + files[i], aNew + (i + 1) + " (Music is VFR)", null);
                    final View row = holder.createView(inflater, parent);
                    parent.addView(row);
                }
            }

            for( String[] item : list ){

                // Maps the entry fields straight into the holder: path, title, then the third
                // value.
                final MusicRowHolder holder = new MusicRowHolder(musicDialog, item[0], item[1], item[2]);
                final View row = holder.createView(inflater, parent);
                parent.addView(row);
            }

            // Only selections that do not start with "http" are handled here, which covers both
            // http and https. Remote selections already have a row from the list above.
            if( musicDialog.selectedPath != null && !musicDialog.selectedPath.startsWith("http") ){
                // The existence check keeps a file that has since been deleted or moved from
                // getting a row.
                if( BaseScreen.fileExists(musicDialog.selectedPath) ){
                    final File file = new File( musicDialog.selectedPath );
                    // The title is just the last path segment, so "/storage/x/song.mp3" shows as
                    // "song.mp3".
                    final MusicRowHolder holder = new MusicRowHolder(musicDialog, musicDialog.selectedPath, file.getName(), null);
                    final View row = holder.createView(inflater, parent);
                    // Inserting at index 0 puts the selected local file above every bundled and
                    // remote row.
                    parent.addView( row, 0);
                }
            }


            // An empty list means the offline branch ran. A single placeholder row with empty path
            // and title is then appended after the bundled rows.
            if( list.size() == 0) {
                final MusicRowHolder holder = new MusicRowHolder(musicDialog, "", "", null);
                // The offline flag is set before createView is called, so it is already in place
                // when the view is built.
                holder.offline = true;
                final View row = holder.createView(inflater, parent);
                parent.addView(row);
            }

        }catch(Exception e){
            // Any exception, including a failure to list assets, is logged and swallowed. Rows
            // already added to parent before the failure stay visible.
            ErrorLogger.log( e );
        }
    }

}
