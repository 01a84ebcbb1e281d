/*
 * Holds a track's display title and stored value, taken from cursor columns 2 and 3 or passed in.
 */
package app.music2;

import android.database.Cursor;

public class MusicItem
{
    public final String value, title;

    public MusicItem(Cursor c)
    {
        title = c.getString(2);
        value = c.getString(3);
    }

    public MusicItem(String pTitle, String pValue)
    {
        title = pTitle;
        value = pValue;
    }
}
