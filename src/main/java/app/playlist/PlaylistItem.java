/*
 * Builds playlist entries from the queryValues2 cursor, taking the title from column 0 and the id
 * from column 1, and marks as selected those whose id is among the active ids.
 */
package app.playlist;

import android.database.Cursor;

import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.ui2.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

public class PlaylistItem {

  String title;
  int musicId;
  boolean selected;

  public PlaylistItem(Cursor cursor) {
    title = cursor.getString(0);
    musicId = cursor.getInt(1);
  }

  /**
   * With active ids, the selected items come first in activeIds order and the rest follow in
   * cursor order, so activeIds [9,3] gives 9, 3, then the others. A duplicate active id adds the
   * same item twice, and an id missing from the cursor is skipped. With no active ids the list
   * fills only when fillAll is set, and otherwise stays empty.
   */
  static public void fillPlaylistItems(List<PlaylistItem> items, List<Integer> activeIds, boolean fillAll) {
    try {
      items.clear();

      Cursor cursor = QuarotiaDatabase.queryValues2();
      if (cursor != null) {

        if (activeIds.size() > 0) {

          final List<PlaylistItem> active = new ArrayList<>();
          final List<PlaylistItem> inactive = new ArrayList<>();
          while (cursor.moveToNext()) {

            PlaylistItem item = new PlaylistItem(cursor);
            if (activeIds.contains(item.musicId)) {
              active.add(item);
              item.selected = true;
            } else {
              inactive.add(item);
              item.selected = false;
            }
          }

          for (Integer activeId : activeIds) {
            final long id = activeId;
            for (PlaylistItem item : active) {
              if (id == item.musicId) {
                items.add(item);
                break;
              }
            }
          }

          items.addAll(inactive);

        } else if (fillAll) {
          while (cursor.moveToNext()) {
            PlaylistItem item = new PlaylistItem(cursor);
            item.selected = false;
            items.add(item);
          }
        }

        cursor.close();
      }
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

}
