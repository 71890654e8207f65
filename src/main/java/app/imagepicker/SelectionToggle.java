/*
 * Toggles one album item's uri in a shared selection list, as a click action. A selected item is
 * removed; an unselected one is added only while the list holds fewer than maxCount entries.
 */
package app.imagepicker;

import kotlin.Unit;
import androidx.compose.runtime.snapshots.SnapshotStateList;
import kotlin.jvm.functions.Function0;

public final class SelectionToggle implements Function0<Unit> {
    /**
     * Captured when the action is built, so it reflects the state at that moment rather than the
     * list's current contents.
     */
    public final boolean selected;
    public final SnapshotStateList selectedUris;
    public final AlbumItem uri;
    public final int maxCount;

    public SelectionToggle(boolean selected,
        SnapshotStateList selectedUris, AlbumItem uri, int maxCount) {
        this.selected = selected;
        this.selectedUris = selectedUris;
        this.uri = uri;
        this.maxCount = maxCount;
    }

    @Override
    public final Unit invoke() {
        Unit unit = Unit.INSTANCE;
        boolean selected = this.selected;
        AlbumItem uri = this.uri;
        SnapshotStateList selectedUris = this.selectedUris;
        if (selected) {
            selectedUris.remove(uri.uri);
            return unit;
        }
        // With maxCount 5 and 5 uris selected, the add is silently skipped. With maxCount 0,
        // nothing is ever added.
        if (selectedUris.size() < maxCount) {
            selectedUris.add(uri.uri);
            return unit;
        }
        return unit;
    }
}
