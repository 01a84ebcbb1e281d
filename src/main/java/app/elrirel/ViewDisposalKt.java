/*
 * Attaches a DisposableHolder to views as a tag and disposes the holders of a view's whole tree or
 * of a group's direct children. A separate Boolean tag records a disposed flag. Holders are
 * created lazily by getOrCreateHolder, so disposing a view that has no holder first attaches an
 * empty one, which releases nothing.
 */
package app.elrirel;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewGroupKt;
import androidx.core.view.ViewKt;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class ViewDisposalKt {
    /**
     * Both keys are copied from TagIds once, when this class is initialized.
     */
    private static final int holderTagKey = TagIds.holderTagId;
    private static final int flagTagKey = TagIds.flagTagId;

    /**
     * Each view yielded by ViewKt.getAllViews gets a holder if it lacks one, and that holder disposes
     * everything it holds.
     */
    public static final void disposeDescendants(@NotNull View view) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        for (Iterator<View> iterator = ViewKt.getAllViews(view).iterator(); iterator.hasNext();) {
            View child = iterator.next();
            getOrCreateHolder(child).disposeAll();
        }
    }

    /**
     * Unlike disposeDescendants, only the group's direct children are visited, not nested views.
     */
    public static final void disposeChildren(@NotNull ViewGroup group) {
        Intrinsics.checkNotNullParameter(group, "<this>");
        for (Iterator<View> iterator = ViewGroupKt.getChildren(group).iterator(); iterator.hasNext();) {
            View child = iterator.next();
            getOrCreateHolder(child).disposeAll();
        }
    }

    // The holder is stored as a view tag and created on first access
    private static final DisposableHolder getOrCreateHolder(View view) {
        int key = holderTagKey;
        // The cast throws ClassCastException if some other object is stored under this key.
        DisposableHolder holder = (DisposableHolder) view.getTag(key);
        if (holder == null) {
            holder = new DisposableHolder();
            view.setTag(key, holder);
        }
        return holder;
    }

    public static final void setDisposeFlag(@NotNull View view, boolean disposed) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        // The flag is boxed and stored under its own key, so it never overwrites the holder tag.
        view.setTag(flagTagKey, Boolean.valueOf(disposed));
    }
}
