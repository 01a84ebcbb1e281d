/*
 * Restores a backup archive by unpacking it into the backup folder on external storage. Each entry
 * is written there first and then sorted by its file name. Names ending in "jpg" move to the
 * Pictures folder, names ending in "xml" stay in the backup folder for BackupRestorer to read, and
 * every other name moves to the sounds folder. Each file that is moved is announced to the media
 * scanner through BaseScreen.activity. restoreArchive creates the target folders and then calls
 * unzip.
 */
package app.backup;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.zenmelin.workout.quarotia.BaseScreen;

import app.ui2.ErrorLogger;
import app.voice.VoiceStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BackupArchive {



    /**
     * Full path of the archive file, inside the backup folder under the external storage root.
     */
    public static final String backupFilePath =
        Environment.getExternalStorageDirectory().getPath() +
            BackupSettings.backupFolder + "/quarotia.backup";

    /**
     * Ends with "/" so that a zip entry name can be appended to it directly in unzip.
     */
    private final String backupDir = Environment.getExternalStorageDirectory().getPath() +
            BackupSettings.backupFolder + "/";

    /**
     * Returns true only when the end of the archive is reached. It returns false if the archive
     * cannot be opened or an entry's output file cannot be created. A failure while copying or
     * moving one entry is logged and the loop goes on to the next entry.
     */
    private static final boolean unzip(File from, String toFolder) {
        // One size serves both the buffered input and the copy buffer, so each read fills at most
        // one buffer's worth.
        final int bufferSize = 1024;
        byte data[] = new byte[bufferSize];

        // Target folder for "jpg" entries.
        String toFolderPicture =
                Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/Pictures/Quarotia Timer/";
        ZipInputStream input;
        try {
            input =
                new ZipInputStream(new BufferedInputStream(new FileInputStream(from), bufferSize));
        } catch (Exception e) {
            ErrorLogger.log(e);
            return false;
        }
        for (;;) {
            File file;
            FileOutputStream fos;
            BufferedOutputStream buf;
            try {
                ZipEntry entry = input.getNextEntry();
                if (entry == null) {
                    input.close();
                    return true;
                }

                // The entry name is joined to toFolder as a string, so toFolder must end with a
                // separator; restoreArchive passes backupDir, which does.
                file = new File(toFolder + entry.getName());
                String canonicalPath = file.getCanonicalPath();
                // An entry whose canonical path does not begin with toFolder is skipped. For
                // example, "../a.mp3" resolves to the parent of the backup folder.
                if (!canonicalPath.startsWith(toFolder)) continue;
                File dir = file.getParentFile();
                // Nested entry names need their parent folders created before the FileOutputStream
                // can open.
                if (dir != null && !dir.isDirectory()) dir.mkdirs();

                // false opens the file for overwrite, so an older extracted copy of the same name
                // is replaced rather than appended to.
                fos = new FileOutputStream(file, false);
                buf = new BufferedOutputStream(fos, bufferSize);
            } catch (Exception e) {
                ErrorLogger.log(e);
                return false;
            }
            try {
                boolean moved;
                int count;
                // Copies the current entry until read returns -1, which marks the end of this
                // entry and not of the whole archive.
                while ((count = input.read(data, 0, bufferSize)) != -1) {
                    buf.write(data, 0, count);
                }
                input.closeEntry();
                String fileFullPath = file.getAbsolutePath();
                // The file is sorted by the suffix of its path only, so "photo.jpg" and "xjpg"
                // both count as pictures.
                boolean isJpg = fileFullPath.endsWith("jpg");
                if (isJpg) {
                    File photos = new File(toFolderPicture + file.getName());
                    // A picture is moved only when no file of that name exists in Pictures;
                    // otherwise the existing one is kept and the extracted copy stays in the
                    // backup folder.
                    if (!photos.exists()) {
                        moved = file.renameTo(photos);
                        if (moved) {
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            Uri uri = Uri.fromFile(photos);
                            intent.setData(uri);
                            BaseScreen.activity.sendBroadcast(intent);
                            file.delete();
                        }
                    }
                } else if (!fileFullPath.endsWith("xml")) {
                    // Every other entry counts as a sound. restoreArchive has already created
                    // VoiceStore.soundsPath so that the rename has a target folder.
                    File sound = new File(VoiceStore.soundsPath + file.getName());
                    if (!sound.exists()) {
                        moved = file.renameTo(sound);
                        if (moved) {
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            Uri uri = Uri.fromFile(sound);
                            intent.setData(uri);
                            BaseScreen.activity.sendBroadcast(intent);
                            file.delete();
                        }
                    }
                }
                buf.flush();
                buf.close();
                fos.close();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Returns false if the archive at path does not exist or if any step throws. Otherwise it
     * returns whatever unzip returns.
     */
    public final boolean restoreArchive(String path) {
        boolean succeeded = false;
        try {

            // The sounds folder must exist before unzip, because unzip renames sound files into it
            // without creating it.
            File file = new File(VoiceStore.soundsPath);
            if (!file.exists()) file.mkdirs();
            File fileInput = new File(path);
            File fileOutput = new File(backupDir);
            if (!fileOutput.exists()) fileOutput.mkdirs();
            if (fileInput.exists() && fileOutput.exists()) {
                succeeded = unzip(fileInput, backupDir);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return succeeded;
    }

}
