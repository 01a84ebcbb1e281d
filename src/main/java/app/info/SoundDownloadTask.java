/*
 * Downloads a chosen remote sound on a background thread into the app's sound folder, naming the
 * file after the preference key. On success it saves the original catalogue URL under that key and
 * restarts the sound loader. The constructor rewrites one host prefix to host for the request,
 * while source keeps the untouched URL for the preference. Data is written to a .part file and
 * renamed into place only after the whole stream has been copied.
 */
package app.info;

import android.os.AsyncTask;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.WorkoutTimer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import app.ui2.ErrorLogger;
import app.ui2.Preferences;

public class SoundDownloadTask extends AsyncTask<Void, Void, Void> {

    /** Where catalogue URLs of the old host are fetched from; tests point it at a local server. */
    public static String host = "https://otologic.jp/";

    private final Preferences store;
    private final File file;
    private final String url;
    private final String source;
    private final String fileName;

    public SoundDownloadTask(String url, Preferences store, String key) {
        // Only URLs that start with the first catalogue prefix change; the rest of the path is
        // appended to host unchanged. Other URLs are requested as given.
        this.url = url.replace("http://musicisvfr.com/", host);
        this.source = url;
        // Because the file name is the preference key, each sound slot has exactly one target file
        // in the download folder.
        this.file = new File(BaseScreen.getOrCreateDir(SoundPickerDialog.SOUND_DIR_SD), key);
        this.fileName = key;
        this.store = store;
    }

    private boolean downloadTo(File file, String url) {

        // The target name appears only after a complete copy. On an exception or a failed rename,
        // the partial file is deleted below.
        File tmp = new File(file.getPath() + ".part");
        try {

            URL u = new URL(url);
            URLConnection c = u.openConnection();
            c.connect();
            InputStream input = new BufferedInputStream(u.openStream());
            OutputStream output = new FileOutputStream(tmp);

            byte data[] = new byte[1024];

            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
            // A failed rename falls through to the same delete-and-return-false path as an
            // exception.
            if (tmp.renameTo(file)) {
                return true;
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        tmp.delete();
        return false;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            if (this.url.startsWith("http")) {
                if (downloadTo(this.file, this.url)) {
                    // The catalog URL, not the local file path, is stored, so the dialog can match
                    // the catalog row on reopen.
                    store.saveString(fileName, this.source);
                    // The loader restarts only after both the file and the preference have been
                    // written. A failed download leaves the earlier stored value in place.
                    WorkoutTimer.startSoundLoader();
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return null;
    }
}
