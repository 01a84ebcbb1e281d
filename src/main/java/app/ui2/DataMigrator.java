/*
 * Moves data from older storage layouts into newer ones: global timer preferences become a
 * settings file, hint text files move into profile directories, workout days go into
 * JournalDatabase, and settings files are loaded into QuarotiaDatabase and the ListLiteHelper
 * database. migrateAll runs the steps in a fixed order, and most steps store a done marker so
 * later launches skip them. The two database routines share one pattern. They read each settings
 * file in app-private storage and insert its body as a list row. Its per-file SharedPreferences
 * values and strings become rows keyed by a fresh id, with both databases in open transactions.
 */
package app.ui2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.SparseArray;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.WorkoutTimer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.calendar2.JournalDatabase;
import app.list2.ListLiteHelper;
import app.quarotia.migrate.WorkoutMigrator;

/**
 * Every member is static and the class keeps no fields, but nearly every method reads
 * BaseScreen.activity, so that must be set before any call.
 */
public class DataMigrator {

    /**
     * Returns the app-private directory for dirName, or null. Activity.getDir normally creates the
     * directory itself, so the missing branch is a fallback where mkdir is tried only when create
     * is true; any exception, such as a null activity, also yields null.
     */
    private static final File openDir(String dirName, boolean create){
        File dir = null;
        try{
            Activity act = BaseScreen.activity;
            File folder = act.getDir(dirName, 0);
            if(folder != null &&  !folder.exists()){
                if(create && folder.mkdir()){
                    dir = folder;
                }
            } else {
                dir = folder;
            }
        }catch (Exception e){

        }
        return dir;
    }

    /**
     * Runs at most once per install, guarded by a Preferences flag, and does its copying on a new
     * thread so the caller returns at once. Profile names come from the entries of hint_profiles,
     * which migrateHintDir fills.
     */
    public static final void copyHintProfiles(){
        if(!Preferences.isFlagSet("action_v2_mi680360126")){
            new Thread(){
                // Copies each file in the app directory named profileName, which is opened without
                // creating it, into newDir under the same name with trimmed text. Each file has
                // its own try, so one unreadable file does not stop the rest; a null listFiles
                // result is caught by the outer try.
                private void copyProfileFiles(String profileName, File newDir){
                    try {
                       File hintDir = openDir(profileName, false);
                        if(hintDir != null){
                            for(File file: hintDir.listFiles()){
                                try{
                                    String txt = WorkoutTimer.readFileTrimmed(file);
                                    if(txt != null) {
                                        // save to new profiles
                                        BaseScreen.writeText(new File(newDir, file.getName()), txt);
                                    }
                                }catch (Exception e){

                                }
                            }
                        }
                    } catch (Exception e){

                    }
                }

                @Override
                public void run(){
                    try{
                        // New root for all copied profiles; each profile gets a subdirectory here
                        // with the same name as its hint_profiles entry.
                        File hintRootDir = openDir("act_v2_5463782910dir_20150605", true);
                        File dir = openDir("hint_profiles", true);
                        if(dir !=null){
                            File[] subs = dir.listFiles();
                            if(subs != null){
                                for(File sub: subs){
                                    // Only the entry's name is used; the hint files themselves are
                                    // read from the separate app directory of that name, not from
                                    // this entry.
                                    String profileName = sub.getName();
                                    File newDir = new File(hintRootDir, profileName);
                                    // The mkdir result is ignored; if it fails, the writes into
                                    // newDir throw and are swallowed one by one.
                                    if(!newDir.exists()) newDir.mkdir();
                                    copyProfileFiles(profileName, newDir);
                                }
                            }
                        }


                    } catch (Exception e){

                    }

                    // Sits outside the try, so the flag is set even when copying failed and the
                    // copy is not retried.
                    Preferences.setFlag("action_v2_mi680360126");
                }
            }.start();
        }
    }

    /**
     * Returns the settings files ordered oldest first, or null on any exception, including an
     * unlistable directory, where fileList.length throws. A file's time is the first line of the
     * same-named file in sorted_prog_dir, parsed by BaseScreen.parseNegative; it falls back to
     * lastModified.
     */
    private static File[] sortSettingFilesByTime(){
        try{
            long now = System.currentTimeMillis();
            File tempDir = BaseScreen.activity.getDir("sorted_prog_dir", 0);
            Activity act = BaseScreen.activity;
            File[] fileList = act.getDir(act.getString(R.string.dir_setting), 0).listFiles();

            int n = fileList.length;
            long[] lastTimes = new long[n];
            int k = 0;
            for(File f: fileList){
                File tmp = new File(tempDir, f.getName());
                if(tmp.exists()){
                    try{
                        BufferedReader reader = new BufferedReader(new FileReader(tmp));
                        // An empty marker file makes readLine return null, so trim throws and the
                        // catch falls back to lastModified and logs it.
                        String line = reader.readLine().trim();
                        lastTimes[k] = BaseScreen.parseNegative(line);
                        reader.close();
                    } catch (Exception e){
                        lastTimes[k] = f.lastModified();
                        ErrorLogger.log(e);
                    }
                } else {
                    lastTimes[k] = f.lastModified();
                }
                k++;
            }

            now = System.currentTimeMillis();

            // Insertion sort that moves lastTimes and fileList together so each time stays paired
            // with its file. The strict comparison keeps equal times in listing order: times a=30,
            // b=10, c=20 give b, c, a.
            for (int i=1; i<n; ++i) {
                long key = lastTimes[i];
                File keyFile = fileList[i];
                int j = i-1;
                while (j>=0 && lastTimes[j] > key) {
                    lastTimes[j+1] = lastTimes[j];
                    fileList[j+1] = fileList[j];
                    j = j-1;
                }
                lastTimes[j+1] = key;
                fileList[j+1] = keyFile;
            }

            return fileList;
        } catch (Exception e){
            ErrorLogger.log(e);
            return null;
        }
    }

    /**
     * Moves the files of the old dir_hint directory into the app directory named by the localized
     * default string, then records that profile. It runs once, guarded by hint_migrate.
     */
    public static final void migrateHintDir(){
        try{
            Preferences prefs = Preferences.system();

            if(prefs.readInt("hint_migrate", 0) == 0){

                // Saved before any work, so a failure part way through is not retried on the next
                // launch.
                prefs.saveInt("hint_migrate", 1);


                File oldHintDir = BaseScreen.getDirectory("dir_hint");
                if(oldHintDir.exists()){
                    String defProfileName = BaseScreen.activity.getString(R.string.default_str);
                    File newDir = BaseScreen.activity.getDir(defProfileName, 0);

                    // A null list result throws here and is logged by the outer catch; an empty
                    // directory records no profile and leaves the old directory in place.
                    String[] list = oldHintDir.list();
                    if(list.length > 0){
                        for(String nm: list){
                            File file = new File(oldHintDir, nm);
                            String txt = WorkoutTimer.readFile(file);
                            BaseScreen.writeText(new File(newDir, nm), txt);
                            // Each original is deleted right after its copy is written, so a later
                            // failure leaves the remaining files in the old directory.
                            file.delete();
                        }
                        prefs.saveString("hint_profile", "dir_hint");

                        // An empty file named after the default profile in hint_profiles is what
                        // makes copyHintProfiles find and copy this profile.
                        BaseScreen.writeText(new File(BaseScreen.getDirectory("hint_profiles"), defProfileName), "");

                        // File.delete removes a directory only when it is empty, so a file whose
                        // delete failed keeps the old directory.
                        oldHintDir.delete();

                    }


                }


            }


        }catch (Exception e){
            ErrorLogger.log(e);
        }
    }

    /**
     * The order matters. migrateSetPreferences writes a settings file and
     * current_settting_quarotia before rebuildSettingsDatabase reads them, and migrateHintDir
     * writes the hint_profiles entry that copyHintProfiles walks. migrateRecords and
     * copyHintProfiles start threads and return at once, so their work may end after later steps.
     */
    public static final void migrateAll(){
        try{
            // migrate all data
            migrateSetPreferences();
            migrateHintDir();
            migrateRecords();
            copyHintProfiles();
            rebuildSettingsDatabase();
            WorkoutMigrator.runMigration();

        } catch (Exception e){
            ErrorLogger.log(e);
        }
    }

    /**
     * Adds setting files whose names are not yet in QuarotiaDatabase. Each non-empty file takes the
     * next id, starting from findFreeId. The file body goes into the list database, and its timer
     * values and strings go into QuarotiaDatabase under that id.
     */
    public static void importSettingsToDatabase(){
        // Files whose names are already in QuarotiaDatabase are skipped, so calling this again
        // imports only newly added files.
        Set<String> existNames = QuarotiaDatabase.getNames();
        ListLiteHelper dbHelper = new ListLiteHelper();

        SQLiteDatabase listDb = dbHelper.getWritableDatabase();
        SQLiteDatabase db  = QuarotiaDatabase.getDatabase();

        boolean endTransactions = true;

        try{
            // Each QuarotiaDatabase row binds the setting id, a key and a value. Keys 0 to 8 hold
            // the timer numbers and keys 100 to 103 hold the strings.
            String sqlInsert = "INSERT INTO t (t, k2, i, k, v) VALUES (1, 0, ?, ?, ?)";
            SQLiteStatement statement = db.compileStatement(sqlInsert);
            // Each list row binds the setting id, the file name, a timestamp and the file body.
            SQLiteStatement statement2 = listDb.compileStatement("INSERT INTO t (k, c, l, i, s, o, v) VALUES (1, 0, 0, ?, ?, ?, ?)");
            Activity act = BaseScreen.activity;
            File[] files = act.getDir(act.getString(R.string.dir_setting), 0).listFiles();
            // no transaction is begun when the settings directory can't be listed
            endTransactions = files != null;
            if(files != null){
                listDb.beginTransaction();
                db.beginTransaction();
                // Ids are handed out consecutively from the value findFreeId returns; the counter
                // advances only for non-empty files.
                int nextIdX = QuarotiaDatabase.findFreeId(26658617, 1);
                // The stored boolean defaults to true, which gives 1; the same value goes to key 7
                // for every imported file.
                int restBetweenSet = Preferences.system().getBoolOrDefault("rest_between_set_excluded", true)?1:0;
                String lastSetting = act.getSharedPreferences("sys.config", Activity.MODE_PRIVATE).getString("current_settting_quarotia", null);
                // Decremented once per non-empty file, so rows get distinct, descending timestamps
                // in listing order: three files at time T get T, T-1 and T-2.
                long time = System.currentTimeMillis();

                int k = 0;
                int lastId = -1;
                // Reused for every file. Slots 0 to 6 and 8 are overwritten each time, and slot 7
                // keeps the shared rest value.
                int[] changeInfo = new int[9];
                String[] iconInfo = new String[4];
                changeInfo[7] = restBetweenSet;
                act = BaseScreen.activity;


                SharedPreferences prefIcon = act.getSharedPreferences("pref_icon_12345", 0);

                SparseArray<String> chainMap = new SparseArray<>();
                int n = files.length;
                for(int i=0; i<n; i++){
                    File file = files[i];
                    final String name = file.getName();
                    if(existNames.contains(name)){
                        continue;
                    }
                    // Lines are joined with "\n", so a trailing newline is dropped; a file with no
                    // lines leaves first set to true and is skipped below.
                    BufferedReader reader = new BufferedReader(new FileReader(file));
                    String line = null;
                    String content = "";
                    boolean first = true;
                    while((line =reader.readLine())!=null){
                        if(first){
                            content = line;
                            first = false;
                        } else {
                            content = content + "\n" + line;
                        }
                    }
                    reader.close();

                    if(!first){
                        long nextId = nextIdX;
                        statement2.bindLong(1, nextId);
                        statement2.bindString(2, name);
                        statement2.bindLong(3, time);
                        statement2.bindString(4, content);

                        long itemId = statement2.executeInsert();
                        // executeInsert returns -1 when the row could not be inserted; the file
                        // then gets no QuarotiaDatabase rows, but its id is still used up.
                        if (itemId != -1){


                            SharedPreferences pref = act.getSharedPreferences(name, Activity.MODE_PRIVATE);

                            // The defaults fill in missing keys. A file with no saved preferences
                            // gets 1 workout, 8 moves, 10 preparation, 20 work, 10 rest, 10
                            // between-rounds rest, 0 extension and cooling off.
                            int numWorkout = pref.getInt("2131165248_key", 1);
                            int numMoves = pref.getInt("2131165245_key", 8);
                            int prep = pref.getInt("2131165236_key", 10);
                            int workTime = pref.getInt("2131165240_key", 20);
                            int restTime = pref.getInt("2131165237_key", 10) ;
                            int tabRest = pref.getInt("2131165238_key", 10);
                            int preExtend = pref.getInt("cool0805down", 0);
                            boolean coolEnable = pref.getBoolean("cool0805eanble", false);
                            changeInfo[4] = numWorkout;
                            changeInfo[3] = numMoves;
                            changeInfo[0] = prep;
                            changeInfo[1] = workTime;
                            changeInfo[2] = restTime;
                            changeInfo[5] = tabRest;
                            changeInfo[6] = preExtend;
                            changeInfo[8] = coolEnable?1:0;

                            iconInfo[0] = content;
                            iconInfo[1] = prefIcon.getString(name, null);
                            iconInfo[2] = pref.getString("next_pg_chain", null);
                            iconInfo[3] = name;
                            // A chain target is named by file and may not have an id yet, so the
                            // pair is stored as "name,target" under this id and resolved after all
                            // files are inserted. For example, id 5 for file a chaining to b is
                            // stored as "a,b".
                            if(null != iconInfo[2]){
                                chainMap.put(nextIdX, iconInfo[3]+","+iconInfo[2]);
                            }


                            statement.bindLong(1, nextId);
                            k = 0;
                            int seq = 0;

                            // Keys follow array order: 0 preparation, 1 work, 2 rest, 3 moves, 4
                            // workouts, 5 between-rounds rest, 6 extension, 7 rest flag, 8 cooling
                            // flag.
                            for(int c: changeInfo){
                                statement.bindLong(2, k++);
                                statement.bindLong(3, c);
                                statement.executeInsert();
                            }

                            // The strings go to keys 100 body, 101 icon, 102 chain target and 103
                            // name. A null string inserts no row but still advances seq, so each
                            // string keeps its fixed key.
                            seq = 100;

                            for(String str: iconInfo){
                                if(str != null){
                                    statement.bindLong(2, seq);
                                    statement.bindString(3, str);
                                    statement.executeInsert();

                                }
                                seq++;
                            }

                            if(lastId == -1 && name.equals(lastSetting)){
                                lastId = nextIdX;
                            }

                        }

                        time-=1;
                        nextIdX++;
                    }
                }

                    // the statements are closed and the transactions marked successful once all files are read
                    QuarotiaDatabase.addNote(28262251, BaseScreen.getString2(R.string.cycle), true);
                    QuarotiaDatabase.addNote(28432051, BaseScreen.getString2(R.string.quarotia), true);

                    statement.close();
                    statement2.close();
                    db.setTransactionSuccessful();
                    listDb.setTransactionSuccessful();
                    // Runs while both transactions are still open and after they are marked
                    // successful; a chain whose target file findSettingByFile cannot find (-1) is
                    // dropped.
                    try{
                        int size = chainMap.size();
                        if(size >0){
                            for(int z=0; z<size; z++){
                                String txt = chainMap.valueAt(z);
                                String[] infos = txt.split(",");
                                int targetId = QuarotiaDatabase.findSettingByFile(infos[1]);
                                if(targetId != -1){
                                    QuarotiaDatabase.savePageChain(chainMap.keyAt(z), infos[0], targetId, infos[1]);
                                }
                            }
                        }
                    } catch (Exception e){
                        ErrorLogger.log(e);
                    }
            }
        } catch (Exception e){
            // Any exception before setTransactionSuccessful, such as an unreadable file, makes the
            // endTransaction calls in finally roll back every insert from this call.
            ErrorLogger.log(e);
        } finally {
            try{
                // Only the list database and its helper are closed here; db comes from
                // QuarotiaDatabase.getDatabase and is left open.
                if(endTransactions){
                    db.endTransaction();
                    listDb.endTransaction();
                }
                listDb.close();
                dbHelper.close();
            }catch (Exception e){
                ErrorLogger.log(e);
            }

        }
    }

    /**
     * Rebuilds both databases from the settings files when setting (1, 0, 2) is absent. It differs
     * from importSettingsToDatabase in four ways. It first deletes all type-1 rows, inserts files
     * oldest first and imports every file regardless of name. It also treats an empty file as a
     * reason not to commit.
     */
    private static void rebuildSettingsDatabase(){
        boolean hasFile = QuarotiaDatabase.getSettingInt(1, 0, 2, -1) != -1;

        if(!hasFile){
            ListLiteHelper dbHelper = new ListLiteHelper();

            SQLiteDatabase listDb = dbHelper.getWritableDatabase();
            SQLiteDatabase db  = QuarotiaDatabase.getDatabase();

            boolean endTransactions = true;
            // Set once the rebuild block finishes without an exception, even when allRead is
            // false, and it gates featureUnlocked in finally.
            boolean success = false;

            try{
                String sqlInsert = "INSERT INTO t (t, k2, i, k, v) VALUES (1, 0, ?, ?, ?)";
                SQLiteStatement statement = db.compileStatement(sqlInsert);
                SQLiteStatement statement2 = listDb.compileStatement("INSERT INTO t (k, c, l, i, s, o, v) VALUES (1, 0, 0, ?, ?, ?, ?)");
                File[] files = sortSettingFilesByTime();
                // no transaction is begun when the settings files can't be listed
                endTransactions = files != null;

                if(files != null){
                    // The deletes run inside the transactions, so a rollback of the inserts below
                    // keeps the old rows.
                    listDb.beginTransaction();
                    db.beginTransaction();
                    listDb.delete("t", "k=1", null);
                    QuarotiaDatabase.deleteType(1);

                    // The names are swapped compared with importSettingsToDatabase: nextId is the
                    // counter here and nextIdX is its long copy.
                    int nextId = QuarotiaDatabase.findFreeId(26658617, 1);
                    int restBetweenSet = Preferences.system().getBoolOrDefault("rest_between_set_excluded", true)?1:0;
                    // The rest flag is stored as its own setting here as well as at key 7 of every
                    // file.
                    QuarotiaDatabase.setIntSetting(7, 0, 5, restBetweenSet);
                    String lastSetting = BaseScreen.activity.getSharedPreferences("sys.config", Activity.MODE_PRIVATE).getString("current_settting_quarotia", null);
                    long time = System.currentTimeMillis();

                    int k = 0;
                    int lastId = -1;
                    int[] changeInfo = new int[9];
                    String[] iconInfo = new String[4];
                    changeInfo[7] = restBetweenSet;

                    SharedPreferences prefIcon = BaseScreen.activity.getSharedPreferences("pref_icon_12345", 0);

                    SparseArray<String> chainMap = new SparseArray<>();

                    // An empty settings file clears this, and that keeps the transactions from
                    // being marked successful.
                    boolean allRead = true;
                    for(File file: files){
                        final String name = file.getName();

                        BufferedReader reader = new BufferedReader(new FileReader(file));
                        String line = null;
                        String content = "";
                        boolean first = true;
                        while((line =reader.readLine())!=null){
                            if(first){
                                content = line;
                                first = false;
                            } else {
                                content = content + "\n" + line;
                            }
                        }
                        reader.close();

                        if(!first){
                            long nextIdX = nextId;
                            statement2.bindLong(1, nextIdX);
                            statement2.bindString(2, name);
                            statement2.bindLong(3, time);
                            statement2.bindString(4, content);

                            long itemId = statement2.executeInsert();
                            if (itemId != -1){


                                SharedPreferences pref = BaseScreen.activity.getSharedPreferences(name, Activity.MODE_PRIVATE);

                                int numWorkout = pref.getInt("2131165248_key", 1);
                                int numMoves = pref.getInt("2131165245_key", 8);
                                int prep = pref.getInt("2131165236_key", 10);
                                int workTime = pref.getInt("2131165240_key", 20);
                                int restTime = pref.getInt("2131165237_key", 10) ;
                                int tabRest = pref.getInt("2131165238_key", 10);
                                int preExtend = pref.getInt("cool0805down", 0);
                                boolean coolEnable = pref.getBoolean("cool0805eanble", false);
                                changeInfo[4] = numWorkout;
                                changeInfo[3] = numMoves;
                                changeInfo[0] = prep;
                                changeInfo[1] = workTime;
                                changeInfo[2] = restTime;
                                changeInfo[5] = tabRest;
                                changeInfo[6] = preExtend;
                                changeInfo[8] = coolEnable?1:0;

                                iconInfo[0] = content;
                                iconInfo[1] = prefIcon.getString(name, null);
                                iconInfo[2] = pref.getString("next_pg_chain", null);
                                iconInfo[3] = name;
                                if(null != iconInfo[2]){
                                    chainMap.put(nextId, iconInfo[3]+","+iconInfo[2]);
                                }


                                statement.bindLong(1, nextIdX);
                                k = 0;
                                int seq = 0;

                                for(int c: changeInfo){
                                    statement.bindLong(2, k++);
                                    statement.bindLong(3, c);
                                    statement.executeInsert();
                                }

                                seq = 100;

                                for(String str: iconInfo){
                                    if(str != null){
                                        statement.bindLong(2, seq);
                                        statement.bindString(3, str);
                                        statement.executeInsert();

                                    }
                                    seq++;
                                }

                                if(lastId == -1 && name.equals(lastSetting)){
                                    lastId = nextId;
                                }

                            }

                        } else {
                            // an empty settings file stops the rebuild without committing it
                            allRead = false;
                            break;
                        }
                        // Reached for every non-empty file, including ones whose insert returned
                        // -1, so each such file still uses up one id and one timestamp.
                        time-=1;
                        nextId++;
                    }



                    // If the current setting was not among the files, lastId becomes 0 and the
                    // oldest file's name is saved: with files x, y and current setting z,
                    // saveSettingsFile gets 0 and x. With no files, lastId stays -1 and
                    // lastSetting is saved unchanged.
                    if(lastId == -1 && files.length > 0){
                        lastId = 0;
                        lastSetting = files[0].getName();
                    }
                    // Called before the commit check. Whether this write is rolled back depends on
                    // QuarotiaDatabase.
                    QuarotiaDatabase.saveSettingsFile(lastId, lastSetting);


                    QuarotiaDatabase.addNote(28262251, BaseScreen.getString2(R.string.cycle), true);
                    QuarotiaDatabase.addNote(28432051, BaseScreen.getString2(R.string.quarotia), true);

                    // When false, the deletes and inserts are rolled back in finally and setting
                    // (1, 0, 2) stays unset, so the rebuild runs again on the next call.
                    if(allRead){
                        statement.close();
                        statement2.close();
                        db.setTransactionSuccessful();
                        listDb.setTransactionSuccessful();
                        try{
                            int size = chainMap.size();
                            if(size >0){
                                for(int z=0; z<size; z++){
                                    String txt = chainMap.valueAt(z);
                                    String[] infos = txt.split(",");
                                    int targetId = QuarotiaDatabase.findSettingByFile(infos[1]);
                                    if(targetId != -1){
                                        QuarotiaDatabase.savePageChain(chainMap.keyAt(z), infos[0], targetId, infos[1]);
                                    }
                                }
                            }



                        } catch (Exception e){
                            ErrorLogger.log(e);
                        }

                        // Marks the rebuild as done; the hasFile check at the top reads this
                        // value.
                        QuarotiaDatabase.setIntSetting(1, 0, 2, 1);
                    }
                    success = true;

                }


            } catch (Exception e){
                ErrorLogger.log(e);
            } finally {
                try{
                    if(endTransactions){
                        db.endTransaction();
                        listDb.endTransaction();
                    }
                    listDb.close();
                    dbHelper.close();
                    // Set only after both transactions have ended and the list database is closed.
                    if(success){
                        QuarotiaDatabase.featureUnlocked = true;
                    }



                }catch (Exception e){
                    ErrorLogger.log(e);
                }

            }
        }

    }

    /**
     * Imports workout days from my.quarotia on a background thread. Each line must hold exactly
     * three whitespace-separated integers. Other lines are ignored and repeated identical lines
     * are imported once.
     */
    public static final void migrateRecords(){
        try{

            new Thread(){
                @Override
                public void run(){
                    Activity act = BaseScreen.activity;
                    Preferences sysPref = Preferences.system();

                    // record_migrate is set to 1 only when recordDays reports success or there is
                    // no data file, so a failed import is tried again on the next run.
                    if(sysPref.readInt("record_migrate", 0) == 0){

                        File dataDir = BaseScreen.getDirectory("dir_my_quarotia");
                        File dataFile =  new File(dataDir, "my.quarotia");
                        List<int[]> data = new ArrayList<int[]>();

                        if(dataFile.exists()){
                            try{
                                BufferedReader reader = new BufferedReader(new FileReader(dataFile));
                                String line = null;
                                // Duplicates are detected by exact line text, so "1 2 3" and "1  2
                                // 3" both count as new lines.
                                Set<String> lines = new HashSet<String>();

                                while((line = reader.readLine())!= null){
                                    // A line with leading whitespace splits into an empty first
                                    // entry: " 1 2 3" gives four entries and is ignored.
                                    String[] entries = line.split("\\s+");
                                    if(entries.length == 3 && lines.add(line)){
                                        // A non-integer entry makes Integer.valueOf throw; the
                                        // empty catch then drops the whole import without closing
                                        // the reader or setting the flag.
                                        data.add(new int[]{Integer.valueOf(entries[0]), Integer.valueOf(entries[1]), Integer.valueOf(entries[2])});
                                    }
                                }
                                reader.close();

                                JournalDatabase calendarDb = new JournalDatabase(act);

                                if(calendarDb.recordDays(data)){
                                    sysPref.saveInt("record_migrate", 1);
                                }
                                calendarDb.close();
                            } catch (Exception e){

                            }
                        } else{
                            sysPref.saveInt("record_migrate", 1);
                        }
                    }
                }
            }.start();
        } catch (Exception e){

        }
    }

    /**
     * Copies the global timer values and the music and hint profile strings into a new per-setting
     * Preferences, then creates a matching settings file. It runs once, guarded by set_migrate.
     */
    public static final void migrateSetPreferences(){
        try{
            Preferences sysPref = Preferences.system();

            final int complete = sysPref.readInt("set_migrate", 0);

            if(complete == 0){
                Activity act = BaseScreen.activity;

                File preDir  = act.getDir(act.getString(R.string.dir_setting), 0);
                // The current time in milliseconds names both the new Preferences and the settings
                // file, and the database routines use that same name to reopen these values.
                String name = ""+System.currentTimeMillis() ;

                Preferences quarotiaPref = new Preferences(name);

                // getOrCreateInt supplies 10, 20, 10, 10, 8 and 1 as the defaults when the global
                // value is missing.
                int prep = sysPref.getOrCreateInt(R.string.preparation, 10);
                int work = sysPref.getOrCreateInt(R.string.workout, 20);
                int rest = sysPref.getOrCreateInt(R.string.rest, 10);
                int quarotiaRest = sysPref.getOrCreateInt(R.string.between_tabatas_rest, 10);
                int cycles = sysPref.getOrCreateInt(R.string.cycles, 8);
                int quarotiaCount = sysPref.getOrCreateInt(R.string.tabatas, 1);


                String music = sysPref.getString("Music", null);
                String profile = sysPref.getString("hint_profile", null);

                quarotiaPref.saveResourceValue(R.string.preparation, prep);
                quarotiaPref.saveResourceValue(R.string.workout, work);
                quarotiaPref.saveResourceValue(R.string.rest, rest);
                quarotiaPref.saveResourceValue(R.string.between_tabatas_rest, quarotiaRest);
                quarotiaPref.saveResourceValue(R.string.cycles, cycles);
                quarotiaPref.saveResourceValue(R.string.tabatas, quarotiaCount);
                if(music != null)
                    quarotiaPref.saveString("Music", music);
                if(profile != null)
                    quarotiaPref.saveString("hint_profile", profile);

                // The text "Default" is the file body that rebuildSettingsDatabase later stores as
                // the list row and at key 100.
                BaseScreen.writeText(new File(preDir, name), "Default");

                // rebuildSettingsDatabase reads this name as the current setting when it picks
                // lastId.
                sysPref.saveString("current_settting_quarotia", name);
                // Saved last, so an exception before it makes the whole step run again later,
                // creating another file under a new time-based name.
                sysPref.saveInt("set_migrate", 1);
            }

        } catch (Exception e){
            ErrorLogger.log(e);
        }
    }



}
