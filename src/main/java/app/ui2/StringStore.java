/*
 * Keeps the editable texts for nine fixed codes (0 to 8) per language in the SQLite table t, and
 * resIdFor and indexOfText translate between codes and string resources. init must run first. It
 * stores the database, finds or creates the language id for the device locale, saves that id as a
 * setting, seeds the table from resources when the setup marker is missing, and compiles the
 * shared lookup statement. Lookups then bind a code to that statement and fall back to the
 * resource text when nothing is stored. setCustomText edits one entry, refreshAsync reseeds on a
 * background thread, and exportStrings logs a JSON dump.
 */
package app.ui2;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.widget.BaseAdapter;

import androidx.core.os.ConfigurationCompat;

import com.zenmelin.views.StrView;
import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class StringStore {
  /**
   * Set by init; every other method here expects it to be set.
   */
  static SQLiteDatabase database;

  /**
   * Compiled by init for one language, with the code as its only parameter. The same object is
   * also handed to StrView, so both share it.
   */
  private static SQLiteStatement lookupStatement;

  public static void exportStrings(){
    try {
      // Forcing the locale to English on a copy of the current configuration gives resources for
      // the English column, while the app's own resources stay untouched.
      Configuration configuration = new Configuration(BaseScreen.activity.getResources().getConfiguration());

      configuration.setLocale(new Locale("en"));
      Context ctx = BaseScreen.activity.createConfigurationContext(configuration);

      Resources enResources = ctx.getResources();

      Resources myResources = BaseScreen.resources;

      JSONArray rows = new JSONArray();
      JSONObject row = null;

      int code, id;

      for(int i = 0; i < 9; i += 1){
        row = new JSONObject();

        code = i;
        id = resIdFor(code);

        // simpleQueryForString throws when no row matches; that is caught below and exported as an
        // empty string.
        lookupStatement.bindLong(1, code);

        String my_text;
        try {
          my_text = lookupStatement.simpleQueryForString();
        } catch(Exception ignore){
          my_text = "";
        }

        row.put("code", code);
        row.put("english", enResources.getString(id));
        row.put("app_text", myResources.getString(id));
        row.put("my_text", my_text);

        rows.put(row);
      }

      JSONObject export = new JSONObject();

      export.put("version", 1);
      export.put("data", rows);

      // Indented by two spaces; logLong then splits it, because Logcat truncates long entries.
      String json = export.toString(2);

      logLong(json);

    } catch(Exception e){
      ErrorLogger.log(e);
    }
  }

  public static String textFor(int textId){

    // Only the nine mapped resources are looked up in the table; any other id goes straight to
    // resources.
    int code = indexOfText(textId);

    if(code != -1){
      return lookupText(code);
    }

    return BaseScreen.getString2(textId);
  }

  public static boolean hasItem(int setId, int code){
    return QuarotiaDatabase.queryValue(setId, Integer.MAX_VALUE, code, 0, null) != null;
  }

  /**
   * Returns the id of the row whose v equals the locale tag. Otherwise it inserts a row whose id
   * is one more than the largest id seen; for example, stored en-US as 0 and de-DE as 1 with
   * locale fr-FR give 2, and an empty table gives 0. If an exception occurs before an id is
   * chosen, -1 is returned.
   */
  public static int openLanguageId(Context context){
    int languageId = -1;
    Cursor cursor = null;

    int maxId = -1;
    boolean found = false;

    try {
      Configuration config = context.getResources().getConfiguration();

      String currLang = ConfigurationCompat.getLocales(config).get(0).toLanguageTag();

      if(currLang == null){
        currLang = "_";
      }

      cursor = database.rawQueryWithFactory(null, "select v, k2 from t where i=0 and t=3 and k=29134087", null, null, null);

      if(cursor != null){

        while(cursor.moveToNext()){
          int id = cursor.getInt(1);
          if(currLang.equals(cursor.getString(0))){
            found = true;
            languageId = id;
            break;
          }
          // maxId only covers rows read before a match, since the loop stops there.
          if(id > maxId){
            maxId = id;
          }
        }
      }

      // a stored id of -1 counts as missing
      if(!found || languageId == -1){
        languageId = maxId+1;

        ContentValues values = new ContentValues();

        values.put("v", currLang);
        values.put("k2", languageId);
        values.put("i", 0);
        values.put("t", 3);
        values.put("k", 29134087);

        database.insert("t", null, values);
      }

    } catch(Exception e){
      ErrorLogger.log(e);
    } finally {
      if(cursor != null){
        try {
          cursor.close();
        } catch(Exception e){
          ErrorLogger.log(e);
        }
      }
    }

    return languageId;
  }

  public static void logLong(String buffer){
    // Logs 1000-character chunks; for example, 2500 characters give chunks 0-1000, 1000-2000 and
    // 2000-2500. A length that is an exact multiple of 1000 ends with one empty chunk, and an
    // empty buffer logs one empty line.
    for(int i = 0; i <= buffer.length() / 1000; i += 1){
      int start = i * 1000;
      int end = (i+1) * 1000;
      if(end > buffer.length()){
        end = buffer.length();
      }
      Log.v("msg", buffer.substring(start, end));
    }
  }

  public static void init(SQLiteDatabase db, Context context){
    try {

      database = db;

      int languageId = openLanguageId(context);

      // Saves the language id as a setting so setCustomText and refreshAsync can read it back with
      // the same arguments, getting -1 when it is absent.
      QuarotiaDatabase.setValueInt(29134087, 29134087, 29134087, 10, languageId);

      int setupValue = QuarotiaDatabase.getIntValue(29732101, languageId, 0, 2, -1);

      // -1 means reloadDefaults has never finished for this language, since it writes 1 at its
      // end.
      if(setupValue == -1){
        reloadDefaults(context, languageId, true);
      }

      // The language id is built into the SQL here, so the statement serves only this language
      // until init compiles it again.
      lookupStatement = db.compileStatement("select v from t where t=0 and i=" + languageId + " and k=?");

      StrView.setStatement(lookupStatement);

    } catch(Exception e){
      ErrorLogger.log(e);
    }
  }

  public static void refreshAsync(final Context context, final BaseAdapter adapter){
    try {

      new Thread(){
        @Override
        public void run(){
          // Reads the language id saved by init rather than the current locale, so it reseeds the
          // language that init chose.
          int languageId = QuarotiaDatabase.getIntValue(29134087, 29134087, 29134087, 10, -1);

          // Runs on this worker thread inside a transaction and replaces every stored text for the
          // language with resource text.
          reloadDefaults(context, languageId, true);

          // The adapter is notified through BaseScreen.handler, and only after the reload returns.
          BaseScreen.handler.post(new Runnable(){
            @Override
            public void run(){
              try {
                adapter.notifyDataSetChanged();
              } catch(Exception e){
                ErrorLogger.log(e);
              }
            }
          });
        }
      }.start();
    } catch(Exception e){
      try {
        ErrorLogger.log(e);
      } catch(Exception e2){
        ErrorLogger.log(e2);
      }
    }
  }

  // Maps a text resource to its code in the string table, or -1.
  public static int indexOfText(int textId){
    // Inverse of resIdFor: resIdFor(indexOfText(R.string.rest)) is R.string.rest, and both cover
    // codes 0 to 8.
    if(textId == R.string.preparation){
      return 0;
    }else if(textId == R.string.workout){
      return 1;
    }else if(textId == R.string.rest){
      return 2;
    }else if(textId == R.string.cycles){
      return 3;
    }else if(textId == R.string.tabatas){
      return 4;
    }else if(textId == R.string.cycle){
      return 5;
    }else if(textId == R.string.quarotia){
      return 6;
    }else if(textId == R.string.between_tabatas_rest){
      return 7;
    }else if(textId == R.string.between_tabatas_rest_title){
      return 8;
    }
    return -1;
  }

  public static void setCustomText(int code, String customText){
    try {
      // Texts are written for the language id saved by init.
      int languageId = QuarotiaDatabase.getIntValue(29134087, 29134087, 29134087, 10, -1);

      String value;
      boolean removeCustomText = true;

      // Three cases. Trimmed non-empty text is saved along with the marker "1", and the marker row
      // is kept. Blank text is saved as an empty string, and null saves the resource default; both
      // then delete the row keyed by this code and Integer.MAX_VALUE. Example: "  Warm up " is
      // stored as "Warm up".
      if(customText != null){
        customText = customText.trim();
        if(customText.length() > 0){
          removeCustomText = false;
          value = "1";
          QuarotiaDatabase.saveSetting2(code, Integer.MAX_VALUE, languageId, 0, value);
        }
      }else {
        int resId = resIdFor(code);
        String defaultText = BaseScreen.getString2(resId);

        customText = defaultText;
      }
      QuarotiaDatabase.saveValue(code, QuarotiaDatabase.getIntValue(29134087, 29134087, 29134087, 10, -1), 0, customText);

      if(removeCustomText){
        database.delete("t", "k=" + code + " and k2=2147483647 and t=0 and i=" + languageId, null);

      }
    } catch(Exception e){
      ErrorLogger.log(e);
    }
  }

  /**
   * Replaces every t=0 row of the language with the nine resource texts, each with k2 set to 0,
   * then writes setup marker 1. With transaction true the delete and the inserts are committed
   * together, and an exception before setTransactionSuccessful makes the finally block roll them
   * back.
   */
  private static void reloadDefaults(Context context, int languageId, boolean transaction){
    try {

      Resources resources = context.getResources();

      if(transaction){
        database.beginTransaction();
      }

      database.delete("t", "t=0 and i=" + languageId, null);

      SQLiteStatement stmt = database.compileStatement("INSERT INTO t (k2, t, i, k, v) VALUES (0, 0," + languageId + ", ?, ?)");

      int resId;

      for(int i = 0; i < 9; i += 1){
        resId = resIdFor(i);

        // Always true for codes 0 to 8; the check guards the resource lookup.
        if(resId != -1){

          stmt.bindLong(1, i);
          stmt.bindString(2, resources.getString(resId));
          stmt.executeInsert();
        }
      }

      stmt.close();

      if(transaction){
        database.setTransactionSuccessful();
      }

      QuarotiaDatabase.setValueInt(29732101, languageId, 0, 2, 1);

    } catch(Exception e){
      ErrorLogger.log(e);
    } finally {
      if(transaction){
        try {
          database.endTransaction();
        } catch(Exception e){
          ErrorLogger.log(e);
        }
      }
    }
  }

  public static String lookupText(int code){
    String s = null;
    try {
      lookupStatement.bindLong(1, code);
      s = lookupStatement.simpleQueryForString();
    } catch(Exception e){
      ErrorLogger.log(e);
    }

    // s stays null when the query throws, as it does with no stored row, so the resource text is
    // used.
    if(s == null){
      return BaseScreen.getString2(resIdFor(code));
    }

    return s;
  }

  public static String textOrDefault(int code, int defaultResId){
    // Codes below 9 go through the table, and larger codes return the given default resource.
    if(code < 9){
      return lookupText(code);
    }

    return BaseScreen.getString2(defaultResId);
  }

  /**
   * Codes 0 to 8 map to their string resources, and any other code gives -1.
   */
  public static int resIdFor(int code){
    int id;
    switch(code){
      case 0:
        id = R.string.preparation;
        break;
      case 1:
        id = R.string.workout;
        break;
      case 2:
        id = R.string.rest;
        break;
      case 3:
        id = R.string.cycles;
        break;
      case 4:
        id = R.string.tabatas;
        break;
      case 5:
        id = R.string.cycle;
        break;
      case 6:
        id = R.string.quarotia;
        break;
      case 7:
        id = R.string.between_tabatas_rest;
        break;
      case 8:
        id = R.string.between_tabatas_rest_title;
        break;
      default:
        id = -1;
    }
    return id;
  }
}
