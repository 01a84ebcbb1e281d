/*
 * Downloads a remote music URL in the background into the app's music folder, named after the
 * URL's decoded last path segment. When no name can be derived, it writes a per-profile fallback
 * file instead. The constructor rewrites a fixed host prefix to app.info.SoundDownloadTask.host,
 * captures the current profile name and resets that profile's done flag. A named file that already
 * exists is not downloaded again, and success is recorded in preferences only after the complete
 * file is in place.
 */
package app.music;

import android.os.AsyncTask;
import android.os.Environment;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;

import app.ui2.ErrorLogger;
import app.ui2.Preferences;

public class SoundDownloadTask extends AsyncTask<Void, Void, Void> {
    private final String url;
    /**
     * Prefix for the per-profile preference key and fallback file name, taken from the current
     * setting name.
     */
    private final String profileKey;
    private Preferences prefs;

    public SoundDownloadTask(String str) {
        this.prefs = Preferences.soundSettings();
        this.url = str.replace("http://musicisvfr.com/", app.info.SoundDownloadTask.host);
        String currentSettingName = QuarotiaDatabase.getCurrentSettingName();
        this.profileKey = currentSettingName == null ? "" : currentSettingName;
        // Resetting the flag here keeps a 1 left by an earlier download from marking this download
        // as done.
        this.prefs.saveInt(this.profileKey + "_remote_sound_flag", 0);
    }

    /**
     * Uses the external files folder when storage is mounted and the folder exists or can be
     * created; otherwise, and on any exception, it falls back to a BaseScreen directory.
     */
    public static File getMusicDir() {
        try {
            if ("mounted".equals(Environment.getExternalStorageState())) {
                File absoluteFile = BaseScreen.activity.getExternalFilesDir("Quarotia Timer Music");
                if (absoluteFile.exists() || absoluteFile.mkdirs()) {
                    return absoluteFile;
                }
                return BaseScreen.getOrCreateDir("adv_music_7527123");
            }
        } catch (Exception unused) {
        }
        return BaseScreen.getOrCreateDir("adv_music_7527123");
    }

    /**
     * URL-decodes the string and keeps the text after the last slash; for example, a URL ending in
     * /songs/My%20Track.mp3 gives My Track.mp3. A decoding failure returns null.
     */
    public static final String fileNameFromUrl(String str) {
        try {
            String decode = URLDecoder.decode(str, "UTF-8");
            return decode.substring(decode.lastIndexOf("/") + 1, decode.length());
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * Copies the response to the file in 1 KB chunks and returns true at end of stream; any
     * exception is logged and returns false.
     */
    private boolean downloadTo(File file, String str) {
        try {
            URL url2 = new URL(str);
            url2.openConnection().connect();
            InputStream openStream = new BufferedInputStream(url2.openStream());
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            byte[] bArr = new byte[1024];
            while (true) {
                int read = openStream.read(bArr);
                if (read != -1) {
                    fileOutputStream.write(bArr, 0, read);
                } else {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    openStream.close();
                    return true;
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            return false;
        }
    }

    @Override
    protected Void doInBackground(Void... voidArr) {
        File file;
        try {
            // Non-http URLs do nothing.
            if (this.url.startsWith("http")) {
                String fileNameFromUrl = fileNameFromUrl(this.url);
                // Whether to download: false when the named file already exists. The fallback file
                // is always downloaded again.
                boolean z = true;
                if (fileNameFromUrl == null) {
                    file = new File(BaseScreen.getOrCreateDir("remote_sound_file"), this.profileKey + "_remote_sound_file");
                } else {
                    file = new File(getMusicDir(), fileNameFromUrl);
                    if (file.exists()) {
                        z = false;
                    }
                }
                // The download goes to a side file that only replaces the target once complete.
                File part = new File(file.getPath() + ".part");
                // The short-circuit order means the rename happens only after a full download, and
                // the preferences are written only after the rename succeeds.
                if (z && downloadTo(part, this.url) && part.renameTo(file)) {
                    if (fileNameFromUrl == null) {
                        // The profile flag records a completed fallback download; a named download
                        // is recorded under its file name in the musicDownload preferences.
                        this.prefs.saveInt(this.profileKey + "_remote_sound_flag", 1);
                    }
                    if (fileNameFromUrl != null) {
                        Preferences.musicDownload().saveBoolean(fileNameFromUrl, true);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return null;
    }
}
