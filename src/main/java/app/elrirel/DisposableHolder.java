package app.elrirel;

import collections.ListUtils;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

final class DisposableHolder {
    @NotNull
    private final ArrayList<Disposable> disposables = new ArrayList<>();

    // Disposes from the last added entry to the first
    public final void disposeAll() {
        for(int index = ListUtils.lastIndex(this.disposables); -1 < index; --index) {
            this.disposables.get(index).dispose();
        }

    }
}
