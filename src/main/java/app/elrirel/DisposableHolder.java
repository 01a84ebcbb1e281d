/*
 * Holds PoolingContainerListener entries for one view; disposeAll calls onRelease on each but
 * never clears the list, so a repeated call releases them again.
 */
package app.elrirel;

import androidx.customview.poolingcontainer.PoolingContainerListener;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

final class DisposableHolder {
    @NotNull
    private final ArrayList<PoolingContainerListener> disposables = new ArrayList<>();

    // Disposes from the last added entry to the first
    public final void disposeAll() {
        // An empty list has a last index of -1, so the loop body never runs.
        for(int index = CollectionsKt.getLastIndex(this.disposables); -1 < index; --index) {
            this.disposables.get(index).onRelease();
        }

    }
}
