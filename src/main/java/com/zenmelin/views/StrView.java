package com.zenmelin.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteStatement;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.ui2.StyleableIds;

/**
 * Simple TextView. Set text from SQLiteStatement if value is in range.
 */
public class StrView extends AppCompatTextView {

    /**
     * Update label when constructed.
     */
    public StrView(Context ctx, android.util.AttributeSet attrs) {

        // The label is read once, during construction, so setStatement must be called before any
        // StrView is inflated; later calls do not refresh existing views.
        super(ctx, attrs);
        applyStoredText(ctx, attrs);
    }

    /**
     * Update label.
     */
    private void applyStoredText(Context ctx, android.util.AttributeSet attrs) {

        // Any failure, including a null statement or a query with no row, is swallowed and the
        // inflated text stays.
        try {
            TypedArray a = ctx.getTheme().obtainStyledAttributes(attrs, StyleableIds.attrIdsGroup146, 0, 0);
            int stringIndex = a.getInt(0, -1);
            a.recycle();

            // Only indices 0 to 8 are looked up; a missing attribute gives -1 and leaves the text
            // as inflated.
            if (stringIndex != -1 && stringIndex < 9) {
                // Read SQLite
                statement.bindLong(1, stringIndex);
                // Set
                String text = statement.simpleQueryForString();
                if (text != null) setText(text, BufferType.NORMAL);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Set the SQLite statement for each StrView to be used.
     */
    private static SQLiteStatement statement;
    /**
     * The statement is shared by every StrView and rebound on each construction, so views must be
     * created on one thread at a time.
     */
    public static void setStatement(SQLiteStatement statement) {
        StrView.statement = statement;
    }
}
